/*
 * Base class for helpers that show event overlays in a shared root view. It keeps the application
 * context, the root, and optional hide and touch listeners, which subclasses read through the
 * protected getters. A static helper broadcasts a data request.
 */
package com.teltario.flipcover.view.intf;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.flipcover.R;

public abstract class AbstractEventViewUtil {
    private Context mContext = null;
    private ViewGroup mViewRoot = null;
    private IEventViewHideListener mIEventViewHideListener = null;
    private IEventViewTouchListener mIEventViewTouchListener = null;

    protected AbstractEventViewUtil(Context context, ViewGroup viewRoot) {
        // The application context is kept instead of the caller's, and a null context fails here.
        mContext = context.getApplicationContext();
        mViewRoot = viewRoot;
    }

    protected void setViewColorTag(View view) {
        if (mContext != null) {
            // The deny button color fills both entries of the two-color set.
            int color = mContext.getResources().getColor(R.color.cover_phone_btn_deny);
            setViewColorTag(view, new int[]{color, color});
        }
    }

    protected void setViewColorTag(View view, int[] colorSet) {
        // Stores the color array on the view under a fixed tag key. A null view or array leaves
        // the view untouched.
        if (view != null && colorSet != null)
            view.setTag(com.teltario.flipcover2.R.id.tag_mediator_view_request_ids, colorSet);
    }

    public static final void sendDataRequest(Context context) {
        // A null context sends nothing.
        if (context != null) {
            Intent intent = new Intent("flipcover_data_request");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(intent);
            Log.i("AbstractEventViewUtil", "send flipcover_data_request");
        }
    }

    protected final Context getmContext() {
        return mContext;
    }

    protected final ViewGroup getmViewRoot() {
        return mViewRoot;
    }

    protected final IEventViewHideListener getmIEventViewHideListener() {
        return mIEventViewHideListener;
    }

    public final void setmIEventViewHideListener(IEventViewHideListener mIEventViewHideListener) {
        this.mIEventViewHideListener = mIEventViewHideListener;
    }

    protected final IEventViewTouchListener getmIEventViewTouchListener() {
        return mIEventViewTouchListener;
    }

    public final void setmIEventViewTouchListener(IEventViewTouchListener mIEventViewTouchListener) {
        this.mIEventViewTouchListener = mIEventViewTouchListener;
    }

}
