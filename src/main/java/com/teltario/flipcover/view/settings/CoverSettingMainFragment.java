/*
 * Settings screen for the flip cover, built from a preference XML and backed by the SettingsStore
 * singleton. initView removes each item the device or mode cannot use and nulls its field, so
 * later code checks for null. refreshPreferences runs on resume and after the enable toggle, and
 * copies stored values into the widgets; most items stay usable only while the cover is both
 * available and enabled. Checkbox clicks are saved through onPreferenceTreeClick, and the sleep
 * list is saved through onPreferenceChange.
 */
package com.teltario.flipcover.view.settings;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.teltario.flipcover.analytics.Analytics;
import com.teltario.flipcover.util.Logger;
import com.teltario.flipcover.view.clock.notification.AppIconResolver;
import com.teltario.flipcover2.R;
import com.teltario.flipcover2.permission.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

public final class CoverSettingMainFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	private static final String TAG = CoverSettingMainFragment.class.getSimpleName();
	
	private Context context = null;
	private CustomizedNotiPref customizedNotiPref = null;
	private PreferenceScreen preferenceScreen = null;
	private Preference selectAppPref = null;
	private CheckBoxPreference automaticUnlockPref = null;
	private CheckBoxPreference swipeUnlockPref = null;
	private CheckBoxPreference autoShowClockPref = null;
	private CheckBoxPreference calendarNotificationPref = null;
	private CheckBoxPreference tapTapWakeUpPref = null;
	private ListPreference screenSleepPref = null;
	private CheckBoxPreference enableCoverPref = null;
	private Preference bannerPref = null;

	private SettingsStore coverSettings  = null;
	/**
	 * Read once in initView; when true, the feature items are removed and the enable checkbox
	 * stays disabled.
	 */
	private boolean snapView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.asus_cover_settings_display);
		
		// initSettings must come first because initView reads the store to decide what to remove.
		initSettings();
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the store on each resume, so changes made while another screen was in front
		// show on return.
		refreshPreferences();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The checkbox has already toggled itself before this runs, so isChecked() returns the new
		// state that is saved. Fields of removed items are null and never match.
		Logger.debug(TAG, "onPreferenceTreeClick");

		if (preference == automaticUnlockPref) {
			coverSettings.setAutomaticUnlock(automaticUnlockPref.isChecked());
		} else if (preference == selectAppPref) {
			Intent intent = new Intent(getActivity(), CoverSelectAppActivity.class);
			getActivity().startActivity(intent);
			Analytics.sendEvent(context.getApplicationContext(), "UA-XXXXXXXX-3", "SelectApps");
		} else if (preference == calendarNotificationPref) {
			final boolean eventCheckedStatus = calendarNotificationPref.isChecked();
			coverSettings.setCalendarNotification(eventCheckedStatus);
			if (eventCheckedStatus) {
				try {
					final String[] permissions = PermissionHelper.getRequiredPermissions(context, PermissionHelper.calendarPermissions);
					if (permissions != null) {
						// The in-app request (code 10102, made only when hosted by
						// CoverSettingsActivity) happens only if every permission returns true
						// from shouldShowRequestPermissionRationale, an empty array included;
						// otherwise an intent built for READ_CALENDAR is started. A null array
						// skips both.
						boolean showPermissionAlert = true;
						for (String permission : permissions) {
							showPermissionAlert = showPermissionAlert && shouldShowRequestPermissionRationale(permission);
						}
						if(showPermissionAlert){
							Activity activity = getActivity();
							if(activity instanceof CoverSettingsActivity){
								((CoverSettingsActivity) activity).requestCoverPermissions(permissions, 10102);
							}
						}else{
							Intent intent = PermissionHelper.buildPermissionIntent(getActivity(), Manifest.permission.READ_CALENDAR);
							PermissionHelper.startActivityForPermission(getActivity(), intent);
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (preference == autoShowClockPref) {
			coverSettings.setAutoShowClock(autoShowClockPref.isChecked());
		} else if (preference == enableCoverPref) {
			coverSettings.setCoverEnabled(enableCoverPref.isChecked());
			// Automatic unlock follows the enable state in both directions, and the refresh
			// re-enables or greys out the dependent items at once.
			coverSettings.setAutomaticUnlock(enableCoverPref.isChecked());
			refreshPreferences();
		} else if (preference == swipeUnlockPref) {
			coverSettings.setSwipeUnlock(swipeUnlockPref.isChecked());
		} else if (preference == customizedNotiPref) {
			Intent intent = new Intent(getActivity(), CustomizedNotificationActivity.class);
			getActivity().startActivity(intent);
			Analytics.sendEvent(context.getApplicationContext(), "UA-XXXXXXXX-2", "CutomizedNotification");
		} else if (preference == tapTapWakeUpPref) {
			coverSettings.setTapTapWakeUp(tapTapWakeUpPref.isChecked());
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Example: a cover that is available but disabled leaves the enable checkbox and automatic
	 * unlock usable and greys out every other item.
	 */
	private void refreshPreferences() {
		final boolean snapAvailable = coverSettings.isCoverAvailable();

		preferenceScreen.setEnabled(snapAvailable);

		final boolean snapEnabled = coverSettings.isCoverEnabled();

		enableCoverPref.setChecked(snapEnabled);
		enableCoverPref.setEnabled(!snapView && snapAvailable);

		if (selectAppPref != null) {
			selectAppPref.setEnabled(snapAvailable && snapEnabled);
		}

		if (automaticUnlockPref != null) {
			automaticUnlockPref.setChecked(coverSettings.isAutomaticUnlock());
			automaticUnlockPref.setEnabled(snapAvailable);
		}

		if(customizedNotiPref!=null){	
			customizedNotiPref.onResume();
			customizedNotiPref.setEnabled(snapAvailable && snapEnabled);
			// Selected app names are joined with ", ", so A and B give "A, B"; an empty list or a
			// failure clears the summary.
			String appKeys = "";
			try {
				final List<String> appNames = AppIconResolver.getSelectedAppNames(context);
				final int appCount = appNames == null ? 0 : appNames.size();
				if (appCount > 0) {
					for (int i = 0; i < appCount; i++) {
						appKeys += appNames.get(i);
						if (i < appCount - 1) {
							appKeys += ", ";
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				appKeys = null;
			}
			Logger.debug(TAG, "mSwipUnlockCheckBoxPreference summary:" + appKeys);
			try {
			if (TextUtils.isEmpty(appKeys)){
				customizedNotiPref.setSummary(null);
			}else{
				customizedNotiPref.setSummary(appKeys);
				}
			} catch (Exception e) {
			}			
		}
		if (swipeUnlockPref != null) {
			swipeUnlockPref.setChecked(coverSettings.isSwipeUnlock());
			swipeUnlockPref.setEnabled(snapAvailable && snapEnabled);
		}

		if (calendarNotificationPref != null) {
			try {
				calendarNotificationPref.setSummary(PermissionHelper.getStringResource(context, 350));
			} catch (Exception e) {
				e.printStackTrace();
			}

			calendarNotificationPref.setChecked(coverSettings.isCalendarNotification());
			calendarNotificationPref.setEnabled(snapAvailable && snapEnabled);
		}

		if (tapTapWakeUpPref != null) {
			tapTapWakeUpPref.setChecked(coverSettings.isTapTapWakeUp());
			tapTapWakeUpPref.setEnabled(snapAvailable && snapEnabled);
		}

		if (screenSleepPref != null) {
			// The int from the store is converted to the string form that the list values use.
			final int value = coverSettings.getScreenSleepTimeout();
			screenSleepPref.setValue(String.valueOf(value));
			updateScreenTimeoutSummary(value);
			// At least one entry is also required, because applyMaxTimeToLock can filter every
			// option away.
			screenSleepPref.setEnabled(snapAvailable && snapEnabled && screenSleepPref.getEntries().length > 0);
		}

		if (autoShowClockPref != null) {
			autoShowClockPref.setChecked(coverSettings.isAutoShowClock());
			autoShowClockPref.setEnabled(snapAvailable && snapEnabled);
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Logger.debug(TAG, "onPreferenceChange");
		
		// Only the sleep list registers this listener. Returning true lets the list keep the new
		// value; false rejects a change for any other key.
		final String key = preference.getKey();
		
		if ("key_cover_screen_sleep".equals(key)) {
			try {
				int value = Integer.parseInt((String) newValue);
				
				coverSettings.setScreenSleepTimeout(value);
				updateScreenTimeoutSummary(value);
			} catch (NumberFormatException e) {
				Logger.error(TAG, "could not persist screen timeout setting", e);
			}
			return true;
		}
		
		return false;
	}
	
	private void initSettings() {
		context = getActivity();

		coverSettings = SettingsStore.getInstance(getActivity());
	}

	private void initView() {
		// A key missing from the XML leaves its field null.
		preferenceScreen = (PreferenceScreen) findPreference("key_asus_cover_settings");

		selectAppPref = findPreference("key_select_app");
		findPreference("key_banner_accessorysdk");

		automaticUnlockPref = (CheckBoxPreference) findPreference("key_automatic_unlock");
		autoShowClockPref = (CheckBoxPreference) findPreference("key_auto_show_clock");
		calendarNotificationPref = (CheckBoxPreference) findPreference("key_show_calendar_notification");
		screenSleepPref = (ListPreference) findPreference("key_cover_screen_sleep");
		enableCoverPref = (CheckBoxPreference) findPreference("key_enable_asus_cover");
		swipeUnlockPref = (CheckBoxPreference) findPreference("key_swip_to_unlock");
		customizedNotiPref = (CustomizedNotiPref) findPreference("key_customized_notification_apps");		
		tapTapWakeUpPref = (CheckBoxPreference) findPreference("key_taptap_wake_up_call");
		
		Preference oPreference = null;
		// If the accessory banner is present, the cover's own banner is removed, so at most one of
		// the two remains.
		try {
			oPreference = findPreference("key_banner_accessorysdk");
		} catch (Exception e) {
		}
		if(oPreference == null){
			Logger.debug(TAG, "accessory banner was removed");
		}else {
			Logger.debug(TAG, "accessory banner was not removed, remove cover banner instead");
			oPreference  = findPreference("key_banner_cover_own");
			preferenceScreen.removePreference(oPreference);
		}
		
		// Snap view removes every feature item and nulls its field.
		snapView = coverSettings.isSnapView();
		if (snapView) {
			preferenceScreen.removePreference(selectAppPref);
			selectAppPref = null;

			preferenceScreen.removePreference(calendarNotificationPref);
			calendarNotificationPref = null;
			preferenceScreen.removePreference(autoShowClockPref);
			autoShowClockPref = null;

			preferenceScreen.removePreference(screenSleepPref);
			screenSleepPref = null;

			preferenceScreen.removePreference(automaticUnlockPref);
			automaticUnlockPref = null;
			
			preferenceScreen.removePreference(swipeUnlockPref);
			swipeUnlockPref = null;
			
			preferenceScreen.removePreference(customizedNotiPref);
			customizedNotiPref = null;
			
			preferenceScreen.removePreference(tapTapWakeUpPref);
			tapTapWakeUpPref = null;
		} else {
			// Outside snap view, a user who cannot select apps loses app selection, calendar
			// events and auto-show clock, unless that user is a guest.
			if (!coverSettings.canSelectApps() && !coverSettings.isGuest()) {
				preferenceScreen.removePreference(selectAppPref);
				selectAppPref = null;

				preferenceScreen.removePreference(calendarNotificationPref);
				calendarNotificationPref = null;
				
				preferenceScreen.removePreference(autoShowClockPref);
				autoShowClockPref = null;
			}
		}
		// Tap-to-wake is dropped when unsupported, whichever branch ran above.
		if (tapTapWakeUpPref != null && !coverSettings.isTapTapSupported()) {
			preferenceScreen.removePreference(tapTapWakeUpPref);
			tapTapWakeUpPref = null;
		}
		if (customizedNotiPref != null ) {
			preferenceScreen.removePreference(customizedNotiPref);
			customizedNotiPref = null;
		}

		
		
		// Any exception from the policy filter is dropped, leaving the list as it stood when the
		// exception was thrown.
		if(screenSleepPref != null){
			screenSleepPref.setOnPreferenceChangeListener(this);

			try {
				applyMaxTimeToLock(screenSleepPref);
			} catch (Exception e) {
			}
		}
		// Calendar is also removed when unsupported, unless a branch above already removed it.
		if (!coverSettings.isCalendarSupported() && calendarNotificationPref != null && preferenceScreen != null) {
			preferenceScreen.removePreference(calendarNotificationPref);
			calendarNotificationPref = null;
		}
		
	}
	
	//跟屏幕睡眠时长相关
	private void applyMaxTimeToLock(ListPreference preference) {
		// Filters the sleep list by the device-policy lock limit. With a null admin,
		// getMaximumTimeToLock gives the strictest limit of all admins in milliseconds, and 0
		// means no limit.
		final DevicePolicyManager manager =
	            (DevicePolicyManager)getActivity().getSystemService(
	                    Context.DEVICE_POLICY_SERVICE);

	    final long maxTimeLock = manager == null ? 0 : manager.getMaximumTimeToLock(null);
	    if (maxTimeLock == 0) {
	        return; // policy not enforced
	    }

	    final CharSequence[] entries = preference.getEntries();
	    final CharSequence[] values = preference.getEntryValues();
	    final ArrayList<CharSequence> revisedEntries = new ArrayList<CharSequence>();
	    final ArrayList<CharSequence> revisedValues = new ArrayList<CharSequence>();

	    // Keeps values at or under the limit and drops the -1 never entry. Example: 15000, 30000,
	    // 60000 and -1 with a 30000 limit keep 15000 and 30000.
	    for (int i = 0; i < values.length; i++) {
	        final long timeout = Long.parseLong(values[i].toString());
	        if (timeout <= maxTimeLock && timeout != -1) {
	            revisedEntries.add(entries[i]);
	            revisedValues.add(values[i]);
	        }
	    }

	    if (revisedEntries.size() != entries.length || revisedValues.size() != values.length) {
	        // The value is read from the list, not the store, since this runs in initView before
	        // refreshPreferences; a missing or non-numeric value throws into initView's catch.
	        final int userPreference = Integer.parseInt(preference.getValue());

	        preference.setEntries(revisedEntries.toArray(new CharSequence[revisedEntries.size()]));
	        preference.setEntryValues(revisedValues.toArray(new CharSequence[revisedValues.size()]));

	        // A value within the limit is kept; otherwise the last remaining value is chosen and
	        // also written to the store and the summary.
	        if (userPreference <= maxTimeLock && userPreference != -1) {
	            preference.setValue(String.valueOf(userPreference));
	        } else {
	            // The largest allowed timeout, maxTimeLock itself when the list holds it.
	            if (revisedValues.size() > 0) {
		       	    final String stringValue = (String) revisedValues.get(revisedValues.size() - 1);
		       	    preference.setValue(stringValue);
		       	    final int value = Integer.parseInt(stringValue);
		       	    
		       	    coverSettings.setScreenSleepTimeout(value);
		            updateScreenTimeoutSummary(value);
	            }
	        }
	    }
	    // With nothing under the limit the list is disabled, and refreshPreferences keeps it
	    // disabled through its entry-count check.
	    preference.setEnabled(revisedEntries.size() > 0);
	}

	/**
	 * Picks the entry of the largest value not above newValue; -1 gets the never text. Example:
	 * values 15000, 30000 and 60000 with newValue 45000 pick the 30000 entry, and a value below
	 * all of them falls back to the first entry.
	 */
	private void updateScreenTimeoutSummary(long newValue) {
		ListPreference screenTimeoutPreference = screenSleepPref;
		CharSequence[] entries = screenTimeoutPreference.getEntries();
		CharSequence[] values = screenTimeoutPreference.getEntryValues();

		String summary = " ";
		if (newValue == -1) {
			summary = screenTimeoutPreference.getContext().getString(R.string.never_timeout_summary);
		} else {
			int best = 0;
			for (int i = 0; i < values.length; i++) {
				long timeout = Long.parseLong(values[i].toString());
				if (newValue >= timeout && timeout != -1)
					best = i;
				// The summary is rebuilt on each pass, so the last pass decides it; with no values
				// the summary stays a single space.
				summary = screenTimeoutPreference.getContext().getString(R.string.screen_timeout_summary,
						entries[best]);
			}
		}

		screenTimeoutPreference.setSummary(summary);
	}
}
