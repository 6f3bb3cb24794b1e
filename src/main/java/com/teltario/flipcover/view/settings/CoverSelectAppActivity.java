package com.teltario.flipcover.view.settings;

import android.os.Bundle;
import android.widget.ListView;

import com.teltario.flipcover.R;

/**
 * "Select apps": one row per cover app with its icon, name and a tick; SelectAppAdapter stores
 * each tick as that app's status.
 */
public class CoverSelectAppActivity extends CoverSettingBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_app_activity);
        ListView list = findViewById(R.id.select_app_list);
        list.setAdapter(new SelectAppAdapter(
                SettingCommonUtil.getInstance(this).getAppItemListForAdapter(), this));
    }
}
