/*
 * Stand-in for the UserVoice feedback SDK, which no package registry serves. It has only the
 * members the app calls: launchUserVoice opens the phone's own "send feedback" choice (a mail
 * composer) with the subject given to init; the analytics opt-in is kept, as this stand-in
 * sends no analytics of its own.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UserVoice {
    private static String sSubject;
    private static boolean sGAEnable;

    public static void init(Context context, String subject) {
        sSubject = subject;
    }

    public static void setGAEnable(boolean enable) {
        sGAEnable = enable;
    }

    public static void launchUserVoice(Context context) {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.putExtra(Intent.EXTRA_SUBJECT, sSubject);
        Intent chooser = Intent.createChooser(mail, sSubject);
        // The context may be a receiver's, which has no task of its own.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
