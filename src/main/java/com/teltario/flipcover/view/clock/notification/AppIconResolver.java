package com.teltario.flipcover.view.clock.notification;

import android.content.Context;

import com.teltario.flipcover.view.pager.CoverInfo;
import com.teltario.flipcover2.R;

import java.util.HashMap;

/**
 * Catalogue of the apps that can fill the three unread-message slots: contacts, messages and
 * email. Contacts and messages each have a cn package that is used instead when it is installed.
 */
public class AppIconResolver {

    /** Labels of the slot apps, in list order. */
    public static final int[] labelResIds = {
            R.string.customize_app_contacts,
            R.string.customize_app_message,
            R.string.customize_app_email };

    private static final int[] ICONS = {
            R.drawable.customize_icon_contacts,
            R.drawable.customize_icon_message,
            R.drawable.customize_icon_email };

    /** Per label: the package, then its cn variant (or null). */
    private static final String[][] PACKAGES = {
            { "com.teltario.contacts", "com.teltario.cncontacts" },
            { "com.teltario.message", "com.teltario.cnmessage" },
            { "com.teltario.email", null } };

    /** Icons in step with labelResIds. */
    public static int[] getIcons(Context context) {
        return ICONS.clone();
    }

    public static boolean isInstalled(Context context, String pkg) {
        return pkg != null && CoverInfo.checkPackage(context, pkg);
    }

    /**
     * The package of the app with this label: its cn variant when that is installed, or null for
     * an unknown label.
     */
    public static String findPackageName(Context context, String label) {
        for (int i = 0; i < labelResIds.length; i++) {
            if (context.getString(labelResIds[i]).equals(label)) {
                final String cn = PACKAGES[i][1];
                return isInstalled(context, cn) ? cn : PACKAGES[i][0];
            }
        }
        return null;
    }

    /** Every package of the catalogue, cn variants included, mapped to its icon. */
    public static HashMap<String, Integer> loadIconResIds(Context context) {
        final HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < PACKAGES.length; i++) {
            for (String pkg : PACKAGES[i]) {
                if (pkg != null) {
                    map.put(pkg, ICONS[i]);
                }
            }
        }
        return map;
    }
}
