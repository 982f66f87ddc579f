package com.elvovia.ad;

import android.support.annotation.NonNull;

/**
 * Storage for ads, their parts, shared resource files, slot config and requests. Most calls report
 * through AdResult2 or AdResult, and the has methods return a boolean.
 */
interface AdRepository {
    /*
     * general resource
     */
    AdResult2 loadResource(AdResponse.ResourceFile resFile);

    AdResult2 saveResource(AdResponse.ResourceFile resFile, byte[] bodyBuffer);

    boolean hasResource(AdResponse.ResourceFile resFile);

    String getResourcePath(AdResponse.ResourceFile resFile);

    /*
     * ad
     */
    AdResult2 loadAd(AdResponse ad);

    boolean hasAd(AdResponse ad);

    AdResult2 saveAd(AdResponse ad);

    void deleteAd(AdResponse ad);

    void evictAd(AdResponse ad);

    /*
     * ad part
     */
    AdResult2 loadAdPart(AdResponse ad, AdResponse.AdPart part);

    AdResult2 saveAdPart(AdResponse ad, AdResponse.AdPart part, byte[] bodyBuffer);

    boolean hasAdPart(AdResponse ad, AdResponse.AdPart part);

    String getAdPartPath(AdResponse ad, AdResponse.AdPart part);

    /*
     * slot config
     */
    AdResult2 saveMetaData(MutableMetaData metaData);

    AdResult2 saveSlotConfig(MediaConfig mediaConfig);

    /*
     * ad request
     */
    AdResult2 saveUserConfig(@NonNull AdRequest request);

    /*
     * repository utils
     */
    AdResult2 clearAll();

    AdResult2 createStorageDir();

    AdResult<String> loadSlotConfig();

    AdResult<String> loadUserConfig();

    AdResult<AdResponseList> loadAds();

    AdResult<String> loadMetaData();
}
