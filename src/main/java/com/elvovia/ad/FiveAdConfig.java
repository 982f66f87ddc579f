package com.elvovia.ad;

import java.util.EnumSet;
import java.util.Set;

/**
 * The host's settings: its app id, the formats it shows, and the ad server's base address.
 */
final class FiveAdConfig {
    final String appId;
    /**
     * Every format unless the host narrows it.
     */
    Set<FiveAdFormat> formats = EnumSet.allOf(FiveAdFormat.class);
    /**
     * Base address of the ad server, without a trailing slash.
     */
    String serverUrl;

    FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
