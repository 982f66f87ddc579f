package com.elvovia.ad;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ContentManager {
    final AtomicReference<MediaConfig> mediaConfigRef;
    final Context context;
    final AdContentLoader adContentLoader;
    final AdManager adManager;
    final AdRequestBuilder adRequestBuilder;
    final ResourceStore resourceStore;

    ContentManager(AtomicReference<MediaConfig> mediaConfigRef, Context context,
                   AdContentLoader adContentLoader, AdManager adManager,
                   AdRequestBuilder adRequestBuilder, ResourceStore resourceStore) {
        this.mediaConfigRef = mediaConfigRef;
        this.context = context;
        this.adContentLoader = adContentLoader;
        this.adManager = adManager;
        this.adRequestBuilder = adRequestBuilder;
        this.resourceStore = resourceStore;
    }
}
