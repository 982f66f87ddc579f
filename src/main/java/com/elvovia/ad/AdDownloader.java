/*
 * adsUrl and eventUrl append a path and a Uri.encode-escaped query to config.serverUrl. eventUrl
 * follows the map's iteration order, so a LinkedHashMap keeps the keys in insertion order.
 */
package com.elvovia.ad;

import android.content.Context;
import android.net.Uri;

import java.util.Map;
import java.util.UUID;

/**
 * Builds the ad server's addresses from the configured server address. The device id is a UUID
 * made once and kept in the key-value store.
 */
final class AdDownloader implements AdRequestBuilder {
    private final FiveAdConfig config;
    private final KeyValueStore preferences;

    AdDownloader(Context context, FiveAdConfig config, NetworkChecker networkChecker,
                 KeyValueStore preferences) {
        this.config = config;
        this.preferences = preferences;
    }

    /**
     * Synchronized, so two first calls cannot each create and store a different id.
     */
    private synchronized String deviceId() {
        String id = preferences.get("device_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.put("device_id", id);
        }
        return id;
    }

    @Override
    public String adsUrl() {
        return config.serverUrl + "/ads?app_id=" + Uri.encode(config.appId)
                + "&device_id=" + Uri.encode(deviceId());
    }

    @Override
    public String eventUrl(Map<String, String> params) {
        StringBuilder url = new StringBuilder(config.serverUrl).append("/event?");
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(Uri.encode(param.getKey())).append('=')
                    .append(Uri.encode(param.getValue())).append('&');
        }
        // Cuts the trailing separator: {type=START} gives serverUrl/event?type=START, while an
        // empty map cuts the '?' and gives serverUrl/event.
        return url.substring(0, url.length() - 1);
    }
}
