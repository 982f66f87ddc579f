/*
 * Holds one ad's state under lock as it moves from NOT_LOADED through LOADING (canStart) and
 * LOADED (setAd) to ERROR or CLOSED. It connects the content view's playback listeners to the
 * host's notifier and to the server's events. setAd must run before setContentView, show, onClick,
 * onProgress, onAnswer or notifyAdAction, because these read sizedAdRef and dereference it
 * directly. Events go into adEvents' queue through sendEvent or notifyEvent and reach the server
 * only when flush runs, which happens in close, onAnswer and handleStall.
 */
package com.elvovia.ad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one ad: its state, its content view's listeners, the host's callbacks, the events it
 * reports and the actions of its views.
 */
class AdController {
    /**
     * Prefix of error messages reported through reportError, as in the requested-resume listener's
     * INTERNAL_ERROR text.
     */
    static final String TAG = "com.elvovia.ad.ac";

    final Context context;
    final String slotId;
    private final FrameLayout container;
    final AdContentLoader frequencyCounter;
    private final AdRequestBuilder requestBuilder;
    private final AdManager adManager;
    /**
     * When true, close ends by asking adManager to retry, so closing this ad triggers another
     * fetch.
     */
    private final boolean reloading;

    /**
     * Guards only state; after construction every read and write of state is made under it, while
     * the other shared fields use atomics.
     */
    final Object lock = new Object();
    FiveAdState state = FiveAdState.NOT_LOADED;
    /**
     * Random for each controller, so every event and notifyEvent URL of this ad carries the same
     * session_id, replays included.
     */
    final String sessionId = UUID.randomUUID().toString();
    String contentId;
    /**
     * Bound to the main thread's looper, so any task posted to it runs on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final AdEvents adEvents;
    final AtomicReference<SizedAd> sizedAdRef = new AtomicReference<>();
    /**
     * The view now showing the ad; it is null before setContentView and is cleared by close.
     */
    final AtomicReference<AdContentView> contentViewRef = new AtomicReference<>();
    /**
     * Each notify call reads this and skips a null, so callbacks raised before setListener, or
     * with no listener set, are dropped.
     */
    final AtomicReference<AdEventNotifier> adEventNotifierRef = new AtomicReference<>();
    final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    final AtomicBoolean recovering = new AtomicBoolean(false);
    final AtomicInteger recoveryCount = new AtomicInteger(0);
    /**
     * Each setContentView and each replay adds one, and events send it as view_count: the first
     * show sends 1, and after one replay events send 2.
     */
    final AtomicInteger viewCount = new AtomicInteger(0);
    /**
     * Holds the last task made by createStartEventTask; each call replaces it.
     */
    Runnable startEventTask;
    /**
     * Set to FULL_SCREEN when the full-screen dialog opens and back to NORMAL when it is
     * dismissed; it is not guarded by lock.
     */
    ScreenMode screenMode = ScreenMode.NORMAL;

    AdController(Context context, String slotId, FrameLayout container,
                 AdContentLoader adContentLoader, AdRequestBuilder requestBuilder,
                 AdManager adManager, AtomicReference<FiveAdListener.ErrorCode> networkError,
                 boolean reloading) {
        this.context = context;
        this.slotId = slotId;
        this.container = container;
        this.frequencyCounter = adContentLoader;
        this.requestBuilder = requestBuilder;
        this.adManager = adManager;
        this.reloading = reloading;
        // The event queue gets its own AssetStore on this context, which flush uses to load each
        // queued URL.
        this.adEvents = new AdEvents(requestBuilder, new AssetStore(context));
    }

    public String getSessionId() {
        return sessionId;
    }

    public SizedAd getSizedAd() {
        return sizedAdRef.get();
    }

    public FiveAdState getState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * A notifier set after setAd misses the load callback, because notifyLoad goes only to the
     * notifier present at that moment.
     */
    public void setListener(AdEventNotifier notifier) {
        adEventNotifierRef.set(notifier);
    }

