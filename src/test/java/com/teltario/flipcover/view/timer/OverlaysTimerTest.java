/*
 * Drives the cover's timer panel through OverlaysCover by sending the clock app's timer
 * broadcasts. It checks the label and elapsed time shown, the timer_done broadcast on dismissal,
 * and that the pager is hidden while the panel is up. Each test starts a fresh cover with show()
 * and uses idle() to run posted work before reading views.
 */
package com.teltario.flipcover.view.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.view.phone.OverlaysCover;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The timer panel, from the clock app's broadcast to timer_done. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTimerTest {

    /**
     * START_TIME is 65500 ms before now, so the panel shows 65 whole seconds as 00:01:05, with the
     * half second dropped.
     */
    static Intent start(String label) {
        return new Intent("com.teltario.deskclock.timer_start").putExtra("LABEL", label)
                .putExtra("START_TIME", SystemClock.elapsedRealtime() - 65500);
    }

    @Test
    public void timerShowsLabelAndTimeSinceItFiredAndIsDismissedByOkOrAKey() throws Exception {
        OverlaysCover cover = OverlaysCover.show();
        cover.send(start("Tea"));
        TimerView panel = (TimerView) cover.front().findViewWithTag("TimerUtil");
        assertEquals(View.INVISIBLE, cover.pager().getVisibility());
        assertEquals("Tea", panel.getmTVLabel().getText().toString());
        assertEquals("00:01:05", panel.getmTVTimeEclipse().getText().toString());

        panel.getmTVOKBtn().performClick();
        OverlaysCover.idle();
        // The count of timer_done in sent grows by one per dismissal and reaches two after the
        // Back key below.
        assertEquals("timer_done", cover.sent(".*timer_done"));
        assertNull(cover.front().findViewWithTag("TimerUtil"));
        assertEquals(View.VISIBLE, cover.pager().getVisibility());

        cover.send(start("Eggs"));
        cover.key(KeyEvent.KEYCODE_BACK);
        assertEquals("timer_done timer_done", cover.sent(".*timer_done"));
        assertNull(cover.front().findViewWithTag("TimerUtil"));
    }

    @Test
    public void timerWithoutStartTimeCountsFromZero() throws Exception {
        OverlaysCover cover = OverlaysCover.show();
        // With the clock an hour past boot, a count from elapsedRealtime instead of zero would
        // show in the first digits.
        ShadowSystemClock.advanceBy(Duration.ofHours(1)); // the phone has been up an hour
        cover.send(new Intent("com.teltario.deskclock.timer_start").putExtra("LABEL", "Tea"));
        TextView time = ((TimerView) cover.front().findViewWithTag("TimerUtil")).getmTVTimeEclipse();
        // Waits up to 40 passes of 50 ms, two seconds of real time, for the ticker to make the
        // time visible, idling the looper on each pass.
        for (int i = 0; i < 40 && time.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            OverlaysCover.idle();
        }
        assertEquals("00:00:0", time.getText().subSequence(0, 7).toString()); // its first ticks
    }

    @Test
    public void finishedTimerStopsTickingWhenNoMediatorIsSet() throws Exception {
        OverlaysCover cover = OverlaysCover.show();
        cover.send(start("Tea"));
        // Even with no mediator set, the finish broadcast must remove the panel and leave
        // TimerUtil's mTimer null.
        CoverMonitor.instance(cover.app).setMediatorCallBack(null);
        cover.send(new Intent("com.teltario.deskclock.timerAlert_finish"));
        assertNull(cover.front().findViewWithTag("TimerUtil"));
        assertNull("timer cancelled", ReflectionHelpers.getField(TimerUtil.getInstance(), "mTimer"));
    }
}
