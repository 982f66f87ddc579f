/*
 * A video player view for one sized ad that lays its snapshot image, if the ad has one, over the
 * video until playback starts. It also holds the pause, pending-start and first-show flags that
 * the listener classes in this package read and write directly through package-private fields. The
 * paused flag is guarded by pauseLock both here and in the progress listener's start-or-pause
 * decision.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicReference;

class AdContentView extends VideoPlayerView {

    /**
     * Fired by the start listener on every start after the first, with the view that started.
     */
    interface AdContentListener {
        void onAdContentReady(AdContentView adContentView);
    }

    private static final String TAG = "com.elvovia.ad.bs";

    private final Context context;
    final AdController presenter;
    private final SizedAd sizedAd;

    @Nullable
    ImageView imageView;
    /**
     * Guards paused here and in the progress listener's decision, so a pause request and an
     * automatic start are not interleaved.
     */
    final Object pauseLock = new Object();
    /**
     * Empty until a listener is set; when it is empty, later starts notify no one.
     */
    final AtomicReference<AdContentListener> listenerRef = new AtomicReference<>();

    /**
     * While true, the progress listener will not auto-start the player; the start listener clears
     * it.
     */
    boolean isStartPending = false;
    boolean paused = false;
    /**
     * The first start runs impression handling and clears this; every later start notifies
     * listenerRef instead.
     */
    boolean isInitialShow = true;

    public AdContentView(
            @NonNull final Context context,
            @NonNull SizedAd sizedAd,
            @NonNull AdController presenter) {

        super(
                context,
                sizedAd.ad.adSize,
                sizedAd.getDeliveryType());

        this.context = context;
        this.sizedAd = sizedAd;

        this.presenter = presenter;
        if (sizedAd.ad.snapshot != null) {
            // The snapshot is sized to the movie dimensions; the start listener removes it and
            // drops the reference on the first start.
            final Bitmap bitmap = BitmapFactory.decodeFile(sizedAd.ad.snapshot.path);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    sizedAd.movieSize.width,
                    sizedAd.movieSize.height);
            imageView = new ImageView(this.context);
            imageView.setImageBitmap(bitmap);
            addView(imageView, params);
        }
    }

    public final void reset() {
        // Flags are cleared after resetState(), so a reset view can be auto-started again by
        // progress ticks.
        resetState();
        isStartPending = false;
        paused = false;
        createTextureView(null);
    }

    public final void setPaused(boolean pause) {
        boolean shouldStart;

        synchronized (pauseLock) {
            // A repeated request, such as setPaused(true) twice, returns here without calling
            // pause() a second time.
            if (paused == pause) {
                return;
            }
            paused = pause;
            shouldStart = !pause;
        }
        // start() and pause() run after pauseLock is released.
        if (shouldStart) {
            start();
        } else {
            pause();
        }
    }

    public final boolean isPaused() {
        synchronized (pauseLock) {
            return paused;
        }
    }

    public final int getMediaPlaying() {
        return sizedAd.ad.mediaPlaying;
    }
}
