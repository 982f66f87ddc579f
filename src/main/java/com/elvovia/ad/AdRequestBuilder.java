package com.elvovia.ad;

import java.util.Map;

/**
 * Builds the ad server's addresses.
 */
interface AdRequestBuilder {
    String adsUrl();

    String eventUrl(Map<String, String> params);
}
