/*
 * Wraps one content view in a frame so that key events the frame leaves unhandled, and all tag
 * reads and writes, go to its first child while it has one. While the frame has no children, tags
 * fall back to the frame's own store. setCurrentItem lets code inside a page move whichever of the
 * two pager types holds the frame.
 */
package com.teltario.flipcover.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.teltario.flipcover.view.pager.PagerVertical;

public class CoverPagerFrame extends FrameLayout {
    public CoverPagerFrame(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = super.dispatchKeyEvent(event);
        if (!handled) {
            // Only the first child is tried. With no children the event stays unhandled.
            View content = getChildCount() > 0 ? getChildAt(0) : null;
            handled = content != null && content.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    public Object getTag() {
        // A tag set while the frame was empty stays on the frame and is no longer seen once a
        // child is added, since reads then go to the child.
        return getChildCount() > 0 ? getChildAt(0).getTag() : super.getTag();
    }

    @Override
    public Object getTag(int key) {
        return getChildCount() > 0 ? getChildAt(0).getTag(key) : super.getTag(key);
    }

    @Override
    public void setTag(int key, Object value) {
        if (getChildCount() > 0) {
            getChildAt(0).setTag(key, value);
        } else {
            super.setTag(key, value);
        }
    }

    @Override
    public void setTag(Object tag) {
        if (getChildCount() > 0) {
            getChildAt(0).setTag(tag);
        } else {
            super.setTag(tag);
        }
    }

    @Override
    public void setTagInternal(int key, Object tag) {
        if (getChildCount() > 0) {
            getChildAt(0).setTagInternal(key, tag);
        } else {
            super.setTagInternal(key, tag);
        }
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        // Any exception from the pager is swallowed, so the call then has no effect. It also does
        // nothing when the frame has no parent or its parent is neither pager type.
        try {
            ViewParent parent = getParent();
            if (parent != null) {
                if (parent instanceof PagerVertical) {
                    ((PagerVertical) parent).setCurrentItem(item, smoothScroll);
                } else if (parent instanceof ViewPager) {
                    ((ViewPager) parent).setCurrentItem(item, smoothScroll);
                }
            }
        } catch (Exception e) {}
    }
}
