/*
 * Keeps a process-wide instance that reads and writes per-user cover-app preferences stored as
 * integers in Settings.System. Construction caches hardware feature flags, works out the current
 * account type, runs a versioned one-time seeding of status and index values for ten apps, and
 * then reconciles the camera and flashlight status with the hardware on every construction. The
 * simple getters and setters each wrap one settings key with a fixed default. The two list
 * builders join the parallel key, id, title and drawable arrays by position, filter each entry by
 * its status code, and sort the result with AppItemComparator.
 */
package com.teltario.flipcover.view.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;

import com.teltario.flipcover.R;
import com.teltario.flipcover.util.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class SettingCommonUtil {
	private static final String TAG = SettingCommonUtil.class.getSimpleName();

	/**
	 * The five arrays here are parallel: position i in each describes the same app, so they must
	 * keep the same order and length. Status codes the code acts on are 1 (enabled) and 0
	 * (disabled), both listed for the adapter; 5 (always shown); 3 and 2 (hardware missing); 8
	 * (not allowed for this account); and 7, which is seeded for whats next and map.
	 */
	private static final String[] STATUS_KEYS = new String[] {
		"asus_transcover2_quicksettings_status",
		"asus_transcover2_flashlight_status",
		"asus_transcover2_whatsnext_status",
		"asus_transcover2_music_status",
		"asus_transcover2_calendar_status",
		"asus_transcover2_clock_status",
		"asus_transcover2_weather_status",
		"asus_transcover2_camera_status",
		"asus_transcover2_map_status",
		"asus_transcover2_magic8ball_status"
	};
	
	private static final String[] DB_INDEX_KEYS = new String[] {
		"asus_transcover2_quicksettings_index",
		"asus_transcover2_flashlight_index",
		"asus_transcover2_whatsnext_index",
		"asus_transcover2_music_index",
		"asus_transcover2_calendar_index",
		"asus_transcover2_clock_index",
		"asus_transcover2_weather_index",
		"asus_transcover2_camera_index",
		"asus_transcover2_map_index",
		"asus_transcover2_magic8ball_index"
	};
	
	/**
	 * Loop bounds in both list builders come from this array's length. The value 400 is checked to
	 * lock the clock checkbox.
	 */
	private static final int APP_ID_KEYS[] = new int[] {
		0,		// quick settings
		100,	// flashlight
		200,	// whats next
		300,	// music
		350,	// calendar
		400,	// clock
		500,	// weather
		600,	// camera
		700,	// map
		800,	// magic 8 ball
	};

	private static final int TITLE_R_ID[] = new int[] {
		R.string.cover_quick_settings_name,
		R.string.main_flashlight,
		R.string.main_whats_next,
		R.string.main_music,
		R.string.main_calendar,
		R.string.main_clock,
		R.string.main_weather,
		R.string.main_camera,
		R.string.main_map,
		R.string.main_magic_8
	};

	private static final int DRAWABLE_R_ID[] = new int[] {
		R.drawable.btn_set_bg_quick_settings,
		R.drawable.btn_set_bg_flashlight,
		R.drawable.btn_set_bg_whats_next,
		R.drawable.btn_set_bg_music,
		R.drawable.btn_set_bg_calendar,
		R.drawable.btn_set_bg_clock,
		R.drawable.btn_set_bg_weather,
		R.drawable.btn_set_bg_camera,
		R.drawable.btn_set_bg_map,
		R.drawable.btn_set_bg_magic_8
	};

	/**
	 * Created once by getInstance and never replaced.
	 */
	private static SettingCommonUtil mSettingCommonUtil = null;
	private Context mContext = null;
	private ContentResolver mContentResolver = null;
	private AppItemComparator mAppItemComparator;
	/**
	 * Both are set by init. accountType uses the codes returned by getAccountType.
	 */
	private int userId = -1;
	int accountType = -1;
	private UserManager mUserManager;
	private PackageManager mPackageManager;
	private boolean mHasTranscoverFeature;
	private boolean mHasTranscoverInfoFeature;
	private boolean mIsTranscoverSetting1;
	private boolean mIsTranscoverSetting2;

	/**
	 * The application context is stored because the static instance outlives whoever first calls
	 * getInstance. init must run last, since initKeyValue needs mPackageManager and mUserManager
	 * to be set.
	 */
	private SettingCommonUtil (Context context) {

		mContext = context.getApplicationContext();
		mContentResolver = mContext.getContentResolver();
		mAppItemComparator = new AppItemComparator();
		mUserManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
		
		mPackageManager = mContext.getPackageManager();
		mHasTranscoverFeature = mPackageManager.hasSystemFeature("asus.hardware.transcover");
		mHasTranscoverInfoFeature = mPackageManager.hasSystemFeature("asus.hardware.transcover_info");
		mIsTranscoverSetting1 = mPackageManager.hasSystemFeature("asus.hardware.transcover_version1");
		mIsTranscoverSetting2 = mPackageManager.hasSystemFeature("asus.hardware.transcover_version2");

		init(UserHandle.myUserId());
	}

	private synchronized void init(int userIdTmp) {
		userId = userIdTmp;

		// The account type must be known before initKeyValue runs, because isUserOrOwner and
		// isGuest read it.
		accountType = getAccountType(userId);
		initKeyValue(mPackageManager);

		if (isSnapView()) {
			// Ensure flip cover mode enable in snapview
			setEnableAsusCover(true);
		}
	}

	// for DB initialize and feature check
	private void initKeyValue(PackageManager pm) {
		// The account flags are read once up front, so every seeding step uses the same account
		// type.
		boolean isUserOrOwner = isUserOrOwner();
		boolean isGuest = isGuest();
		
		// the value which is new add into db (added from that version)
		final int INIT_APP_VERSION = 2;
		final String VERSION_KEY = "asus_transcover2_selected_app_version";
		
		// A stored version above 2 resets to 0, so every step runs again. For example, a stored 0
		// runs case 1 and then case 2, while a stored 1 runs only case 2.
		int selectedAppInitVersion = Settings.System.getInt(mContentResolver, VERSION_KEY, 0);
		if (selectedAppInitVersion > INIT_APP_VERSION)
			selectedAppInitVersion = 0;
		
		boolean featureCamera = pm.hasSystemFeature("android.hardware.camera");
		boolean featureFlashLight = pm.hasSystemFeature("android.hardware.camera.flash");
				
		if (selectedAppInitVersion < INIT_APP_VERSION) {
			for(int updateVersion = selectedAppInitVersion+1; 
				  updateVersion <= INIT_APP_VERSION; updateVersion++) {
				
				switch (updateVersion) {
					case 1:
						// status values
						Settings.System.putInt(mContentResolver, STATUS_KEYS[5], 1);		//clock
						// Accounts that are neither owner nor user get 8, which keeps the app out
						// of both lists.
						Settings.System.putInt(mContentResolver, STATUS_KEYS[6], isUserOrOwner ? 1 : 8); //weather
						Settings.System.putInt(mContentResolver, STATUS_KEYS[7], isUserOrOwner ? (featureCamera?1:3) : 8); //camera
						Settings.System.putInt(mContentResolver, STATUS_KEYS[8], 7);		//map
						Settings.System.putInt(mContentResolver, STATUS_KEYS[0], isUserOrOwner ? 1 : 8);		//quickSettings
						Settings.System.putInt(mContentResolver, STATUS_KEYS[1], isUserOrOwner ? (featureFlashLight?1:3) : 8);
						Settings.System.putInt(mContentResolver, STATUS_KEYS[2], 7);		//whatsnext
						Settings.System.putInt(mContentResolver, STATUS_KEYS[3], isUserOrOwner ? 1 : 8);		//music
						// index values
						Settings.System.putInt(mContentResolver, DB_INDEX_KEYS[5], 4);
						Settings.System.putInt(mContentResolver, DB_INDEX_KEYS[6], 5);
						Settings.System.putInt(mContentResolver, DB_INDEX_KEYS[7], 6);
						Settings.System.putInt(mContentResolver, DB_INDEX_KEYS[8], 7);
						Settings.System.putInt(mContentResolver, DB_INDEX_KEYS[0], 0);
						Settings.System.putInt(mContentResolver, DB_INDEX_KEYS[1], 1);
						Settings.System.putInt(mContentResolver, DB_INDEX_KEYS[2], 2);
						Settings.System.putInt(mContentResolver, DB_INDEX_KEYS[3], 3);

						break;
					case 2:
						// Guests were given 8 in step 1, so these apps are turned back on for them
						// here.
						if (isGuest) {
							// should enabled Weather and Camera in guest user 
							Settings.System.putInt(mContentResolver, STATUS_KEYS[6], 1); //weather
							Settings.System.putInt(mContentResolver, STATUS_KEYS[7], (featureCamera?1:3)); //camera
							// should enabled quickSettings, flashlight and Music in guest user
							Settings.System.putInt(mContentResolver, STATUS_KEYS[0], 1);		//quickSettings
							Settings.System.putInt(mContentResolver, STATUS_KEYS[1], (featureFlashLight?1:3));
							Settings.System.putInt(mContentResolver, STATUS_KEYS[3], 1);		//music
						}
						
						// set index to x*100
						final String db_index_keys_tmp[] = new String[] {
								DB_INDEX_KEYS[5],DB_INDEX_KEYS[6],DB_INDEX_KEYS[7],DB_INDEX_KEYS[8],
								DB_INDEX_KEYS[0],DB_INDEX_KEYS[1],DB_INDEX_KEYS[2],DB_INDEX_KEYS[3]
								};
						final int first_init_index_tmp[] = new int[] {
								4,5,6,7,
								0,1,2,3
								};
						// Each existing index is scaled by 100 so that later apps can be slotted
						// into the gaps. For example, music at 3 becomes 300 and clock at 4
						// becomes 400, leaving 350 free for calendar. A missing key falls back to
						// its step-1 position before scaling.
						for (int i=0, length=db_index_keys_tmp.length; i<length; i++){
							String key = db_index_keys_tmp[i];
							int valueIndex = Settings.System.getInt(mContentResolver, key, first_init_index_tmp[i]);
							Settings.System.putInt(mContentResolver, key, valueIndex*100);
						}

						// calendar&magicball should be enable for owner, user and guest
						boolean enabled = (isUserOrOwner || isGuest);
						Settings.System.putInt(mContentResolver, STATUS_KEYS[4], enabled ? 1 : 8);		//calendar
						Settings.System.putInt(mContentResolver, DB_INDEX_KEYS[4], 3*100+50);
						// Unlike calendar, magic 8 ball is seeded as 0, so it appears in the
						// adapter list unchecked.
						Settings.System.putInt(mContentResolver, STATUS_KEYS[9], enabled ? 0 : 8);		//magicball
						Settings.System.putInt(mContentResolver, DB_INDEX_KEYS[9], 8*100);

						break;
				}
			}
			// The version is written only after all pending steps have run, so a later
			// construction skips the seeding.
			Settings.System.putInt(mContentResolver, VERSION_KEY, INIT_APP_VERSION);
		}

		// This runs on every construction, not only after seeding, so a hardware or account change
		// is picked up each time.
		checkHardwareForDBValue(STATUS_KEYS[7], featureCamera, (isUserOrOwner || isGuest) );
		checkHardwareForDBValue(STATUS_KEYS[1], featureFlashLight, (isUserOrOwner || isGuest) );

	}
	
	// Sync the camera/flashlight status in db with the hardware feature and the current user.
	private void checkHardwareForDBValue(String key, boolean featureChecked, boolean enabledInCurrentUser) {
		// A missing key is read as 3. With the hardware present, 3 or 8 becomes 1 and 2 becomes 0.
		// Without it, 1 or 8 becomes 3 and 0 becomes 2. The pairs 1/3 and 0/2 preserve the user's
		// checked state across hardware changes.
		int dbValue = Settings.System.getInt(mContentResolver, key, 3);
		
		if(enabledInCurrentUser) {
			if (featureChecked) {
				if (dbValue == 3
					|| dbValue == 8) {
					// back to init dbvalue
					Settings.System.putInt(mContentResolver, key, 1);
				} else if (dbValue == 2) {
					Settings.System.putInt(mContentResolver, key, 0);
				}
			} else {
				if (dbValue == 1 
					|| dbValue == 8) {
					Settings.System.putInt(mContentResolver, key, 3);
				} else if (dbValue == 0) {
					Settings.System.putInt(mContentResolver, key, 2);
				}
			}
		} else {
			// Accounts that may not use the app are always forced to 8, whatever the hardware.
			Settings.System.putInt(mContentResolver, key, 8);
		}
	}

	/**
	 * If the first call passes a null context, this returns null and creates nothing. Once an
	 * instance exists, later context arguments are ignored.
	 */
	public synchronized static SettingCommonUtil getInstance(Context context) {
		if (mSettingCommonUtil == null && context != null) {
			mSettingCommonUtil = new SettingCommonUtil(context);
		}
		return mSettingCommonUtil;
	}
	
	/* SnapView user feature */
	protected boolean isSnapView() {
		try{
			// Get the current user info
			int myUserId = UserHandle.myUserId();
			Log.d(TAG, "myUserId:" + myUserId);
			UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
			UserInfo userInfo = userManager.getUserInfo(myUserId);
			if(userInfo != null) {
				boolean isSnapView = (Boolean) UserInfo.class.getMethod("isSnapView").invoke(userInfo);
				Log.d(TAG, "isSnapView:" + isSnapView);
				return isSnapView;
			}else{
				Log.d(TAG, "userInfo=null");
				return false;
			}
		}catch(Exception e){
			Log.d(TAG, "isSnapView exception:" + e.toString());
			return false;
		}
	}

	// account types: 1 owner, 2 user, 3 guest, 4 restricted, 5 unknown
	protected boolean isUserOrOwner() {
		return accountType == 1
				|| accountType == 2;
	}

	public boolean isRestrict() {
		return accountType == 4;
	}

	public boolean isOwner() {
		return accountType == 1;
	}

	protected boolean isGuest() {
		return accountType == 3;
	}

	/**
	 * The checks run in order: the owner id first, then admin, guest and restricted, with 2 as the
	 * fallback. A null UserInfo or any exception gives 5, which isUserOrOwner and isGuest both
	 * reject.
	 */
	private int getAccountType(int userID) {
		try {
			if (userID == UserHandle.USER_OWNER) {
				Log.i(TAG, "getAccountType: OWNER");
				return 1;
			}

			UserInfo userInfo = mUserManager.getUserInfo(userID);
			if (userInfo == null) {
				Log.i(TAG, "getAccountType: UNKNOWN");
				return 5;
			}

			if (userInfo.isAdmin()) {
				Log.i(TAG, "getAccountType: OWNER");
				return 1;
			}

			if (userInfo.isGuest()) {
				Log.i(TAG, "getAccountType: GUEST");
				return 3;
			}

			if (userInfo.isRestricted()) {
				Log.i(TAG, "getAccountType: RESTRICT");
				return 4;
			}

			Log.i(TAG, "getAccountType: NORMAL_USER OR SNAPVIEW");
			return 2;

		} catch (Exception e) {
			Log.i(TAG, "getAccountType: UNKNOWN");
			return 5;
		}
	}

	public int getClockTheme() {
		return Settings.System.getInt(mContentResolver, "asus_transcover2_clock_theme", 0);
	}

	public void setClockTheme(int theme) {
		Settings.System.putInt(mContentResolver, "asus_transcover2_clock_theme", theme);
	}

	protected void setKeyValueIntoDB(String key, int value) {
		Log.i(TAG, "setKeyValueIntoDB:" + key + "(" + value + ")");
		Settings.System.putInt(mContentResolver, key, value);
	}

	// Check if cover flip hardware feature is supported
	protected boolean hasCoverFeature() {
		// Both features are required, plus either version 2 or no version 1. A device that reports
		// only version 1 therefore returns false.
		return mHasTranscoverFeature && mHasTranscoverInfoFeature
				&& (mIsTranscoverSetting2 || !mIsTranscoverSetting1);
	}

	public boolean automaticUnlock() {
		// A missing key counts as enabled here, and the same holds for the auto-show clock and the
		// main cover switch below.
		return Settings.System.getInt(mContentResolver, "asus_transcover_automatic_unlock", 1) != 0;
	}

	protected void setAutomaticUnlock(boolean enable) {
		Settings.System.putInt(mContentResolver, "asus_transcover_automatic_unlock", enable ? 1 : 0);
	}
	
	public boolean showCalendarNotification() {
		return Settings.System.getInt(mContentResolver, "asus_transcover_calendar", 0) != 0;
	}
	
	protected void setShowCalendarNotification(boolean enable) {
		Settings.System.putInt(mContentResolver, "asus_transcover_calendar", enable ? 1 : 0);
	}
	
	protected void setEnableAsusCover(boolean enable) {
		Settings.System.putInt(mContentResolver, "asus_transcover", enable ? 1 : 0);
	}

	protected boolean isAsusCoverEnabled() {
		return Settings.System.getInt(mContentResolver, "asus_transcover", 1) != 0;
	}
	
	public int getCoverScreenSleepTimeout() {
		// The default of 5000 applies only when the key has never been written.
		return Settings.System.getInt(mContentResolver, "asus_transcover_screen_sleep", 5000);
	}

	protected void setCoverScreenSleepTimeout(int time) {
		Settings.System.putInt(mContentResolver, "asus_transcover_screen_sleep", time);
	}
	
	public boolean autoShowClock() {
		return Settings.System.getInt(mContentResolver, "asus_transcover_auto_show_clock", 1) != 0;
	}
	
	protected void setAutoShowClock(boolean enable) {
		Settings.System.putInt(mContentResolver, "asus_transcover_auto_show_clock", enable ? 1 : 0);
	}

	protected List<AppItem> getAppItemListForAdapter() {
		List<AppItem> list;
		
		// Only statuses 1 and 0 are listed, so the user can check or uncheck them. A missing index
		// defaults to 9 (length minus one), which sorts ahead of any scaled index from 100 upward.
		// With an empty array, an empty list is returned rather than null.
		int arrayLength = APP_ID_KEYS.length;
		
		if (arrayLength > 0) {
			list = new LinkedList<>();

			int status;
			int realCount = 0;
			for (int i=0; i<arrayLength; i++) {
				String key = STATUS_KEYS[i];
				status = Settings.System.getInt(mContentResolver, key, -1);
				
				// only display app which enabled(1) or disabled(0)
				if (status != 1 && status != 0) {
					continue;
				}
				
				String posKey = DB_INDEX_KEYS[i];
				
				AppItem bean = new AppItem();
				bean.setAppId(APP_ID_KEYS[i]);
				bean.setTitleResId(TITLE_R_ID[i]);
				bean.setDrawableResId(DRAWABLE_R_ID[i]);
				
				bean.setStatusKeyStr(key);
				bean.setStatus(status);
				bean.setDbIndexKeyStr(posKey);
				bean.setDbIndex(Settings.System.getInt(mContentResolver, posKey, arrayLength-1));
				
				// the clock app cannot be unchecked
				boolean enabled = APP_ID_KEYS[i] != 400;
				bean.setCheckBoxEnabled(enabled);
				
				list.add(bean);
				realCount++;
			}
			// sort list
			if (realCount > 1) {
				Collections.sort(list, mAppItemComparator);
			}
				
		} else {
			list = new LinkedList<>();
		}

		return list;
	}

	/**
	 * Only statuses 1 and 5 are kept, and each item carries just its app id and index. Unlike the
	 * adapter list, this returns null when no app qualifies.
	 */
	public List<AppItem> getAppItemListForShow() {
		List<AppItem> list = null;
		
		int arrayLength = APP_ID_KEYS.length;
		
		if (arrayLength > 0) {
			list = new LinkedList<>();

			int status;
			int realCount = 0;
			for (int i=0; i<arrayLength; i++) {
				status = Settings.System.getInt(mContentResolver, STATUS_KEYS[i], -1);
				
				// only display app which enabled(1) or always shown(5)
				if (status != 1 && status != 5) {
					continue;
				}

				AppItem bean = new AppItem();
				bean.setAppId(APP_ID_KEYS[i]);
				bean.setDbIndex(Settings.System.getInt(mContentResolver, DB_INDEX_KEYS[i], arrayLength-1));
				
				list.add(bean);
				realCount++;
			}

			// A single item needs no sorting, and an empty result is reported as null.
			if (realCount <= 0) {
				return null;
			} else if (realCount > 1) {
				Collections.sort(list, mAppItemComparator);
			}
		}

		return list;
	}

}
