/*
 * Reads the stored id once per process and keeps it in a static field for every later call.
 */
package com.cynoria.guru;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Returns a random id created once per installation and kept in shared preferences.
 */
public class DeviceIdentifier {
    private static String cachedId = null;

    /**
     * Synchronized so that two first calls cannot each create and store a different id.
     */
    public static synchronized String id(Context context) {
        if (cachedId == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            cachedId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
            if (cachedId == null) {
                cachedId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("PREF_UNIQUE_ID", cachedId);
                // commit writes synchronously, so the id is saved before it is returned.
                editor.commit();
            }
        }
        return cachedId;
    }
}
