package com.elvovia.ad;

/**
 * The events reported to the ad server.
 */
enum EventType {
    IMPRESSION,
    PAUSE,
    RESUME,
    STALLED,
    RECOVERED,
    ANSWER
}