    /**
     * Only a new controller may load: NOT_LOADED becomes LOADING.
     */
    public boolean canStart() {
        synchronized (lock) {
            if (state != FiveAdState.NOT_LOADED) {
                return false;
            }
            state = FiveAdState.LOADING;
            return true;
        }
    }

    public void setAd(SizedAd sized) {
        sizedAdRef.set(sized);
        // contentId is the id of the config SlotContentFinder finds for this slot, turned to text
        // for the content_id event key.
        contentId = String.valueOf(SlotContentFinder.find(sized.ad, slotId).id);
        // The ad and contentId are stored before state becomes LOADED, and the notifier hears
        // notifyLoad only after that.
        synchronized (lock) {
            state = FiveAdState.LOADED;
        }
        AdEventNotifier notifier = adEventNotifierRef.get();
        if (notifier != null) {
            notifier.notifyLoad();
        }
    }

    /**
     * Makes cv the current view, counts one view, and installs a new listener of each kind bound
     * to cv. The view then takes the current sound setting and the crop area chosen from the ad's
     * formatAds.
     */
    public void setContentView(AdContentView cv) {
        contentViewRef.set(cv);
        viewCount.incrementAndGet();
        cv.startListener.set(new AdContentViewStartListener(cv));
        cv.completionListener.set(new AdContentViewCompletionListener(cv));
        cv.pauseListener.set(new AdContentViewPauseListener(cv));
        cv.resumeListener.set(new AdContentViewResumeListener(cv));
        cv.requestedResumeListener.set(new AdContentViewRequestedResumeListener(cv));
        cv.progressListener.set(new AdContentViewProgressListener(cv));
        cv.errorListener.set(new AdContentViewErrorCallback(cv));
        cv.setVolumeOn(soundEnabled.get());
        SizedAd sized = sizedAdRef.get();
        cv.setCropArea(sized.getCropArea(sized.ad.formatAds));
    }

    public void show(AdView adView) {
        // Listeners are installed before start, so the view's first callbacks already find them.
        setContentView(adView.contentView);
        adView.contentView.start();
    }

    /**
     * State becomes ERROR from any state, CLOSED included, and the notifier receives only the
     * error code.
     */
    public void onError(FiveAdListener.ErrorCode errorCode, @Nullable Integer duration, @Nullable String message) {
        synchronized (lock) {
            state = FiveAdState.ERROR;
        }
        AdEventNotifier notifier = adEventNotifierRef.get();
        if (notifier != null) {
            notifier.notifyError(errorCode);
        }
    }

    void reportError(FiveAdListener.ErrorCode errorCode, int position, String message) {
        // The playback position is passed on as onError's duration argument.
        onError(errorCode, position, message);
    }

    public void onClick(int duration) {
        openUrl(duration, sizedAdRef.get().ad.adUrl);
    }

