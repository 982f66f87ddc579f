package com.elvovia.ad;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One what/extra pair rebuilds the player while errorRetries lasts. Any other error, exhausted
 * retries or a failed rebuild sets state -1 and calls the error listener.
 */
final class ErrorHandler implements MediaPlayer.OnErrorListener {
    final VideoPlayerView video;

    ErrorHandler(VideoPlayerView video) {
        this.video = video;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Only what -38 with extra 0 takes the rebuild path.
        if (what == -38 && extra == 0) {
            // Ignore the error and retry.
            mediaPlayer.setSurface(null);
            mediaPlayer.reset();
            boolean retry = false;
            synchronized (video.lock) {
                // Post-decrement: starting from 3, three rebuilds happen and the fourth such error
                // falls through.
                if (video.errorRetries-- > 0) {
                    retry = true;
                }
            }
            if (retry) {
                // The old player is released before its replacement is built.
                mediaPlayer.release();
                // This PrepareHandler has no callback, so the runnable given to createTextureView
                // does not run again.
                final PrepareHandler prepareHandler = new PrepareHandler(video, null);
                final ErrorHandler errorHandler = new ErrorHandler(video);
                final InfoHandler infoHandler = new InfoHandler(video);
                final CompletionHandler completionHandler = new CompletionHandler(video);
                final SeekHandler seekHandler = new SeekHandler(video);

                synchronized (video.lock) {
                    try {
                        video.mediaPlayer = new MediaPlayer();
                        video.applyVolume();
                        video.mediaPlayer.setOnPreparedListener(prepareHandler);
                        video.mediaPlayer.setOnInfoListener(infoHandler);
                        video.mediaPlayer.setOnCompletionListener(completionHandler);
                        video.mediaPlayer.setOnSeekCompleteListener(seekHandler);
                        video.mediaPlayer.setOnErrorListener(errorHandler);

                        video.mediaPlayer.setDataSource(video.url);
                        video.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        video.mediaPlayer.prepareAsync();

                        video.state = 1;
                    } catch (IOException e) {
                        video.state = -1;
                        video.targetState = -1;
                        retry = false;
                    } catch (IllegalArgumentException e) {
                        video.state = -1;
                        video.targetState = -1;
                        retry = false;
                    }
                }

                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener. A rebuild that could not open the source falls through
                // to the error listener.
                if (retry) {
                    return true;
                }
            }

        }
        synchronized (video.lock) {
            video.state = -1;
            video.targetState = -1;
        }
        VideoPlayerView.ErrorCallback listener = video.errorListener.get();
        if (listener != null) {
            listener.onError(what, extra);
        }
        return true;
    }
}
