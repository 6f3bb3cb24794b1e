/*
 * Reference-counted connection to a separate torch service, reached through the ITorchLight
 * interface. Views call bindLightService and unbindLightService in pairs, and the connection is
 * released only when the count falls to zero. Torch reads and writes go through the remote
 * interface and do nothing when it is not connected. Connection changes are forwarded to
 * CoverMonitor so that views can redraw.
 */
package com.teltario.flipcover.view.flashlight;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.teltario.flashlight.ITorchLight;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.util.Log;

public class LightServiceBinder implements ServiceConnection {
    static final String TAG = LightServiceBinder.class.getName();
    private Context mContext;
    protected ITorchLight mTorchLightService;
    private boolean isBatteryLower;
    private boolean isBound;
    /**
     * Number of outstanding bindLightService calls. Two attached views give 2, and the connection
     * survives until both have unbound.
     */
    private int bindCount = 0;

    public LightServiceBinder(Context context) {
        mContext = context;
    }

    public boolean bindLightService() {
        bindCount++;
        Log.d(TAG, "bindLightService bindCount = " + bindCount);
        // Only a call made while no interface is held starts a bind; later calls just count and
        // return true. isBound is set before bindService, even if that call returns false.
        if (mTorchLightService == null) {
            Intent i = new Intent("com.teltario.flashlight.ITorchLight");
            i.setPackage("com.teltario.flashlight");
            isBound = true;
            return mContext.bindService(i, this, Context.BIND_AUTO_CREATE);
        }
        return true;
    }

    public void unbindLightService() {
        bindCount--;
        Log.d(TAG, "unbindLightService mTorchLightService = " + mTorchLightService + ", bindCount = " + bindCount);
        // Unbinds once no references remain, also while the connection is still pending. The
        // count is then reset to 0.
        if (isBound && bindCount <= 0) {
            mContext.unbindService(this);
            isBound = false;
            mTorchLightService = null;
            bindCount = 0;
        }
    }

    public boolean isLightServiceEnabled() {
        return mTorchLightService != null;
    }

    public boolean getTorchlightEnabled() {
        if (mTorchLightService == null)
            return false;
        // Returns false when the cross-process call fails, the same as when no service is
        // connected.
        boolean result = false;
        try {
            result = mTorchLightService.getTorchlightEnabled();
            Log.e(TAG, "getTorchlightEnabled = " + result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * When connected, the torch is switched off at once. Otherwise this binds on its own, adding
     * one to the count, and onServiceConnected switches the torch off and takes that reference
     * back.
     */
    public void notifyBatteryLower() {
        if (isLightServiceEnabled()) {
            if (getTorchlightEnabled()) {
                setTorchlightEnabled(false);
            }
        } else {
            isBatteryLower = true;
            bindLightService();
        }
    }

    public void setTorchlightEnabled(boolean onOff) {
        if (mTorchLightService != null) {
            try {
                mTorchLightService.setTorchlightEnabled(onOff);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "onServiceConnected name = " + name + ", service = " + service + ", isBatteryLower = " + isBatteryLower);
        try {
            // If the conversion throws, the field is not assigned and the error is only logged.
            mTorchLightService = ITorchLight.Stub.asInterface(service);
        } catch (Exception e) {
            Log.e(TAG, e);
        }
        // A connection made for a low-battery request turns the torch off and releases its own
        // reference. It is announced to listeners only when a view still holds the connection.
        if (isBatteryLower) {
            if (getTorchlightEnabled()) {
                setTorchlightEnabled(false);
            }
            unbindLightService();
            isBatteryLower = false;
            if (mTorchLightService != null) {
                CoverMonitor.instance(mContext).dispatchBindServiceStates(name, true);
            }
        } else {
            CoverMonitor.instance(mContext).dispatchBindServiceStates(name, mTorchLightService != null);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "onServiceDisconnected name = " + name);
        // Listeners are told the service is gone. The binding is not released here, so isBound and
        // bindCount stay as they are.
        mTorchLightService = null;
        CoverMonitor.instance(mContext).dispatchBindServiceStates(name, false);
    }
}
