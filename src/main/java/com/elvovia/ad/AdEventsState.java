/*
 * The only state value; AdSdk.initialize sets it and notifyEvent checks for it.
 */
package com.elvovia.ad;

enum AdEventsState {
    READY
}
