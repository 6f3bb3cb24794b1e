/*
 * Gathers system and app events into one process-wide hub and fans them out to weakly held
 * MonitorCallback listeners. The events are boot, battery, package install and removal, phone,
 * alarm, timer, calendar and weather broadcasts, media-session updates and content-provider
 * changes. Receivers, observers and the RemoteController listener only post messages to mHandler,
 * so every handle method runs on the thread that created the instance, one message at a time. The
 * class also owns the cover page list (CoverInfo): it is built once when boot completes,
 * visibility and data are adjusted in place by later events, and getCoverApps filters and orders
 * it against the user's settings. Callers obtain the singleton through instance(), and the app
 * list and media controller exist only after boot is dispatched. onDestroy, called with the same
 * context, tears everything down and clears the singleton.
 */
package com.teltario.flipcover.mediator;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RemoteController;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.MediaStore.Audio;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.teltario.flipcover.R;
import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.CoverMediatorView;
import com.teltario.flipcover.view.alarmcalendar.ToastViewUtil;
import com.teltario.flipcover.view.battery.BatteryView;
import com.teltario.flipcover.view.flashlight.LightServiceBinder;
import com.teltario.flipcover.view.intf.AbstractEventViewUtil;
import com.teltario.flipcover.view.intf.EventViewUtil;
import com.teltario.flipcover.view.intf.IEventViewHideListener;
import com.teltario.flipcover.view.pager.AppView;
import com.teltario.flipcover.view.pager.AppWidget;
import com.teltario.flipcover.view.pager.CoverInfo;
import com.teltario.flipcover.view.phone.PhoneUtil;
import com.teltario.flipcover.view.settings.AppItem;
import com.teltario.flipcover.view.settings.SettingCommonUtil;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CoverMonitor {

    static final String TAG = CoverMonitor.class.getName();

    /**
     * Each entry maps a package name to itself. The map is public and static and is filled once
     * when the class loads.
     */
    public static final HashMap<String, String> MUSIC_CLIENT = new HashMap<>();

    static {
        MUSIC_CLIENT.put("com.teltario.music", "com.teltario.music");
        MUSIC_CLIENT.put("com.teltario.fmservice", "com.teltario.fmservice");
        MUSIC_CLIENT.put("com.google.android.music", "com.google.android.music");
        MUSIC_CLIENT.put("com.skysoft.kkbox.android", "com.skysoft.kkbox.android");
        MUSIC_CLIENT.put("com.spotify.music", "com.spotify.music");
    }

    /**
     * Built by appending a path segment to the provider authority. Only its authority is compared
     * in mContentObserver, to tell WhatsNext changes apart from album changes.
     */
    private static final Uri WHATSNEXT_URI =
            Uri.withAppendedPath(Uri.parse("content://com.teltario.sitd.whatsnext.contentprovider"),
                    "milk");

    /**
     * Defaults to 1 and is replaced in the constructor with this package's versionCode only when
     * the logging flag is on. It is logged at creation and destruction.
     */
    public static int VERSION = 1;

    /**
     * Set lazily by instance() and reset to null by onDestroy, so the next instance() call builds
     * a fresh monitor and registers everything again.
     */
    private static CoverMonitor sInstance;

    /**
     * Weak references keep registered listeners from being held alive by the singleton. Every
     * dispatch loop skips entries whose referent was collected, and registerCallback prunes them.
     */
    private final ArrayList<WeakReference<MonitorCallback>> mCallbacks =
            new ArrayList<>();

    private Context mContext;
    private CoverMediator.MediatorCallBack mMediatorCallBack;
    private CoverMediatorView.ViewChangedCallback mViewChangedCallback;
    private RemoteController mRemoteController;
    private AudioManager mAudioManager;
    private LightServiceBinder mLightServiceBinder;
    /**
     * The arguments follow the order the battery receiver uses: status, level, plugged, health.
     * The baseline is unknown status, level 100, unplugged, health 0, and the first real update is
     * compared against it in handleBatteryUpdate.
     */
    private BatteryStatus mBatteryStatus = new BatteryStatus(BatteryManager.BATTERY_STATUS_UNKNOWN,
            100, 0, 0);
    /**
     * A single mutable instance. The update listener writes its fields and posts this same object,
     * so the handler and callbacks read whatever values it holds when the message is handled, not
     * a snapshot from posting time.
     */
    private final MediaClient mMediaClient = new MediaClient();
    /**
     * The full page list, including hidden entries. It is rebuilt only in handleBootCompleted, and
     * package, data, weather and hide handlers change its entries in place.
     */
    private final List<CoverInfo> mCoverInfos = new ArrayList<>();
    private AppWidgetHost mAppWidgetHost;
    /**
     * Guards the one-time setup in handleBootCompleted. getCoverApps returns null until it is
     * true.
     */
    private boolean mBootCompleted;

    /**
     * Written only by the screen handlers, and replayed to new listeners by sendUpdates.
     */
    private boolean mScreenOn = false;

    /**
     * Called when the event view hides. It posts an event with no intent, so EventViewUtil
     * re-evaluates what to show without saving new intent data.
     */
    private IEventViewHideListener mIEventViewHideListener = new IEventViewHideListener() {
        @Override
        public void onHide() {
            mHandler.obtainMessage(MSG_EVENT_BROADCAST, null).sendToTarget();
        }
    };

    /**
     * Codes are grouped by range above 0x1000. The media client codes run from 0x1020 to 0x1024
     * and are handled as one group whose code is passed on as the action, so new codes must not
     * fall inside an existing range.
     */
    private static final int MSG_BASE = 0x1000;
    private static final int MSG_BOOT_COMPLETED = MSG_BASE + 1;
    private static final int MSG_SCREEN_TURNED_ON = MSG_BASE + 2;
    private static final int MSG_SCREEN_TURNED_OFF = MSG_BASE + 3;
    private static final int MSG_BATTERY_UPDATE = MSG_BASE + 4;
    private static final int MSG_BIND_SERVICE = MSG_BASE + 5;

    private static final int MSG_CLIENT = MSG_BASE + 0x20;
    private static final int MSG_CLIENT_BIND = MSG_CLIENT + 0;
    private static final int MSG_CLIENT_META = MSG_CLIENT + 1;
    private static final int MSG_CLIENT_STATE = MSG_CLIENT + 2;
    private static final int MSG_CLIENT_POS = MSG_CLIENT + 3;
    private static final int MSG_CLIENT_SUPPORTTED_META = MSG_CLIENT + 4;

    private static final int MSG_WHATSNEXT_CHANGE = MSG_BASE + 0x31;
    private static final int MSG_PACKAGE_CHANGE = MSG_BASE + 0x32;
    private static final int MSG_PAGE_CHANGE_HORIZONTAL = MSG_BASE + 0x33;
    private static final int MSG_PAGE_CHANGE_VERTICAL = MSG_BASE + 0x34;
    private static final int MSG_PAGE_SET = MSG_BASE + 0x35;
    private static final int MSG_MUSIC_ALBUM = MSG_BASE + 0x36;

    private static final int MSG_VIEW_CHANGED = MSG_BASE + 0x50;
    private static final int MSG_ADD_VIEW = MSG_VIEW_CHANGED + 0;
    private static final int MSG_REMOVE_VIEW = MSG_VIEW_CHANGED + 1;
    private static final int MSG_EVENT_BROADCAST = MSG_BASE + 0x60;

    private static final int MSG_SETTING_BASE = MSG_BASE + 0x70;
    private static final int MSG_APP_SETTING_CHANGED = MSG_SETTING_BASE + 0;
    private static final int MSG_APP_DATA_CHANGED = MSG_SETTING_BASE + 1;

    private static final int MSG_WEATHER_UPDATE = MSG_BASE + 0x80;

    private static final int MSG_HIDE = MSG_BASE + 0x100;


    /**
     * Built without a Looper, the Handler binds to the looper of the thread constructing
     * CoverMonitor. That thread must have one, and every handle method below runs on it,
     * serialized.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_BOOT_COMPLETED:
                Log.d(TAG, "msg.what: MSG_BOOT_COMPLETED");
                handleBootCompleted();
                break;
            case MSG_SCREEN_TURNED_ON:
                Log.d(TAG, "msg.what: MSG_SCREEN_TURNED_ON");
                handleScreenTurnedOn();
                break;
            case MSG_SCREEN_TURNED_OFF:
                Log.d(TAG, "msg.what: MSG_SCREEN_TURNED_OFF");
                handleScreenTurnedOff(msg.arg1);
                break;
            case MSG_PACKAGE_CHANGE:
                Log.d(TAG, "msg.what: MSG_PACKAGE_CHANGE");
                // arg1 is 1 for an added package and 0 for a removed one.
                handlePackageChanged(msg.arg1 == 1, (String) msg.obj);
                break;
            case MSG_BATTERY_UPDATE:
                Log.d(TAG, "msg.what: MSG_BATTERY_UPDATE");
                handleBatteryUpdate((BatteryStatus) msg.obj);
                break;
            case MSG_PAGE_CHANGE_HORIZONTAL:
                Log.d(TAG, "msg.what: MSG_PAGE_CHANGE_HORIZONTAL");
                // Both directions share handlePageChanged. They use separate codes only so that
                // dispatchPagerChanged can coalesce pending horizontal and vertical changes
                // independently.
                handlePageChanged(msg.arg1 == 1, msg.arg2, (Bundle) msg.obj);
                break;
            case MSG_PAGE_CHANGE_VERTICAL:
                Log.d(TAG, "msg.what: MSG_PAGE_CHANGE_VERTICAL");
                handlePageChanged(msg.arg1 == 1, msg.arg2, (Bundle) msg.obj);
                break;
            case MSG_PAGE_SET:
                Log.d(TAG, "msg.what: MSG_PAGE_SET");
                // arg1 carries the pager type and arg2 the position.
                handleOnPageSet(msg.arg1, msg.arg2, (Bundle) msg.obj);
                break;
            case MSG_APP_SETTING_CHANGED:
                Log.d(TAG, "msg.what: MSG_APP_SETTING_CHANGED");
                handleAppSettingChanged();
                break;
            case MSG_APP_DATA_CHANGED:
                Log.d(TAG, "msg.what: MSG_APP_DATA_CHANGED");
                handleAppDataChanged((Bundle) msg.obj);
                break;
            case MSG_BIND_SERVICE:
                Log.d(TAG, "msg.what: MSG_BIND_SERVICE");
                // arg1 is 1 to report the service as enabled.
                handleBindeService((ComponentName) msg.obj, msg.arg1 == 1);
                break;
            case MSG_ADD_VIEW:
                Log.d(TAG, "msg.what: MSG_ADD_VIEW");
                if (mViewChangedCallback != null) {
                    mViewChangedCallback.addView((View)msg.obj);
                }
                break;
            case MSG_REMOVE_VIEW:
                Log.d(TAG, "msg.what: MSG_REMOVE_VIEW");
                if (mViewChangedCallback != null) {
                    mViewChangedCallback.removeView((View)msg.obj);
                }
                break;
            case MSG_EVENT_BROADCAST:
                Log.d(TAG, "msg.what: MSG_EVENT_BROADCAST");
                eventViewChange((Intent) msg.obj);
                break;
            // The five media codes reach listeners unchanged as the action, so a listener can tell
            // a bind, a metadata update, a state update, a position update or a flags update
            // apart.
            case MSG_CLIENT_BIND:
            case MSG_CLIENT_META:
            case MSG_CLIENT_STATE:
            case MSG_CLIENT_POS:
            case MSG_CLIENT_SUPPORTTED_META:
                Log.d(TAG, "msg.what: MSG_CLIENT");
                handleMediaClientUpdate(msg.what, (MediaClient) msg.obj);
                break;
            case MSG_WHATSNEXT_CHANGE:
                Log.d(TAG, "msg.what: MSG_WHATSNEXT_CHANGE");
                // Re-queries the provider and only updates the shown flag. Listeners see the
                // change the next time they fetch getCoverApps.
                setCoverInfoShown("WhatsNext", hasWhatsNext());
                break;
            case MSG_MUSIC_ALBUM:
                Log.d(TAG, "msg.what: MSG_MUSIC_ALBUM");
                // Shows the album child only while the album table has rows.
                CoverInfo music = CoverInfo.indexInfo(mCoverInfos, "Music");
                if (music != null) {
                    music.setChildShown("MusicAlbum", hasMusicAlbum());
                }
                break;
            case MSG_WEATHER_UPDATE:
                Log.d(TAG, "msg.what: MSG_WEATHER_UPDATE");
                // obj holds the description string and arg1 the weather index.
                handleWeatherUpdate((String) msg.obj, msg.arg1);
                break;
            case MSG_HIDE:
                Log.d(TAG, "msg.what: MSG_HIDE");
                handleHide();
                break;
            }
        }
    };

    /**
     * Passes calendar reminder intents unchanged into the event pipeline, the same path the
     * general receiver uses for its other actions.
     */
    private final BroadcastReceiver mCalendarReminderReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.obtainMessage(MSG_EVENT_BROADCAST, intent).sendToTarget();
        }
        
    };

    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent == null ? null : intent.getAction();
            Log.e(TAG, "action = " + action);
            // Package intents carry data of the form "package:<name>", so the prefix length is 7 +
            // 1 = 8. For example, "package:com.teltario.music" becomes "com.teltario.music".
            final int prefixLength = "package".length() + 1;
            final String name = intent == null ? null : intent.getDataString();
            // The length check ensures the substring is non-empty. Intents without data are
            // ignored.
            if (name != null && name.length() > prefixLength) {
                // arg1 is 1 only for ACTION_PACKAGE_ADDED. The only other registered action,
                // removal, sends 0.
                final boolean replacing = Intent.ACTION_PACKAGE_ADDED.equals(action);
                mHandler.obtainMessage(MSG_PACKAGE_CHANGE, replacing?1 : 0, 0,
                        name.substring(prefixLength)).sendToTarget();
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent == null ? null : intent.getAction();
            Log.d(TAG, "onReceive action = " + action);
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // Posts instead of handling here, so the boot setup runs on the handler thread.
                // handleBootCompleted ignores repeats.
                dispatchBootCompleted();
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Drops any battery update still queued, so a burst of broadcasts leads to
                // handling only the newest status.
                mHandler.removeMessages(MSG_BATTERY_UPDATE);
                // When extras are missing, the defaults are unknown status, level 0, plugged 0 and
                // unknown health.
                final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                final int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                        BatteryManager.BATTERY_HEALTH_UNKNOWN);
                mHandler.obtainMessage(MSG_BATTERY_UPDATE,
                        new BatteryStatus(status, level, plugged, health)).sendToTarget();
            } else if ("com.teltario.weathertime.flipcoverAction".equals(action)) {
                // Keeps only the latest weather broadcast pending. The index defaults to -1, and
                // handleWeatherUpdate then looks up the key "-1".
                mHandler.removeMessages(MSG_WEATHER_UPDATE);
                final int index = intent.getIntExtra("weatherIndex", -1);
                final String des = intent.getStringExtra("descripition");
                mHandler.obtainMessage(MSG_WEATHER_UPDATE, index, 0, des).sendToTarget();
            } else {
                // Every other registered action goes to the event pipeline with its intent:
                // configuration, phone, alarm, timer and calendar dismiss.
                mHandler.obtainMessage(MSG_EVENT_BROADCAST, intent).sendToTarget();
            }
        }
    };

    /**
     * The observer's own Handler is also created on the constructing thread. It only reposts,
     * coalesced, to mHandler, depending on which authority changed. Anything thrown here, such as
     * for a null uri, is ignored.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                String authority = uri.getAuthority();
                Log.e(TAG, "onChange uri = " + uri + ", getAuthority = " + authority);
                if (WHATSNEXT_URI.getAuthority().equals(authority)) {
                    mHandler.removeMessages(MSG_WHATSNEXT_CHANGE);
                    mHandler.obtainMessage(MSG_WHATSNEXT_CHANGE).sendToTarget();
                } else if (Audio.Albums.EXTERNAL_CONTENT_URI.getAuthority().equals(authority)) {
                    mHandler.removeMessages(MSG_MUSIC_ALBUM);
                    mHandler.obtainMessage(MSG_MUSIC_ALBUM).sendToTarget();
                }
            } catch (Exception e) {
            }    
        }
    };

    private RemoteController.OnClientUpdateListener mOnClientUpdateListener =
            new RemoteController.OnClientUpdateListener() {
        @Override
        public void onClientChange(boolean clearing) {
            mMediaClient.clearing = clearing;
            // The media package is taken from the first active media session, or null when there
            // is none or when no RemoteController has been created yet.
            mMediaClient.pkg = mRemoteController == null?null: ((android.media.session.MediaSessionManager) mContext.getSystemService(Context.MEDIA_SESSION_SERVICE))
                .getActiveSessions(null).stream().findFirst().map(android.media.session.MediaController::getPackageName).orElse(null);
            
            Log.d(TAG, "RemoteController onClientChange clearing = " + clearing +
                    ", pkg = " +  mMediaClient.pkg);
            // The analytics event is sent only when a package was found.
            if (mMediaClient.pkg != null && !mMediaClient.pkg.equals("")) {
                GA.sendEvents(mContext, "MusicAction", mMediaClient.pkg, "BIND", null);
            }
            mHandler.obtainMessage(MSG_CLIENT_BIND, 0, 0, mMediaClient).sendToTarget();
        }
        @Override
        public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
            mMediaClient.metadataEditor = metadataEditor;
            // Stamped on the elapsedRealtime clock, which keeps counting through deep sleep, to
            // record when this metadata arrived.
            mMediaClient.metadataUpdateTimeMs = SystemClock.elapsedRealtime();
            Log.d(TAG, "RemoteController onClientMetadataUpdate metadataUpdateTimeMs = " +
                    MediaClient.formatMillis(mMediaClient.metadataUpdateTimeMs));
            mHandler.obtainMessage(MSG_CLIENT_META, 0, 0, mMediaClient).sendToTarget();

        }

        @Override
        public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs,
                long currentPosMs, float speed) {
            Log.d(TAG, "RemoteController onClientPlaybackStateUpdate state = " + state +
                    ", stateChangeTimeMs = " + MediaClient.formatMillis(stateChangeTimeMs) +
                    ", getEstimatedMediaPosition = " +
                    MediaClient.formatMillis(mRemoteController == null?0:
                        mRemoteController.getEstimatedMediaPosition()) +
                    ", currentPosMs = " + MediaClient.formatMillis(currentPosMs) +
                    ", speed = " + speed);
            // The full overload replaces state, position, timestamp and speed together.
            mMediaClient.state = state;
            mMediaClient.stateChangeTimeMs = stateChangeTimeMs;
            mMediaClient.currentPosMs = currentPosMs;
            mMediaClient.speed = speed;
            mHandler.obtainMessage(MSG_CLIENT_POS, 0, 0, mMediaClient).sendToTarget();
        }

        @Override
        public void onClientPlaybackStateUpdate(int state) {
            Log.d(TAG, "RemoteController onClientPlaybackStateUpdate state = " + state);
            // The state-only overload leaves position, timestamp and speed from the last full
            // update.
            mMediaClient.state = state;
            mHandler.obtainMessage(MSG_CLIENT_STATE, 0, 0, mMediaClient).sendToTarget();
        }

        @Override
        public void onClientTransportControlUpdate(int transportControlFlags) {
            Log.d(TAG, "RemoteController onClientTransportControlUpdate transportControlFlags = "
                    + transportControlFlags);
            mMediaClient.transportControlFlags = transportControlFlags; 
            mHandler.obtainMessage(MSG_CLIENT_SUPPORTTED_META,  0, 0,
                    mMediaClient).sendToTarget();
        }
    };

    /**
     * Handles clicks on widget RemoteViews. A pending intent that targets an activity is reported
     * as handled without being started here. Any other intent is started through
     * RemoteViews.startPendingIntent with the launch options from the response.
     */
    private RemoteViews.InteractionHandler mOnClickHandler = new RemoteViews.InteractionHandler() {
        @Override
        public boolean onInteraction(View view,
                PendingIntent pendingIntent,
                RemoteViews.RemoteResponse response)
        {
            return pendingIntent.isActivity() ? true :
                RemoteViews.startPendingIntent(view, pendingIntent, response.getLaunchOptions(view));
        }
    };

    private CoverMonitor(Context context) {
        mContext = context;
        if (com.teltario.flipcover.util.Log.LOG_FLAG) {
            PackageInfo pi = CoverInfo.getPackage(mContext, context.getPackageName());
            // Uses this package's versionCode when it can be read and keeps the current value
            // otherwise.
            VERSION = pi == null?VERSION:pi.versionCode;
        }
        Log.e(TAG, "CoverMonitor VERSION:" + VERSION + ", MODEL:" + Build.MODEL
                + ", PRODUCT:" + Build.PRODUCT + ", DEVICE" + Build.DEVICE
                + ", ro.build.product:" + SystemProperties.get("ro.build.product"));
        // The weather color map and the inflater are set up before any page or view is built,
        // because handleWeatherUpdate and the views rely on them.
        InterfaceMediator.Weather.initMapWeatherColors(context);
        InflaterMediator.initInflater(mContext);
        // Uses a fixed host id and the current looper for widget callbacks. startListening must
        // come before widgets are added in initApps, or their updates would not be delivered.
        mAppWidgetHost = new AppWidgetHost(context, 1332,
                mOnClickHandler, Looper.myLooper());
        mAppWidgetHost.startListening();
        PhoneUtil.initStateOnce(mContext);
        // One filter collects every action for mReceiver. The log lines between the actions only
        // label groups.
        IntentFilter filter = new IntentFilter();
        Log.e(TAG, "BOOT");
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        Log.e(TAG, "BATTERY");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        Log.e(TAG, "CONFIGURATION");
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        Log.e(TAG, "PHONE");
        filter.addAction("phone_incoming");
        filter.addAction("phone_answer_complete");
        filter.addAction("phone_reject_complete");
        filter.addAction("phone_end_complete");
        filter.addAction("phone_outgoing");
        filter.addAction("phone_outgoing_call_fail");
        Log.e(TAG, "ALARM");
        filter.addAction("com.teltario.voiceagent.START_ALARM");
        filter.addAction("com.teltario.deskclock.ALARM_DONE");
        Log.e(TAG, "TIMER");
        filter.addAction("com.teltario.deskclock.timer_start");
        filter.addAction("com.teltario.deskclock.timerAlert_finish");
        Log.e(TAG, "CANLENDAR");
        filter.addAction("com.teltario.calendar.action.NOTIFY_DISMISS_ALARM");
        Log.e(TAG, "WEATHER");
        filter.addAction("com.teltario.weathertime.flipcoverAction");
        context.registerReceiver(mReceiver, filter);

        IntentFilter calendarReminderFilter = new IntentFilter();  
        calendarReminderFilter.addAction("com.teltario.calendar.action.EVENT_REMINDER");
        // Reminder intents carry content data, and an intent with data matches only a filter that
        // declares its scheme. Without this line the receiver would get nothing.
        calendarReminderFilter.addDataScheme("content");
        context.registerReceiver(mCalendarReminderReceiver, calendarReminderFilter);

        Log.e(TAG, "PACKAGE");
        final IntentFilter intentFilter = new IntentFilter();
        // Likewise, package broadcasts carry package: data and need this scheme to match.
        intentFilter.addDataScheme("package");
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        context.registerReceiver(mPackageReceiver, intentFilter);
        AbstractEventViewUtil.sendDataRequest(mContext);
        // Analytics is opted out unless the settings key exists and its value is 1, and the
        // observer keeps this in sync later.
        GoogleAnalytics.getInstance(mContext).setAppOptOut(!getEnableAsusAnalytics(mContext));
        // The observer is registered only when the reflective lookup found a key.
        if(Asus_Settings != null){
            context.getContentResolver().registerContentObserver(Settings.System.getUriFor(Asus_Settings), false, mGAObserver);
        }
    }

    /**
     * The first caller's context is kept for the singleton's lifetime, and contexts passed on
     * later calls are ignored. onDestroy works only with that first context.
     */
    public static CoverMonitor instance(Context context) {
        if(sInstance == null) {
            sInstance = new CoverMonitor(context);
        }
        return sInstance;
    }

    /**
     * Tears down only when given the exact context that created the instance, so a stale owner
     * cannot destroy a newer monitor. Teardown runs in one try block: an exception is logged, and
     * sInstance is still cleared.
     */
    void onDestroy(Context context) {
        Log.e(TAG, "onDestroy VERSION:" + VERSION + ", context = " + context + ", mContext = " + mContext);
        if (context == mContext) {
            try {
                if(mLightServiceBinder != null){
                    mLightServiceBinder.unbindLightService();
                }
                mAppWidgetHost.stopListening();
                context.getContentResolver().unregisterContentObserver(mContentObserver);
                context.getContentResolver().unregisterContentObserver(mGAObserver);
                if (mAudioManager != null) {
                    mAudioManager.unregisterRemoteController(mRemoteController);
                }
                context.unregisterReceiver(mReceiver);
                context.unregisterReceiver(mPackageReceiver);
                context.unregisterReceiver(mCalendarReminderReceiver);
            } catch (Exception e) {
                Log.e(TAG, e);
            }
            sInstance = null;
        }
    }

    /**
     * Saves data from the intent when one is given, then asks EventViewUtil to recompute. A result
     * of 2 wakes the mediator, but only while a view callback is registered. Any other result does
     * nothing here.
     */
    private void eventViewChange(Intent intent) {
        if (intent != null) {
            EventViewUtil.saveInfoFromIntent(intent);
        }

        int result = EventViewUtil.getInstance().eventViewChange();

        if(mViewChangedCallback == null) return;

        switch(result) {
            case 2:
                if (mMediatorCallBack != null) {
                    mMediatorCallBack.wakeUp();
                }
                break;
            default:
                break;
        }
    }

    public void setMediatorCallBack(CoverMediator.MediatorCallBack call){
        mMediatorCallBack = call;
    }
    
    public CoverMediator.MediatorCallBack getMediatorCallBack(){
        return mMediatorCallBack;
    }

    public LightServiceBinder getFlashLightService(){
        return mLightServiceBinder;
    }

    /**
     * Replaces any earlier view callback and initializes EventViewUtil with the new callback's
     * event view group. It then posts an event with no intent so EventViewUtil re-evaluates
     * against that group.
     */
    public void registerViewChangedCallback(CoverMediatorView.ViewChangedCallback call){
        mViewChangedCallback = call;
        if (mViewChangedCallback != null) {
            EventViewUtil.getInstance().initUtil(mContext,
                    mViewChangedCallback.getEventViewGroup(), mIEventViewHideListener);
                mHandler.obtainMessage(MSG_EVENT_BROADCAST, null).sendToTarget();
        }
    }

    /**
     * The callback is cleared first, so events handled after this no longer wake the mediator. The
     * toast is hidden and EventViewUtil recycles its state.
     */
    public void removeViewChangedCallback() {
        mViewChangedCallback = null;
        ToastViewUtil.getInstance(mContext).hide();
        EventViewUtil.getInstance().recycle();
    }

    /**
     * Iterates backwards so that removing an entry does not shift entries not yet visited.
     * Matching is by identity, and passing null removes every entry whose referent was collected.
     */
    public void removeCallback(MonitorCallback callback) {
        Log.d(TAG, "*** unregister callback for " + callback);
        for (int i = mCallbacks.size() - 1; i >= 0; i--) {
            if (mCallbacks.get(i).get() == callback) {
                mCallbacks.remove(i);
            }
        }
    }

    public void registerCallback(MonitorCallback callback) {
        registerCallback(callback, false);
    }
    /**
     * Duplicates are rejected by identity. The mediator callback is handed over only when
     * useMediatorBack is set. After adding and pruning, the current state is replayed
     * synchronously on the caller's thread, not through the handler.
     */
    public void registerCallback(MonitorCallback callback, boolean useMediatorBack) {
        if (callback == null) {
            return;
        }
        Log.d(TAG, "*** register callback for " + callback + ", useMediatorBack = "
                + useMediatorBack + ", mScreenOn = " + mScreenOn);
        // Prevent adding duplicate callbacks
        for (int i = 0; i < mCallbacks.size(); i++) {
            if (mCallbacks.get(i).get() == callback) {
                Log.e(TAG, "Object tried to add another callback, but the callback had existed");
                return;
            }
        }
        if(useMediatorBack){
            callback.setMediatorCallBack(mMediatorCallBack);
        }
        mCallbacks.add(new WeakReference<>(callback));
        removeCallback(null); // This removes null callbacks in the list
        sendUpdates(callback);
    }

    /**
     * Replays the state in a fixed order. onBootCompleted is called even before boot, when
     * getCoverApps still returns null, and handleBootCompleted later sends the real list. Media
     * action 0 lies outside the live codes of 0x1020 and up, which marks the update as a replay.
     */
    private void sendUpdates(MonitorCallback callback) {
        callback.onBootCompleted();

        if(mScreenOn){
            callback.onScreenTurnedOn();
        }else{
            callback.onScreenTurnedOff(0);
        }

        callback.onAppSettingChanged(getCoverApps());
        callback.onRefreshBatteryInfo(mBatteryStatus);
        callback.onMediaClientUpdate(0, mMediaClient);
    }

    protected void handleScreenTurnedOn() {
        // The flag is set before listeners are notified, so a listener registering during the loop
        // replays the screen as on.
        mScreenOn = true;
        int count = mCallbacks.size();
        for (int i = 0; i < count; i++) {
            MonitorCallback cb = mCallbacks.get(i).get();
            if (cb != null) {
                cb.onScreenTurnedOn();
            }
        }
        // A screen-on also re-evaluates the event view with no new intent. Screen-off does not.
        eventViewChange(null);
    }

    protected void handleScreenTurnedOff(int why) {
        mScreenOn = false;
        int count = mCallbacks.size();
        for (int i = 0; i < count; i++) {
            MonitorCallback cb = mCallbacks.get(i).get();
            if (cb != null) {
                // why comes from arg1 set in dispatchScreenTurndOff. The replay in sendUpdates
                // uses 0.
                cb.onScreenTurnedOff(why);
            }
        }
    }

    protected void handleBootCompleted() {
        // Runs once per instance: builds the pages, creates and registers the RemoteController,
        // notifies listeners, then queues a full app list.
        if (!mBootCompleted) {
            mBootCompleted = true;
            mCoverInfos.clear();
            initApps(mCoverInfos);
            if (mAudioManager == null) {
                mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            }
            Log.e(TAG, "registerRemoteControlDisplay mAudioManager = " + mAudioManager);
            if (mAudioManager != null) {
                mRemoteController = new RemoteController(mContext, mOnClientUpdateListener);
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                // The artwork is square and sized to the shorter screen side. For example, a
                // 1080x2340 display requests 1080x1080 artwork.
                int dim = Math.min(dm.widthPixels, dm.heightPixels);
                mRemoteController.setArtworkConfiguration(true, dim, dim);
                mAudioManager.registerRemoteController(mRemoteController);
            }
            final int count = mCallbacks.size();
            for (int i = 0; i < count; i++) {
                MonitorCallback cb = mCallbacks.get(i).get();
                if (cb != null) {
                    cb.onBootCompleted();
                }
            }
            // Views attached before boot got no app list; they get it now.
            mHandler.sendEmptyMessage(MSG_APP_SETTING_CHANGED);
        }
    }
    
    private void handleBatteryUpdate(BatteryStatus status) {
        // Only an update that BatteryStatus judges interesting reaches listeners and adds battery
        // views. mBatteryStatus is replaced in every case, so the next comparison uses the newest
        // status.
        boolean batteryUpdateInteresting = mBatteryStatus.isUpdateInteresting(status);
        Log.d(TAG, "handleBatteryUpdate batteryUpdateInteresting = "
                + batteryUpdateInteresting + ", status = " + status);
        if(batteryUpdateInteresting){
            final int count = mCallbacks.size();
            for (int i = 0; i < count; i++) {
                MonitorCallback cb = mCallbacks.get(i).get();
                if (cb != null) {
                    cb.onRefreshBatteryInfo(status);
                }
            }
            // When isLowerLower holds, listeners are told the flash light is off through
            // handleFlashLightUpdate.
            if(status.isLowerLower()){
                handleFlashLightUpdate(false);
            }
            if(status.isNotifyLower()){
                BatteryView.addto(mContext);
            }
            // These transitions compare the previous status with the new one, so the assignment
            // below must stay after them. For example, previous unplugged and new plugged and not
            // charged adds the charging view. The else branch keeps a single update from adding it
            // twice.
            if (!mBatteryStatus.isPluggedIn() && status.isPluggedIn() && !status.isCharged()) {
                BatteryView.addto(mContext, R.layout.battery_charging_view);
            } else if (!mBatteryStatus.isQuickCharging() && status.isQuickCharging()) {
                BatteryView.addto(mContext, R.layout.battery_charging_view);
            }
        }
        mBatteryStatus = status;
    }
    
    /**
     * Does nothing without a light service binder. Otherwise it notifies the binder and sends the
     * FlashLight state straight to listeners under KEY_VALUE_BOOLEAN, bypassing
     * notifyAppDataChanged, so the FlashLight CoverInfo's stored data is not merged.
     */
    private void handleFlashLightUpdate(boolean isOpen) {
        if (mLightServiceBinder != null) {
            mLightServiceBinder.notifyBatteryLower();
            Bundle bundle = new Bundle();
            bundle.putBoolean("KEY_VALUE_BOOLEAN", isOpen);
            final int count = mCallbacks.size();
            for (int i = 0; i < count; i++) {
                MonitorCallback cb = mCallbacks.get(i).get();
                if (cb != null) {
                    cb.onAppDataChanged("FlashLight", null, bundle);
                }
            }
        }
    }

    protected void handleMediaClientUpdate(int msgAction, MediaClient client) {
        final int count = mCallbacks.size();
        for (int i = 0; i < count; i++) {
            MonitorCallback cb = mCallbacks.get(i).get();
            if (cb != null) {
                cb.onMediaClientUpdate(msgAction, client);
            }
        }
    }

    public void addViewToFront(View v) {
        // Posting moves the view change onto the handler thread. It takes effect only if a view
        // callback is registered when the message is handled.
        mHandler.obtainMessage(MSG_ADD_VIEW, v).sendToTarget();
    }

    public void removeViewToFront(View v) {
        mHandler.obtainMessage(MSG_REMOVE_VIEW, v).sendToTarget();
    }
    
    public void notifyAppDataChanged(String tag, String childTag, Bundle data) {
        Log.e(TAG, "notifyAppDataChanged tag = " + tag + ", childTag = " + childTag + ", data = " + data);
        // A null tag or null data is ignored. The tag keys are written into the caller's own
        // bundle, and handleAppDataChanged strips them before listeners see it.
        if (tag == null || data == null) return;
        data.putString("APP_KEY_TAG", tag);
        data.putString("APP_KEY_TAG_CHAILD", childTag);
        mHandler.obtainMessage(MSG_APP_DATA_CHANGED, data).sendToTarget();
    }

    public void setPagerCurrentPosition(int type, String tag, String childTag) {
        setPagerCurrentPosition(type, tag, childTag, true);
    }
    
    /**
     * The message always carries position 0 in arg2. handleOnPageSet therefore jumps to position 0
     * when childTag is null or empty, and goes by child tag otherwise.
     */
    public void setPagerCurrentPosition(int type, String tag, String childTag,
            boolean smoothScroll) {
        Bundle bundle = new Bundle();
        bundle.putString("APP_KEY_TAG", tag);
        bundle.putString("APP_KEY_TAG_CHAILD", childTag);
        bundle.putBoolean("KEY_VALUE_BOOLEAN", smoothScroll);
        mHandler.obtainMessage(MSG_PAGE_SET, type, 0, bundle).sendToTarget();
    }

    /**
     * Passing a child tag selects type 1, a vertical change.
     */
    public void dispatchPagerChanged(boolean down, String tag, String cTag, Bundle attr) {
        dispatchPagerChanged(down, 1, tag, cTag, attr);
    }

    /**
     * Without a child tag the change is horizontal, type 0.
     */
    public void dispatchPagerChanged(boolean down, String tag, Bundle attr) {
        dispatchPagerChanged(down, 0, tag, null, attr);
    }

    public void dispatchPagerChanged(boolean down, int type, String tag, String childTag,
            Bundle attr) {
        // A null or empty tag is rejected here, before any message is queued.
        if (tag == null || tag.equals("")) {
            Log.e(TAG, "dispatchPagerChanged tag is null");
            return;
        }
        if (attr == null) {
            attr = new Bundle();
        }
        attr.putString("APP_KEY_TAG", tag);
        attr.putString("APP_KEY_TAG_CHAILD", childTag);
        Log.d(TAG, "dispatchPagerChanged down = " + down + ", type = " + type + ", tag = " + tag
                + ", childTag = " + childTag + ", attr = " + attr);
        // Type 0 is horizontal and any other value vertical. removeMessages keeps only the latest
        // pending change per direction, so a fast run of swipes delivers only the final page. arg1
        // carries down and arg2 the type.
        if (type == 0) {
            mHandler.removeMessages(MSG_PAGE_CHANGE_HORIZONTAL);
            mHandler.obtainMessage(MSG_PAGE_CHANGE_HORIZONTAL, down?1:0, type,
                    attr).sendToTarget();
        } else {
            mHandler.removeMessages(MSG_PAGE_CHANGE_VERTICAL);
            mHandler.obtainMessage(MSG_PAGE_CHANGE_VERTICAL, down?1:0, type,
                    attr).sendToTarget();
        }
    }
    
    public void dispatchBindServiceStates(ComponentName name, boolean enable) {
        mHandler.obtainMessage(MSG_BIND_SERVICE, enable ? 1 : 0, 0, name).sendToTarget();
    }
    
    public void dispatchScreenTurnedOn() {
        mHandler.sendEmptyMessage(MSG_SCREEN_TURNED_ON);
    }

    public void dispatchScreenTurndOff(int why) {
        mHandler.obtainMessage(MSG_SCREEN_TURNED_OFF, why, 0).sendToTarget();
    }

    /**
     * Called by the receiver on the boot broadcast. Extra calls are harmless because
     * handleBootCompleted runs its setup once.
     */
    protected void dispatchBootCompleted() {
        mHandler.sendEmptyMessage(MSG_BOOT_COMPLETED);
    }
    
    public void dispatchHide() {
        mHandler.sendEmptyMessage(MSG_HIDE);
    }

    /**
     * Sends a key down and then a key up, which together make one press. Nothing is sent before
     * boot or without an audio manager, because the controller does not exist then, and failures
     * are only printed.
     */
    public void sendMediaButtonClick(int keyCode) {
        Log.e(TAG, "sendMediaButtonClick keyCode = " + keyCode);
        if (mRemoteController != null) {
            try {
                mRemoteController.sendMediaKeyEvent(new KeyEvent(
                        KeyEvent.ACTION_DOWN, keyCode));
                mRemoteController.sendMediaKeyEvent(new KeyEvent(
                        KeyEvent.ACTION_UP, keyCode));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null before boot. Otherwise hidden entries are removed from a copy while the loop
     * walks the original, which avoids modifying the list being iterated. The Music entry's album
     * child is switched in place to whether the current media package is the listed music app, so
     * the shared page objects change too.
     */
    public List<CoverInfo> getCoverApps() {
        if (!mBootCompleted) {
            return null;
        }
        ArrayList<CoverInfo> infos = new ArrayList<>(mCoverInfos);
        for (CoverInfo c : mCoverInfos) {
            if (!c.shown) {
                infos.remove(c);
                continue;
            }
            if ("Music".equals(c.tag)) {
                c.setChildShown("MusicAlbum", "com.teltario.music".equals(mMediaClient.pkg));
            }
        }
        return checkDB(infos);
    }
    
    /**
     * When the user's list is non-empty, it decides both the order and the selection: each AppItem
     * id is mapped to a tag, and only matching shown entries are kept. For example, shown
     * [QuickSetting, Music, Clock] with user tags [Clock, Music] gives [Clock, Music]. A null or
     * empty user list returns infos unchanged.
     */
    List<CoverInfo> checkDB(ArrayList<CoverInfo> infos) {
        SettingCommonUtil su = SettingCommonUtil.getInstance(mContext);
        List<AppItem> apps = su.getAppItemListForShow();
        if (apps != null && apps.size() > 0) {
            ArrayList<CoverInfo> tmp = new ArrayList<>();
            for (AppItem a : apps) {
                String tag = InterfaceMediator.get(a.getAppId());
                if (tag == null) continue;
                CoverInfo info = CoverInfo.indexInfo(infos, tag);
                if (info != null) tmp.add(info);
            }
            if (tmp.size() <= 0) {
                // If no user entry matched, Clock is taken from the full list, even when hidden.
                // initApps always adds Clock, so the result is never empty.
                tmp.add(CoverInfo.indexInfo(mCoverInfos, "Clock"));
            }
            infos = tmp;
        }
        return infos;
    }

    /**
     * Changes only the flag, and an unknown tag is ignored. No listener is told until the next
     * getCoverApps.
     */
    void setCoverInfoShown(String tag, boolean shown) {
        Log.e(TAG, "setCoverInfoHidden tag = " + tag + ", shown = " + shown);
        CoverInfo av = CoverInfo.indexInfo(mCoverInfos, tag);
        if (av != null) {
            av.shown = shown;
        }
    }

    /**
     * Watches the URI and its descendants. It returns false when registration throws, and callers
     * chain it with && so a failure hides the dependent page.
     */
    final boolean registerContentObserver(Uri uri) {
        Log.e(TAG, "registerContentObserver uri = " + uri + ", getAuthority = " + uri.getAuthority());
        boolean ret = false;
        try {
            mContext.getContentResolver().registerContentObserver(uri, true, mContentObserver);
            ret = true;
        } catch (Exception e) {
            Log.e(TAG, e);
        }
        return ret;
    }

    /**
     * Appends the pages to the given list in a fixed order and returns that same list. FlashLight
     * and Camera are added only when the device reports the matching hardware feature. Each page's
     * two colors start equal.
     */
    private List<CoverInfo> initApps(List<CoverInfo> apps) {
        Resources res = mContext.getResources();
        AppView av = new AppView("QuickSetting");
        av.inco = R.drawable.cover_icon_quick;
        int color = res.getColor(R.color.quicksetting_deep);
        av.colors = new int[]{color, color};
        av.layout = R.layout.quicksetting_page;
        apps.add(av);

        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            av = new AppView("FlashLight");
            av.inco = R.drawable.cover_icon_flash;
            color = res.getColor(R.color.flashlight_deep);
            av.colors = new int[]{color, color};
            av.layout = R.layout.flashlight_page;
            // FlashLight is shown only while its package is installed, and the service binder is
            // created then if none exists yet.
            av.shown = CoverInfo.checkPackage(mContext, "com.teltario.flashlight");
            if (av.shown && mLightServiceBinder == null) {
                mLightServiceBinder = new LightServiceBinder(mContext);
            }
            apps.add(av);
        }

        AppWidget aw = new AppWidget("WhatsNext", mAppWidgetHost);
        aw.inco = R.drawable.cover_icon_next;
        color = res.getColor(R.color.whatsnext_deep);
        aw.colors = new int[]{color, color};
        aw.initWidgetId(mContext, "com.teltario.sitd.whatsnext",
                "com.teltario.sitd.whatsnext.widget.LockScreenWidgetProvider");
        aw.shown &= false;
        if (aw.shown) {
            aw.shown = registerContentObserver(WHATSNEXT_URI) && hasWhatsNext();
        }
        apps.add(aw);

        av = new AppView("Music");
        av.inco = R.drawable.cover_icon_music;
        color = res.getColor(R.color.music_deep);
        av.colors = new int[]{color, color};
        av.layout = R.layout.music_page;
        {
            AppView avc = new AppView("MusicMusic");
            avc.layout = R.layout.music_widget_music_info;
            av.addChild(avc);

            avc = new AppView("MusicAlbum");
            avc.layout = R.layout.music_widget_album_info;
            avc.scroll = 1;
            // The album child requires the music package at or above the listed version code, then
            // a successful observer registration, then at least one album. Short-circuiting means
            // the observer is registered only when the version check passes.
            PackageInfo pi = CoverInfo.getPackage(mContext, "com.teltario.music");
            avc.shown = pi != null && pi.versionCode >= 14112800;
            if (avc.shown) {
                avc.shown = registerContentObserver(Audio.Albums.EXTERNAL_CONTENT_URI) &&
                        hasMusicAlbum();
            }
            av.addChild(avc);
        }
        apps.add(av);

        av = new AppView("Clock");
        av.inco = R.drawable.cover_icon_time;
        color = res.getColor(R.color.clock_deep);
        av.colors = new int[]{color, color};
        av.layout = R.layout.clock_page;
        {
            AppView avc = new AppView("ClockClock");
            avc.layout = R.layout.clock_widget_clock;
            // The clock child starts with the saved clock theme under KEY_VALUE_INT.
            avc.data = new Bundle();
            avc.data.putInt("KEY_VALUE_INT",
                    SettingCommonUtil.getInstance(mContext).getClockTheme());
            av.addChild(avc);
             
            avc = new AppView("ClockTheme");
            avc.layout = R.layout.clock_widget_clock_picker;
            avc.scroll = 1;
            av.addChild(avc);
        }
        apps.add(av);

        av = new AppView("Calendar");
        av.inco = R.drawable.cover_icon_calendar;
        color = res.getColor(R.color.calendar_deep);
        av.colors = new int[]{color, color};
        av.layout = R.layout.clock_page;
        {
            AppView avc = new AppView();
            avc.layout = R.layout.calendar_widget_next;
            av.addChild(avc);

            avc = new AppView("CalendarMonth");
            avc.layout = R.layout.calendar_widget_month;
            av.addChild(avc);
        }
        apps.add(av);

        av = new AppView("Weather");
        av.inco = R.drawable.cover_icon_weather;
        color = res.getColor(R.color.weather_deep);
        av.colors = new int[]{color, color};
        av.layout = R.layout.clock_page;
        // Weather is shown only while its package is installed. Its colors are later replaced by
        // handleWeatherUpdate.
        av.shown = CoverInfo.checkPackage(mContext, "com.teltario.weathertime");
        {
            AppWidget awc = new AppWidget(mAppWidgetHost);
            awc.initWidgetId(mContext, "com.teltario.weathertime",
                    "com.teltario.weathertime.WeatherWidgetProviderPhone");
            av.addChild(awc);

            awc = new AppWidget("WeatherForcast",
                    10018, mAppWidgetHost);
            awc.initWidgetId(mContext, "com.teltario.weathertime",
                    "com.teltario.weathertime.WeatherWidgetProviderPhone");
            av.addChild(awc);
        }
        apps.add(av);

        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            av = new AppView("Camera", -1);
            av.inco = R.drawable.cover_icon_camera;
            color = res.getColor(R.color.camera_deep);
            av.colors = new int[]{color, color};
            av.layout = R.layout.camera_page;
            {
                // handleHide looks this child up by this exact tag, so the two must stay in sync.
                AppView avc = new AppView("CcameraCamera", -1);
                avc.layout = R.layout.camera_widget_camera;
                av.addChild(avc);
            }
            apps.add(av);
        }

        av = new AppView("Magic8Ball");
        av.inco = R.drawable.cover_icon_balls;
        color = res.getColor(R.color.ball_deep);
        av.colors = new int[]{color, color};
        av.layout = R.layout.ball_page;
        apps.add(av);

        return apps;
    }

    /**
     * The cursor is closed automatically by try-with-resources. The result is true only when the
     * first row's EXTRA_INFO value is above 0, and any exception gives false.
     */
    boolean hasWhatsNext() {
        boolean result = false;
        try (Cursor cursor = mContext.getContentResolver()
                    .query(WHATSNEXT_URI, null, null, null, null)) {
            if(cursor != null && cursor.moveToFirst()){
                result = cursor.getInt(cursor.getColumnIndex("EXTRA_INFO")) > 0;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * True when the album table returns at least one row. A null cursor or an exception gives
     * false.
     */
    boolean hasMusicAlbum() {
        boolean result = false;
        try {
            Cursor cursor = mContext.getContentResolver()
                    .query(Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null);
            if(cursor != null){
                result = cursor.getCount() > 0;
                cursor.close();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Only flags in mCoverInfos change here, and listeners see the result on their next
     * getCoverApps. Each known package has its own rule, and packages not listed are ignored.
     */
    private void handlePackageChanged(boolean add, String packge) {
        Log.e(TAG, "handlePackageChanged add:" + add + ", packge:" + packge);
        if ("com.teltario.weathertime".equals(packge)) {
            setCoverInfoShown("Weather", add);
        } else if ("com.teltario.sitd.whatsnext".equals(packge)) {
            // Showing WhatsNext on install needs a successful observer registration and a non-zero
            // EXTRA_INFO. Removal hides it directly.
            add = add && registerContentObserver(WHATSNEXT_URI) && hasWhatsNext();
            Log.d(TAG, "PKG_WHATS_NEXT add = " + add);
            setCoverInfoShown("WhatsNext", add);
        } else if("com.teltario.music".equals(packge)){
            CoverInfo music = CoverInfo.indexInfo(mCoverInfos, "Music");
            if (music != null) {
                // Only the album child is switched. On install it repeats the version, observer
                // and row checks from initApps, and on removal it is hidden.
                if (add) {
                    PackageInfo pi = CoverInfo.getPackage(mContext, "com.teltario.music");
                    add = pi != null && pi.versionCode >= 14112800;
                    add = add && registerContentObserver(Audio.Albums.EXTERNAL_CONTENT_URI) &&
                            hasMusicAlbum();
                }
                Log.d(TAG, "TAG_MUSIC_ALBUM add = " + add);
                music.setChildShown("MusicAlbum", add);
            }
        } else if("com.teltario.flashlight".equals(packge)){
            try {
                if(add){
                    if(mLightServiceBinder == null){
                        mLightServiceBinder = new LightServiceBinder(mContext);
                    } else {
                        // Takes back the reference dropped when the package went away, so a page
                        // still showing is bound to the service again.
                        mLightServiceBinder.bindLightService();
                    }
                } else if(mLightServiceBinder != null){
                    mLightServiceBinder.unbindLightService();
                }
            } catch (Exception e) {
                Log.e(TAG, e);
                // Any failure binding or unbinding hides the FlashLight page.
                add = false;
            }
            Log.d(TAG, "TAG_FLASH_LIGHT add = " + add);
            setCoverInfoShown("FlashLight", add);
        }
    }

    void handlePageChanged(boolean down, int type, Bundle attr) {
        Log.d(TAG, "handlePageChanged down = " + down + ", type = " + type + ", attr = " + attr);
        // The tag keys are read and then stripped, so the mediator and listeners receive only the
        // caller's own attributes.
        String tag = attr.getString("APP_KEY_TAG");
        String cTag = attr.getString("APP_KEY_TAG_CHAILD");
        attr.remove("APP_KEY_TAG");
        attr.remove("APP_KEY_TAG_CHAILD");
        if (tag == null || tag.equals("")) {
            Log.e(TAG, "handlePageChanged tag is null");
            return;
        }
        // Only horizontal changes persist the current page tag, under KEY_CURRENT_TAG.
        if (type == 0) {
            Preferences.putString(mContext, "KEY_CURRENT_TAG", tag);
        }
        // The mediator callback is told before the listeners.
        if (mMediatorCallBack != null) {
            mMediatorCallBack.onPagerPositionChanged(
                    down, type, tag, cTag, attr);
        }
        final int count = mCallbacks.size();
        for (int i = 0; i < count; i++) {
            MonitorCallback cb = mCallbacks.get(i).get();
            if (cb != null) {
                cb.onPagerPositionChanged(down, type, tag, cTag, attr);
            }
        }
    }

    void handleOnPageSet(int type, int position, Bundle bundle){
        final int count = mCallbacks.size();
        for (int i = 0; i < count; i++) {
            MonitorCallback cb = mCallbacks.get(i).get();
            if (cb != null) {
                String tag = bundle.getString("APP_KEY_TAG");
                String cTag = bundle.getString("APP_KEY_TAG_CHAILD");
                boolean smooth = bundle.getBoolean("KEY_VALUE_BOOLEAN");
                // A non-empty child tag selects the page by tag. Otherwise the numeric position is
                // used.
                if(cTag != null && !cTag.equals("")) {
                    cb.onSetPagerCurrentPosition(type, tag, cTag, smooth);
                }else{
                    cb.onSetPagerCurrentPosition(type, tag, position, smooth);
                }
            }
        }
    }

    /**
     * getCoverApps is recomputed for each listener, so each one receives its own list.
     */
    void handleAppSettingChanged() {
        final int count = mCallbacks.size();
        for (int i = 0; i < count; i++) {
            MonitorCallback cb = mCallbacks.get(i).get();
            if (cb != null) {
                cb.onAppSettingChanged(getCoverApps());
            }
        }
    }

    void handleWeatherUpdate(String des, int index) {
        Log.e(TAG, "handleWeatherUpdate des = " + des + ", index = " + index);
        CoverInfo ci = CoverInfo.indexInfo(mCoverInfos, "Weather");
        if (ci != null) {
            // The color map is keyed by the index as a string. For example, index 3 looks up "3",
            // and an unknown index leaves the colors unchanged.
            Integer color = InterfaceMediator.Weather.MAP_WEATHER_COLORS.get(String.valueOf(index));
            if (color != null) {
                Log.e(TAG, "handleWeatherUpdate color = " + Integer.toHexString(color));
                ci.colors = new int[]{color, color};
                Bundle data = new Bundle();
                data.putIntArray("KEY_VALUE_OBJ", ci.colors);
                // This posts a second message. Its handling informs listeners and merges the
                // colors into the Weather page's stored data.
                notifyAppDataChanged("Weather", null, data);
            }
        }
    }

    void handleAppDataChanged(Bundle data){
        // The routing keys added by notifyAppDataChanged are removed before listeners see the
        // bundle.
        String tag = data.getString("APP_KEY_TAG");
        String ctag = data.getString("APP_KEY_TAG_CHAILD");
        data.remove("APP_KEY_TAG");
        data.remove("APP_KEY_TAG_CHAILD");
        final int count = mCallbacks.size();
        for (int i = 0; i < count; i++) {
            MonitorCallback cb = mCallbacks.get(i).get();
            if (cb != null) {
                cb.onAppDataChanged(tag, ctag, data);
            }
        }
        CoverInfo av = CoverInfo.indexInfo(mCoverInfos, tag);
        // An empty or null child tag targets the page itself. Otherwise the child is searched only
        // among the page's shown children, and a missing parent gives null.
        av = (ctag == null || ctag.equals(""))? av: (av == null)?null:
            CoverInfo.indexInfo(av.getShowChilds(), ctag);
        if(av != null){
            Log.e(TAG, "handleAppDataChanged av = " + av +
                    ", data = " + data);
            // Merging keeps the data on the page object, so later getCoverApps results carry it.
            av.combineData(data);
        }
    }

    void handleHide() {
        CoverInfo ci = CoverInfo.indexInfo(mCoverInfos, "Camera");
        if (ci != null) {
            List<CoverInfo> childs = ci.getChilds();
            Log.d(TAG, "handleHide childs = " + childs);
            if (childs != null) {
                // The shown camera child is found before the list is cleared, so the reference
                // survives. The list returned by getChilds is then left holding only that child.
                ci = CoverInfo.indexInfo(ci.getShowChilds(), "CcameraCamera");
                if (ci != null) {
                    childs.clear();
                    childs.add(ci);
                    Log.d(TAG, "handleHide childs = " + childs);
                }
            }
        }
    }
    
    void handleBindeService(ComponentName name, boolean enable) {
        Log.e(TAG, "handleAppDataChanged enable = " + enable +
                ", name = " + name);
        // A null component name is ignored.
        if (name != null) {
            final int count = mCallbacks.size();
            for (int i = 0; i < count; i++) {
                MonitorCallback cb = mCallbacks.get(i).get();
                if (cb != null) {
                    cb.onBindeService(name, enable);
                }
            }
        }
    }
    
    /**
     * Static initializers run in text order. This null assignment must stay before the static
     * block that fills it, or it would overwrite the value found there.
     */
    private static String Asus_Settings = null;
    /**
     * Re-applies the analytics opt-out whenever the watched setting changes.
     */
    private final ContentObserver mGAObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            GoogleAnalytics.getInstance(mContext).setAppOptOut(!getEnableAsusAnalytics(mContext));
        }
    };

    static {
        // Looks up a device-specific Settings.System field by name through reflection. The
        // argument to get is ignored for a static field. If the lookup fails, the key stays null,
        // so analytics stays opted out and no observer is registered.
        try {
            Asus_Settings = (String) Class.forName("android.provider.Settings$System")
                    .getField("ASUS_ANALYTICS").get(String.class);
            Log.e(TAG, "Asus_Settings = " + Asus_Settings);
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * True only when the reflective key was found and its system setting reads 1. A missing
     * setting reads as 0.
     */
    public static boolean getEnableAsusAnalytics(Context context) {
        return Asus_Settings != null &&
                Settings.System.getInt(context.getContentResolver(), Asus_Settings, 0) == 1;
    }
}
