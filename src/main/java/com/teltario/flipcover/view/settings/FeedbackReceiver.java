/*
 * On any broadcast it receives, calls CoverApplication.initUserVoice with the receiving context
 * and then opens the feedback screen.
 */
package com.teltario.flipcover.view.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.uservoice.uservoicesdk.UserVoice;

public class FeedbackReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(final Context context, Intent intent) {
        CoverApplication.initUserVoice(context);
        UserVoice.launchUserVoice(context);
    }

}
