/*
 * Receives MediaPlayer info events and returns false for each, so every event is reported as not
 * handled.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class InfoHandler implements MediaPlayer.OnInfoListener {
    final VideoPlayerView video;

    InfoHandler(VideoPlayerView video) {
        this.video = video;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }
}
