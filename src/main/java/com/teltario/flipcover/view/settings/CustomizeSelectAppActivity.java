/*
 * A list screen of the apps named by AppIconResolver. onCreate attaches an empty adapter and a
 * click listener to the list. initAppList then fills it with one row per label, each with its icon
 * and whether its package is installed. The action bar's up arrow finishes the activity.
 */
package com.teltario.flipcover.view.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover.view.clock.notification.AppIconResolver;
import com.teltario.flipcover2.R;

import java.util.ArrayList;
import java.util.List;

public class CustomizeSelectAppActivity extends Activity {
    private static final String TAG = CustomizeSelectAppActivity.class.getName();
    private ListView mList;
    private List<String> mApps;
    CustomizeAppAdapter adapter;
    Context mContext;
    String preferenceKey;
    private String[] appPackages;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.customize_selectapp_view);

        mContext = this;
        // The launching intent must carry extras; without them getExtras() returns null and
        // onCreate fails.
        preferenceKey = getIntent().getExtras().getString("preference");
        Log.d(TAG, "mPreference" + preferenceKey);

        mList = findViewById(R.id.customize_select_list);
        adapter = new CustomizeAppAdapter(this, new ArrayList<AppItem>());
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(new AppSelectListener(this));

        initAppList();

        final ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowTitleEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up finishes the activity, returning to whatever launched it; the super call still runs.
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
 
    private void initAppList() {
        // Three configurable package slots are read from Preferences; the first two default to the
        // first-named package when it is installed, otherwise to the second.
        appPackages = new String[3];
        if(AppIconResolver.isInstalled(mContext, "com.teltario.cncontacts")){
          appPackages[0]=Preferences.getString(this, "CUSTOMIZE_IMAGE_ONE", "com.teltario.cncontacts");
        }else {
           appPackages[0]=Preferences.getString(this, "CUSTOMIZE_IMAGE_ONE", "com.teltario.contacts");
        }
        if(AppIconResolver.isInstalled(mContext, "com.teltario.cnmessage")){
          appPackages[1]=Preferences.getString(this, "CUSTOMIZE_IMAGE_TWO", "com.teltario.cnmessage");
        }else {
          appPackages[1]=Preferences.getString(this, "CUSTOMIZE_IMAGE_TWO", "com.teltario.message");
        }
        
        appPackages[2]=Preferences.getString(this, "CUSTOMIZE_IMAGE_THREE", "com.teltario.email");
         
        // Clearing first means a repeated call replaces the rows rather than appending to them.
        adapter.clear();
        mApps = new ArrayList<String>();
        List<AppItem> items = new ArrayList<AppItem>();
        for (int id : AppIconResolver.labelResIds) {
            mApps.add(getResources().getString(id));
        }

        // Icons are matched to labels by index, so getIcons must return at least one icon per
        // label or the loop throws.
        int[] iconResIds = AppIconResolver.getIcons(mContext);
        for (int i = 0; i < mApps.size(); i++) {
            // Installation is checked through the package that AppIconResolver maps the label to.
            items.add(new AppItem(mApps.get(i), iconResIds[i], false, 0,  0,AppIconResolver.isInstalled(mContext, AppIconResolver.findPackageName(mContext, mApps.get(i)))));

        }
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }
}
