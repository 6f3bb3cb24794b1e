/*
 * A ViewPager that asks its parent to stop intercepting the gesture once a move it receives is
 * more horizontal than vertical, so an enclosing view does not take over horizontal drags.
 */
package com.teltario.flipcover.view.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DisInterceptPager extends ViewPager{

    protected static final String TAG = DisInterceptPager.class.getName();

    /**
     * Coordinates of the latest ACTION_DOWN, truncated to whole pixels; each later event measures
     * its distance from them.
     */
    private int mDownX;
    private int mDownY;

    public DisInterceptPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisInterceptPager(Context context) {
        this(context, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception is left to ViewPager unchanged; only onTouchEvent adds behaviour.
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // Distances are computed for every event but only ACTION_MOVE uses them; equal dx and dy,
        // as on an exact diagonal, does not claim the gesture.
        int dx = Math.abs(x - mDownX);
        int dy = Math.abs(y - mDownY);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // horizontal drags stay with this pager
                if (dx > dy) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

}
