/*
 * Preference screen that mirrors cover settings stored through SettingCommonUtil. onCreate
 * inflates the XML, looks up each preference by key, and removes some of them for snap view or for
 * users who are neither user-or-owner nor guest. A removed preference's field is set to null,
 * which is why later code checks those fields for null. The sleep-timeout list is then trimmed to
 * the device policy's lock limit. On every resume, updateAllView copies the stored values into the
 * widgets and enables them by cover support and cover state. Taps on the checkboxes are written
 * back in onPreferenceTreeClick, and timeout choices in onPreferenceChange.
 */
package com.teltario.flipcover.view.settings;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.teltario.flipcover.R;
import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.util.Log;

import java.util.ArrayList;

public final class CoverSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {
    private static final String TAG = CoverSettingsFragment.class.getSimpleName();
    private PreferenceScreen mPreferenceScreenAsusCoverSettings = null;
    private PreferenceScreen mPreferenceScreenSelectApp = null;
    private CheckBoxPreference mAutomaticUnlockCheckBoxPreference = null;
    private CheckBoxPreference mAutoShowClockCheckBoxPreference = null;
    private CheckBoxPreference mShowCalendarCheckBoxPreference = null;
    private ListPreference mCoverScreenSleepListPreference = null;
    private CheckBoxPreference mEnableCoverCheckBoxPreference = null;
    private SettingCommonUtil mSettingCommonUtil = null;
    /**
     * Cached once in onCreate and read again in updateAllView, where it keeps the enable-cover
     * checkbox disabled.
     */
    private boolean isSnapView = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addPreferencesFromResource(R.xml.asus_cover_settings_preferences);

        mSettingCommonUtil = SettingCommonUtil.getInstance(this.getActivity());
        mPreferenceScreenAsusCoverSettings = (PreferenceScreen) this.findPreference(
                "key_asus_cover_settings");
        mPreferenceScreenSelectApp = (PreferenceScreen) this.findPreference("key_select_app");
        mAutomaticUnlockCheckBoxPreference = (CheckBoxPreference) this
                .findPreference("key_automatic_unlock");
        mAutoShowClockCheckBoxPreference = (CheckBoxPreference) this
                .findPreference("key_auto_show_clock");
        mShowCalendarCheckBoxPreference = (CheckBoxPreference) this
                .findPreference("key_show_calendar_notification");
        mCoverScreenSleepListPreference = (ListPreference) this
                .findPreference("key_cover_screen_sleep");
        mEnableCoverCheckBoxPreference = (CheckBoxPreference) this
                .findPreference("key_enable_asus_cover");
        isSnapView = mSettingCommonUtil.isSnapView();
        // Snap view removes five preferences, including the sleep list and automatic unlock. The
        // other branch removes only three and keeps those two. The enable-cover checkbox and the
        // parent screen are never removed, so updateAllView uses them without null checks.
        if (isSnapView) {
            // remove select app
            mPreferenceScreenAsusCoverSettings.removePreference(mPreferenceScreenSelectApp);
            mPreferenceScreenSelectApp = null;

            // remove show calendar events
            mPreferenceScreenAsusCoverSettings.removePreference(mShowCalendarCheckBoxPreference);
            mShowCalendarCheckBoxPreference = null;

            // remove show clock
            mPreferenceScreenAsusCoverSettings.removePreference(mAutoShowClockCheckBoxPreference);
            mAutoShowClockCheckBoxPreference = null;

            // remove Locking cover
            mPreferenceScreenAsusCoverSettings.removePreference(mCoverScreenSleepListPreference);
            mCoverScreenSleepListPreference = null;

            // remove auto unlock setting
            mPreferenceScreenAsusCoverSettings.removePreference(mAutomaticUnlockCheckBoxPreference);
            mAutomaticUnlockCheckBoxPreference = null;
        } else if ((!mSettingCommonUtil.isUserOrOwner()) && (!mSettingCommonUtil.isGuest())) {
            // remove select app
            mPreferenceScreenAsusCoverSettings.removePreference(mPreferenceScreenSelectApp);
            mPreferenceScreenSelectApp = null;

            // remove show calendar events
            mPreferenceScreenAsusCoverSettings.removePreference(mShowCalendarCheckBoxPreference);
            mShowCalendarCheckBoxPreference = null;

            // remove show clock
            mPreferenceScreenAsusCoverSettings.removePreference(mAutoShowClockCheckBoxPreference);
            mAutoShowClockCheckBoxPreference = null;
        }

