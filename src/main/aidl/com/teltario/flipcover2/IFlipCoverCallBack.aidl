package com.teltario.flipcover2;

import android.os.Bundle;

/** Implemented by the phone's system: what the cover asks of it. */
interface IFlipCoverCallBack {
    void wakeUp(long time);
    void goToSleepAtTime(long atTimeMillis);
    Bundle execCmd(int cmdId, in Bundle args);
}
