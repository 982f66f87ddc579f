/*
 * Polls playback every 200 ms on the view's handler: refreshes the saved position, notifies the
 * progress listener and reposts itself while keepPolling allows.
 */
package com.elvovia.ad;

final class ProgressPoller implements Runnable {
    final VideoPlayerView video;

    ProgressPoller(VideoPlayerView video) {
        this.video = video;
    }

    @Override
    public final void run() {
        boolean playing = false;
        synchronized (video.lock) {
            // Cleared first because this run is the scheduled poll; it is set again only when the
            // next one is posted.
            video.progressPolling = false;
            playing = video.isMediaPlaying();
        }
        if (playing) {
            synchronized (video.lock) {
                video.errorRetries = 3;
                video.textureRetries = 3;
            }
        }
        int pos = video.getPosition();
        // A zero reading leaves the saved position untouched.
        if (pos > 0) {
            video.position = pos;
        }
        VideoPlayerView.ProgressListener listener = video.progressListener.get();
        if (listener != null) {
            listener.onProgress();
        }
        synchronized (video.lock) {
            if (video.keepPolling() && !video.progressPolling) {
                video.progressPolling = true;
                video.handler.postDelayed(this, 200);
            }
        }
    }
}
