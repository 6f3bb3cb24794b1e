package com.teltario.flipcover.view.flashlight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.flashlight.ITorchLight;
import com.teltario.flashlight.TorchService;
import com.teltario.flipcover.R;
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
    private ITorchLight torch;
    private FlashlightView page;

    private void start(int level) throws Exception {
        c = new CoverPages();
        shadowOf(c.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(c.app.getPackageManager()).addPackage("com.teltario.flashlight");
        IBinder binder = Robolectric.buildService(TorchService.class).create().get().onBind(null);
        torch = ITorchLight.Stub.asInterface(binder);
        shadowOf(c.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.teltario.flashlight.ITorchLight").setPackage("com.teltario.flashlight"),
                new ComponentName("com.teltario.flashlight", TorchService.class.getName()), binder);
        c.start().battery(level, false);
        page = c.page("FlashLight", FlashlightView.class);
    }

    /** Drags the switch's thumb to the other end and lets it settle, as a finger does. */
    private void slide(boolean on) {
        SwitchView sw = page.findViewById(R.id.switch_layout_switchview);
        int w = sw.getWidth();
        c.drag(sw, on ? 1 : w - 1, on ? w - 1 : 1);
        Canvas canvas = new Canvas(Bitmap.createBitmap(w, sw.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            sw.draw(canvas);
        }
        CoverPages.idle();
    }

    private void assertShown(boolean on) throws Exception {
        assertEquals(on, torch.getTorchlightEnabled());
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
        TextView toast = (TextView) front.getChildAt(front.getChildCount() - 1);
        assertEquals(c.app.getString(R.string.flashlight_low), toast.getText().toString());

        c.battery(10, false);
        CoverPages.idleFor(3000); // the low battery notice in front of the page goes
        slide(true);
        assertShown(true);
    }

    /** The thumb settles once: the redraws after it turn the torch on no second time. */
    @Test
    public void aSlideTurnsTheTorchOnOnce() throws Exception {
        start(50);
        slide(true);
        assertShown(true);
        assertEquals(1, ShadowLog.getLogsForTag("GAv3").stream().filter(l -> l.msg.contains("&ea=FlashLight")).count());
    }

    /** The torch app is updated (removed and added again) while its page shows; the switch still works. */
    @Test
    public void switchWorksAfterTheTorchAppIsUpdated() throws Exception {
        start(50);
        for (String action : new String[] {Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED}) {
            c.app.sendBroadcast(new Intent(action, Uri.parse("package:com.teltario.flashlight")));
            CoverPages.idle();
        }
        slide(true);
        assertShown(true);
    }
}
