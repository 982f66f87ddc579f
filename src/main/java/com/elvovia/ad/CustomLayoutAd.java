/*
 * Shows an ad of the CUSTOM_LAYOUT format on top of BaseAd. showAd, which loadAd also calls, asks
 * the fetcher to pick an ad for this slot and format. It checks that the ad has content for the
 * slot and then passes it to loadAdData as a sized ad. Listeners are kept as given and are also
 * wrapped in an AdEventNotifier tied to this ad.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;

class CustomLayoutAd extends BaseAd implements FiveAdInterface {
    private static final FiveAdFormat format = FiveAdFormat.CUSTOM_LAYOUT;
    private static final String TAG = "com.elvovia.ad.aa";

    private final AdContentLoader selector;
    private FiveAdListener listener;

    public final void showAd() {
        // Returns without any callback when the controller does not allow a start.
        if (!controller.canStart()) {
            return;
        }
        Either<FiveAdListener.ErrorCode, AdResponse> result = selector.selectToShow(format, getSlotId());
        // The left side of the result holds an error code, which is reported at position 0 with no
        // message.
        if (result.isLeft()) {
            controller.onError(result.left, 0, null);
            return;
        }
        AdResponse ad = result.right;
        AdResponse.Content content = SlotContentFinder.find(ad, getSlotId());
        // This covers both a null ad and an ad with no content for this slot; the message names
        // the format, the slot and the chosen ad.
        if (ad == null || content == null) {
            controller.onError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    0,
                    TAG
                            + ": selectToShow("
                            + format
                            + ", "
                            + getSlotId()
                            + ") chose ad"
                            + ad
                            + ", but config is corrupted.");
            return;
        }
        loadAdData(AdView.toSizedAd(ad));
    }

    public CustomLayoutAd(Context context, String slotId, AdView av, AdComponents ac) {
        super(context, slotId, av, ac);
        this.selector = ac.adFetcher;
    }

    public final String getSessionId() {
        return controller.getSessionId();
    }

    @NonNull
    public final String getAdUrl() {
        // Returns an empty string instead of null when no ad is loaded or the ad has no URL.
        if (adData == null || adData.ad == null || adData.ad.adUrl == null) {
            return "";
        }
        return adData.ad.adUrl;
    }

    /**
     * Shows the ad, as showAd does.
     */
    @Override
    public final void loadAd() {
        showAd();
    }

    @Override
    public final void enableSound(boolean soundEnabled) {
        setSoundEnabled(soundEnabled);
    }

    @Override
    public final String getAdParameter() {
        return controller.getAdParameter();
    }

    @Override
    public final FiveAdListener getListener() {
        return listener;
    }

    @Override
    public final void setListener(FiveAdListener listener) {
        // Keeps the plain listener for getListener and gives the controller a new notifier that
        // wraps it; each call replaces the one before.
        this.listener = listener;
        setAdListener(new AdEventNotifier(this, listener));
    }
}