        // Restrict cover screen sleep timeout to device administration policy.
        if (mCoverScreenSleepListPreference != null) {
            // ListPreference.setValue does not call the change listener, so writing the stored
            // timeout on the next line does not persist it again.
            mCoverScreenSleepListPreference.setOnPreferenceChangeListener(this);
            // The restriction reads the list's own value, so it starts from the stored timeout.
            mCoverScreenSleepListPreference.setValue(String.valueOf(mSettingCommonUtil.getCoverScreenSleepTimeout()));
            try {
                disableUnusableTimeouts(mCoverScreenSleepListPreference);
            } catch (Exception e) {
                // leave the preference unrestricted on failure
            }
        }
    }

    /**
     * Keeps only the entries whose value is at most the policy limit and not -1 ("never"). For
     * example, values 15000, 30000, 60000 and -1 with a limit of 30000 leave 15000 and 30000. If
     * the current value was dropped, the last kept value is selected, stored and shown in the
     * summary. When nothing was dropped, the arrays are left as they are.
     */
    private void disableUnusableTimeouts(ListPreference screenTimeoutPreference) {
        final DevicePolicyManager dpm = (DevicePolicyManager) this.getActivity()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A null admin asks for the limit across all active admins. A missing service is treated
        // as 0, which means no limit.
        final long maxTimeout = dpm != null ? dpm.getMaximumTimeToLock(null) : 0;
        if (maxTimeout == 0) {
            return; // policy not enforced
        }
        final CharSequence[] entries = screenTimeoutPreference.getEntries();
        final CharSequence[] values = screenTimeoutPreference.getEntryValues();
        ArrayList<CharSequence> revisedEntries = new ArrayList<CharSequence>();
        ArrayList<CharSequence> revisedValues = new ArrayList<CharSequence>();
        for (int i = 0; i < values.length; i++) {
            // A non-numeric entry value throws NumberFormatException here; the catch in onCreate
            // absorbs it and leaves the list unrestricted.
            long timeout = Long.parseLong(values[i].toString());
            if (timeout <= maxTimeout && timeout != -1) {
                // Entries are indexed with the same i as values, so the two arrays must be the
                // same length.
                revisedEntries.add(entries[i]);
                revisedValues.add(values[i]);
            }
        }
        if (revisedEntries.size() != entries.length || revisedValues.size() != values.length) {
            // Reads the value that onCreate set from storage just before this call.
            final int userPreference = Integer.parseInt(screenTimeoutPreference.getValue());
            screenTimeoutPreference.setEntries(
                    revisedEntries.toArray(new CharSequence[revisedEntries.size()]));
            screenTimeoutPreference.setEntryValues(
                    revisedValues.toArray(new CharSequence[revisedValues.size()]));
            // A stored -1 counts as disallowed whenever a limit exists, so "never" is replaced by
            // the largest allowed value.
            if (userPreference <= maxTimeout && userPreference != -1) {
                screenTimeoutPreference.setValue(String.valueOf(userPreference));
            } else if (revisedValues.size() > 0) {
                // Fall back to the largest allowed timeout, which is maxTimeout
                // itself when the list holds it, and persist it.
                String revise_timout = (String) revisedValues.get(revisedValues.size() - 1);
                screenTimeoutPreference.setValue(revise_timout);
                int value = Integer.parseInt(revise_timout);
                mSettingCommonUtil.setCoverScreenSleepTimeout(value);
                updateTimeoutPreferenceDescription(value);
            }
        }
        // The device admin might have dis-allowed the current preference
        // selected:
        // disable the preference in that case, so the user at least sees what
        // the restriction is.
        screenTimeoutPreference.setEnabled(revisedEntries.size() > 0);
    }

    /**
     * Updates the summary of the cover screen sleep list preference. A timeout
     * of -1 shows the "never" text; otherwise the summary names the largest
     * entry that does not exceed the current timeout.
     * 
     * @param currentTimeout Current timeout value in milliseconds.
     */
    private void updateTimeoutPreferenceDescription(long currentTimeout) {
        ListPreference preference = mCoverScreenSleepListPreference;
        String summary = " ";
        final CharSequence[] entries = preference.getEntries();
        final CharSequence[] values = preference.getEntryValues();
        if (currentTimeout == -1) {
            summary = preference.getContext().getString(R.string.cover_screen_sleep_toast_timeout_never);
        } else {
            // best starts at 0, so a timeout below every entry still names the first one. With
            // values 15000, 30000, 60000 and a timeout of 45000, the last match is index 1, so the
            // summary names the 30000 entry.
            int best = 0;
            for (int i = 0; i < values.length; i++) {
                long timeout = Long.parseLong(values[i].toString());
                // The last index that matches wins, so the result is the largest entry only when
                // the values are in ascending order.
                if (currentTimeout >= timeout && timeout != -1) {
                    best = i;
                }
                // The summary is rebuilt on each pass and ends with the final best index. With no
                // values, the summary stays the single space set above.
                summary = preference.getContext().getString(R.string.cover_screen_sleep_toast_timeout, entries[best]);
            }
        }
        preference.setSummary(summary);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made in CoverSelectAppActivity or elsewhere
        // while this screen was hidden.
        updateAllView();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        // A CheckBoxPreference toggles itself before the tree click reaches here, so isChecked
        // already holds the new state. A removed preference's field is null and never matches the
        // clicked one.
        if (preference == mAutomaticUnlockCheckBoxPreference) {
            mSettingCommonUtil.setAutomaticUnlock(mAutomaticUnlockCheckBoxPreference.isChecked());
        } else if (preference == mPreferenceScreenSelectApp) {
            Intent intent = new Intent(getActivity(), CoverSelectAppActivity.class);
            getActivity().startActivity(intent);
            GA.sendScreen(getActivity().getApplicationContext(), "SelectApps");
        } else if (preference == mShowCalendarCheckBoxPreference) {
            mSettingCommonUtil
                    .setShowCalendarNotification(mShowCalendarCheckBoxPreference.isChecked());
        } else if (preference == mAutoShowClockCheckBoxPreference) {
            mSettingCommonUtil.setAutoShowClock(mAutoShowClockCheckBoxPreference.isChecked());
        } else if (preference == mEnableCoverCheckBoxPreference) {
            mSettingCommonUtil.setEnableAsusCover(mEnableCoverCheckBoxPreference.isChecked());
            // Turning the cover on or off sets automatic unlock to the same value, and
            // updateAllView then recomputes which dependent items are enabled.
            mSettingCommonUtil.setAutomaticUnlock(mEnableCoverCheckBoxPreference.isChecked());
            updateAllView();
        }

        // Super still handles preferences that carry a fragment or an intent, such as nested
        // screens.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void updateAllView() {
        boolean hasCoverFeature = mSettingCommonUtil.hasCoverFeature();
        mPreferenceScreenAsusCoverSettings.setEnabled(hasCoverFeature);

        boolean isCoverEnabled = mSettingCommonUtil.isAsusCoverEnabled();
        mEnableCoverCheckBoxPreference.setChecked(isCoverEnabled);
        // In snap view the enable-cover checkbox shows the stored state but cannot be toggled.
        mEnableCoverCheckBoxPreference.setEnabled(!isSnapView && hasCoverFeature);

        if (mPreferenceScreenSelectApp != null) {
            mPreferenceScreenSelectApp.setEnabled(hasCoverFeature && isCoverEnabled);
        }

        if (mAutomaticUnlockCheckBoxPreference != null) {
            mAutomaticUnlockCheckBoxPreference.setChecked(mSettingCommonUtil.automaticUnlock());
            // Automatic unlock depends only on cover support, not on whether the cover is enabled,
            // unlike the other items.
            mAutomaticUnlockCheckBoxPreference.setEnabled(hasCoverFeature);
        }

        if (mShowCalendarCheckBoxPreference != null) {
            mShowCalendarCheckBoxPreference.setChecked(mSettingCommonUtil
                    .showCalendarNotification());
            mShowCalendarCheckBoxPreference.setEnabled(hasCoverFeature && isCoverEnabled);
        }

        if (mCoverScreenSleepListPreference != null) {
            // Update the summary text of the cover screen sleep ListPreference
            // to reflect current value.
            final int currentTimeout = mSettingCommonUtil.getCoverScreenSleepTimeout();
            mCoverScreenSleepListPreference.setValue(String.valueOf(currentTimeout));
            updateTimeoutPreferenceDescription(currentTimeout);
            // The entries-length check keeps the list disabled after disableUnusableTimeouts has
            // emptied it.
            mCoverScreenSleepListPreference.setEnabled(hasCoverFeature && isCoverEnabled
                    && mCoverScreenSleepListPreference.getEntries().length > 0);
        }

        if (mAutoShowClockCheckBoxPreference != null) {
            mAutoShowClockCheckBoxPreference.setChecked(mSettingCommonUtil.autoShowClock());
            mAutoShowClockCheckBoxPreference.setEnabled(hasCoverFeature && isCoverEnabled);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        // Only the sleep list registers this listener, and any other key returns false, which
        // rejects the change.
        boolean result = false;
        if ("key_cover_screen_sleep".equals(key)) {
            // Set before parsing, so a non-numeric value is still accepted by the list: it is
            // logged, but nothing is stored. For example, "30000" stores 30000 and updates the
            // summary.
            result = true;
            try {
                int value = Integer.parseInt((String) newValue);
                mSettingCommonUtil.setCoverScreenSleepTimeout(value);
                updateTimeoutPreferenceDescription(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "could not persist screen timeout setting", e);
            }
        }
        return result;
    }
}