    public void openUrl(int duration, String url) {
        AdEventNotifier notifier = adEventNotifierRef.get();
        if (notifier != null) {
            // The host hears the click before the browser activity is started.
            notifier.notifyClick();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Lets startActivity work when context is not an Activity, such as an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void onSoundToggled(boolean enabled) {
        setSoundEnabled(enabled);
    }

    public void setSoundEnabled(boolean enabled) {
        // The flag is kept even without a view, so setContentView applies it to a later view and
        // getTrackingContext reports it as the sound key.
        soundEnabled.set(enabled);
        AdContentView cv = contentViewRef.get();
        if (cv != null) {
            cv.setVolumeOn(enabled);
        }
    }

    public void pause() {
        // With no current view, pause does nothing.
        AdContentView cv = contentViewRef.get();
        if (cv != null) {
            cv.setPaused(true);
        }
    }

    /**
     * The resume is reported through the requested-resume listener: a RESUME event and the host's
     * onFiveAdResume.
     */
    public void resume() {
        AdContentView cv = contentViewRef.get();
        if (cv != null) {
            cv.skipNextResume = true;
            cv.setPaused(false);
        }
    }

    public void replay() {
        AdContentView cv = contentViewRef.get();
        // Without a current view nothing happens, and notifyReplay is not sent either.
        if (cv == null) {
            return;
        }
        // A replay counts as a new view, so events after it carry a view_count one higher.
        viewCount.incrementAndGet();
        cv.reset();
        cv.start();
        AdEventNotifier notifier = adEventNotifierRef.get();
        if (notifier != null) {
            notifier.notifyReplay();
        }
    }

    public void close(int duration) {
        // State becomes CLOSED before the view is released, so getState reports CLOSED during the
        // callbacks below.
        synchronized (lock) {
            state = FiveAdState.CLOSED;
        }
        // getAndSet takes the view out at once, so a second close finds no view to reset.
        AdContentView cv = contentViewRef.getAndSet(null);
        if (cv != null) {
            cv.resetState();
        }
        AdEventNotifier notifier = adEventNotifierRef.get();
        if (notifier != null) {
            notifier.notifyClose();
        }
        // Sends every event still queued for this ad before an optional refetch.
        adEvents.flush();
        if (reloading) {
            adManager.retry();
        }
    }

    /**
     * Moves the ad's view into a full-screen dialog, and back to its place when the dialog is
     * dismissed.
     */
    public void playInFullscreen(int duration) {
        final ViewGroup parent = (ViewGroup) container.getParent();
        // The index and layout params are saved before removal, so dismissing the dialog puts the
        // container back at the same place and size.
        final int index = parent.indexOfChild(container);
        final ViewGroup.LayoutParams params = container.getLayoutParams();
        parent.removeView(container);
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The container is taken out of the dialog's content first, because a view may
                // have only one parent.
                ViewUtil.removeFromParent(container);
                parent.addView(container, index, params);
                screenMode = ScreenMode.NORMAL;
            }
        });
        screenMode = ScreenMode.FULL_SCREEN;
        dialog.show();
    }

    public void onAnswer(int duration, int questionId) {
        SizedAd sized = sizedAdRef.get();
        // question_id is passed as an extra parameter: questionId 3 adds question_id=3 to the
        // ANSWER event, which is flushed at once.
        adEvents.sendEvent(sized.ad, sized.adFormat, sessionId, contentId,
                sized.impressionTimestampMs, viewCount.get(), duration, EventType.ANSWER,
                getTrackingContext(),
                Collections.singletonMap("question_id", String.valueOf(questionId)));
        adEvents.flush();
    }

    /**
     * Only the host hears completion here; no server event is queued.
     */
    void reportCompletion(int position) {
        AdEventNotifier notifier = adEventNotifierRef.get();
        if (notifier != null) {
            notifier.notifyViewThrough();
        }
    }

    void reportProgress(int position) {
        onProgress(position);
    }

    /**
     * Moves every progress view of the ad to the position.
     */
    public void onProgress(int duration) {
        updateProgress(container, duration, sizedAdRef.get().ad.duration);
    }

    /**
     * Walks the view tree depth first. An Updatable child is updated and its own children are not
     * visited, while any other ViewGroup is searched further, so nested progress views are reached
     * too.
     */
    private static void updateProgress(ViewGroup group, int elapsed, int total) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Updatable) {
                ((Updatable) child).updateProgress(elapsed, total);
            } else if (child instanceof ViewGroup) {
                updateProgress((ViewGroup) child, elapsed, total);
            }
        }
    }

    void handleStall(int position) {
        SizedAd sized = sizedAdRef.get();
        // The STALLED event is sent and flushed only when an ad is set, but the notifier hears
        // notifyStalled in either case.
        if (sized != null) {
            adEvents.sendEvent(sized.ad, sized.adFormat, sessionId, contentId,
                    sized.impressionTimestampMs, viewCount.get(), position, EventType.STALLED,
                    getTrackingContext(), null);
            adEvents.flush();
        }
        AdEventNotifier notifier = adEventNotifierRef.get();
        if (notifier != null) {
            notifier.notifyStalled();
        }
    }

    /**
     * Queues the ad's tracking addresses for the action.
     */
    void notifyAdAction(AdResponse.AdAction action) {
        List<String> urls = sizedAdRef.get().ad.trackingUrls.get(action);
        if (urls != null) {
            for (String url : urls) {
                adEvents.add(url);
            }
        }
    }

    void notifyEvent(AdEvents.AdEventType type, @Nullable Integer position) {
        // onPause and onResume take an int, so PAUSED and PLAYING events need a non-null position.
        if (type == AdEvents.AdEventType.AD_EVT_PAUSED) {
            onPause(position);
        } else if (type == AdEvents.AdEventType.AD_EVT_PLAYING) {
            onResume(position);
        }
        // The URL is queued only once AdEvents state is READY, which AdSdk.initialize sets; events
        // raised before that are dropped.
        if (AdEvents.getState() == AdEventsState.READY) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("type", type.name());
            params.put("ad_id", sizedAdRef.get().ad.id);
            params.put("session_id", sessionId);
            // The position key is added only when one is given, so AD_EVT_START from
            // createStartEventTask has none.
            if (position != null) {
                params.put("position", String.valueOf(position));
            }
            adEvents.add(requestBuilder.eventUrl(params));
        }
    }

    public void onPause(int duration) {
    }

    public void onResume(int duration) {
    }

    Runnable createStartEventTask() {
        // Each call makes a new task, and that task queues AD_EVT_START without a position when it
        // runs.
        startEventTask = new Runnable() {
            @Override
            public void run() {
                notifyEvent(AdEvents.AdEventType.AD_EVT_START, null);
            }
        };
        return startEventTask;
    }

    Map<String, String> getMeasurementParams(AdResponse.Measurement measurement, boolean triggered) {
        // Returns the measurement's params only when triggered; otherwise null, which sendEvent
        // treats as no extra params.
        return triggered ? measurement.params : null;
    }

    Map<String, String> getTrackingContext() {
        // A new map on each call, with sound as true or false. sendEvent adds it after its own
        // keys.
        Map<String, String> context = new HashMap<>();
        context.put("slot_id", slotId);
        context.put("sound", String.valueOf(soundEnabled.get()));
        return context;
    }

    public void setGravity(int gravity) {
        // Gravity is changed only when the container is an AdView; for other containers the call
        // does nothing.
        if (container instanceof AdView) {
            ((AdView) container).viewConfig.gravity = gravity;
        }
    }

    public String getAdParameter() {
        SizedAd sized = sizedAdRef.get();
        // Gives an empty string, and getConfig gives null, while no ad is set.
        return sized == null ? "" : sized.ad.adParameter;
    }

    public AdResponse.AdConfig getConfig() {
        SizedAd sized = sizedAdRef.get();
        return sized == null ? null : SlotContentFinder.find(sized.ad, slotId);
    }

    /**
     * Retries playback after an error: the player is released keeping its position, and a new
     * texture view brings a new player that resumes there.
     */
    static final class RecoveryTask implements Runnable {
        private final AdController controller;
        private final AdContentView contentView;

        RecoveryTask(AdController controller, AdContentView contentView, int tryCount, int what,
                     int extra, long timestamp) {
            this.controller = controller;
            this.contentView = contentView;
        }

        @Override
        public void run() {
            // Both releases happen under the view's lock. The texture view is then created outside
            // that lock, and recovering is cleared last.
            synchronized (contentView.lock) {
                contentView.releasePlayer();
                contentView.releaseForReuse();
            }
            contentView.createTextureView(null);
            controller.recovering.set(false);
        }
    }
}
