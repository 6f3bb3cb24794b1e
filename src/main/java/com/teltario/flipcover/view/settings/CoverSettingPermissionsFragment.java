/*
 * A settings page holding the permission preference. onCreate inflates the XML and caches the
 * CoverPermissionPreference. Each onResume hands it the activity and refreshes it, which takes
 * effect only once its row has been bound.
 */
package com.teltario.flipcover.view.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.teltario.flipcover.util.Logger;
import com.teltario.flipcover2.R;

public final class CoverSettingPermissionsFragment extends PreferenceFragment {

	private static final String TAG = CoverSettingPermissionsFragment.class.getSimpleName();
	
	private CoverPermissionPreference permissionPref = null;
	private Context context = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.asus_cover_settings_permissions);

		context = getActivity();
		
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// This is repeated on every resume, so the row is refreshed after the user returns from
		// another screen.
		permissionPref.setActivity(getActivity());
		permissionPref.updateView();
	}
	
	private void initView() {
		PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("key_asus_cover_settings");
		findPreference("key_banner_accessorysdk");

		permissionPref = (CoverPermissionPreference) findPreference("key_turn_on_permissions");

		Preference oPreference = null;
		try {
			oPreference = findPreference("key_banner_accessorysdk");
		} catch (Exception e) {
		}
		// Same banner rule as the main settings screen: if the accessory banner is present, the
		// cover's own banner is removed so only one shows.
		if(oPreference == null){
			Logger.debug(TAG, "accessory banner was removed");
		}else {
			Logger.debug(TAG, "accessory banner was not removed, remove cover banner instead");
			oPreference  = findPreference("key_banner_cover_own");
			preferenceScreen.removePreference(oPreference);
		}
	}
}
