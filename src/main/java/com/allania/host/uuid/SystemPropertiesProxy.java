/*
 * Reads an Android system property by loading android.os.SystemProperties through the context's
 * class loader and reflectively invoking its static get(String, String). It returns the given
 * default whenever loading, lookup or invocation throws anything other than
 * IllegalArgumentException.
 */
package com.allania.host.uuid;

import android.content.Context;

import java.lang.reflect.Method;

public abstract class SystemPropertiesProxy {
    public static String get(Context context, String key, String defaultValue) {
        String value = defaultValue;
        try {
            ClassLoader classLoader = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class systemProperties = classLoader.loadClass("android.os.SystemProperties");

            //Parameters Types
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;

            Method get = systemProperties.getMethod("get", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = key;
            params[1] = defaultValue;

            // get is static, so invoke ignores the receiver passed as its first argument.
            value = (String) get.invoke(systemProperties, params);
        } catch (IllegalArgumentException iAE) {
            // IllegalArgumentException propagates to the caller instead of being turned into the
            // default.
            throw iAE;
        } catch (Exception e) {
            value = defaultValue;
        };
        return value;
    }
}
