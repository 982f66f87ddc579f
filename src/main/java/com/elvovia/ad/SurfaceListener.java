/*
 * Builds the MediaPlayer for a VideoPlayerView once its TextureView surface exists, and tears it
 * down when the surface goes away. On availability it wraps the texture in a Surface, creates a
 * player wired to new prepare, info, completion, seek and error handlers, opens the view's URL and
 * starts asynchronous preparation; the surface is attached to the player later, in start(). On
 * destruction it releases the player and surface, forgets the texture view and posts its removal
 * to the main-thread handler.
 */
package com.elvovia.ad;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

final class SurfaceListener implements TextureView.SurfaceTextureListener {
    final VideoPlayerView videoView;
    final Runnable runnable;

    /**
     * runnable goes to this listener's PrepareHandler, so it runs only after the player built for
     * this surface has prepared.
     */
    SurfaceListener(VideoPlayerView videoView, Runnable runnable) {
        this.videoView = videoView;
        this.runnable = runnable;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Initialize video here (the surface is ready)
        synchronized (videoView.lock) {
            videoView.surface = new Surface(surfaceTexture);
        }
        // Setup the MediaPlayer here
        final PrepareHandler prepareHandler = new PrepareHandler(videoView, runnable);
        final ErrorHandler errorHandler = new ErrorHandler(videoView);
        final InfoHandler infoHandler = new InfoHandler(videoView);
        final CompletionHandler completionHandler = new CompletionHandler(videoView);
        final SeekHandler seekHandler = new SeekHandler(videoView);

        synchronized (videoView.lock) {
            try {
                videoView.mediaPlayer = new MediaPlayer();
                // Applied to the new player so a muted view stays muted.
                videoView.applyVolume();
                videoView.mediaPlayer.setOnPreparedListener(prepareHandler);
                videoView.mediaPlayer.setOnInfoListener(infoHandler);
                videoView.mediaPlayer.setOnCompletionListener(completionHandler);
                videoView.mediaPlayer.setOnSeekCompleteListener(seekHandler);
                videoView.mediaPlayer.setOnErrorListener(errorHandler);

                videoView.mediaPlayer.setDataSource(videoView.url);
                videoView.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                videoView.mediaPlayer.prepareAsync();

                // State 1 marks preparing; onPrepared later moves it to 2.
                videoView.state = 1;
            } catch (IOException e) {
                videoView.state = -1;
                videoView.targetState = -1;
            } catch (IllegalArgumentException e) {
                videoView.state = -1;
                videoView.targetState = -1;
            }
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        synchronized (videoView.lock) {
            videoView.releasePlayer();
        }
        final TextureView view = videoView.textureView;
        // Cleared so the next createTextureView builds a fresh view.
        videoView.textureView = null;
        videoView.handler.post(new ViewRemover(this, view));
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    private final String tag = TextureView.SurfaceTextureListener.class.toString();
}
