package com.teltario.flipcover.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.teltario.flipcover.mediator.CoverMediator;

/**
 * Root of the cover window's view tree (R.id.cover_base). CoverManager hands it the mediator
 * callback and passes the cover's show, clean-up and screen events on to it.
 */
public abstract class CoverBase extends FrameLayout {

    protected CoverMediator.MediatorCallBack mMediatorCallBack;

    public CoverBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewMediatorCallback(CoverMediator.MediatorCallBack callback) {
        mMediatorCallBack = callback;
    }

    public abstract void onScreenTurnedOn();

    public abstract void onScreenTurnedOff();

    public abstract void show();

    public abstract void cleanUp();
}
