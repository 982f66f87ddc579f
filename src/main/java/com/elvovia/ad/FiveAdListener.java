/*
 * Defines the host's per-ad callbacks. There is one for a finished load, one for an error carrying
 * an ErrorCode, and one for each playback or user event, each given the ad it concerns.
 */
package com.elvovia.ad;

/**
 * The host's listener for one ad. AdEventNotifier calls it on the main thread.
 */
interface FiveAdListener {
    enum ErrorCode {
        /**
         * AdSession records this code when a fetch or a download fails to connect.
         */
        NETWORK_ERROR,
        NO_CACHED_AD,
        BAD_SLOT_ID,
        SUPPRESSED,
        STORAGE_ERROR,
        INTERNAL_ERROR,
        INVALID_STATE
    }

    void onFiveAdLoad(FiveAdInterface ad);

    void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode);

    void onFiveAdClick(FiveAdInterface ad);

    void onFiveAdClose(FiveAdInterface ad);

    void onFiveAdStart(FiveAdInterface ad);

    void onFiveAdPause(FiveAdInterface ad);

    void onFiveAdResume(FiveAdInterface ad);

    void onFiveAdViewThrough(FiveAdInterface ad);

    void onFiveAdReplay(FiveAdInterface ad);
}
