/*
 * Builds and drives one ad shown through an AdView and an AdController created in the constructor.
 * loadAdData puts a selected ad into the view and the controller, and stores adData and videoView
 * for later use by the listeners. The action listener sends taps from the view to the controller.
 * resizeView, widthToHeight and heightToWidth keep the custom layout's aspect ratio for the
 * container that measures this ad.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

class BaseAd {
    final protected Context context;
    final protected AdManager adManager;
    final protected AdView adView;
    final protected AdController controller;
    /**
     * Null until loadAdData runs.
     */
    @Nullable protected SizedAd adData;
    /**
     * Created by loadAdData; both the PAUSE_RESUME action and the HTML listener read it.
     */
    protected AdContentView videoView;

    private static final String TAG = "com.elvovia.ad.ag";

    /**
     * Turns each view action into one controller call; nothing runs after the switch, so return
     * and break end the method the same way.
     */
    protected final AdView.AdEventListener eventListener =
            new AdView.AdEventListener() {
                @Override
                public final void onAction(
                        AdResponse.Content.Action e,
                        int videoTimeMs) {
                    switch (e.type) {
                        case NONE:
                            break;
                        case REDIRECT:
                            controller.onClick(videoTimeMs);
                            return;
                        case OPEN_URL:
                            // An OPEN_URL action without a URL does nothing.
                            if (e.url == null) {
                                return;
                            }
                            controller.openUrl(videoTimeMs, e.url);
                            return;
                        case PLAY_IN_FULLSCREEN:
                            controller.playInFullscreen(videoTimeMs);
                            return;
                        case TOGGLE_SOUND:
                            // Sends the opposite of the current flag, so sound that is on is
                            // turned off.
                            controller.onSoundToggled(!controller.soundEnabled.get());
                            break;
                        case PAUSE_RESUME:
                            // Before loadAdData has created the content view, pause and resume do
                            // nothing.
                            if (videoView == null) {
                                return;
                            }
                            // The content view's own playing state decides whether this tap pauses
                            // or resumes.
                            if (videoView.isPlaying()) {
                                controller.pause();
                            } else {
                                controller.resume();
                            }
                            break;
                        case REPLAY:
                            controller.replay();
                            break;
                        case CLOSE:
                            controller.close(videoTimeMs);
                            break;
                    }
                }
            };

    public final String getSlotId() {
        return controller.slotId;
    }

    public final boolean isSoundEnabled() {
        return controller.soundEnabled.get();
    }

    protected final void loadAdData(SizedAd sized) {
        adData = sized;
        // Finds this slot's content in the ad. If there is no content or no custom layout, an
        // INTERNAL_ERROR is reported at position 0 and neither the view nor the controller is
        // changed.
        AdResponse.Content content = SlotContentFinder.find(adData.ad, controller.slotId);
        if (adData == null || content == null || content.customLayout == null) {
            controller.onError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR, 0, TAG + ": no ad found.");
            return;
        }
        videoView = new AdContentView(context, adData, controller);
        InteractionEvents.Listener eventListener;
        // Layouts with an HTML layer get a listener that forwards errors, clicks, closes and
        // answers along with the content view's current position; other layouts pass null instead.
        if (HtmlAdChecker.hasHtmlCreative(content.customLayout)) {
            eventListener =
                    new InteractionEvents.Listener() {
                        @Override
                        public void onError(Throwable error) {
                            controller.onError(
                                    FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                    videoView.getPosition(),
                                    Log.getStackTraceString(error));
                        }

                        @Override
                        public void onClick() {
                            if (videoView == null) {
                                controller.onError(
                                        FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                        videoView.getPosition(),
                                        "AdVideoView is null on click timing.");
                                return;
                            }
                            controller.onClick(videoView.getPosition());
                        }

                        @Override
                        public void onClose() {
                            if (videoView == null) {
                                controller.onError(
                                        FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                        videoView.getPosition(),
                                        "AdVideoView is null on close timing.");
                                return;
                            }
                            controller.close(videoView.getPosition());
                        }

                        @Override
                        public void onAnswer(int questionId) {
                            if (videoView == null) {
                                controller.onError(
                                        FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                        videoView.getPosition(),
                                        "AdVideoView is null on answer timing.");
                                return;
                            }
                            controller.onAnswer(videoView.getPosition(), questionId);
                        }
                    };
        } else {
            eventListener = null;
        }
        // The content and the custom layout go to the view before the controller gets the ad and
        // the content view. resizeView and the ratio methods read adView.customLayout and do
        // nothing, or return 0, while it is null.
        adView.setContent(videoView, adData.ad, eventListener, this.eventListener, null);
        adView.setCustomLayout(content.customLayout);
        controller.setAd(adData);
        controller.setContentView(videoView);
    }

    /**
     * Fits the layout's aspect ratio, centred, inside validWidth x validHeight, comparing cross
     * products so that no division is needed. For a 320x180 layout in 400x100, 32000 < 72000, so
     * the size is 177x100 (320*100/180 truncated). In 400x400 the size is 400x225.
     */
    final void resizeView(int validWidth, int validHeight) {
        AdResponse.Content.CustomLayout block = adView.customLayout;
        if (block == null) {
            return;
        }
        if (block.width * validHeight < block.height * validWidth) {
            adView.setLayoutParams(
                    new FrameLayout.LayoutParams(
                            block.width * validHeight / block.height,
                            validHeight,
                            Gravity.CENTER));
        } else {
            adView.setLayoutParams(
                    new FrameLayout.LayoutParams(
                            validWidth,
                            block.height * validWidth / block.width,
                            Gravity.CENTER));
        }
    }

    /**
     * Returns 0 outside the LOADED and SHOWING states or without a layout. Otherwise width 640
     * with a 320x180 layout gives 360, using integer division.
     */
    final int widthToHeight(int width) {
        AdResponse.Content.CustomLayout block = adView.customLayout;
        if ((controller.getState() != FiveAdState.SHOWING
                        && controller.getState() != FiveAdState.LOADED)
                || block == null) {
            return 0;
        }
        return width * block.height / block.width;
    }

    /**
     * This is the inverse of widthToHeight with the same guard; height 180 with a 320x180 layout
     * gives 320.
     */
    final int heightToWidth(int height) {
        AdResponse.Content.CustomLayout block = adView.customLayout;
        if ((controller.getState() != FiveAdState.SHOWING
                        && controller.getState() != FiveAdState.LOADED)
                || block == null) {
            return 0;
        }
        return height * block.width / block.height;
    }

    BaseAd(Context context, String slotId, AdView av, AdComponents ac) {
        this.context = context;
        adView = av;
        adManager = ac.adManager;
        // An anonymous controller subclass lays the view out again after a gravity change, using
        // the view config's gravity and the view's current size, but only when a view config is
        // present.
        controller =
                new AdController(
                        this.context,
                        slotId,
                        adView,
                        ac.adFetcher,
                        ac.adDownloader,
                        ac.adManager,
                        ac.networkError, ac.reloading) {
                    @Override
                    public final void setGravity(int tabletGravity) {
                        super.setGravity(tabletGravity);
                        if (adView.viewConfig != null) {
                            adView.relayout(
                                    adView.viewConfig.getGravity(),
                                    adView.getWidth(),
                                    adView.getHeight());
                        }
                    }
                };
    }

    public final void setAdListener(AdEventNotifier listener) {
        controller.setListener(listener);
    }

    public final void setSoundEnabled(boolean enabled) {
        controller.setSoundEnabled(enabled);
    }

    public final FiveAdState getState() {
        return controller.getState();
    }

    public final AdView getAdView() {
        return adView;
    }
}
