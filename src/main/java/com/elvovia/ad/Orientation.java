package com.elvovia.ad;

import android.content.res.Configuration;

/**
 * Screen orientations as Configuration gives them; 0 is unknown.
 */
final class Orientation {
    static final int PORTRAIT = Configuration.ORIENTATION_PORTRAIT;
    static final int LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE;
}
