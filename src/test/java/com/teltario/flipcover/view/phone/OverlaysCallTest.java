/*
 * Drives the overlays that sit in front of the cover's pager through the OverlaysCover helper, by
 * sending the broadcasts the app listens for and touching its views. The first test follows one
 * incoming call from decline to answer, running time and end, checking the panel's texts and the
 * commands the system harness records, in order. The second stacks timer, alarm and call overlays
 * and checks that one overlay at a time is in front and that its colours reach the ring, read by
 * reflection through ring(). The third probes the alarm glow pad's hit test with drags of chosen
 * angles and lengths.
 */
package com.teltario.flipcover.view.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.os.UserManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.view.alarmcalendar.AlarmView;
import com.teltario.flipcover2.CoverHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/** The incoming-call panel, which overlay shows, and the glow pad's hit test. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysCallTest {

    /** On the host example's screen, where the ring takes the touches that fall in its band. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void incomingCallIsDeclinedThenAnsweredCountedAndEnded() throws Exception {
        // Under the platform's uid layout this is app id 10001 in user 10, the user added to the
        // UserManager shadow below.
        ShadowProcess.setUid(10 * 100000 + 10001); // a secondary user: answers go to the system as commands
        OverlaysCover cover = OverlaysCover.show();
        // Registers user 10 so the uid set above belongs to a known user.
        shadowOf(cover.app.getSystemService(UserManager.class)).addUser(10, "user", 0);
        // contact 7 is in the VIP group and has a photo
        OverlaysCover.provide("com.android.contacts", "create table asus_global_groups (_id, title)",
                "create table data (contact_id, data1, data2, mimetype)", "create table contacts (data15)",
                "insert into asus_global_groups values (3, 'VIP')",
                "insert into data (contact_id, data1, mimetype) values (7, 3, 'vnd.android.cursor.item/group_membership')");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 PNG, stored as the single photo blob in the contacts table.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        OverlaysCover.db.execSQL("insert into contacts values (?)", new Object[]{png.toByteArray()});
        // Contact id 7 ties this call to the group row and photo above; slot 0 is shown as SIM 1.
        Intent incoming = new Intent("phone_incoming").putExtra("name", "Ann").putExtra("number", "555 0100")
                .putExtra("contactId", 7L).putExtra("photo_uri", "content://com.android.contacts/contacts/7")
                .putExtra("slotId", 0);

        cover.send(incoming);
        PhoneView panel = (PhoneView) cover.front().findViewWithTag("PhoneUtil");
        // While the panel is up the pager is hidden but keeps its place, INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, cover.pager().getVisibility());
        assertEquals(View.VISIBLE, panel.getmViewGroupIncommingRoot().getVisibility());
        assertEquals("Ann", panel.getmTextViewCallerNameIncomming().getText().toString());
        assertEquals("555 0100", panel.getmTextViewCallerNumberIncomming().getText().toString());
        assertNotNull("VIP mark", panel.getmTextViewCallerNumberIncomming().getCompoundDrawables()[0]);
        assertEquals("photo", View.VISIBLE, panel.getmImageViewBig().getVisibility());
        assertEquals("SIM 1", panel.getmTextViewSIMInfo().getText().toString());

        // A 150 px drag to the left declines: the system receives cmd 4, the panel is removed and
        // the pager shows again.
        OverlaysCover.drag(panel.getmGlowPadView(), -150, 0);
        OverlaysCover.idle();
        assertEquals("[cmd 4]", cover.system.calls.toString());
        // A non-zero time shows the drag was also reported to the mediator callback.
        assertNotEquals("the touch reached the mediator", 0,
                CoverMonitor.instance(cover.app).getMediatorCallBack().onClickTouchHandledTime());
        assertNull(cover.front().findViewWithTag("PhoneUtil"));
        assertEquals(View.VISIBLE, cover.pager().getVisibility());

        // The same intent brings up a fresh panel; dragging right answers, adding cmd 2, and the
        // panel switches to its talking view.
        cover.send(incoming);
        panel = (PhoneView) cover.front().findViewWithTag("PhoneUtil");
        OverlaysCover.drag(panel.getmGlowPadView(), 150, 0);
        OverlaysCover.idle();
        assertEquals("[cmd 4, cmd 2]", cover.system.calls.toString());
        assertEquals(View.VISIBLE, panel.getmViewGroupTalkingRoot().getVisibility());
        cover.send(new Intent("phone_answer_complete"));
        TextView time = panel.getmTextViewCallTimeEclipseTalking();
        // Polls up to 40 times, 100 ms apart, running the looper each time, until the call timer
        // reads 00:01.
        for (int i = 0; i < 40 && !"00:01".contentEquals(time.getText()); i++) {
            Thread.sleep(100);
            OverlaysCover.idle();
        }
        assertEquals("00:01", time.getText().toString());

        CoverHarness.tap(panel.getmImageViewEndCallBtn());
        cover.send(new Intent("phone_end_complete"));
        // the touch tells the system the cover is in use (cmd 5), then the call ends (cmd 3)
        assertEquals("[cmd 4, cmd 2, cmd 5, cmd 3]", cover.system.calls.toString());
        // After phone_end_complete nothing is left in front of the pager.
        assertEquals(0, cover.front().getChildCount());
        assertEquals(View.VISIBLE, cover.pager().getVisibility());
    }

    /**
     * Tags of the views in front of the pager, bottom first, joined by spaces; empty when nothing
     * is in front.
     */
    static String shown(OverlaysCover cover) {
        ViewGroup front = cover.front();
        String s = "";
        for (int i = 0; i < front.getChildCount(); i++) {
            s += front.getChildAt(i).getTag() + " ";
        }
        return s.trim();
    }

    static int[] ring(OverlaysCover cover) {
        // Reads the colour pair the cover view currently holds for its ring, from its private
        // field.
        return ReflectionHelpers.getField(cover.window.findViewById(com.teltario.flipcover2.R.id.cover), "mCurrentColors");
    }

    @Test
    public void phoneThenAlarmThenTimerShowsAndTheShownOnesColoursReachTheRing() throws Exception {
        OverlaysCover cover = OverlaysCover.show();
        int deny = cover.app.getColor(R.color.cover_phone_btn_deny);
        int caller = cover.app.getColor(R.color.incoming_call_unknown_caller_circle_color);
        // A timer started now puts up the timer overlay first.
        cover.send(new Intent("com.teltario.deskclock.timer_start").putExtra("START_TIME", SystemClock.elapsedRealtime()));
        assertEquals("TimerUtil", shown(cover));
        cover.send(new Intent("com.teltario.voiceagent.START_ALARM"));
        // The alarm replaces the timer in front rather than stacking on it, and both ring colours
        // become the deny colour.
        assertEquals("AlarmUtil", shown(cover));
        assertArrayEquals(new int[]{deny, deny}, ring(cover));

        // A call with only a number takes the front and gives the ring the unknown-caller colour.
        cover.send(new Intent("phone_incoming").putExtra("number", "555 0100"));
        assertEquals("PhoneUtil", shown(cover));
        assertArrayEquals(new int[]{caller, caller}, ring(cover));

        // Once the call is rejected the alarm is in front again, not the timer, and the ring takes
        // the alarm's colours back.
        cover.send(new Intent("phone_reject_complete"));
        assertEquals("AlarmUtil", shown(cover));
        assertArrayEquals(new int[]{deny, deny}, ring(cover));
    }

    static void dragAt(GlowPadViewPhone pad, double degrees) {
        double a = Math.toRadians(degrees);
        // Angles run anticlockwise from the right; y is negated because screen y grows downward.
        // For 90°, cos gives 0 and -100·sin gives -100, so the drag goes 100 px straight up.
        OverlaysCover.drag(pad, (float) (100 * Math.cos(a)), (float) (-100 * Math.sin(a)));
    }

    @Test
    public void padTriggersOnlyPastTheSnapRadiusInTheSectorOfARealTarget() throws Exception {
        OverlaysCover cover = OverlaysCover.show();
        cover.send(new Intent("com.teltario.voiceagent.START_ALARM"));
        GlowPadViewPhone pad = ((AlarmView) cover.front().findViewWithTag("AlarmUtil")).getmGlowPadView();
        // outer radius 80dp, snap margin 20dp; targets: snooze at 0°, none at 90°, dismiss at 180°, none at 270°
        OverlaysCover.drag(pad, -55, 0);
        dragAt(pad, 90);
        dragAt(pad, 130);
        float x = pad.getWidth() / 2f, y = pad.getHeight() / 2f;
        // A press 40 px right of centre misses the handle, so the pad does not take the touch and
        // returns false.
        assertFalse("grabbed only at the handle", pad.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + 40, y, 0)));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A grab that ends in a cancel far out on the dismiss side is also expected to trigger
        // nothing.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x - 150, y, 0));
        OverlaysCover.idle();
        // No snooze or dismiss broadcast has been sent by any of the moves above.
        assertEquals("", cover.sent(".*ALARM_(SNOOZE|DISMISS)"));
        dragAt(pad, 140);
        OverlaysCover.idle();
        // Only the 140° drag fires, sending one dismiss broadcast.
        assertEquals("ALARM_DISMISS", cover.sent(".*ALARM_(SNOOZE|DISMISS)"));
    }
}
