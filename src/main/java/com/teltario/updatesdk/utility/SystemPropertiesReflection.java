/*
 * Reads Android system properties by reflectively calling the static getters of
 * android.os.SystemProperties, whose class is looked up once at class initialization. Each typed
 * getter passes its method name, parameter signature, key and default to one shared invoker, which
 * returns the default when the call yields null.
 */
package com.teltario.updatesdk.utility;

/**
 * Helper class to get system properties by reflection
 * 
 */
public class SystemPropertiesReflection {

    private static final Class<?> systemPropertiesClass = ReflectionUtils.getClass("android.os.SystemProperties");

    private static final Class<?>[] stringStringParamTypes = {
        String.class,
        String.class
    };

    /**
     * Primitive types such as Boolean.TYPE make the lookup match signatures like
     * getBoolean(String, boolean); reflection unboxes the boxed default on invocation.
     */
    private static final Class<?>[] stringBooleanParamTypes = {
        String.class,
        Boolean.TYPE
    };

    private static final Class<?>[] stringIntParamTypes = {
        String.class,
        Integer.TYPE
    };

    private static final Class<?>[] stringLongParamTypes = {
        String.class,
        Long.TYPE
    };

    public static String get(String key) {
        // Falls back to the literal "unknown" instead of null.
        return get(key, "unknown");
    }

    public static String get(String key, String def) {
        return invokePropertyMethod("get", stringStringParamTypes, key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return invokePropertyMethod("getBoolean", stringBooleanParamTypes, key, def);
    }

    public static int getInt(String key, int def) {
        return invokePropertyMethod("getInt", stringIntParamTypes, key, def);
    }

    public static long getLong(String key, long def) {
        return invokePropertyMethod("getLong", stringLongParamTypes, key, def);
    }

    private static <T> T invokePropertyMethod(String methodName, Class<?>[] paramTypes, String key, T def) {
        Object result = ReflectionUtils.invokeStaticMethod(methodName, systemPropertiesClass, paramTypes, new Object[]{key, def});
        T returnValue = def;
        // A null result keeps the caller's default; anything else is cast unchecked to the
        // default's type.
        if (result != null) {
            returnValue = (T) result;
        }
        return returnValue;
    }
}
