/*
 * Checks that PrefStore writes through to the SharedPreferences file named PrefStore.PREF_FILE and
 * reads values back, returning the given default for absent keys.
 */
package com.lanrato.riversdk.core.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PrefStore store = new PrefStore();

    @Test
    public void valuesAreKeptInThePreferencesFile() {
        Bundle bundle = new Bundle();
        bundle.putString("name", "hero");
        bundle.putBoolean("vip", true);
        bundle.putInt("level", 7);
        bundle.putLong("gold", 9L);
        // The Bundle holds String, boolean, int and long values; the test expects the first three
        // to be stored and the long to be skipped.
        store.putBundle(context, bundle);
        store.setFcmToken(context, "token-1");

        assertEquals("hero", store.getString(context, "name", null));
        assertTrue(store.getBoolean(context, "vip", false));
        assertEquals(7, store.getInt(context, "level", 0));
        assertEquals("token-1", store.getFcmToken(context));
        assertEquals("absent keys give the default", 5, store.getInt(context, "missing", 5));
        // Opening the file directly shows that the values are persisted there and not only held in
        // the store object.
        SharedPreferences file = context.getSharedPreferences(PrefStore.PREF_FILE, Context.MODE_PRIVATE);
        assertEquals("hero", file.getString("name", null));
        assertFalse("other bundle types are not stored", file.contains("gold"));
    }
}
