/*
 * Runs a bound service that exposes the IFlipCoverService Binder interface and forwards each call
 * to a CoverMediator. onCreate builds the mediator from the application context, and the show,
 * hide, boot and system-ready calls delegate to it. onDestroy tears the mediator down, drops the
 * reference and then ends the whole process.
 */
package com.teltario.flipcover;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.util.Log;

public class CoverService extends Service {
    static final String TAG = CoverService.class.getName();

    /**
     * This field is set in onCreate and cleared in onDestroy, and the Binder methods use it
     * without a null check, so they rely on onCreate having run first.
     */
    private CoverMediator mCoverMediator ;
    /** The implementation of the FlipCover service interface */
    private final IFlipCoverService.Stub mBinder = new IFlipCoverService.Stub() {
        @Override
        public void show() throws android.os.RemoteException {
            // Don't show the flip cover while a monkey test is running.
            if (!ActivityManager.isUserAMonkey()) {
                Log.e(TAG, "show base 1----");
                mCoverMediator.show();
            } else {
                Log.i(TAG, "user is a monkey, skip show FlipCover");
            }
        };
        @Override
        public void hide() throws android.os.RemoteException {
            Log.e(TAG, "hide base 1----");
            mCoverMediator.hide();
        };
        @Override
        public void onBootCompleted() throws RemoteException {
            // The mediator is handed null here, and onSystemReady below does the same.
            mCoverMediator.onBootCompleted(null);
        };

        @Override
        public void onSystemReady() throws RemoteException {
            mCoverMediator.onSystemReady(null);
        }

    };

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate base 1----");
        super.onCreate();
        // The guard keeps an existing mediator rather than building a second one.
        if(mCoverMediator == null){
            mCoverMediator = new CoverMediator(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy base 1----");
        if(mCoverMediator != null){
            mCoverMediator.destroy(getApplicationContext());
        }
        mCoverMediator = null;
        super.onDestroy();
        Log.e(TAG, "System.exit 1----");
        // Exiting here kills the hosting process, so no static or in-memory state outlives this
        // service instance.
        System.exit(0);
     }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


}
