/*
 * Mirrors FiveAdListener for content objects and reuses its ErrorCode. It adds stalled and
 * recovered callbacks, which the ad listener lacks.
 */
package com.elvovia.ad;

/**
 * The host's listener for a content object. AdEventNotifier calls it on the main thread.
 */
interface FiveContentListener {
    void onFiveContentLoad(FiveContentInterface content);

    /**
     * Takes the same error codes as the ad listener.
     */
    void onFiveContentError(FiveContentInterface content, FiveAdListener.ErrorCode errorCode);

    void onFiveContentClick(FiveContentInterface content);

    void onFiveContentClose(FiveContentInterface content);

    void onFiveContentStart(FiveContentInterface content);

    void onFiveContentPause(FiveContentInterface content);

    void onFiveContentResume(FiveContentInterface content);

    void onFiveContentViewThrough(FiveContentInterface content);

    void onFiveContentReplay(FiveContentInterface content);

    void onFiveContentStalled(FiveContentInterface content);

    void onFiveContentRecovered(FiveContentInterface content);
}
