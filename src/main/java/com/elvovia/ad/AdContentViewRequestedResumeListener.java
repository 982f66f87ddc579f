/*
 * When playback resumes on request, mirrors the pause listener. It sends a RESUME event, notifies
 * the RESUME action and an AD_EVT_PLAYING event, then calls the event notifier.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

final class AdContentViewRequestedResumeListener implements VideoPlayerView.RequestedResumeListener {
    final AdContentView contentView;
    AdContentViewRequestedResumeListener(@NonNull AdContentView contentView) {
        this.contentView = contentView;
    }

    @Override
    public final void onRequestedResume() {
        final AdController presenter = this.contentView.presenter;

        int position = this.contentView.getPosition();
        SizedAd sizedAd = presenter.sizedAdRef.get();
        // With no sized ad, only an internal error is reported and none of the resume events are
        // sent.
        if (sizedAd == null) {
            presenter.reportError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    position,
                    AdController.TAG + ": sizedAd is null on onResume()");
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
                EventType.RESUME,
                presenter.getTrackingContext(),
                null);
        presenter.notifyAdAction(AdResponse.AdAction.RESUME);
        // A resume is signalled to event listeners as playing, carrying the current position.
        presenter.notifyEvent(AdEvents.AdEventType.AD_EVT_PLAYING, position);
        final AdEventNotifier adEventNotifier = presenter.adEventNotifierRef.get();
        if (adEventNotifier != null) {
            adEventNotifier.notifyResume();
        }
    }
}
