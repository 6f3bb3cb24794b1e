/*
 * Checks the quick settings page through the CoverPages harness. The airplane tile writes the
 * global airplane setting and broadcasts the change, and when that broadcast is refused the change
 * reaches the system harness as a command instead. The adjustment panel, opened from its tile by
 * openPanel(), moves the cover and keeps the new margins in Preferences, which margin() reads
 * back. The last test stores zero margins before start so the arrows' lower limit can be checked.
 */
package com.teltario.flipcover.view.quicksetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;

import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover.util.ViewUtil;
import com.teltario.flipcover.view.CoverMediatorView;
import com.teltario.flipcover.view.CoverPages;
import com.teltario.flipcover2.CoverHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The quick settings page: the airplane tile and the cover adjustment panel. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingPageTest {

    private static int margin(CoverPages c, String side) {
        // -1 stands for no stored value, so a missing key cannot pass for a real margin.
        return Preferences.getInt(c.app, "KEY_MARGIN_" + side, -1);
    }

    private static Adjustment openPanel(CoverPages c) {
        c.tap(c.page("QuickSetting", QuickSetAdjust.class).mImage);
        // Searched from the whole root, with no page name to narrow it.
        return CoverHarness.find(c.root(), null, Adjustment.class);
    }

    @Test
    public void airplaneTileShowsAndTogglesAirplaneMode() throws Exception {
        CoverPages c = new CoverPages().start();
        QuickSetAirMode tile = c.page("QuickSetting", QuickSetAirMode.class);
        // A fresh environment starts with airplane mode off.
        assertEquals(c.app.getString(R.string.shortcut_airplane_mode_off), tile.mText.getText().toString());

        c.tap(tile.mImage);
        // One tap writes 1 to the global setting; the last broadcast is the mode change with state
        // true, and the label turns to on.
        assertEquals(1, Settings.Global.getInt(c.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
        List<Intent> sent = shadowOf(c.app).getBroadcastIntents();
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.get(sent.size() - 1).getAction());
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("state", false));
        assertEquals(c.app.getString(R.string.shortcut_airplane_mode_on), tile.mText.getText().toString());

        c.tap(tile.mImage);
        // Reading with a default of 1 makes a missing setting fail the check for 0.
        assertEquals(0, Settings.Global.getInt(c.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1));
        assertEquals(c.app.getString(R.string.shortcut_airplane_mode_off), tile.mText.getText().toString());
    }

    /** When the system refuses the airplane broadcast, the app's own action reaches the system as execCmd. */
    @Test
    public void refusedAirplaneBroadcastGoesToSystemAsCommand() throws Exception {
        CoverPages c = new CoverPages().start();
        // A tile built on a context that throws only for the airplane broadcast and passes every
        // other broadcast through.
        QuickSetAirMode tile = new QuickSetAirMode(new ContextWrapper(c.app) {
            @Override
            public void sendBroadcast(Intent intent) {
                if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
                    throw new SecurityException("protected broadcast");
                }
                super.sendBroadcast(intent);
            }
        });
        tile.updateCurrentMode();
        tile.onClick(tile.mImage);
        CoverPages.idle();
        // The refused broadcast is expected to end as cmd 1 among the commands the harness
        // recorded.
        assertTrue(c.system.calls.contains("cmd 1"));
    }

    @Test
    public void adjustPanelMovesCoverStoresMarginsAndCloses() throws Exception {
        CoverPages c = new CoverPages().start();
        // The cover's position before any arrow is pressed.
        int left = ViewUtil.coverLeft(c.app), top = ViewUtil.coverTop(c.app), right = ViewUtil.coverRight(c.app);
        Adjustment panel = openPanel(c);
        // The panel sits directly in the mediator root, whose margins place the cover.
        assertTrue(panel.getParent() instanceof CoverMediatorView.MediatorRoot);

        c.tap(panel.findViewById(R.id.adjust_left));
        c.tap(panel.findViewById(R.id.adjust_bottom));
        // Left then down: left drops by 1, top and right each grow by 1. From left 10, top 20,
        // right 10 the stored values become 9, 21 and 11.
        assertEquals(left - 1, margin(c, "LEFT"));
        assertEquals(top + 1, margin(c, "TOP"));
        assertEquals(right + 1, margin(c, "RIGHT"));
        // The new top margin is applied to the layout at once, not only stored.
        assertEquals(top + 1, ((ViewGroup.MarginLayoutParams) ((ViewGroup) panel.getParent()).getLayoutParams()).topMargin);

        c.tap(panel.findViewById(R.id.adjust_back));
        // Back removes the panel from the view tree.
        assertNull(CoverHarness.find(c.root(), null, Adjustment.class));

        // Closing and showing the cover again takes the stored margins back into the layout.
        c.system.service.hideFlipCover(null);
        CoverPages.idleFor(1000);
        c.show();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                CoverHarness.find(c.root(), null, CoverMediatorView.MediatorRoot.class).getLayoutParams();
        assertEquals(left - 1, lp.leftMargin);
        assertEquals(top + 1, lp.topMargin);
    }

    /** No arrow takes a margin below 0; down has no limit. */
    @Test
    public void arrowsStopAtZeroMargins() throws Exception {
        // Not started yet, so the zero margins are stored before the panel is built.
        CoverPages c = new CoverPages();
        for (String side : new String[] {"LEFT", "TOP", "RIGHT"}) {
            Preferences.putInt(c.app, "KEY_MARGIN_" + side, 0);
        }
        Adjustment panel = openPanel(c.start());
        for (int id : new int[] {R.id.adjust_left, R.id.adjust_top, R.id.adjust_right}) {
            // Clicked directly, with one idle afterwards for all three.
            panel.findViewById(id).performClick();
        }
        CoverPages.idle();
        // Each margin is expected to stay at 0; with none able to go below 0, a sum of 0 means
        // none moved.
        assertEquals(0, margin(c, "LEFT") + margin(c, "TOP") + margin(c, "RIGHT"));

        // Down adds 1 to the top margin even when it starts at 0.
        panel.findViewById(R.id.adjust_bottom).performClick();
        CoverPages.idle();
        assertEquals(1, margin(c, "TOP"));
    }
}
