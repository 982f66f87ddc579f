/*
 * Handles player errors for an ad view. When the controller has no current view or sized ad, or
 * the ad is not content delivery, the error is reported as internal and handled as a stall.
 * Otherwise a recovery task is scheduled on the controller's handler with a doubling delay, for up
 * to five tries. The controller's recovering flag and recoveryCount are shared with the resume
 * listener, which resets the count once playback resumes.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

final class AdContentViewErrorCallback implements VideoPlayerView.ErrorCallback {
    final AdContentView contentView;

    AdContentViewErrorCallback(@NonNull AdContentView contentView) {
        this.contentView = contentView;
    }

    @Override
    public final void onError(int what, int extra) {

        final AdController presenter = this.contentView.presenter;
        final int position = this.contentView.getPosition();
        final long ts = System.currentTimeMillis();
        final AdContentView cv = presenter.contentViewRef.get();
        final SizedAd sizedAd = presenter.sizedAdRef.get();

        // Recovery needs both the controller's current view and sized ad, and it applies only to
        // content delivery.
        final boolean tryRecovery = (cv != null && sizedAd != null && sizedAd.isContentDelivery);

        if (!tryRecovery) {
            String msg = AdController.TAG + ": what = " + what + ", extra=" + extra;
            presenter.reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, msg);
            presenter.handleStall(cv != null ? cv.getPosition() : 0);
            return;
        }

        // Only one error can start a recovery while one is in flight; errors arriving in the
        // meantime return here. This method itself clears the flag only when it gives up.
        if (!presenter.recovering.compareAndSet(false, true)) {
            return;
        }

        // The value read is from before the increment, so the first error in a sequence gets
        // tryCount 0.
        final int tryCount = presenter.recoveryCount.getAndIncrement();

        if (tryCount < 5) {
            // STALLED is sent once per sequence, on its first try.
            if (tryCount == 0) {
                presenter.adEvents.sendEvent(
                        sizedAd.ad,
                        sizedAd.adFormat,
                        presenter.sessionId,
                        presenter.contentId,
                        sizedAd.impressionTimestampMs,
                        presenter.viewCount.get(),
                        position,EventType.STALLED,
                        presenter.getTrackingContext(),
                        null);
                AdEventNotifier adEventNotifier = presenter.adEventNotifierRef.get();
                if (adEventNotifier != null) {
                    adEventNotifier.notifyStalled();
                }
            }
            // The backoff doubles from 2 s: tryCount 0 gives 2000 ms, 1 gives 4000 ms, 4 gives
            // 32000 ms.
            long delayMs = (long) (Math.pow(2.0, tryCount + 1) * 1000.0);
            presenter.handler.postDelayed(
                    new AdController.RecoveryTask(presenter, cv, tryCount, what, extra, ts), delayMs);

        } else {
            // The sixth error (tryCount 5) stops retrying and reports a network error; the count
            // stays as it is until the resume listener resets it.
            presenter.recovering.set(false);
            presenter.reportError(FiveAdListener.ErrorCode.NETWORK_ERROR, position, null);
        }
    }
}
