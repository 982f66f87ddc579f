package com.elvovia.ad;

/**
 * The size of an ad's movie: one of the fixed kinds or a free size, in pixels.
 */
final class AdSize {
    enum Kind {
        W320_H180,
        W640_H360,
        W300_H250,
        W600_H500,
        FREE_SIZE
    }

    Kind kind;
    int width;
    int height;

    boolean isPortrait() {
        return height > width;
    }

    boolean isLandscape() {
        return width > height;
    }

    /**
     * Only the fixed kinds have room for a prompt.
     */
    boolean hasPrompt() {
        return kind != Kind.FREE_SIZE;
    }
}
