/*
 * Keeps one process-wide AppInfo whose only data is the screen density, used to turn dp into
 * pixels. getInstance returns null until init has run, and each init replaces the instance.
 */
package com.elvovia.ad;

import android.content.Context;

/**
 * What the library knows of the device, set up once at the start.
 */
final class AppInfo {
    static final class Display {
        private final float density;

        Display(float density) {
            this.density = density;
        }

        int dpToPx(int dp) {
            // Rounds to the nearest pixel. For example, at density 1.5, 10 dp gives 15 and 3 dp
            // gives round(4.5) = 5.
            return Math.round(dp * density);
        }
    }

    static final class Device {
        final Display display;

        Device(Display display) {
            this.display = display;
        }
    }

    private static AppInfo instance;

    final Device device;

    private AppInfo(Context context) {
        device = new Device(new Display(context.getResources().getDisplayMetrics().density));
    }

    static synchronized AppInfo init(Context context) {
        instance = new AppInfo(context);
        return instance;
    }

    static synchronized AppInfo getInstance() {
        return instance;
    }
}
