package com.teltario.flashlight;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the torch app (package com.teltario.flashlight), a separate program that the cover
 * binds through the action com.teltario.flashlight.ITorchLight. It only keeps the torch state; there
 * is no lamp. The host example and the tests install it for that bind.
 */
public class TorchService extends Service {

    private boolean mEnabled;

    private final ITorchLight.Stub mBinder = new ITorchLight.Stub() {
        @Override
        public boolean getTorchlightEnabled() {
            return mEnabled;
        }

        @Override
        public void setTorchlightEnabled(boolean isEnabled) {
            mEnabled = isEnabled;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
