package com.elvovia.ad;

/**
 * The ad formats a slot can serve.
 */
enum FiveAdFormat {
    INTERSTITIAL_LANDSCAPE,
    INTERSTITIAL_PORTRAIT,
    IN_FEED,
    BOUNCE,
    W320_H180,
    W300_H250,
    CUSTOM_LAYOUT,
    VIDEO_REWARD
}
