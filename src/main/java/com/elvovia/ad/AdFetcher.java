package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Picks one of the stored ads that may be shown for a slot and format, and keeps the frequency
 * cap of the ads it handed out.
 */
final class AdFetcher implements AdContentLoader {
    private final AdRepository storage;
    private final AdShowCondition condition;
    private final TaskQueue worker;
    private final AtomicReference<MediaConfig> mediaConfigRef;
    private final MutableMetaData metaData;
    private final Random random;
    private final Map<String, AdResponse> chosenAds = new ConcurrentHashMap<>();

    AdFetcher(AdRepository storage, AdShowCondition condition, TaskQueue worker,
              AtomicReference<MediaConfig> mediaConfigRef, AtomicReference<AdRequest> requestRef,
              MutableMetaData metaData, Random random) {
        this.storage = storage;
        this.condition = condition;
        this.worker = worker;
        this.mediaConfigRef = mediaConfigRef;
        this.metaData = metaData;
        this.random = random;
    }

    @Override
    public Either<FiveAdListener.ErrorCode, AdResponse> selectToShow(FiveAdFormat format, String slotId) {
        FiveAdListener.ErrorCode error = condition.validateSlot(slotId, format, mediaConfigRef.get());
        if (error != null) {
            return Either.ofLeft(error);
        }
        AdResult<AdResponseList> stored = storage.loadAds();
        if (!stored.success) {
            return Either.ofLeft(stored.errorCode);
        }
        List<AdResponse> eligible = new ArrayList<>();
        for (AdResponse ad : stored.value.responses) {
            // Loading sets the paths of the saved files, which makes the ad ready.
            storage.loadAd(ad);
            if (condition.isEligibleFor(ad, slotId, format)) {
                eligible.add(ad);
            }
        }
        if (eligible.isEmpty()) {
            return Either.ofLeft(FiveAdListener.ErrorCode.NO_CACHED_AD);
        }
        AdResponse ad = eligible.get(random.nextInt(eligible.size()));
        ad.deliveryTypes.adDelivery = ad.movie.path;
        chosenAds.put(ad.id, ad);
        return Either.ofRight(ad);
    }

    /**
     * An ad with a frequency interval may not be shown again before the interval has passed.
     */
    @Override
    public void countStarted(String adId) {
        AdResponse ad = chosenAds.get(adId);
        if (ad == null || ad.frequencyInterval <= 0) {
            return;
        }
        metaData.setNextAllowedTime(ad.frequencyKey, System.currentTimeMillis() + ad.frequencyInterval);
        worker.post(new Runnable() {
            @Override
            public void run() {
                storage.saveMetaData(metaData);
            }
        });
    }

    @Override
    public void countMeasured(String adId) {
        countStarted(adId);
    }
}
