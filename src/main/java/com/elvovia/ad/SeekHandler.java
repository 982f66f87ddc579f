/*
 * Receives seek-complete events; it only takes and releases the view's lock and changes no player
 * or view state.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class SeekHandler implements MediaPlayer.OnSeekCompleteListener {
    final VideoPlayerView video;

    SeekHandler(VideoPlayerView video) {
        this.video = video;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        synchronized (video.lock) {
        }
    }
}
