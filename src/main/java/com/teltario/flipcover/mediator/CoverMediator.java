/*
 * Coordinates the flip-cover view with the screen's power state. Public calls such as show, hide
 * and the screen on/off notifications take the object lock and post messages to mHandler. The
 * handler methods then drive CoverManager, launch or dismiss CoverMain, and forward events to
 * CoverMonitor. Two wake locks keep the device awake while a show is pending and after wakeUp
 * pokes the screen. Delayed timeout messages carry sequence numbers, so only the most recently
 * scheduled one acts. onSystemReady must run before a show takes effect, and the CallBackWrapper
 * it stores answers wake, sleep and command requests.
 */
package com.teltario.flipcover.mediator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.WindowManager;

import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.settings.SettingCommonUtil;
import com.teltario.flipcover2.CallBackWrapper;
import com.teltario.flipcover2.CoverMain;

public class CoverMediator {
    static final String TAG = CoverMediator.class.getName();
    private final Context mContext;
    private final CoverManager mCoverManager;

    private boolean mSystemReady;
    /**
     * Set by onSystemReady or onBootCompleted. While it is null, execCmd returns null, wakeUp
     * falls back to pokeWakelock, and the sleep timeout goes straight to CoverManager.
     */
    private CallBackWrapper mCallBackWrapper;
    // use to control cover view
    private final PowerManager.WakeLock mWakeLock;
    /**
     * Partial lock held from showLocked until the queued show message is handled or hideLocked
     * cancels it, so the CPU stays awake across that handoff.
     */
    private final PowerManager.WakeLock mShowCoverWakeLock;
    /**
     * Incremented on each pokeWakelock. A MSG_TIMEOUT releases mWakeLock only if its arg1 still
     * equals this value, so an earlier poke's timer cannot end a later one early.
     */
    private int mWakelockSequence;
    /**
     * Incremented on each delayActivityOutLock. handlerDelayActivityOut acts only when the
     * message's arg1 matches it, which makes any older scheduled timeout inert.
     */
    private int mActivityOutSequence;

    private final PowerManager mPM;

    /**
     * Wall-clock milliseconds written and read through mMediatorBack; this class only stores and
     * returns the value.
     */
    private long onClickTouchHandledTime;

    /**
     * The single callback handed to both CoverMonitor and CoverManager; its methods reach this
     * mediator's private timeout state and timers.
     */
    private final MediatorCallBack mMediatorBack = new MediatorCallBack() {
        public void wakeUp() {
            CoverMediator.this.wakeUp();
        }

        public void userActivity() {
            CoverMediator.this.userActivity();
        }

        public void userActivityTimeOut() {
            CoverMediator.this.userActivityTimeOut();
        }

        public void onPagerPositionChanged(boolean end, int positionIndex, String curView, String otherView,
                Bundle extras) {
            // Index 0 is treated as the horizontal pager; every other index goes down the vertical
            // path.
            if(positionIndex == 0) {
                onPagerPositionChangedHorizontal(end, curView, extras);
            }else {
                onPagerPositionChangedVertical(end, curView, otherView, extras);
            }
        }

        // With now false the override is only recorded; it takes effect the next time
        // userActivityTimeOut runs while the cover is showing.
        public void setUserActivityCurrentSetTimeOut(long timeOut, boolean now) {
            Log.d(TAG, "setUserActivityCurrentSetTimeOut timeMillis = " + timeOut + ", now = " + now);
            mCurrentSetTimeout = timeOut;
            if(now){
                delayActivityOutLock(timeOut);
            }
        }

        // Zero means no override, so the immediate userActivityTimeOut call reschedules from the
        // settings value and mAppTimeOut instead.
        public void resetUserActivityCurrentSetTimeOut() {
            Log.d(TAG, "resetUserActivityCurrentSetTimeOut");
            mCurrentSetTimeout = 0;
            userActivityTimeOut();
        }

        public void setOnClickTouchHandledTime() {
            onClickTouchHandledTime = System.currentTimeMillis();
        }
        
        public long onClickTouchHandledTime() {
            return onClickTouchHandledTime;
        }

        public Bundle execCmd(int cmdID, Bundle extras) {
            return CoverMediator.this.execCmd(cmdID, extras);
        }
    };

