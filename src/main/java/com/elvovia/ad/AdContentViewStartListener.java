/*
 * On player start, removes the snapshot image and clears the pending and paused flags, then
 * branches on whether this is the view's first start. The first start moves the controller from
 * LOADED to SHOWING and stamps the impression time. It then sends the IMPRESSION event, updates
 * frequency counts and triggers start tracking. Any later start only tells the view's
 * AdContentListener that content is ready.
 */
package com.elvovia.ad;

import java.util.Map;

final class AdContentViewStartListener implements VideoPlayerView.StartListener {
    final AdContentView contentView;

    AdContentViewStartListener(AdContentView contentView) {
        this.contentView = contentView;
    }

    @Override
    public final void onStart() {

        // unconditionally set values, without lock.
        ViewUtil.removeFromParent(contentView.imageView);
        contentView.imageView = null;
        contentView.isStartPending = false;
        contentView.paused = false;

        // If it's an initial show of the content view, run the presenter's start handling.
        // Otherwise fire AdContentListener.
        if (contentView.isInitialShow) {
            final AdController presenter = contentView.presenter;
            // The labeled block lets the invalid-state branch skip impression handling yet still
            // reach the line that clears isInitialShow, so a failed first start is never treated
            // as initial again.
            handleStart:
            {
                synchronized (presenter.lock) {
                    // The check and the transition share one synchronized block, so only one start
                    // moves LOADED to SHOWING. Any other state, such as SHOWING already, reports
                    // INVALID_STATE at position 0.
                    if (presenter.state != FiveAdState.LOADED) {
                        presenter.reportError(FiveAdListener.ErrorCode.INVALID_STATE, 0, null);
                        break handleStart;
                    }
                    presenter.state = FiveAdState.SHOWING;
                }
                SizedAd sizedAd = presenter.sizedAdRef.get();
                if (sizedAd == null) {
                    presenter.reportError(
                            FiveAdListener.ErrorCode.INTERNAL_ERROR,
                            0,
                            AdController.TAG + ": sizedAd is null on onStart()");
                } else {
                    // Stamped before the event is sent, so the IMPRESSION event and every later
                    // event for this ad carry the same impression time.
                    sizedAd.impressionTimestampMs = System.currentTimeMillis();
                    final AdResponse.Measurement measurement = sizedAd.ad.measurement;
                    // The flag is true only when the measurement's condition trigger is
                    // IMPRESSION; a null measurement or condition gives false.
                    final Map<String, String> params = presenter.getMeasurementParams(
                            measurement,
                            measurement != null
                                    && measurement.condition != null
                                    && measurement.condition.trigger == AdResponse.Measurement.Trigger.IMPRESSION);
                    presenter.adEvents.sendEvent(
                            sizedAd.ad,
                            sizedAd.adFormat,
                            presenter.sessionId,
                            presenter.contentId,
                            sizedAd.impressionTimestampMs,
                            presenter.viewCount.get(),
                            0,
                            EventType.IMPRESSION,
                            presenter.getTrackingContext(),
                            params);
                    presenter.notifyAdAction(AdResponse.AdAction.IMPRESSION);
                    // Frequency counting and the flush apply only to non-content-delivery ads. An
                    // ad with a measurement counts as measured; otherwise it counts as started
                    // only when countTiming is START. The flush runs in every case.
                    if (!sizedAd.isContentDelivery) {
                        if (measurement != null) {
                            presenter.frequencyCounter.countMeasured(sizedAd.ad.id);
                        } else if (sizedAd.ad.countTiming == CountTiming.START) {
                            presenter.frequencyCounter.countStarted(sizedAd.ad.id);
                        }
                        presenter.adEvents.flush();
                    }
                    final AdEventNotifier adEventNotifier = presenter.adEventNotifierRef.get();
                    if (adEventNotifier != null) {
                        adEventNotifier.notifyStart();
                    }
                    // Start tracking runs only when AdEvents is READY and the ad defines a start
                    // event. Impression timing posts a start-event task unless one already exists;
                    // any other timing sends AD_EVT_START at once with no position.
                    if (AdEvents.getState() == AdEventsState.READY
                            && sizedAd.ad.eventTracking != null
                            && sizedAd.ad.eventTracking.start != null) {
                        if (sizedAd.ad.eventTracking.start.timing == AdResponse.EventTiming.Impression) {
                            if (presenter.startEventTask == null) {
                                presenter.handler.post(presenter.createStartEventTask());
                            }
                        } else {
                            presenter.notifyEvent(AdEvents.AdEventType.AD_EVT_START, null);
                        }
                    }
                }
            }
            contentView.isInitialShow = false;
            return;
        }

        // Reached only on starts after the first, such as replays; nothing happens if no listener
        // is set.
        final AdContentView.AdContentListener listener = contentView.listenerRef.get();
        if (listener != null) {
            listener.onAdContentReady(contentView);
        }
    }
}
