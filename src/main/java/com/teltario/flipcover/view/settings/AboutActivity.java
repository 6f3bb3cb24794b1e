/*
 * Shows the About screen and fills its version line with the installed package's version name
 * through the about_version format string.
 */
package com.teltario.flipcover.view.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.util.Log;

/** The menu's About screen: the app's name and version. */
public class AboutActivity extends CoverSettingBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the error is only logged and the version text keeps
            // whatever the layout gives it.
            Log.e(TAG, "about", e);
        }
    }
}
