package com.elvovia.ad;

/**
 * A view that follows the movie's progress.
 */
interface Updatable {
    void updateProgress(int elapsed, int total);
}