    /**
     * View most recently reported by the horizontal pager; vertical page changes count only when
     * they belong to this view.
     */
    private String mCurrentAppTag;
    /**
     * Per-app timeout taken from pager extras; a negative value suppresses the timer even when the
     * setting is non-negative.
     */
    private long mAppTimeOut = 0;
    /**
     * Nonzero values override both the settings timeout and mAppTimeOut in userActivityTimeOut.
     */
    private long mCurrentSetTimeout = 0;

    private boolean mCoverShowing;
    /**
     * Records whether one-hand mode was on when the cover appeared, so handlerMessageHide can turn
     * it back on.
     */
    private boolean mOneHandOpend;

    void onPagerPositionChangedHorizontal(boolean end, String curView, Bundle extras) {
        mCurrentAppTag = curView;
        // Missing extras or a missing key both read as 0.
        long timeout = extras != null ? extras.getLong("KEY_VALUE_INT_1", 0) : 0;
        onActivityTimeOutChanged(end, timeout);
    }

    void onPagerPositionChangedVertical(boolean end, String curView, String otherView, Bundle extras) {
        if (mCurrentAppTag != null && mCurrentAppTag.equals(curView)) {
            long timeout = extras != null ? extras.getLong("KEY_VALUE_INT_1", 0) : 0;
            onActivityTimeOutChanged(end, timeout);
        }
    }

    void onActivityTimeOutChanged(boolean end, long timeout) {
        Log.d(TAG, "onActivityTimeOutChanged down = " + end + ", timeout = " + timeout);
        // An unchanged timeout does nothing. On a change the timer restarts only when end is
        // false; with end true the value is just stored for the next restart.
        if (mAppTimeOut != timeout) {
            mAppTimeOut = timeout;
            if (!end) {
                userActivityTimeOut();
            }
        }
    }

    /**
     * constructor
     */
    public CoverMediator(Context context) {
        super();
        mContext = context;

        mPM = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. Because it is not
        // reference counted, any number of acquires is undone by one release.
        mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "cover-view-wake-up");
        mWakeLock.setReferenceCounted(false);

        mShowCoverWakeLock = mPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cover-view-show");
        mShowCoverWakeLock.setReferenceCounted(false);

        initMonitor();

