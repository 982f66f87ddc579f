/*
 * Keeps string pairs in the app-private shared preferences file com.elvovia.ad.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.SharedPreferences;

final class PreferenceStore implements KeyValueStore {
    private final SharedPreferences preferences;

    PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("com.elvovia.ad", Context.MODE_PRIVATE);
    }

    @Override
    public String get(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void put(String key, String value) {
        // apply writes to disk asynchronously, while get sees the new value from memory at once.
        preferences.edit().putString(key, value).apply();
    }
}
