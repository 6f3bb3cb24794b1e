/*
 * Runs the flashlight page with a real TorchService behind the torch app's binder, so each switch
 * change can be read back through ITorchLight. install() wires the service binding and start()
 * starts the cover at a given unplugged battery level. slide() then drags the switch and redraws
 * it, and assertShown() compares the torch state with the on and off labels. The shared fields are
 * set by install() and start(), so each test calls one of them first.
 */
package com.teltario.flipcover.view.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.flashlight.ITorchLight;
import com.teltario.flashlight.TorchService;
import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.view.CoverMediatorView;
import com.teltario.flipcover.view.CoverPages;
import com.teltario.flipcover.view.SwitchView;
import com.teltario.flipcover2.CoverHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The flashlight page with the torch app installed: its switch, and the low battery rules. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightPageTest {
    private CoverPages c;
    /**
     * The client side of the TorchService binder; the cover's own binding is resolved to the same
     * binder, so what the page switches is what this reads.
     */
    private ITorchLight torch;
    private FlashlightView page;

    private void start(int level) throws Exception {
        install();
        // The level is applied unplugged, which is the case the low-battery rules look at.
        c.start().battery(level, false);
        page = c.page("FlashLight", FlashlightView.class);
    }

    private void install() throws Exception {
        c = new CoverPages();
        // Both the flash feature and the torch package must be present, or the test has no torch
        // app to bind to.
        shadowOf(c.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(c.app.getPackageManager()).addPackage("com.teltario.flashlight");
        IBinder binder = Robolectric.buildService(TorchService.class).create().get().onBind(null);
        torch = ITorchLight.Stub.asInterface(binder);
        // Any bindService for this action and package now connects to the TorchService created
        // just above.
        shadowOf(c.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.teltario.flashlight.ITorchLight").setPackage("com.teltario.flashlight"),
                new ComponentName("com.teltario.flashlight", TorchService.class.getName()), binder);
    }

    /** Drags the switch's thumb to the other end and lets it settle, as a finger does. */
    private void slide(boolean on) {
        SwitchView sw = page.findViewById(R.id.switch_layout_switchview);
        int w = sw.getWidth();
        // Starting one pixel in from the edge keeps the touch inside the switch; for on, the drag
        // runs from x=1 to x=w-1.
        c.drag(sw, on ? 1 : w - 1, on ? w - 1 : 1);
        Canvas canvas = new Canvas(Bitmap.createBitmap(w, sw.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty draws onto an offscreen bitmap give the thumb frames to move on; idle() then runs
        // whatever they posted.
        for (int i = 0; i < 30; i++) {
            sw.draw(canvas);
        }
        CoverPages.idle();
    }

    private void assertShown(boolean on) throws Exception {
        assertEquals(on, torch.getTorchlightEnabled());
        // While the torch is on, openfont is hidden and closefont shown, and the reverse while it
        // is off.
        assertEquals(on ? View.GONE : View.VISIBLE, page.findViewById(R.id.switch_layout_openfont).getVisibility());
        assertEquals(on ? View.VISIBLE : View.GONE, page.findViewById(R.id.switch_layout_closefont).getVisibility());
    }

    @Test
    public void switchTurnsTorchOnAndOffAndLowBatteryResetsIt() throws Exception {
        start(50);
        assertShown(false);
        slide(true);
        assertShown(true);
        slide(false);
        assertShown(false);

        slide(true);
        // Dropping to 5 % unplugged switches a lit torch off without a slide.
        c.battery(5, false);
        assertShown(false);
    }

    /** Below 10 % unplugged the torch is refused with a message; at 10 % it turns on. */
    @Test
    public void torchNeedsTenPercent() throws Exception {
        start(9);
        slide(true);
        assertShown(false);
        ViewGroup front = CoverHarness.find(c.root(), null, CoverMediatorView.MediatorRoot.class);
        // The refusal message is taken as the last child added to the MediatorRoot, in front of
        // the page.
        TextView toast = (TextView) front.getChildAt(front.getChildCount() - 1);
        assertEquals(c.app.getString(R.string.flashlight_low), toast.getText().toString());

        // 10 % is the boundary: 9 is refused above, and 10 must be accepted.
        c.battery(10, false);
        CoverPages.idleFor(3000); // the low battery notice in front of the page goes
        slide(true);
        assertShown(true);
    }

    /** A finger slides on the ring until the flashlight page is attached, and back before the torch app answers. */
    @Test
    public void flashlightPageLeftBeforeTheTorchAppAnswersKeepsNoConnection() throws Exception {
        install();
        c.start();
        // ring() gives a point on the ring at the given angle; the finger goes down at 90 degrees.
        float[] clock = CoverHarness.ring(c.root(), 90);
        c.system.touch(MotionEvent.ACTION_DOWN, clock[0], clock[1]);
        CoverHarness.idle(200);
        c.system.touch(MotionEvent.ACTION_MOVE, clock[0], clock[1]);
        // Steps 5 degrees at a time, stopping as soon as a FlashlightView is attached or at 175
        // degrees at the most.
        for (int d = 5; d < 180 && CoverHarness.find(c.root(), null, FlashlightView.class) == null; d += 5) {
            float[] at = CoverHarness.ring(c.root(), 90 - d);
            c.system.touch(MotionEvent.ACTION_MOVE, at[0], at[1]);
        }
        assertNotNull("the flashlight page is attached", CoverHarness.find(c.root(), null, FlashlightView.class));
        // Moving back to the starting angle and lifting there detaches the page before the binding
        // completes.
        c.system.touch(MotionEvent.ACTION_MOVE, clock[0], clock[1]);
        c.system.touch(MotionEvent.ACTION_UP, clock[0], clock[1]);
        assertNull(CoverHarness.find(c.root(), null, FlashlightView.class));
        // Runs pending work, including any connection callback, before checking that the monitor's
        // torch connection is no longer bound.
        CoverPages.idle();
        assertFalse(shadowOf(c.app).getBoundServiceConnections()
                .contains(CoverMonitor.instance(c.app).getFlashLightService()));
    }

    /** The thumb settles once: the redraws after it turn the torch on no second time. */
    @Test
    public void aSlideTurnsTheTorchOnOnce() throws Exception {
        start(50);
        slide(true);
        assertShown(true);
        // Each torch-on reports one GAv3 event logged with "&ea=FlashLight"; a second line would
        // mean a later redraw switched it on again.
        assertEquals(1, ShadowLog.getLogsForTag("GAv3").stream().filter(l -> l.msg.contains("&ea=FlashLight")).count());
    }

    /** The torch app is updated (removed and added again) while its page shows; the switch still works. */
    @Test
    public void switchWorksAfterTheTorchAppIsUpdated() throws Exception {
        start(50);
        for (String action : new String[] {Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED}) {
            // Removal then re-add, each followed by idle(), so the page sees both broadcasts in
            // order, as a package update does.
            c.app.sendBroadcast(new Intent(action, Uri.parse("package:com.teltario.flashlight")));
            CoverPages.idle();
        }
        slide(true);
        assertShown(true);
    }
}
