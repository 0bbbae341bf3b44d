/*
 * Static helpers that read and write long, int, String and boolean values in a named private
 * SharedPreferences file, so the caller picks the file on every call instead of holding a
 * preferences object. Every getter returns the caller's default when the key is absent.
 */
package com.lanrato.riversdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按文件名读写SharedPreferences
 */
public class PreferencesUtil {

    /**
     * The file is looked up again on every call, and MODE_PRIVATE keeps it readable only by this
     * app.
     */
    private static SharedPreferences preferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * apply() writes to disk in the background, but a getter called right after already sees the
     * new value in memory.
     */
    public static void putLong(Context context, String file, String key, long value) {
        preferences(context, file).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String file, String key, long defValue) {
        return preferences(context, file).getLong(key, defValue);
    }

    public static void putInt(Context context, String file, String key, int value) {
        preferences(context, file).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String file, String key, int defValue) {
        return preferences(context, file).getInt(key, defValue);
    }

    public static void putString(Context context, String file, String key, String value) {
        preferences(context, file).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String file, String key, String defValue) {
        return preferences(context, file).getString(key, defValue);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        preferences(context, file).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String file, String key, boolean defValue) {
        return preferences(context, file).getBoolean(key, defValue);
    }
}
