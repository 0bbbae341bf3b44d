/*
 * Key-value storage for notification and permission-prompt data, built on PreferencesUtil and one
 * preferences file. Generic put and get methods implement PreferenceStorage, and typed accessors
 * cover the permission-dialog time and count, the FCM token and pending notification data. Getters
 * default to 0 for the time and count and to "" for strings. GameActivityHandler uses the
 * permission and notification accessors.
 */
package com.lanrato.riversdk.core.prefs;

import android.content.Context;
import android.os.Bundle;

import com.lanrato.riversdk.common.utils.PreferencesUtil;
import com.lanrato.riversdk.core.model.PreferenceStorage;

/**
 * 推送相关数据的本地存储
 */

public class PrefStore implements PreferenceStorage {

    /**
     * Every accessor names this file, so generic keys share one namespace with the fixed keys
     * below; a generic key equal to one of them would overwrite it.
     */
    protected static String PREF_FILE = "RIVERSDK_FIREBASE_SP_STORAGE";
    private static final String TAG = PrefStore.class.getSimpleName();
    private static final String PREF_LAST_SHOW_PERMISSION_DIALOG_TIME = "PREF_LAST_SHOW_PERMISSION_DIALOG_TIME";
    private static final String PREF_LAST_SHOW_PERMISSION_DIALOG_COUNT = "PREF_LAST_SHOW_PERMISSION_DIALOG_COUNT";
    private static final String PREF_FCM_TOKEN = "PREF_FCM_TOKEN";
    private static final String PREF_NOTIFICATION_DATA = "PREF_NOTIFICATION_DATA";

    public PrefStore(){

    }

    @Override
    public void putString(Context context, String key, String value) {
        PreferencesUtil.putString(context, PREF_FILE, key, value);
    }

    @Override
    public void putBoolean(Context context, String key, boolean value) {
        PreferencesUtil.putBoolean(context, PREF_FILE, key, value);
    }

    @Override
    public void putInt(Context context, String key, int value) {
        PreferencesUtil.putInt(context, PREF_FILE, key, value);
    }

    @Override
    public String getString(Context context, String key, String value) {
        return PreferencesUtil.getString(context, PREF_FILE, key, value);
    }

    @Override
    public boolean getBoolean(Context context, String key, boolean value) {
        return PreferencesUtil.getBoolean(context, PREF_FILE, key, value);
    }

    @Override
    public int getInt(Context context, String key, int value) {
        return PreferencesUtil.getInt(context, PREF_FILE, key, value);
    }

    @Override
    public void putBundle(Context context, Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                putString(context, key, (String) value);
            } else if (value instanceof Boolean) {
                putBoolean(context, key, (Boolean) value);
            } else if (value instanceof Integer) {
                putInt(context, key, (Integer) value);
            }
        }
    }

    /**
     * Holds epoch milliseconds from System.currentTimeMillis, as written by GameActivityHandler.
     */
    public void setLastPermissionDialogTime(Context context, long time) {
        PreferencesUtil.putLong(context, PREF_FILE, PREF_LAST_SHOW_PERMISSION_DIALOG_TIME, time);
    }

    public long getLastPermissionDialogTime(Context context) {
        return PreferencesUtil.getLong(context, PREF_FILE, PREF_LAST_SHOW_PERMISSION_DIALOG_TIME, 0L);
    }

    public void setPermissionDialogCount(Context context, int count) {
        PreferencesUtil.putInt(context, PREF_FILE, PREF_LAST_SHOW_PERMISSION_DIALOG_COUNT, count);
    }

    public int getPermissionDialogCount(Context context) {
        // A default of 0 means the dialog has never been shown, which makes GameActivityHandler
        // show it at once.
        return PreferencesUtil.getInt(context, PREF_FILE, PREF_LAST_SHOW_PERMISSION_DIALOG_COUNT, 0);
    }

    public void setFcmToken(Context context, String token){
        PreferencesUtil.putString(context,PREF_FILE,PREF_FCM_TOKEN,token);
    }

    public String getFcmToken(Context context){
        return PreferencesUtil.getString(context,PREF_FILE,PREF_FCM_TOKEN,"");
    }

    public void setNotificationData(Context context, String data){
        PreferencesUtil.putString(context,PREF_FILE,PREF_NOTIFICATION_DATA,data);
    }

    /**
     * Returns "" when nothing is stored. handleBundle also writes "" to clear this value, so both
     * cases read as nothing pending.
     */
    public String getNotificationData(Context context){
        return PreferencesUtil.getString(context,PREF_FILE,PREF_NOTIFICATION_DATA,"");
    }
}