        mCoverManager = new CoverManager(mContext, (WindowManager) context.getSystemService(Context.WINDOW_SERVICE),
                mMediatorBack);
    }

    public void initMonitor() {
        CoverMonitor.instance(mContext).setMediatorCallBack(mMediatorBack);
    }

    public void destroy(Context ctx){
        if(mCoverManager!=null){
            mCoverManager.destroy();
        }
        // The monitor is looked up with mContext but torn down with the ctx argument.
        CoverMonitor.instance(mContext).onDestroy(ctx); 
    }
    
    private Bundle execCmd(int cmdID, Bundle extras) {
        Log.e(TAG, "execCmd cmdId=" + cmdID);
        return mCallBackWrapper != null ? mCallBackWrapper.execCmd(cmdID, extras) : null;
    }

    private void wakeUp() {
        // When the screen is already on nothing happens. Otherwise the callback gets the first
        // chance; if it is absent or returns false, pokeWakelock(0) turns the screen on and queues
        // the lock release with no delay.
        if (mPM.isScreenOn()) {
            Log.e(TAG, "wakeUp ScreenOn");
        }else {
            Log.e(TAG, "wakeUp");
            if (mCallBackWrapper == null || !mCallBackWrapper.wakeUp(SystemClock.uptimeMillis())) {
                pokeWakelock(0);
            }
        }
    }

    private void userActivity() {
        Log.e(TAG, "userActivity mCoverShowing = " + mCoverShowing);
        // Only while the cover is showing: cancels any pending activity-out timeout and passes the
        // activity on to CoverManager.
        if (mCoverShowing) {
            mHandler.removeMessages(MSG_DELAY_ACTIVITY_OUT);
            if(mCoverManager!=null){
                mCoverManager.userActivity();
            }
        }
    }

    private void userActivityTimeOut() {
        Log.e(TAG, "userActivityTimeOut mCoverShowing = " + mCoverShowing + ", mCurrentSetTimeout = "
                + mCurrentSetTimeout);
        if (mCoverShowing) {
            if (mCurrentSetTimeout != 0) {
                delayActivityOutLock(mCurrentSetTimeout);
            } else {
                long setTimeOut = SettingCommonUtil.getInstance(mContext).getCoverScreenSleepTimeout();
                Log.e(TAG, "userActivityTimeOut mAppTimeOut = " + mAppTimeOut + ", setTimeOut = " + setTimeOut);
                // Picks the delay for the next timeout. Example: setting 15000 and app 30000 gives
                // 30000. Setting 15000 and app -1 gives -1. Setting -1 gives -1 whatever the app
                // value is. A negative result cancels the timer without scheduling a new one.
                delayActivityOutLock(setTimeOut >= 0 ? (mAppTimeOut >= 0 ? Math.max(setTimeOut, mAppTimeOut)
                        : mAppTimeOut) : setTimeOut);
            }
        }
    }

    public void onSystemReady(CallBackWrapper callback) {
        Log.e(TAG, "onSystemReady");
        // Locked because handlerMessageShow reads mSystemReady under the same monitor.
        synchronized (this) {
            mSystemReady = true;
            mCallBackWrapper = callback;
        }
    }

    public void onBootCompleted(CallBackWrapper callback) {
        Log.e(TAG, "onBootCompleted");
        // Unlike onSystemReady, this neither sets mSystemReady nor takes the lock.
        mCallBackWrapper = callback;
        CoverMonitor.instance(mContext).dispatchBootCompleted();
    }

    public void onScreenTurnedOff(int why) {
        synchronized (this) {
            Log.d(TAG, "onScreenTurnedOff reason = " + why);
            // Only the message posting happens under the lock; the CoverMonitor dispatch runs
            // after the lock is released.
            notifyScreenOffLocked();
        }
        CoverMonitor.instance(mContext).dispatchScreenTurndOff(why);
    }

    public void onScreenTurnedOn() {
        synchronized (this) {
            Log.d(TAG, "onScreenTurnedOn mCoverShowing = " + mCoverShowing);
            notifyScreenOnLocked();
        }
        CoverMonitor.instance(mContext).dispatchScreenTurnedOn();
    }

    public void show(){
        // Kids mode is queried on every call; while it is on, show requests are dropped.
        if(!InterfaceMediator.KidMode.isKidsMode(mContext)){
            synchronized (this) {
                Log.d(TAG, "show mCoverShowing = " + mCoverShowing);
                showLocked(null);
            }
        }
    }

    public void hide(){
        synchronized (this) {
            Log.d(TAG, "hide mCoverShowing = " + mCoverShowing);
            hideLocked();
        }
    }

    private void notifyScreenOffLocked() {
        Log.d(TAG, "notifyScreenOffLocked mCoverShowing = " + mCoverShowing);
        // Removing before sending keeps at most one screen-off message queued.
        mHandler.removeMessages(MSG_NOTIFY_SCREEN_OFF);
        mHandler.sendEmptyMessage(MSG_NOTIFY_SCREEN_OFF);
    }

    private void notifyScreenOnLocked() {
        Log.d(TAG, "notifyScreenOnLocked mCoverShowing = " + mCoverShowing);
        // Screen-on is forwarded only while the cover is showing, whereas screen-off is always
        // forwarded.
        if (mCoverShowing) {
            mHandler.removeMessages(MSG_NOTIFY_SCREEN_ON);
            mHandler.sendEmptyMessage(MSG_NOTIFY_SCREEN_ON);
        }
    }

    private void showLocked(Bundle extras) {
        Log.d(TAG, "showLocked mCoverShowing = " + mCoverShowing);
        // Clearing both queued kinds lets the latest call win: a show cancels a pending hide, and
        // hideLocked does the reverse.
        mHandler.removeMessages(MSG_SHOW);
        mHandler.removeMessages(MSG_HIDE);

        // When already showing, nothing is queued. Otherwise the partial lock is taken before
        // posting and released in handlerMessageShow.
        if (!mCoverShowing) {
            mShowCoverWakeLock.acquire();
            mHandler.obtainMessage(MSG_SHOW, extras).sendToTarget();
        }
    }

    private void hideLocked() {
        Log.d(TAG, "hideLocked mCoverShowing = " + mCoverShowing);
        mHandler.removeMessages(MSG_SHOW);
        mHandler.removeMessages(MSG_HIDE);
        // Releases the lock of a show that was still pending; since MSG_SHOW was just removed,
        // that show will never run.
        if (mShowCoverWakeLock.isHeld()) {
            mShowCoverWakeLock.release();
        }
        // A hide is queued only once a show has actually been handled and set mCoverShowing.
        if (mCoverShowing) {
            mHandler.sendEmptyMessage(MSG_HIDE);
        }
    }

    public void pokeWakelock(int millis) {
        synchronized (this) {
            Log.d(TAG, "pokeWakelock(" + millis + ")");
            // Example: poke(5000) then poke(1000) gives sequences 1 and 2. The first timer is
            // removed, and any copy already dispatched fails the sequence check, so the lock is
            // released after 1000 ms.
            mWakeLock.acquire();
            mHandler.removeMessages(MSG_TIMEOUT);
            mWakelockSequence++;
            Message msg = mHandler.obtainMessage(MSG_TIMEOUT, mWakelockSequence, 0);
            mHandler.sendMessageDelayed(msg, millis);
        }
    }

    public void delayActivityOutLock(long delayMillis) {
        synchronized (this) {
            mHandler.removeMessages(MSG_DELAY_ACTIVITY_OUT);
            mActivityOutSequence++;
            Log.d(TAG, "delayActivityOutLock delayMillis = " + delayMillis + ", mActivityOutSequence = "
                    + mActivityOutSequence);
            // The sequence is bumped even for a negative delay, so a negative value simply cancels
            // any pending timeout.
            if (delayMillis >= 0) {
                Message msg = mHandler.obtainMessage(MSG_DELAY_ACTIVITY_OUT, mActivityOutSequence, 0);
                mHandler.sendMessageDelayed(msg, delayMillis);
            }
        }
    }

    private void handlerDelayActivityOut(int seq) {
        synchronized (this) {
            Log.d(TAG, "handlerMessageTimeout seq = " + seq + ", mActivityOutSequence = " + mActivityOutSequence);
            // A stale sequence is ignored. If the callback's goToSleepAtTime returns true it has
            // handled the sleep; otherwise CoverManager is told the timeout expired.
            if (seq == mActivityOutSequence) {
                boolean fakeGoSleep = mCallBackWrapper != null
                        && mCallBackWrapper.goToSleepAtTime(SystemClock.uptimeMillis());
                if (!fakeGoSleep && mCoverManager!=null) {
                    mCoverManager.userActivityTimeout();
                }
            }
        }
    }

    private void handlerMessageTimeout(int seq) {
        synchronized (this) {
            Log.d(TAG, "handlerMessageTimeout seq = " + seq + ", mWakelockSequence = " + mWakelockSequence);
            if (seq == mWakelockSequence) {
                mWakeLock.release();
            }
        }
    }

    private void handlerMessageShow(final Bundle extras) {
        synchronized (this) {
            Log.d(TAG, "handlerMessageShow");

            // Before onSystemReady a show is dropped: the partial lock is released and
            // mCoverShowing stays false.
            if (!mSystemReady) {
                mShowCoverWakeLock.release();
                Log.d(TAG, "ignoring handleShow because system is not ready.");
                return;
            } else {
                mCoverShowing = true;     
                // One-hand mode is switched off while the cover is up and restored in
                // handlerMessageHide.
                mOneHandOpend = InterfaceMediator.OneHandMode.isOneHandOpend(mContext);
                if(mOneHandOpend){
                    InterfaceMediator.OneHandMode.setOneHandEnable(mContext, false);
                }
                mCoverManager.show(extras);
                lunchCoverActivity(true);
                mShowCoverWakeLock.release();
                // Re-enters the monitor (Java locks are reentrant) to queue a screen-state message
                // now that mCoverShowing is true; screen-off is reported with reason 0.
                if (mPM.isScreenOn()) {
                    onScreenTurnedOn();
                } else {
                    onScreenTurnedOff(0);
                }
                GA.sendDevices(mContext);
            }
        }
    }

    private void handlerMessageHide() {
        synchronized (this) {
            // Dismisses CoverMain before clearing mCoverShowing, then cancels the timeout,
            // restores one-hand mode and notifies CoverMonitor last.
            lunchCoverActivity(false);
            mCoverManager.hide();
            mCoverShowing = false;     
            mHandler.removeMessages(MSG_DELAY_ACTIVITY_OUT);
            if(mCoverManager!=null){
                mCoverManager.userActivityTimeout();
            }
            if(mOneHandOpend){
                InterfaceMediator.OneHandMode.setOneHandEnable(mContext, true);
            }
            CoverMonitor.instance(mContext).dispatchHide();

        }
    }

    private void handlerMessageReset(Bundle extras) {
        synchronized (this) {
            Log.d(TAG, "handlerMessageReset");
            mCoverManager.reset(extras);
        }
    }

    private void handlerMessageScreenOn() {
        synchronized (this) {
            Log.d(TAG, "handlerMessageScreenOn");
            mCoverManager.onScreenTurnedOn();
            // userActivity cancels any pending timeout. An override reschedules with its own
            // value. A non-negative setting uses a fixed 3000 ms delay, and a negative setting
            // leaves no timer.
            userActivity();
            if (mCurrentSetTimeout != 0) {
                userActivityTimeOut();
            } else {
                long setTimeOut = SettingCommonUtil.getInstance(mContext).getCoverScreenSleepTimeout();
                if (setTimeOut >= 0) {
                    delayActivityOutLock(3000L);
                } else {
                    userActivityTimeOut();
                }
            }
        }
    }

    private void handlerMessageScreenOff() {
        synchronized (this) {
            Log.d(TAG, "handlerMessageScreenOff");
            // Turning the screen off cancels the pending timeout before CoverManager is told.
            mHandler.removeMessages(MSG_DELAY_ACTIVITY_OUT);
            if(mCoverManager!=null){
                mCoverManager.userActivityTimeout();
            }
            mCoverManager.onScreenTurnedOff();
        }
    }

    /**
     * Bound to the looper of the thread that constructs the mediator, so that thread must have
     * one. The async flag keeps these messages from being held back by sync barriers.
     */
    private final Handler mHandler = new Handler(Looper.myLooper(), null, true /* async */) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_TIMEOUT:
                Log.d(TAG, "handleMessage MESSAGE_TIMEOUT");
                handlerMessageTimeout(msg.arg1);
                break;
            case MSG_SHOW:
                Log.d(TAG, "handleMessage MESSAGE_SHOW");
                handlerMessageShow((Bundle) msg.obj);
                break;
            case MSG_HIDE:
                Log.d(TAG, "handleMessage MESSAGE_HIDE");
                handlerMessageHide();
                break;
            case MSG_RESET:
                Log.d(TAG, "handleMessage MESSAGE_RESET");
                handlerMessageReset((Bundle) msg.obj);
                break;
            case MSG_NOTIFY_SCREEN_OFF:
                Log.d(TAG, "handleMessage MESSAGE_NOTIFY_SCREEN_OFF");
                handlerMessageScreenOff();
                break;
            case MSG_NOTIFY_SCREEN_ON:
                Log.d(TAG, "handleMessage MESSAGE_NOTIFY_SCREEN_ON");
                handlerMessageScreenOn();
                // falls through
            case MSG_DELAY_ACTIVITY_OUT:
                Log.d(TAG, "handleMessage MESSAGE_DELAY_ACTIVITY_OUT");
                handlerDelayActivityOut(msg.arg1);
                break;
            }
        }
    };

    /**
     * Starts CoverMain in a new task with no history, animation or recents entry; the COVER_SHOW
     * extra carries whether the cover is entering or leaving.
     */
    void lunchCoverActivity(boolean enter) {
        Log.d(TAG, "lunchCoverActivity show = " + enter);
        final Intent coverIntent = new Intent(mContext, CoverMain.class);
        coverIntent.putExtra("COVER_SHOW", enter);
        coverIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mContext.startActivity(coverIntent);
    }

    /**
     * Message codes switched on in mHandler.handleMessage; each must stay distinct.
     */
    private static final int MSG_RESET = 4;
    private static final int MSG_TIMEOUT = 1;
    private static final int MSG_SHOW = 2;
    private static final int MSG_HIDE = 3;
    private static final int MSG_NOTIFY_SCREEN_OFF = 5;
    private static final int MSG_NOTIFY_SCREEN_ON = 6;
    private static final int MSG_DELAY_ACTIVITY_OUT = 16;

    /**
     * Implemented by mMediatorBack; lets CoverMonitor and CoverManager report pager, touch and
     * timeout events back to the mediator.
     */
    public interface MediatorCallBack {
        void wakeUp();

        void userActivity();

        void userActivityTimeOut();

        void onPagerPositionChanged(boolean end, int positionIndex, String curView, String otherView, Bundle extras);

        void setUserActivityCurrentSetTimeOut(long timeOut, boolean now);

        void resetUserActivityCurrentSetTimeOut();

        void setOnClickTouchHandledTime();
        
        long onClickTouchHandledTime();

        Bundle execCmd(int cmdID, Bundle extras);
    }
}
