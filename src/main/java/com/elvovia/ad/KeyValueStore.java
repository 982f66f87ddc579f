/*
 * Stores string values by string key; PreferenceStore keeps them in shared preferences.
 */
package com.elvovia.ad;

interface KeyValueStore {
    String get(String key);

    void put(String key, String value);
}
