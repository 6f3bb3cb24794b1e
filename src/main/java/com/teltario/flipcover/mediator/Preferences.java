/*
 * Static wrappers that read and write single typed values in one shared preferences file named
 * "pref_common", opened in multi-process mode on every call. Each put writes through commit, which
 * is synchronous and returns only after the value is stored, so a following get sees it. The
 * getters take a default that is returned when the key is absent.
 */
package com.teltario.flipcover.mediator;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    public static void putString(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(
                "pref_common", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        // Each call builds a fresh editor holding a single key, so storing several values costs
        // one synchronous commit apiece.
        editor.putString(key, value).commit();
    }
    
    public static String getString(Context context, String key, String dv) {
        SharedPreferences pref = context.getSharedPreferences(
                "pref_common", Context.MODE_MULTI_PROCESS);
        return pref.getString(key, dv);
    }
    
    public static void putInt(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(
                "pref_common", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value).commit();
    }
    
    /**
     * An absent key reads as 0. A key stored under another type makes SharedPreferences throw
     * ClassCastException.
     */
    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }
    
    public static int getInt(Context context, String key, int dv) {
        SharedPreferences pref = context.getSharedPreferences(
                "pref_common", Context.MODE_MULTI_PROCESS);
        return pref.getInt(key, dv);
    }
    
    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(
                "pref_common", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value).commit();
    }

    /**
     * An absent key reads as false.
     */
    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }
    
    public static boolean getBoolean(Context context, String key, boolean dv) {
        SharedPreferences pref = context.getSharedPreferences(
                "pref_common", Context.MODE_MULTI_PROCESS);
        return pref.getBoolean(key, dv);
    }
    
    public static void putLong(Context context, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(
                "pref_common", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value).commit();
    }
    /**
     * There is no shorter overload for longs, so the default must always be given.
     */
    public static long getLong(Context context, String key, long dv) {
        SharedPreferences pref = context.getSharedPreferences(
                "pref_common", Context.MODE_MULTI_PROCESS);
        return pref.getLong(key, dv);
    }

}
