/*
 * Tests the settings screen that picks which app fills each of three unread-message slots.
 * install() adds a bare package to the package manager, start() builds the activity through setup,
 * and slots() reads each slot's package from its tag while checking that the slot and the matching
 * icon in the preview row both show that package's icon. The tests cover the default choice and
 * its override by a stored preference, a pick made through the app-list activity started for a
 * result, and a swap made by long-clicking one slot and dropping on another.
 */
package com.teltario.flipcover.view.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The three unread-message slots: defaults, picking an app for a slot, swapping two by drag. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSlotsTest {
    /**
     * The default packages of the three slots, in slot order.
     */
    private static final String CONTACTS = "com.teltario.contacts";
    private static final String MESSAGE = "com.teltario.message";
    private static final String EMAIL = "com.teltario.email";
    /**
     * Slot views in order; index i here matches child i of the preview row.
     */
    private static final int[] SLOTS = {
            R.id.customize_image_one, R.id.customize_image_two, R.id.customize_image_three };

    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private CustomizedNotificationActivity start() {
        return Robolectric.buildActivity(CustomizedNotificationActivity.class,
                new Intent(app, CustomizedNotificationActivity.class)).setup().get();
    }

    private static int icon(View v) {
        // The resource id the background was created from tells which icon a view shows.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** The slots' packages, checked against their icons and the preview row's icons. */
    private static String[] slots(Activity a) {
        ViewGroup preview = a.findViewById(R.id.clock_unread_message);
        String[] packages = new String[3];
        for (int i = 0; i < 3; i++) {
            View slot = a.findViewById(SLOTS[i]);
            packages[i] = (String) slot.getTag(R.id.tag);
            // The icon is picked by the package name's ending, so the cn variants expect the same
            // icons as the plain ones; anything else is expected to show the email icon.
            int expected = packages[i].endsWith("contacts") ? R.drawable.customize_icon_contacts
                    : packages[i].endsWith("message") ? R.drawable.customize_icon_message
                    : R.drawable.customize_icon_email;
            assertEquals(expected, icon(slot));
            assertEquals(expected, icon(preview.getChildAt(i)));
        }
        return packages;
    }

    @Test
    public void tappingASlotPutsTheAppPickedForItThere() {
        // Only email is installed, yet all three default packages fill the slots.
        install(EMAIL);
        CustomizedNotificationActivity a = start();
        assertArrayEquals(new String[] { CONTACTS, MESSAGE, EMAIL }, slots(a));

        a.findViewById(R.id.customize_image_two).performClick();
        // Tapping slot two starts the picker for a result.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CustomizeSelectAppActivity.class.getName(),
                pick.intent.getComponent().getClassName());
        CustomizeSelectAppActivity picker = Robolectric
                .buildActivity(CustomizeSelectAppActivity.class, pick.intent).setup().get();
        ListView list = picker.findViewById(R.id.customize_select_list);
        // The picker lists three apps; the contacts row shows its state view and the email row
        // does not.
        assertEquals(3, list.getAdapter().getCount());
        View contacts = list.getAdapter().getView(0, null, list);
        View email = list.getAdapter().getView(2, null, list);
        assertEquals("Contacts",
                ((TextView) contacts.findViewById(R.id.customize_app_name)).getText().toString());
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.customize_app_state).getVisibility());
        assertEquals(View.GONE, email.findViewById(R.id.customize_app_state).getVisibility());

        list.performItemClick(contacts, 0, 0);
        // Clicking the contacts row leaves the picker open, while clicking email finishes it with
        // RESULT_OK.
        assertFalse(picker.isFinishing());
        list.performItemClick(email, 2, 2);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The result is handed back with null data, yet slot two then holds email, so the choice
        // does not travel in the result's data.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, null);
        // Email now fills two slots: a slot may repeat another slot's app.
        assertArrayEquals(new String[] { CONTACTS, EMAIL, EMAIL }, slots(a));
    }

    @Test
    public void defaultsAreTheCnAppsWhenInstalledButAStoredChoiceWins() {
        install("com.teltario.cncontacts");
        install("com.teltario.cnmessage");
        // With the cn packages installed they become the defaults of the first two slots; email
        // keeps its default.
        assertArrayEquals(new String[] { "com.teltario.cncontacts", "com.teltario.cnmessage", EMAIL },
                slots(start()));
        // A choice stored under the first slot's key wins over the cn default, for that slot only.
        Preferences.putString(app, "CUSTOMIZE_IMAGE_ONE", CONTACTS);
        assertArrayEquals(new String[] { CONTACTS, "com.teltario.cnmessage", EMAIL }, slots(start()));
    }

    private static DragEvent drop() {
        // DragEvent has no public constructor, so one is made by reflection with just its action
        // set to drop.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", DragEvent.ACTION_DROP);
        return event;
    }

    @Test
    public void draggingASlotOntoAnotherSwapsTheTwoAndStoresThem() {
        CustomizedNotificationActivity a = start();
        View one = a.findViewById(R.id.customize_image_one);
        View three = a.findViewById(R.id.customize_image_three);
        // A long click starts dragging slot one; the drop on slot three swaps the two.
        one.performLongClick();
        three.dispatchDragEvent(drop());
        assertArrayEquals(new String[] { EMAIL, MESSAGE, CONTACTS }, slots(a));
        // Both moved slots are stored under their own keys.
        assertEquals(EMAIL, Preferences.getString(app, "CUSTOMIZE_IMAGE_ONE", null));
        assertEquals(CONTACTS, Preferences.getString(app, "CUSTOMIZE_IMAGE_THREE", null));
    }
}
