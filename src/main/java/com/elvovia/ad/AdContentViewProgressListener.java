/*
 * On each progress tick, starts or pauses playback according to the view's visibility and flags,
 * then reports the position to the controller.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

final class AdContentViewProgressListener implements VideoPlayerView.ProgressListener {

    final AdContentView contentView;

    AdContentViewProgressListener(@NonNull  AdContentView contentView) {
        this.contentView = contentView;
    }


    @Override
    public final void onProgress() {
        final AdController presenter = this.contentView.presenter;
        int position = this.contentView.getPosition();

        final boolean shouldStart;
        final boolean shouldPause;

        // The decision is made under pauseLock so a concurrent setPaused cannot change paused
        // midway through the check. As in setPaused, start() and pause() run after the lock is
        // released.
        synchronized (this.contentView.pauseLock) {
            // For example, a playing view scrolled to under half visible is paused. Scrolling it
            // back restarts it, unless the user paused it, playback completed, or a start is
            // pending.
            if (this.contentView.isViewVisible() &&
                    this.contentView.isHalfVisible() &&
                    !this.contentView.isPlaying() &&
                    !this.contentView.isCompleted() &&
                    !this.contentView.isStartPending && // We don't restart if we are pending a start.
                    !this.contentView.paused) {
                shouldStart = true;
                shouldPause = false;
            } else if ((!this.contentView.isViewVisible() || !this.contentView.isHalfVisible()) &&
                    this.contentView.isPlaying()) {
                shouldStart = false;
                shouldPause = true;
            } else {
                shouldStart = false;
                shouldPause = false;
            }
        }

        // Start or pause the video
        if (shouldStart) {
            this.contentView.start();
        } else if (shouldPause) {
            this.contentView.pause();
        }

        // Progress is reported on every tick, whatever the decision, using the position read
        // before any start or pause.
        presenter.reportProgress(position);
    }
}
