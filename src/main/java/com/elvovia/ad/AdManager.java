package com.elvovia.ad;

/**
 * Fetches the ads from the ad server.
 */
interface AdManager {
    void retry();
}
