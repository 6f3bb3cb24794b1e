/*
 * Opens the select-apps screen from its settings row and checks the list the adapter builds
 * against the features set up here: a camera but no flash. It then unticks one row and reads the
 * shown-app list back from SettingCommonUtil. That covers the path from the checkbox to the stored
 * list the cover's pages come from.
 */
package com.teltario.flipcover.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.teltario.flipcover.R;
import com.teltario.flipcover2.CoverHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** "Select apps": the rows, their order and ticks, and what an untick does to the cover's pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSelectAppTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new CoverHarness(); // clears the app's singletons, SettingCommonUtil's among them
        shadowOf(app.getPackageManager()).setSystemFeature("asus.hardware.transcover", true);
        shadowOf(app.getPackageManager()).setSystemFeature("asus.hardware.transcover_info", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.flash", false);
    }

    @Test
    public void untickingAnAppTakesItOffTheCover() {
        CoverSettingsFragment settings = SettingsScreenTest.fragment(SettingsScreenTest.launch(app).get());
        settings.findPreference("key_select_app").performClick(settings.getPreferenceScreen());
        // The row is expected to start the select-app activity, and that intent is then used to
        // build it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CoverSelectAppActivity.class.getName(), started.getComponent().getClassName());

        ListView list = Robolectric.buildActivity(CoverSelectAppActivity.class, started).setup().get()
                .findViewById(R.id.select_app_list);
        ListAdapter adapter = list.getAdapter();
        // Ordered by stored index; no flash hardware (3), What's Next and Map (7) are not listed;
        // Magic 8 ball starts unticked and the clock can't be unticked.
        String[] names = {"Quick settings", "Music", "Calendar", "Clock", "Weather", "Camera", "Magic 8 ball"};
        assertEquals(names.length, adapter.getCount());
        CheckBox music = null;
        for (int i = 0; i < names.length; i++) {
            // getView with a null convertView inflates a fresh row, so each checkbox is read as
            // the adapter first sets it up.
            CheckBox cb = adapter.getView(i, null, list).findViewById(R.id.select_app_cover_enable_checkbox);
            assertEquals(names[i], cb.getText().toString());
            // Of the seven rows, only index 6, Magic 8 ball, starts unticked, and only index 3,
            // Clock, is disabled.
            assertEquals(i != 6, cb.isChecked());
            assertEquals(i != 3, cb.isEnabled());
            if (i == 1) music = cb;
        }

        music.performClick();
        assertFalse(music.isChecked());
        List<Integer> shown = new ArrayList<>();
        for (AppItem a : SettingCommonUtil.getInstance(app).getAppItemListForShow()) shown.add(a.getAppId());
        // Seven rows, less the unticked Magic 8 ball and now Music, leave five ids in the shown
        // list, in stored order.
        assertEquals("[0, 350, 400, 500, 600]", shown.toString());
    }
}
