package com.elvovia.ad;

import android.support.annotation.NonNull;

/**
 * Storage for ads, their parts, shared resource files, slot config and requests. Most calls report
 * through RepositoryResult or AdResult, and the remove methods return a boolean.
 */
interface AdRepository {
    /*
     * general resource
     */
    RepositoryResult loadResource(AdResponse.ResourceFile resFile);

    RepositoryResult saveResource(AdResponse.ResourceFile resFile, byte[] bodyBuffer);

    boolean removeResource(AdResponse.ResourceFile resFile);

    String getResourcePath(AdResponse.ResourceFile resFile);

    /*
     * ad
     */
    RepositoryResult loadAd(AdResponse ad);

    boolean removeAd(AdResponse ad);

    RepositoryResult getAdTask(AdResponse ad);

    void updateAd(AdResponse ad);

    void evictAd(AdResponse ad);

    /*
     * ad part
     */
    RepositoryResult loadAdPart(AdResponse ad, AdResponse.AdPart part);

    RepositoryResult saveAdPart(AdResponse ad, AdResponse.AdPart part, byte[] bodyBuffer);

    boolean removeAdPart(AdResponse ad, AdResponse.AdPart part);

    String getAdPartPath(AdResponse ad, AdResponse.AdPart part);

    /*
     * slot config
     */
    RepositoryResult loadConfig(MutableMetaData metaData);

    RepositoryResult saveSlotConfig(MediaConfig mediaConfig);

    /*
     * ad request
     */
    RepositoryResult loadRequest(@NonNull AdRequest request);

    /*
     * repository utils
     */
    RepositoryResult clearAll();

    RepositoryResult loadAll();

    AdResult<String> listKeys();

    AdResult<String> listAdIds();

    AdResult<AdResponseList> listAds();

    AdResult<String> listSlotIds();
}
