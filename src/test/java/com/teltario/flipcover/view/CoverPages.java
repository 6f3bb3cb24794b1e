package com.teltario.flipcover.view;

import static com.teltario.flipcover2.CoverHarness.find;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover.view.pager.Pager;
import com.teltario.flipcover.view.pager.PagerAd;
import com.teltario.flipcover2.CoverHarness;

import java.time.Duration;

/** Test helper for the cover's pages, over CoverHarness (the phone system's part): shows the cover and finds the pages. */
public final class CoverPages {
    public final CoverHarness system = new CoverHarness();
    public final Application app = system.app;

    public CoverPages() throws Exception {
        // The text clocks read the device clock: set it to now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The user has seen the first-use hint over the pages.
        Preferences.putBoolean(app, "KEY_SHOW_HINT", false);
    }

    public CoverPages start() throws Exception {
        system.ready();
        return show();
    }

    /** Closes the cover; the window manager then tells the cover window that it is visible. */
    public CoverPages show() throws Exception {
        system.show();
        root().getViewRootImpl().dispatchAppVisibility(true);
        idle();
        return this;
    }

    public View root() {
        return system.window();
    }

    /** A finger put down on the view at x (from its left), moved to toX a few pixels at a time and lifted, through the cover window. */
    public void drag(View v, float x, float toX) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float y = at[1] + v.getHeight() / 2f;
        system.touch(MotionEvent.ACTION_DOWN, at[0] + x, y);
        for (float d = Math.signum(toX - x) * 4; Math.abs(d) < Math.abs(toX - x); d += Math.signum(d) * 4) {
            system.touch(MotionEvent.ACTION_MOVE, at[0] + x + d, y);
        }
        system.touch(MotionEvent.ACTION_UP, at[0] + toX, y);
        idle();
    }

    /** A tap on the view's centre, through the cover window. */
    public void tap(View v) {
        drag(v, v.getWidth() / 2f, v.getWidth() / 2f);
    }

    /** Swipes the ring's pager on, a page at a time, until the page of the given app is in front; returns its view of the type. */
    public <T extends View> T page(String tag, Class<T> type) {
        Pager pager = find(root(), null, Pager.class);
        for (int i = 0; i < 12 && !tag.equals(front(pager)); i++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            idle();
        }
        return find(find(root(), tag, View.class), null, type);
    }

    private static String front(Pager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) return PagerAd.toRealTag((String) page.getTag());
        }
        return null;
    }

    public void battery(int level, boolean plugged) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
