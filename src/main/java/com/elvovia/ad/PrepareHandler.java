/*
 * Runs when the MediaPlayer finishes preparing: stores the duration, marks the view prepared
 * (state 2), seeks back to a saved position if one is pending, starts the progress-poll chain
 * unless one is already scheduled, then runs the optional callback given to createTextureView.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class PrepareHandler implements MediaPlayer.OnPreparedListener {
    final VideoPlayerView video;
    final Runnable runnable;

    PrepareHandler(VideoPlayerView video, Runnable runnable) {
        this.video = video;
        this.runnable = runnable;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        video.duration = mediaPlayer.getDuration();
        video.state = 2;
        video.targetState = 2;
        video.seekToSavedPosition();
        boolean polling;
        ProgressPoller poller = new ProgressPoller(video);
        synchronized (video.lock) {
            polling = !video.progressPolling;
        }
        if (polling) {
            poller.run();
        }
        if (runnable != null) {
            runnable.run();
        }
    }
}
