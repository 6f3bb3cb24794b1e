package com.teltario.flipcover2;

import android.os.Bundle;
import com.teltario.flipcover2.IFlipCoverCallBack;

/** Bound by the phone's system, which drives the cover through it. */
interface IFlipCoverService {
    void showFlipCover(in Bundle options);
    void hideFlipCover(in Bundle options);
    void onBootCompleted(in Bundle options, IFlipCoverCallBack cb);
    void onSystemReady(in Bundle options, IFlipCoverCallBack cb);
    void onScreenTurnedOff(int why, in Bundle options);
    void onScreenTurnedOn(in Bundle options);
    boolean isFlipCoverShowing();
    Bundle execCmd(int cmdId, in Bundle args);
    boolean isFlashLightOn();
    boolean isFlashLightSelected();
    void turnOffFlashLight(in Bundle options);
    void showDeviceOptionView(in Bundle options);
}
