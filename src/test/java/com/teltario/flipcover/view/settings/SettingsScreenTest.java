/*
 * Launches the settings screen the way the launcher resolves it, then checks several things: what
 * each preference row writes to Settings.System, how a device admin's lock-time cap trims the
 * sleep list, which rows each kind of user sees, and when the required notice appears. Before
 * every test, setUp clears the app's singletons and turns on the two cover hardware features, so
 * each launch starts from the same state. The menu and select-app tests reuse launch and fragment,
 * and sys reads back what the screen stored.
 */
package com.teltario.flipcover.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.os.Looper;
import android.os.UserManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.teltario.flipcover.mediator.Preferences;

import com.teltario.flipcover2.CoverHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;


/** The launcher screen: its rows, what they store, the timeout cap, user types and the notice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new CoverHarness(); // clears the app's singletons, SettingCommonUtil's among them
        shadowOf(app.getPackageManager()).setSystemFeature("asus.hardware.transcover", true);
        shadowOf(app.getPackageManager()).setSystemFeature("asus.hardware.transcover_info", true);
    }

    /** Starts the activity the launcher names, as the launcher does. */
    static ActivityController<CoverSettingsActivity> launch(Context app) {
        // Resolving the launcher intent, instead of naming the class, checks the manifest too: the
        // assertion fails if another activity holds the launcher entry.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(CoverSettingsActivity.class.getName(), ri.activityInfo.name);
        main.setClassName(app, ri.activityInfo.name);
        ActivityController<CoverSettingsActivity> c = Robolectric.buildActivity(CoverSettingsActivity.class, main).setup();
        // Runs work the activity posted during setup, so the fragment's rows are in place before
        // the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static CoverSettingsFragment fragment(CoverSettingsActivity a) {
        // The cast fails if anything other than the settings fragment sits in mainFrame.
        return (CoverSettingsFragment) a.getFragmentManager().findFragmentById(com.teltario.flipcover.R.id.mainFrame);
    }

    private int sys(String key) {
        // A default of -99 tells a key the screen never wrote apart from stored values such as 0
        // and 1.
        return Settings.System.getInt(app.getContentResolver(), key, -99);
    }

    /** A device admin caps the time to lock at ms. */
    private void capTimeToLock(long ms) {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, "Admin");
        // The admin is made active before setMaximumTimeToLock is called, so the cap is recorded
        // for an active admin.
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setMaximumTimeToLock(admin, ms);
    }

    private static void click(CoverSettingsFragment f, String key) {
        // Clicking through the preference, rather than setting its value, runs the same change
        // handling a tap does.
        f.findPreference(key).performClick(f.getPreferenceScreen());
    }

    @Test
    public void launcherScreenStoresEachRow() {
        CoverSettingsFragment f = fragment(launch(app).get());
        CheckBoxPreference enable = (CheckBoxPreference) f.findPreference("key_enable_asus_cover");
        // On a fresh install the cover switch is on and usable, and the sleep summary names 5
        // seconds.
        assertTrue(enable.isChecked() && enable.isEnabled());
        ListPreference sleep = (ListPreference) f.findPreference("key_cover_screen_sleep");
        assertEquals("After 5 seconds of inactivity", sleep.getSummary().toString());

        click(f, "key_show_calendar_notification");
        // Each checkbox click flips the stored value: calendar goes from off to 1, and auto show
        // clock goes from on to 0.
        assertEquals(1, sys("asus_transcover_calendar"));
        click(f, "key_auto_show_clock");
        assertEquals(0, sys("asus_transcover_auto_show_clock"));

        click(f, "key_cover_screen_sleep");
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 3 is the fourth choice; in the order 5, 10, 15, 30 s it is 30 s, stored as 30000
        // ms.
        shadowOf(choices).clickOnItem(3);
        choices.dismiss(); // what the list posts to its window after a choice
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, sys("asus_transcover_screen_sleep"));
        assertEquals("After 30 seconds of inactivity", sleep.getSummary().toString());

        // Turning the cover off turns automatic unlock off with it and greys the rows that need it.
        click(f, "key_enable_asus_cover");
        assertEquals(0, sys("asus_transcover"));
        assertEquals(0, sys("asus_transcover_automatic_unlock"));
        assertFalse(((CheckBoxPreference) f.findPreference("key_automatic_unlock")).isChecked());
        assertFalse(f.findPreference("key_select_app").isEnabled());
        assertFalse(sleep.isEnabled());
    }

    @Test
    public void deviceAdminCapDropsLongerTimeouts() {
        Settings.System.putInt(app.getContentResolver(), "asus_transcover_screen_sleep", 60000);
        // With 60 s stored and a 20 s cap, only choices not over 20000 ms stay. The value drops to
        // the largest one left, 15000, which is also written back to the system setting.
        capTimeToLock(20000);

        ListPreference sleep = (ListPreference) fragment(launch(app).get()).findPreference("key_cover_screen_sleep");
        assertEquals(3, sleep.getEntryValues().length); // 5, 10 and 15 s; 30 s, 1 min and never are gone
        assertEquals("15000", sleep.getValue());
        assertEquals(15000, sys("asus_transcover_screen_sleep"));
        assertEquals("After 15 seconds of inactivity", sleep.getSummary().toString());
    }

    @Test
    public void deviceAdminCapEqualToAChoiceIsStoredAndKeptOnResume() {
        Settings.System.putInt(app.getContentResolver(), "asus_transcover_screen_sleep", 60000);
        // A cap of exactly 30000 keeps the 30 s choice, so the stored 60 s is lowered to 30 s and
        // not to 15 s.
        capTimeToLock(30000);

        ListPreference sleep = (ListPreference) fragment(launch(app).get()).findPreference("key_cover_screen_sleep");
        assertEquals(4, sleep.getEntryValues().length); // 5, 10, 15 and 30 s
        assertEquals("30000", sleep.getValue());
        assertEquals(30000, sys("asus_transcover_screen_sleep"));
        assertEquals("After 30 seconds of inactivity", sleep.getSummary().toString());
    }

    @Test
    public void deviceAdminCapBelowEveryChoiceDisablesTheList() {
        // 3000 ms is below the shortest choice of 5000 ms, so no entry survives and the row is
        // disabled.
        capTimeToLock(3000);

        ListPreference sleep = (ListPreference) fragment(launch(app).get()).findPreference("key_cover_screen_sleep");
        assertEquals(0, sleep.getEntryValues().length);
        assertFalse(sleep.isEnabled());
    }

    /** The screen as user 10 of the given kind sees it. */
    private PreferenceScreen screenOfUser10(int flags) {
        // An Android uid is the user id times 100000 plus the app id, so this puts the process in
        // user 10. That user is then registered with the given flags before the launch.
        ShadowProcess.setUid(10 * 100000 + 10001);
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).addUser(10, "user10", flags);
        return fragment(launch(app).get()).getPreferenceScreen();
    }

    @Test
    public void restrictedUserKeepsOnlyLockRows() {
        PreferenceScreen root = screenOfUser10(UserInfo.FLAG_RESTRICTED);
        assertNull(root.findPreference("key_select_app"));
        assertNull(root.findPreference("key_show_calendar_notification"));
        assertNull(root.findPreference("key_auto_show_clock"));
        // Kept, so isSnapView (a flag only the maker's framework has) read as false.
        assertNotNull(root.findPreference("key_automatic_unlock"));
        assertNotNull(root.findPreference("key_cover_screen_sleep"));
        // Launching also stores per-user app statuses; a restricted user is expected to get 8 for
        // weather, which differs from what a guest gets.
        assertEquals(8, sys("asus_transcover2_weather_status"));
    }

    @Test
    public void guestKeepsEveryRowAndGetsTheGuestApps() {
        PreferenceScreen root = screenOfUser10(UserInfo.FLAG_GUEST);
        assertNotNull(root.findPreference("key_select_app"));
        assertNotNull(root.findPreference("key_auto_show_clock"));
        // A guest gets weather and calendar on and Magic 8 ball off.
        assertEquals(1, sys("asus_transcover2_weather_status"));
        assertEquals(1, sys("asus_transcover2_calendar_status"));
        assertEquals(0, sys("asus_transcover2_magic8ball_status"));
    }

    @Test
    public void requiredNoticeShowsUntilConfirmedAndOnceAfterRotation() {
        ActivityController<CoverSettingsActivity> c = launch(app);
        // recreate destroys and rebuilds the activity as a rotation does. The counts then show
        // that the restored fragments were not added a second time: one settings fragment and one
        // notice.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int settings = 0, dialogs = 0;
        for (Fragment f : c.get().getFragmentManager().getFragments()) {
            if (f instanceof CoverSettingsFragment) settings++;
            if (f instanceof CoverDialogFragment) dialogs++;
        }
        assertEquals(1, settings);
        assertEquals(1, dialogs);

        // Confirming the notice stores KEY_SHOW_REQUIRED as 1, and the next launch reads it and
        // adds no REQUIRED fragment.
        CoverDialogFragment notice = (CoverDialogFragment) c.get().getFragmentManager().findFragmentByTag("REQUIRED");
        ((AlertDialog) notice.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Preferences.getInt(app, "KEY_SHOW_REQUIRED"));
        assertNull(launch(app).get().getFragmentManager().findFragmentByTag("REQUIRED"));
    }
}
