/*
 * Plays one video URL inside a TextureView and crops it by sizing and offsetting an inner
 * container. Playback fields are guarded by lock and are changed both here and by the listener
 * classes this view wires up. A texture view is created on attach, visibility, focus or start();
 * SurfaceListener builds and prepares a MediaPlayer when the surface appears; PrepareHandler marks
 * it prepared and begins ProgressPoller; start() attaches the surface and plays, and pause()
 * freezes a snapshot of the frame. Completion, loss of the surface or detaching releases the
 * player, and events reach callers through single-slot listener references.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicReference;

class VideoPlayerView extends FrameLayout {
    static final String TAG = VideoPlayerView.class.toString();

    interface CompletionListener {
        void onCompletion();
    }

    interface StartListener {
        void onStart();
    }

    interface RequestedResumeListener {
        void onRequestedResume();
    }

    interface PauseListener {
        void onPause();
    }

    interface ResumeListener {
        void onResume();
    }

    interface ProgressListener {
        void onProgress();
    }

    interface ErrorCallback {
        void onError(int what, int extra);
    }

    private final Context context;
    /**
     * Full-size video dimensions, the unscaled base for the crop math in onMeasure.
     */
    private final AdSize videoInfo;
    private final FrameLayout container;
    /**
     * Shared by every child of container, so onMeasure updates texture and snapshot views
     * together; it is 0x0 until the first measure.
     */
    private final FrameLayout.LayoutParams containerParams;
    final String url;
    /**
     * Main-looper handler for progress polls and delayed view removal.
     */
    final Handler handler;
    /**
     * Image of the last frame laid over the video while paused or completed; start() removes it.
     */
    @Nullable
    private ImageView snapshotView;
    @Nullable
    TextureView textureView;
    /**
     * Texture view retired by releaseForReuse; it stays in the container until a later
     * releaseForReuse or releaseViews removes it.
     */
    @Nullable
    private TextureView oldTextureView;
    @Nullable
    MediaPlayer mediaPlayer;
    @Nullable
    Surface surface;
    // Player states: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed
    int state;
    /**
     * Requested state, using the same codes; start() treats 0 as needing a new surface.
     */
    int targetState;
    /**
     * Whether onStart has been reported; decides between the start and resume callbacks.
     */
    private boolean started;
    boolean completed;

    /**
     * When set, the next start() that resumes playback reports through the requested-resume
     * listener instead of the resume listener, then clears the flag.
     */
    boolean skipNextResume;

    /**
     * Registered on API 24 and up; gaining focus recreates the texture view and losing it releases
     * the player and views.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener;

    private boolean volumeOn = true;


    public VideoPlayerView(Context context, AdSize videoInfo, String url) {
        super(context);
        focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(final boolean hasFocus) {
                if (hasFocus) {
                    createTextureView(null);
                } else {
                    releaseViews();
                }
            }
        };
        this.context = context;
        this.videoInfo = videoInfo;
        this.url = url;
        this.container = new FrameLayout(context);
        this.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.containerParams = new FrameLayout.LayoutParams(0, 0);
        this.handler = new Handler(Looper.getMainLooper());
        // lock is already set here, since field initializers run right after super(context)
        // returns.
        resetState();
    }

    // Must be called while holding lock.
    void applyVolume() {
        if (mediaPlayer != null) {
            // Full or zero volume on both channels; SurfaceListener and ErrorHandler call this
            // after creating a player so the setting carries over.
            float volume = volumeOn ? 1.0f : 0.0f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    boolean isMediaPlaying() {
        // Must be called while holding lock.
        return mediaPlayer != null && hasPreparedPlayer() && mediaPlayer.isPlaying();
    }

    private boolean hasPreparedPlayer() {
        // True for any state but -1, 0 and 1, and only when both player and surface exist; for
        // example, state 1 while preparing gives false.
        return mediaPlayer != null && surface != null && state != -1 && state != 0 && state != 1;
    }

    /**
     * Called with lock held. targetState 0 makes the next start() create a texture view, and
     * seekPending makes the next prepared player seek back to position; pause() runs first while
     * playing, so a snapshot is kept and the pause listener fires.
     */
    final void releasePlayer() {
        targetState = 0;
        if (isMediaPlaying()) {
            pause();
        }
        seekPending = true;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Unlike releaseForReuse, removes the current and the retired texture views at once instead of
     * keeping one or delaying removal.
     */
    private void releaseViews() {
        synchronized (lock) {
            releasePlayer();
            if (textureView != null) {
                TextureView view = textureView;
                textureView = null;
                ViewUtil.removeView(view);
            }
            if (oldTextureView != null) {
                TextureView view = oldTextureView;
                oldTextureView = null;
                ViewUtil.removeView(view);
            }
        }
    }

    /**
     * Set by setCropArea to force a relayout even when the measure specs are unchanged.
     */
    private boolean sizeDirty = false;

    private int lastWidthSpec;
    private int lastHeightSpec;
    /**
     * Recomputes child layout only when the specs change or setCropArea marked the crop area dirty.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (lastWidthSpec != widthSpec || lastHeightSpec != heightSpec || sizeDirty) {
            lastWidthSpec = widthSpec;
            lastHeightSpec = heightSpec;
            sizeDirty = false;
            int parentWidth = View.MeasureSpec.getSize(widthSpec);
            int parentHeight = View.MeasureSpec.getSize(heightSpec);
            AdSize unscaled = videoInfo;
            if (cropArea == null) {
                containerParams.width = parentWidth;
                containerParams.height = parentHeight;
                containerParams.topMargin = 0;
                containerParams.leftMargin = 0;
            } else {
                // Scales the container so the crop window fills the parent, then shifts it by the
                // crop offset. Example: video 1280x720, crop left 160, top 0, width 960, height
                // 720, parent 480x270 gives width 640, height 270, leftMargin -80 and topMargin 0.
                // Crop width and height must be nonzero.
                containerParams.width = unscaled.width * parentWidth / cropArea.width;
                containerParams.height = unscaled.height * parentHeight / cropArea.height;
                containerParams.topMargin = -(cropArea.top * containerParams.height / unscaled.height);
                containerParams.leftMargin = -(cropArea.left * containerParams.width / unscaled.width);
            }
            // The shared params object reaches every child, including a snapshot image.
            for (int i = 0; i < container.getChildCount(); i++) {
                container.getChildAt(i).setLayoutParams(containerParams);
            }
        }
        // Runs on every pass, so the view itself is measured even when child layout is unchanged.
        super.onMeasure(widthSpec, heightSpec);
    }

    // Must be called while holding lock.
    void showSnapshot() {
        // getBitmap gives null when the texture has no surface yet, and then no image is added; a
        // snapshot is added after the texture view, so it draws on top.
        Bitmap snapshot = null;
        if (textureView != null) {
            snapshot = textureView.getBitmap();
        }
        if (snapshot != null) {
            snapshotView = new ImageView(context);
            snapshotView.setImageBitmap(snapshot);
            container.addView(snapshotView, containerParams);
        }
    }

    /**
     * Releases the player and views, then returns every flag to idle; seekPending false means the
     * next player starts from position 0.
     */
    protected final void resetState() {
        synchronized (lock) {
            releaseForReuse();
            state = 0;
            targetState = 0;
            started = false;
            completed = false;
            seekPending = false;
            position = 0;
        }
    }

    // Must be called while holding lock.
    final void releaseForReuse() {
        // Callers set state themselves; this only frees resources and retires the texture view.
        setKeepScreenOn(false);
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The texture view retired on the previous call loses its listener and is removed 600 ms
        // later.
        if (oldTextureView != null) {
            oldTextureView.setSurfaceTextureListener(null);
            final TextureView old = oldTextureView;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtil.removeView(old);
                }
            }, 600);
        }
        // The current texture view becomes the retired one and stays in the layout until then.
        oldTextureView = textureView;
        textureView = null;
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    // true if a seek request needs to be fulfilled
    boolean seekPending = false;
    /**
     * Milliseconds, taken from MediaPlayer.getDuration in PrepareHandler.
     */
    int duration;
    /**
     * Last known position in ms: refreshed while playing and used as the seek target.
     */
    int position;

    final void seekToSavedPosition() {
        // Clears the flag before seeking, so one release leads to one seek.
        if (hasPreparedPlayer() && seekPending && mediaPlayer != null) {
            seekPending = false;
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Lock guarding the player and view state.
     */
    final Object lock = new Object();

    final public boolean isPlaying() {
        synchronized (lock) {
            return isMediaPlaying();
        }
    }

    public final void start() {
        boolean notifyStart = false;
        boolean notifyRequestedResume = false;
        boolean notifyResume = false;
        boolean needsSurface = false;
        synchronized (lock) {
            // targetState 0 (after a release or reset) or a missing texture view means there is no
            // usable surface.
            if (!(targetState == 0 || textureView == null)) {
                targetState = 3;
            }
            else {
                targetState = 3;
                needsSurface = true;
            }
        }
        if (needsSurface) {
            // Only builds the surface; nothing in this call starts playback, so a later start() is
            // needed once the player has prepared.
            createTextureView(null);
        }
        else {
            synchronized (lock) {
                if (hasPreparedPlayer()) {
                    if (!mediaPlayer.isPlaying()) {
                        // The surface is attached here, not when the player is created.
                        mediaPlayer.setSurface(surface);
                        seekToSavedPosition();
                        mediaPlayer.start();
                        ViewUtil.removeView(snapshotView);
                        snapshotView = null;
                        state = 3;
                        setKeepScreenOn(true);

                        // The first start reports onStart and resets position to 0; later starts
                        // report onResume.
                        if (!started) {
                            notifyStart = true;
                            started = true;
                            position = 0;
                        } else {
                            notifyResume = true;
                        }
                        // On a first start with the flag set, both onStart and onRequestedResume
                        // fire.
                        if (skipNextResume) {
                            skipNextResume = false;
                            // Report through the requested-resume listener instead of a resume.
                            notifyResume = false;
                            notifyRequestedResume = true;
                        }
                    }
                }
                // These listeners run while lock is still held, unlike the pause and completion
                // callbacks.
                if (notifyStart) {
                    StartListener listener = startListener.get();
                    if (listener != null) {
                        listener.onStart();
                    }
                }
                if (notifyResume) {
                    ResumeListener listener = resumeListener.get();
                    if (listener != null) {
                        listener.onResume();
                    }
                }
                if (notifyRequestedResume) {
                    RequestedResumeListener listener = requestedResumeListener.get();
                    if (listener != null) {
                        listener.onRequestedResume();
                    }
                }
            }
        }
    }

    public final void pause() {
        synchronized (lock) {
            // A snapshot and state 4 happen only when something was playing; targetState,
            // screen-on and the pause listener are handled on every call.
            if (hasPreparedPlayer() && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                showSnapshot();
                state = 4;
            }
            targetState = 4;
            setKeepScreenOn(false);
        }
        PauseListener listener = pauseListener.get();
        if (listener != null) {
            listener.onPause();
        }
    }

    public final boolean isCompleted() {
        synchronized (lock) {
            return completed;
        }
    }

    /**
     * True while a poll is posted; PrepareHandler and ProgressPoller check it so a second poll
     * chain is not scheduled.
     */
    boolean progressPolling = false;

    final boolean keepPolling() {
        synchronized (lock) {
            // Once the texture view is gone, each call spends one retry: starting from 3 it allows
            // three more polls, then returns false with the counter at -1.
            return textureView != null || textureRetries-- > 0;
        }
    }

    /**
     * Reused buffer handed to ViewUtil.isHalfVisible on each call.
     */
    private final Rect visibleRect = new Rect();

    public final boolean isViewVisible() {
        synchronized (lock) {
            return ViewUtil.isVisible(context, this);
        }
    }

    public final boolean isHalfVisible() {
        synchronized (lock) {
            // Considered visible when more than half the video is visible based on the actual view size.
            int areaThreshold = container.getWidth() * container.getHeight() / 2;
            // Example: a 640x360 container gives a threshold of 115200 pixels.
            return ViewUtil.isHalfVisible(container, visibleRect, areaThreshold);
        }
    }

    protected final boolean isPrepared() {
        synchronized (lock) {
            return hasPreparedPlayer();
        }
    }

    public final boolean isPreparing() {
        synchronized (lock) {
            // True in state 1 with a player present; unlike isPrepared, no surface is required.
            return mediaPlayer != null && state == 1;
        }
    }

    public final int getPosition() {
        synchronized (lock) {
            // After completion the full duration is reported, so progress reads as finished.
            if (completed) {
                return duration;
            }
            // While playing, the player's position is read and saved; otherwise the last saved
            // value is returned.
            if (state != -1 && mediaPlayer != null && mediaPlayer.isPlaying()) {
                position = mediaPlayer.getCurrentPosition();
            }
            return position;
        }
    }

    @Nullable
    private AdResponse.FormatAds.CropArea cropArea = null;

    final void setCropArea(@Nullable AdResponse.FormatAds.CropArea cropArea) {
        synchronized (lock) {
            // Marks the size dirty only on a real change: both null, or equal by equals, leaves it
            // alone. The new crop takes effect on the next measure pass.
            if (!(cropArea == null && this.cropArea == null)
                    && !(cropArea != null && cropArea.equals(this.cropArea))) {
                sizeDirty = true;
                this.cropArea = cropArea;
            }
        }
    }

    public final void setVolumeOn(boolean volumeOn) {
        synchronized (lock) {
            this.volumeOn = volumeOn;
            applyVolume();
        }
        // The progress listener is notified outside the lock after every call.
        ProgressListener listener = progressListener.get();
        if (listener != null) {
            listener.onProgress();
        }
    }

    public final boolean isVolumeOn() {
        synchronized (lock) {
            return volumeOn;
        }
    }

    /**
     * errorRetries bounds ErrorHandler's player rebuilds, and textureRetries bounds polls without
     * a texture view; ProgressPoller resets both to 3 while playing.
     */
    int errorRetries = 3;
    int textureRetries = 3;

    public final void createTextureView(@Nullable Runnable onPrepared) {
        // Does nothing when a texture view exists or playback has completed, and onPrepared is
        // then dropped; otherwise it runs once the new view's player has prepared.
        SurfaceListener listener = new SurfaceListener(this, onPrepared);
        synchronized (lock) {
            if (textureView == null && !completed) {
                textureView = new TextureView(context);
                textureView.setSurfaceTextureListener(listener);
                container.addView(textureView, containerParams);
            }
        }
    }

    /**
     * Each slot holds at most one listener and may be set from any thread; an empty slot skips
     * that callback.
     */
    final AtomicReference<StartListener> startListener = new AtomicReference<>();
    final AtomicReference<CompletionListener> completionListener = new AtomicReference<>();
    final AtomicReference<PauseListener> pauseListener = new AtomicReference<>();
    final AtomicReference<ResumeListener> resumeListener = new AtomicReference<>();
    final AtomicReference<RequestedResumeListener> requestedResumeListener = new AtomicReference<>();
    final AtomicReference<ProgressListener> progressListener = new AtomicReference<>();
    final AtomicReference<ErrorCallback> errorListener = new AtomicReference<>();

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Becoming visible recreates the texture view; hiding does nothing here.
        if (visibility == View.VISIBLE) {
            createTextureView(null);
        }
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            createTextureView(null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        createTextureView(null);
        // Paired with the removal in onDetachedFromWindow on the same API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        }
    }

    /**
     * Detaching releases the player and views on every API level.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseViews();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        }
    }

    /**
     * The live player, or null before the surface is ready or after release.
     */
    @Nullable
    final MediaPlayer getMediaPlayer() {
        synchronized (lock) {
            return mediaPlayer;
        }
    }
}
