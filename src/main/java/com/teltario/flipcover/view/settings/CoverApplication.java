package com.teltario.flipcover.view.settings;

import android.app.Application;
import android.content.Context;

import com.teltario.flipcover.R;
import com.uservoice.uservoicesdk.UserVoice;

/** The application class; it sets up the feedback portal for the settings screens. */
public class CoverApplication extends Application {

    public static void initUserVoice(Context context) {
        UserVoice.init(context, context.getString(R.string.feedback_subject));
    }
}
