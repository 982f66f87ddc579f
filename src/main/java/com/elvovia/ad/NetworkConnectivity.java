/*
 * Answers connection and screen questions from Android services. The screen values use the context
 * given at construction, while isConnected uses the context passed to it.
 */
package com.elvovia.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkConnectivity implements NetworkChecker {
    private final Context context;

    NetworkConnectivity(Context context) {
        this.context = context;
    }

    @Override
    public boolean isConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return network != null && network.isConnected();
    }

    @Override
    public int getOrientation() {
        return context.getResources().getConfiguration().orientation;
    }

    @Override
    public int getScreenWidth() {
        // Pixel sizes follow the current orientation, so width and height swap on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
