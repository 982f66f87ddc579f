/*
 * When the player pauses, sends a PAUSE event at the current position. It then notifies the
 * controller of the PAUSE action and of an AD_EVT_PAUSED event, and finally calls any registered
 * event notifier, in that order.
 */
package com.elvovia.ad;

final class AdContentViewPauseListener implements VideoPlayerView.PauseListener {
    final AdContentView contentView;
    AdContentViewPauseListener(AdContentView contentView) {
        this.contentView = contentView;
    }

    @Override
    public final void onPause() {
        final AdController presenter = this.contentView.presenter;

        int position = this.contentView.getPosition();
        SizedAd sizedAd = presenter.sizedAdRef.get();
        // Without a sized ad, no pause events go out at all; the pause is reported as an internal
        // error at the current position.
        if (sizedAd == null) {
            presenter.reportError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    position,
                    AdController.TAG + ": sizedAd is null on onPause()");
            return;
        }
        presenter.adEvents.sendEvent(
                sizedAd.ad,
                sizedAd.adFormat,
                presenter.sessionId,
                presenter.contentId,
                sizedAd.impressionTimestampMs,
                presenter.viewCount.get(),
                position,
                EventType.PAUSE,
                presenter.getTrackingContext(),
                null);

        presenter.notifyAdAction(AdResponse.AdAction.PAUSE);
        presenter.notifyEvent(AdEvents.AdEventType.AD_EVT_PAUSED, position);
        final AdEventNotifier adEventNotifier = presenter.adEventNotifierRef.get();
        if (adEventNotifier != null) {
            adEventNotifier.notifyPause();
        }
    }
}
