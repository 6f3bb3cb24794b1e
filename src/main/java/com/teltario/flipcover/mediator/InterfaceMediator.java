/*
 * Static helpers the cover code uses to read its environment. They cover an integer-to-name table,
 * a kids-mode lookup through a content provider, and reading and writing a secure setting for
 * one-hand mode. Further helpers check system properties to pick device-specific dimension
 * resources, and map weather codes to colors taken from resources. The nested classes share no
 * state. APP_MAP and the DeviceProperties maps are filled in static blocks, while
 * MAP_WEATHER_COLORS stays empty until initMapWeatherColors runs.
 */
package com.teltario.flipcover.mediator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Settings;

import com.teltario.flipcover.R;
import com.teltario.flipcover.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Silences lint about HashMap with Integer keys and about toLowerCase called without a locale.
 */
@SuppressLint({"UseSparseArrays", "DefaultLocale"})
public class InterfaceMediator {
    public static final Map<Integer, String> APP_MAP = new HashMap<Integer, String>();
    static{
        APP_MAP.put(600, "Camera");
        APP_MAP.put(400, "Clock");
        APP_MAP.put(100, "FlashLight");
        APP_MAP.put(700, "Map");
        APP_MAP.put(300, "Music");
        APP_MAP.put(0,   "QuickSetting");
        APP_MAP.put(500, "Weather");
        APP_MAP.put(200, "WhatsNext");
        APP_MAP.put(350, "Calendar");
        APP_MAP.put(800, "Magic8Ball");
    }
    
    // Returns null for any key not in APP_MAP.
    public static final String get(int key){
        return APP_MAP.get(key);
    }
    
    public static class KidMode{
        public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.kidslauncher.settings/preferences");
        /**
         * Returns false when the provider is absent, no row matches, the value is not exactly
         * "true", or the query throws, since the exception is swallowed.
         */
        public static boolean isKidsMode(Context context) {
            boolean kidsMode = false;
            Cursor cur = null;
            try {
                cur = context.getContentResolver().query(CONTENT_URI, new String[]{"value"}, "key=?", new String[]{"key_kids_mode"}, null);
                if(cur != null && cur.getCount() > 0) {
                    cur.moveToFirst();
                    String value = cur.getString(cur.getColumnIndex("value"));
                    Log.e("InterfaceMediator", "isKidsMode = " + value);
                    if("true".equals(value)){
                        kidsMode = true;
                    }
                }
                if(cur != null) cur.close();
            } catch (Exception e) {
            }
            return kidsMode;
        }
    }
    
    public static class OneHandMode{
        public static boolean isOneHandOpend(Context ctx){
            // Both conditions are needed: the system feature must exist, and the secure setting
            // must equal 1. A missing setting reads as 0.
            boolean onehand = ctx.getPackageManager().hasSystemFeature("asus.software.whole_system_onehand");
            if (onehand) {
                int state = Settings.Secure.getInt(ctx.getContentResolver(), "accessibility_onehand_ctrl_enabled", 0 /*disabled*/);
                onehand &= state == 1 /*enabled*/;
            }
            Log.e("InterfaceMediator", "isOneHandOpend onehand = " + onehand);
            return onehand;
        }
        
        public static void setOneHandEnable(Context ctx, boolean enable){
            Log.e("InterfaceMediator", "setOneHandEnable open = " + enable);
            // Writing Settings.Secure needs the WRITE_SECURE_SETTINGS permission.
            Settings.Secure.putInt(ctx.getContentResolver(), "accessibility_onehand_ctrl_enabled", enable ? 1 : 0 );
        }
    }
    
    public static final class DeviceProperties {
        /**
         * Stored in lower case because every lookup lowercases the property value before
         * comparing.
         */
        private static final String DEVICE_PRODUCT_mofd_v1 = "mofd_v1".toLowerCase();
        private static final String DEVICE_PRODUCT_ZE500KG = "ZE500KG".toLowerCase();
        private static final String DEVICE_PRODUCT_ZE500KL = "ZE500KL".toLowerCase();
        private static final String DEVICE_PRODUCT_Z00L = "Z00L".toLowerCase();
        private static final String DEVICE_PRODUCT_Z00T = "Z00T".toLowerCase();
        private static final String DEVICE_DEVICE_ASUS_Z00U = "ASUS_Z00U".toLowerCase();
        private static final String DEVICE_PRODUCT_Z00M = "Z00M".toLowerCase();
        private static final String DEVICE_DEVICE_ASUS_Z00T = "ASUS_Z00T".toLowerCase();
        private static final String DEVICE_DEVICE_ASUS_Z011 = "ASUS_Z011".toLowerCase();
        
        /**
         * Map a lowercased property value to the suffix appended to a dimen resource name.
         */
        public static final Map<String, String> MAP_PRODUCT = new HashMap<String, String>();
        public static final Map<String, String> MAP_DEVICE = new HashMap<String, String>();
        
        static{
        	MAP_PRODUCT.put(DEVICE_PRODUCT_mofd_v1,  "_" + DEVICE_PRODUCT_mofd_v1);
        	MAP_PRODUCT.put(DEVICE_PRODUCT_ZE500KL,  "_" + DEVICE_PRODUCT_ZE500KL);
        	// This product is given the ZE500KL suffix, so both products resolve to the same
        	// resources.
        	MAP_PRODUCT.put(DEVICE_PRODUCT_ZE500KG,  "_" + DEVICE_PRODUCT_ZE500KL);
        	MAP_PRODUCT.put(DEVICE_PRODUCT_Z00L,     "_" + DEVICE_PRODUCT_Z00L);
            MAP_PRODUCT.put(DEVICE_PRODUCT_Z00T,     "_" + DEVICE_PRODUCT_Z00T);
            MAP_PRODUCT.put(DEVICE_PRODUCT_Z00M,     "_" + DEVICE_PRODUCT_Z00M);
            
            MAP_DEVICE.put(DEVICE_DEVICE_ASUS_Z00T, "_" + DEVICE_DEVICE_ASUS_Z00T);
            MAP_DEVICE.put(DEVICE_DEVICE_ASUS_Z011, "_" + DEVICE_DEVICE_ASUS_Z011);
        }
        
