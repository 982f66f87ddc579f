/*
 * Declares a content manager built from the shared media config reference, the ad loaders and
 * manager, the request builder and the resource store.
 */
package com.elvovia.ad;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ContentManager {
    ContentManager(AtomicReference<MediaConfig> mediaConfigRef, Context context,
                   AdContentLoader adContentLoader, AdManager adManager,
                   AdRequestBuilder adRequestBuilder, ResourceStore resourceStore) {
    }
}
