package com.teltario.flipcover2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.teltario.flipcover.util.ViewUtil;
import com.teltario.flipcover.view.CoverView;
import com.teltario.flipcover.view.alarmcalendar.AlarmUtil;
import com.teltario.flipcover.view.alarmcalendar.CalendarUtil;
import com.teltario.flipcover.view.pager.PagerAd;
import com.teltario.flipcover.view.phone.PhoneUtil;
import com.teltario.flipcover.view.timer.TimerUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: plays the phone's system. Binds CoverService through IFlipCoverService, hands it a
 * callback that records each call ("wakeUp", "sleep", "cmd N"), and closes the cover. The app's
 * process-wide singletons are cleared first, as a fresh process would have them.
 */
public final class CoverHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> calls = new ArrayList<>();
    public IFlipCoverService service;
    public final IFlipCoverCallBack system = new IFlipCoverCallBack.Stub() {
        @Override public void wakeUp(long time) { calls.add("wakeUp"); }
        @Override public void goToSleepAtTime(long at) { calls.add("sleep"); }
        @Override public Bundle execCmd(int cmdId, Bundle args) { calls.add("cmd " + cmdId); return null; }
    };

    public CoverHarness() throws Exception {
        String[][] statics = {{"flipcover.mediator.CoverMonitor", "sInstance"},
                {"flipcover.view.settings.SettingCommonUtil", "mSettingCommonUtil"},
                {"flipcover.view.alarmcalendar.ToastViewUtil", "sInstance"}, {"flipcover.view.phone.PhoneUtil", "mPhoneUtil"},
                {"flipcover.view.timer.TimerUtil", "mTimerUtil"}, {"flipcover.view.alarmcalendar.AlarmUtil", "mAlarmUtil"},
                {"flipcover.view.alarmcalendar.CalendarUtil", "mCalendarUtil"}, {"flipcover.ga.GA", "sTracker"},
                {"flipcover.view.camera.CameraManager", "mCM"}};
        for (String[] s : statics) {
            Field f = Class.forName("com.teltario." + s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The overlays' own static state: no call, alarm, timer or reminder shown.
        ReflectionHelpers.setStaticField(PhoneUtil.class, "mPreState", 0);
        ReflectionHelpers.setStaticField(PhoneUtil.class, "isInTalking", false);
        ReflectionHelpers.setStaticField(AlarmUtil.class, "bAlarmAlert", false);
        ReflectionHelpers.setStaticField(TimerUtil.class, "bTimerStart", false);
        ReflectionHelpers.setStaticField(CalendarUtil.class, "showCalendarNotification", false);
    }

    /** A new CoverService (as after a process start), bound. */
    public CoverHarness bind() {
        Intent intent = new Intent(app, CoverService.class);
        service = IFlipCoverService.Stub.asInterface(
                Robolectric.buildService(CoverService.class, intent).create().get().onBind(intent));
        return this;
    }

    /** bind, onSystemReady and onBootCompleted. */
    public CoverHarness ready() throws Exception {
        bind();
        service.onSystemReady(null, system);
        service.onBootCompleted(null, system);
        idle(0);
        return this;
    }

    /** The cover closes and the screen turns on; its window is in touch mode, as a phone's is. */
    public CoverHarness show() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        service.showFlipCover(null);
        service.onScreenTurnedOn(null);
        idle(0);
        return this;
    }

    public static void setting(String name, int value) {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), name, value);
    }

    /** The cover's window root, or null when none was added. */
    public View window() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class)))
                .getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** A touch on the window, as the screen reports it. */
    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        window().dispatchTouchEvent(e);
        e.recycle();
    }

    /** A touch at (x, y) on the view, as the screen reports it to the view's window. */
    public static void touch(View v, int action, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A finger put down on the view's centre and lifted, through the cover window; the click it
     * makes is still queued.
     */
    public static void press(View v) {
        assertInsideRing(v);
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** press, then the main thread runs what it started. */
    public static void tap(View v) {
        press(v);
        idle(0);
    }

    /** Half a second of frames, as the display draws them: scrolls and slides run to their end. */
    public void settle() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(window().getWidth(), window().getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            window().draw(canvas);
            idle(16);
        }
    }

    /** A point on the ring, at the angle (degrees, counter-clockwise from 3 o'clock). */
    public static float[] ring(View window, double degrees) {
        View cover = window.findViewById(R.id.cover);
        int left = ViewUtil.coverLeft(cover.getContext()), top = ViewUtil.coverTop(cover.getContext());
        int r = (Math.min(cover.getWidth(), cover.getHeight()) - left - ViewUtil.coverRight(cover.getContext())) / 2;
        float mid = r - cover.getResources().getDimensionPixelSize(R.dimen.cover_circle_width) / 2f;
        double a = Math.toRadians(degrees);
        return new float[] {(float) (left + r + mid * Math.cos(a)), (float) (top + r - mid * Math.sin(a))};
    }

    /** The whole view lies inside the inner edge of the band where the ring takes the touches. */
    public static void assertInsideRing(View v) {
        CoverView ring = find(v.getRootView(), null, CoverView.class);
        int[] at = new int[2], centre = new int[2];
        v.getLocationInWindow(at);
        ring.getLocationInWindow(centre);
        centre[0] += (int) ReflectionHelpers.getField(ring, "cx");
        centre[1] += (int) ReflectionHelpers.getField(ring, "cy");
        int band = ReflectionHelpers.getField(ring, "mInRadiusSquare");
        for (int x : new int[] {at[0], at[0] + v.getWidth()}) {
            for (int y : new int[] {at[1], at[1] + v.getHeight()}) {
                int dx = x - centre[0], dy = y - centre[1];
                if (dx * dx + dy * dy >= band) {
                    throw new AssertionError(v + " reaches under the ring at (" + x + ", " + y + ")");
                }
            }
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The first view of the type (whose tag, without the pager's suffix, is tag, unless tag is null). */
    public static <T extends View> T find(View v, Object tag, Class<T> type) {
        Object t = v.getTag() instanceof String ? PagerAd.toRealTag((String) v.getTag()) : v.getTag();
        if (type.isInstance(v) && (tag == null || tag.equals(t))) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), tag, type);
            if (found != null) return found;
        }
        return null;
    }
}
