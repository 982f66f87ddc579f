package com.elvovia.ad;

/**
 * Loads the payload at an address.
 */
interface ResourceStore {
    ContentPayload load(String url);
}
