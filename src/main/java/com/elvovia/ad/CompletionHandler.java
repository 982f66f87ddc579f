/*
 * Handles the end of playback: under the view's lock it marks the player completed (state 5), lays
 * a snapshot of the last frame over the video and releases the player, then calls the completion
 * listener after leaving the lock.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class CompletionHandler implements MediaPlayer.OnCompletionListener {
    final VideoPlayerView video;

    CompletionHandler(VideoPlayerView video) {
        this.video = video;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        synchronized (video.lock) {
            video.state = 5;
            video.targetState = 5;
            video.completed = true;
            video.showSnapshot();
            video.releaseForReuse();
        }
        VideoPlayerView.CompletionListener listener = video.completionListener.get();
        if (listener != null) {
            listener.onCompletion();
        }
    }
}
