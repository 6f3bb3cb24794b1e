/*
 * Shared base for the cover settings screens. onCreate sets the action bar to show a title and an
 * up arrow without the home icon, keeps the activity as the context, and calls
 * CoverApplication.initUserVoice. The menu inflated from cover_settings_menu then routes its
 * items: up goes to onBackPressed, feedback passes the stored analytics switch to the feedback
 * library before launching it, and about starts AboutActivity.
 */
package com.teltario.flipcover.view.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.teltario.flipcover.R;
import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.uservoice.uservoicesdk.UserVoice;

public class CoverSettingBaseActivity extends Activity implements CoverDialogFragment.DialogEventListener {
    public static final String TAG = CoverSettingBaseActivity.class.getName();
    /**
     * Assigned in onCreate; menu callbacks run after onCreate, so it is set by the time they read
     * it.
     */
    private Context m_ctx = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize default action bar
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            // The mask limits the change to the home-as-up bit and leaves the other display
            // options as they were.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        m_ctx = this;

        // UserVoice
        CoverApplication.initUserVoice(m_ctx);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cover_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up is consumed here with true; the feedback and about cases break out and return
            // whatever super returns.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_feedback: {
                // The switch is read on every tap, so a change made elsewhere takes effect at the
                // next launch.
                boolean isEnable = CoverMonitor.getEnableAsusAnalytics(m_ctx);
                UserVoice.setGAEnable(isEnable);
                UserVoice.launchUserVoice(m_ctx);
                GA.sendEvents(getApplicationContext(), "CoverSettingMenu", "Menu", "FeedbackHelp", null);
                break;
            }

            case R.id.menu_about: {
                Intent it = new Intent(this, AboutActivity.class);
                startActivity(it);
                break;
            }

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * No follow-up is needed when a CoverDialogFragment is dismissed.
     */
    @Override
    public void onDialogDismissed() {
    }
}