        /**
         * True only when ro.build.product equals the Z00T constant and ro.product.device starts
         * with the DEVICE_DEVICE_ASUS_Z00U value, both compared in lower case.
         */
        public static boolean showFrontCamera(){
            String product = SystemProperties.get("ro.build.product");
            if(product != null && DEVICE_PRODUCT_Z00T.equals(product.toLowerCase())){
                String device = SystemProperties.get("ro.product.device");
                return device != null && device.toLowerCase().startsWith(DEVICE_DEVICE_ASUS_Z00U); 
            }
            return false;
        }

        public static boolean needWriteFlipUsed(){
            String prop = SystemProperties.get("persist.asus.flipcoverused");
            // True unless the property is exactly "1".
            return !"1".equals(prop);
        }
        
        public static int getDeviceDimens(Context ctx, int resId){
            // resId names a string resource whose text is the base dimen name.
            return getDeviceDimens(ctx, ctx.getString(resId));
        }
        
        public static int getDeviceDimens(Context ctx, String resName){
            return getDimensPix(ctx.getResources(), ctx.getPackageName(), getResName(resName));
        }
            
        /**
         * A device match wins over a product match. Example: base "cover_width" with a
         * ro.product.device matching the Z011 entry becomes "cover_width_asus_z011"; with no match
         * in either map the base name is returned unchanged.
         */
        private static String getResName(String name){
            
            String deviceProductSuffix = getResNameSuffix(MAP_DEVICE, SystemProperties.get("ro.product.device"));
            if(deviceProductSuffix != null && !deviceProductSuffix.equals("") ){
                return name + deviceProductSuffix;
            }

            String productSuffix = getResNameSuffix(MAP_PRODUCT, SystemProperties.get("ro.build.product"));
            if(productSuffix != null && !productSuffix.equals("") ){
                return name + productSuffix;
            }
            
            return name;
        }
        
        private static String getResNameSuffix(Map<String, String> set, String value){
            // A null map or value, or a value not in the map, yields null, which getResName treats
            // as no suffix.
            if(set == null || value == null) return null;
            return set.get(value.toLowerCase());
        }
        
        static int getDimensPix(Resources res, String pkg, String name){
        	Log.e("InterfaceMediator", "getDimensPix name = " + name);
            // getIdentifier returns 0 when no dimen with that name exists, and
            // getDimensionPixelSize then throws Resources.NotFoundException.
            final int dimens = res.getIdentifier(name, "dimen", pkg);
            return res.getDimensionPixelSize(dimens);
        }
    }
    
    public static final class Weather{
        /**
         * Keyed by code strings; empty until initMapWeatherColors is called.
         */
        public static final Map<String, Integer> MAP_WEATHER_COLORS = new HashMap<String, Integer>();
        
        /**
         * put overwrites existing keys, so repeated calls refresh the colors. The groups below
         * assign codes "0" through "25", each exactly once, so the map ends with 26 keys.
         */
        public static final void initMapWeatherColors(Context cxt){
            final Resources res = cxt.getResources();
            int color;
            
            color = res.getColor(R.color.weather_color_c1);
            MAP_WEATHER_COLORS.put("0", color);
            MAP_WEATHER_COLORS.put("1", color);
            MAP_WEATHER_COLORS.put("8", color);
            MAP_WEATHER_COLORS.put("25", color);
            
            color = res.getColor(R.color.weather_color_c2);
            MAP_WEATHER_COLORS.put("22", color);
            MAP_WEATHER_COLORS.put("6", color);
            MAP_WEATHER_COLORS.put("3", color);
            MAP_WEATHER_COLORS.put("2", color);
            MAP_WEATHER_COLORS.put("21", color);
            MAP_WEATHER_COLORS.put("4", color);
            MAP_WEATHER_COLORS.put("19", color);
            MAP_WEATHER_COLORS.put("11", color);
            MAP_WEATHER_COLORS.put("15", color);
            MAP_WEATHER_COLORS.put("9", color);
            MAP_WEATHER_COLORS.put("7", color);

            color = res.getColor(R.color.weather_color_c3);
            MAP_WEATHER_COLORS.put("18", color);
            MAP_WEATHER_COLORS.put("20", color);
            MAP_WEATHER_COLORS.put("24", color);
            MAP_WEATHER_COLORS.put("12", color);
            MAP_WEATHER_COLORS.put("10", color);
            MAP_WEATHER_COLORS.put("16", color);
            MAP_WEATHER_COLORS.put("17", color);

            color = res.getColor(R.color.weather_color_c4);
            MAP_WEATHER_COLORS.put("23", color);
            MAP_WEATHER_COLORS.put("13", color);
            MAP_WEATHER_COLORS.put("14", color);

            color = res.getColor(R.color.weather_color_c5);
            MAP_WEATHER_COLORS.put("5", color);
            Log.e("flipcover", "MAP_WEATHER_COLORS:" + MAP_WEATHER_COLORS.keySet().size());
        }
    }
}
