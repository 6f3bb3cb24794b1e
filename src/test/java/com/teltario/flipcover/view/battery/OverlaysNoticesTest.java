/*
 * Checks the short-lived notices the cover puts in front of its pages. Battery changes are fed in
 * as ACTION_BATTERY_CHANGED broadcasts, and each notice is read and then expected to vanish within
 * three seconds on its own. The low-battery rule is traced over the levels 15, 14, 10 and 5,
 * against a torch service bound from a separate flashlight app. A secure, locked keyguard brings a
 * locked notice that hides the pager until its back button is clicked.
 */
package com.teltario.flipcover.view.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.flashlight.ITorchLight;
import com.teltario.flashlight.TorchService;
import com.teltario.flipcover.util.LockedMsg;
import com.teltario.flipcover.view.phone.OverlaysCover;
import com.teltario.flipcover2.CoverHarness;
import com.teltario.flipcover2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The battery notices and the locked notice in front of the cover. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysNoticesTest {

    /**
     * Only level and plugged go into the intent; plugged 0 means running on battery, and
     * BATTERY_PLUGGED_AC means charging.
     */
    static void battery(OverlaysCover cover, int level, int plugged) {
        cover.send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** The notice's texts, then it leaves on its own. */
    static String notice(OverlaysCover cover) {
        // Stays empty when no notice is up, which is how a level that gives no notice shows up in
        // the asserts.
        String s = "";
        if (cover.front().getChildCount() > 0) {
            // Walks the notice's layout by position: the front's first child holds, as its own
            // first child, the group with the two texts, which are joined with one space.
            ViewGroup texts = (ViewGroup) ((ViewGroup) cover.front().getChildAt(0)).getChildAt(0);
            s = ((TextView) texts.getChildAt(0)).getText() + " " + ((TextView) texts.getChildAt(1)).getText();
        }
        // Three seconds of scheduler time are the notice's whole life; the assert fails if it is
        // still standing, and this also catches a notice left over from an earlier broadcast.
        CoverHarness.idle(3000);
        assertEquals(0, cover.front().getChildCount());
        return s;
    }

    @Test
    public void lowBatteryAtFifteenTenAndFiveTurnsTheTorchOffAndChargingShows() throws Exception {
        // the torch app is installed, and its torch lit
        Application app = RuntimeEnvironment.getApplication();
        // Installing the package and the flash feature lets the cover find the torch app; the
        // binder comes from a real TorchService, so the test's proxy and the cover share one
        // on/off state.
        PackageInfo torchApp = new PackageInfo();
        torchApp.packageName = "com.teltario.flashlight";
        shadowOf(app.getPackageManager()).installPackage(torchApp);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        IBinder binder = Robolectric.buildService(TorchService.class).create().get().onBind(null);
        // Robolectric answers a bind to the torch app's ITorchLight action with this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.teltario.flashlight.ITorchLight")
                .setPackage(torchApp.packageName), new ComponentName(torchApp.packageName, "TorchService"), binder);
        ITorchLight torch = ITorchLight.Stub.asInterface(binder);
        torch.setTorchlightEnabled(true);
        // The cover is shown after the torch is lit, so the torch is on when the first battery
        // notice arrives.
        OverlaysCover cover = OverlaysCover.show();

        battery(cover, 15, 0);
        assertEquals("Battery low 15%", notice(cover));
        // 14 lies between the notice levels and gives no notice.
        battery(cover, 14, 0);
        assertEquals("", notice(cover));
        battery(cover, 10, 0);
        assertEquals("Battery low 10%", notice(cover));
        // At 10 the torch stays lit; only 5 turns it off.
        assertTrue(torch.getTorchlightEnabled());
        battery(cover, 5, 0);
        assertEquals("Battery low 5%", notice(cover));
        assertFalse("torch off", torch.getTorchlightEnabled());
        // Plugging in at the same level gives the charging notice in place of a low one.
        battery(cover, 5, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("Charging 5%", notice(cover));
    }

    @Test
    public void lockedNoticeComesInFrontOfASecureLockAndIsClosedByBack() throws Exception {
        OverlaysCover cover = OverlaysCover.show();
        // The keyguard must be both secure and locked; LockedMsg.isLocked must then report true
        // before the cover reacts on the next idle.
        shadowOf(cover.app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(cover.app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertTrue(LockedMsg.isLocked(cover.app));
        OverlaysCover.idle();
        assertEquals(View.INVISIBLE, cover.pager().getVisibility());
        // The notice is found by the tag carrying LockedMsg's class name, and its back button
        // closes it.
        cover.front().findViewWithTag(LockedMsg.class.getName()).findViewById(R.id.back).performClick();
        OverlaysCover.idle();
        assertEquals(0, cover.front().getChildCount());
        assertEquals(View.VISIBLE, cover.pager().getVisibility());
    }
}
