/*
 * Two screen modes, each carrying an int value: 0 or 1.
 */
package com.elvovia.ad;

enum ScreenMode {
    NORMAL(0),
    FULL_SCREEN(1);

    ScreenMode(int value) {
        this.value = value;
    }

    final int value;
}
