package com.teltario.flipcover.view.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.teltario.flipcover.R;
import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.mediator.Preferences;

public class CoverSettingsActivity extends CoverSettingBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, so the action bar and UserVoice are ready before the
        // content is set.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cover_settings_activity);
        // After a rotation or restore the fragment manager brings back the fragment and the dialog
        // itself, so they are added only on a fresh start.
        if (savedInstanceState == null) {
            Fragment f = Fragment.instantiate(this, CoverSettingsFragment.class.getName());
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.add(R.id.mainFrame, f);
            transaction.commitAllowingStateLoss();
        }

        // The required-notice dialog appears only while the stored value is 0. It is tagged with
        // its type name.
        if (savedInstanceState == null && 0 == Preferences.getInt(this, "KEY_SHOW_REQUIRED")) {
            CoverDialogFragment.newDialog(CoverDialogFragment.DIALOG_TYPE.REQUIRED).show(getFragmentManager(),
                    CoverDialogFragment.DIALOG_TYPE.REQUIRED.name());
        }
        GA.sendScreen(getApplicationContext(), "CoverSetting");
    }
}
