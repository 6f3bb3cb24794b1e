package com.teltario.flipcover.view.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical pager of an app's child pages: a ViewPager whose pages are laid top to bottom and
 * whose drags are read with x and y swapped.
 */
public class PagerVertical extends ViewPager {

    public PagerVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Undo the horizontal offset and move the page by its height instead.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (super.dispatchKeyEvent(event)) return true;
        // A key the pager does not consume goes to the child page at the current position.
        for (int i = 0; getAdapter() != null && i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (getAdapter().getItemPosition(child) == getCurrentItem()) {
                return child.dispatchKeyEvent(event);
            }
        }
        return false;
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float w = getWidth(), h = getHeight();
        ev.setLocation(ev.getY() / h * w, ev.getX() / w * h);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
