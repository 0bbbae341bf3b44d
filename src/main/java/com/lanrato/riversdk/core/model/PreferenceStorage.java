/*
 * Contract for typed key-value storage on the device, plus a bulk putBundle; each implementation
 * decides which Bundle value types it keeps.
 */
package com.lanrato.riversdk.core.model;

import android.content.Context;
import android.os.Bundle;

/**
 * 本地存储
 */
public interface PreferenceStorage {

    void putString(Context context, String key, String value);

    void putBoolean(Context context, String key, boolean value);

    void putInt(Context context, String key, int value);

    String getString(Context context, String key, String value);

    boolean getBoolean(Context context, String key, boolean value);

    int getInt(Context context, String key, int value);

    void putBundle(Context context, Bundle bundle);
}
