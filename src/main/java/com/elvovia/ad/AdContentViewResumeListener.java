/*
 * When the player resumes, ends any error-recovery sequence by resetting the controller's retry
 * count to zero and reports RECOVERED if at least one retry was scheduled.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

final class AdContentViewResumeListener implements VideoPlayerView.ResumeListener {
    final AdContentView contentView;

    AdContentViewResumeListener(@NonNull  AdContentView contentView) {
        this.contentView = contentView;
    }

    @Override
    public final void onResume() {
        final AdController presenter = this.contentView.presenter;

        int position = this.contentView.getPosition();
        SizedAd sizedAd = presenter.getSizedAd();

        // Reading and clearing happen in one atomic step. After two errors the count is 2, so
        // RECOVERED fires, and the next error starts again at tryCount 0 with a 2000 ms delay and
        // a new STALLED event.
        final int prevTryCount = presenter.recoveryCount.getAndSet(0);
        if (prevTryCount > 0 && sizedAd != null) {
            presenter.adEvents.sendEvent(
                    sizedAd.ad,
                    sizedAd.adFormat,
                    presenter.sessionId,
                    presenter.contentId,
                    sizedAd.impressionTimestampMs,
                    presenter.viewCount.get(),
                    position,
                    EventType.RECOVERED,
                    presenter.getTrackingContext(),
                    null);

            AdEventNotifier adEventNotifier = presenter.adEventNotifierRef.get();
            if (adEventNotifier != null) {
                adEventNotifier.notifyRecovered();
            }
        }
    }
}
