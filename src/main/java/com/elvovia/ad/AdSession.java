/*
 * Downloads the ads in two stages on separate queues. retry() posts the fetch to workerA, which
 * loads the ads address, stores and publishes the media config, and saves each ad. For each ad
 * that storage accepts, it posts a download of the ad's movies and resources to workerB. A network
 * error in either stage goes through onNetworkError, which writes the shared networkError
 * reference and pauses all three queues. workerC is only ever paused by this class, never posted
 * to.
 */
package com.elvovia.ad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Fetches the ads from the ad server into storage: the media config, each ad's response, then
 * its movie and resources. A network error is recorded and pauses the queues until
 * AdComponents' receiver sees a connection again.
 */
final class AdSession implements AdManager {
    private final AdRequestBuilder adDownloader;
    private final AdResponseParser jsonParser;
    private final AdRepository storage;
    private final AtomicReference<MediaConfig> mediaConfigRef;
    private final ResourceStore resourceStore;
    private final AdLoader adSaver;
    private final TaskQueue workerA;
    private final TaskQueue workerB;
    private final TaskQueue workerC;
    private final AtomicReference<FiveAdListener.ErrorCode> networkError;

    AdSession(AdRequestBuilder adDownloader, AdResponseParser jsonParser, AdRepository storage,
              AdContentLoader adFetcher, AdShowCondition showCondition,
              AtomicReference<MediaConfig> mediaConfigRef, AtomicReference<AdRequest> userConfigRef,
              MutableMetaData metaData, ResourceStore resourceStore, AdLoader adSaver,
              TaskQueue workerA, TaskQueue workerB, TaskQueue workerC,
              AtomicReference<FiveAdListener.ErrorCode> networkError) {
        this.adDownloader = adDownloader;
        this.jsonParser = jsonParser;
        this.storage = storage;
        this.mediaConfigRef = mediaConfigRef;
        this.resourceStore = resourceStore;
        this.adSaver = adSaver;
        this.workerA = workerA;
        this.workerB = workerB;
        this.workerC = workerC;
        this.networkError = networkError;
    }

    @Override
    public void retry() {
        workerA.post(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        });
    }

    private void fetch() {
        ContentPayload payload = resourceStore.load(adDownloader.adsUrl());
        // A payload that is not raw counts as a network failure and pauses the queues before any
        // parsing, so the stored config and ads stay as they were.
        if (!payload.isRaw) {
            onNetworkError();
            return;
        }
        try {
            JSONObject response = new JSONObject(new String(payload.getBody(), TextEncoding.CHARSET));
            // A missing or malformed mediaConfig throws here before anything is saved. The config
            // is saved to storage before it is published through mediaConfigRef.
            MediaConfig mediaConfig = new MediaConfig(response.getJSONObject("mediaConfig").toString());
            storage.saveSlotConfig(mediaConfig);
            mediaConfigRef.set(mediaConfig);
            JSONArray ads = response.getJSONArray("ads");
            // Ads are handled in array order. A JSONException on ad i leaves ads 0 to i-1 saved
            // with their downloads already posted, and skips the rest.
            for (int i = 0; i < ads.length(); i++) {
                AdResponse ad = jsonParser.parse(ads.getJSONObject(i).toString());
                // Only an ad that storage reports as saved gets its files downloaded.
                if (storage.saveAd(ad).success) {
                    download(ad);
                }
            }
        } catch (JSONException e) {
            // an answer that is not the ads' JSON leaves the stored ads as they are.
        }
    }

    private void download(final AdResponse ad) {
        // Each ad gets one workerB task that loads every part's movie and then every resource
        // file. A network error does not end the loop, so the same ad's later files are still
        // attempted.
        workerB.post(new Runnable() {
            @Override
            public void run() {
                for (AdResponse.AdPart part : ad.getAdParts()) {
                    check(adSaver.loadMovie(ad, part));
                }
                for (AdResponse.ResourceFile resource : ad.getResourceFiles()) {
                    check(adSaver.loadResource(resource));
                }
            }
        });
    }

    private void check(AdResult2 result) {
        // Only NETWORK_ERROR reacts here; any other error code in the result is ignored.
        if (result.errorCode == FiveAdListener.ErrorCode.NETWORK_ERROR) {
            onNetworkError();
        }
    }

    private void onNetworkError() {
        // The error is set before the three pauses.
        networkError.set(FiveAdListener.ErrorCode.NETWORK_ERROR);
        workerA.pause();
        workerB.pause();
        workerC.pause();
    }
}
