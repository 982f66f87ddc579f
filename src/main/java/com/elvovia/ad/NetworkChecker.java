package com.elvovia.ad;

import android.content.Context;

/**
 * The device's connection and screen.
 */
interface NetworkChecker {
    boolean isConnected(Context context);

    int getOrientation();

    int getScreenWidth();

    int getScreenHeight();
}
