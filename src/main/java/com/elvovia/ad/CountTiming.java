package com.elvovia.ad;

/**
 * When a show counts against the frequency cap.
 */
enum CountTiming {
    START
}
