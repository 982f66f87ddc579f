package com.elvovia.ad;

/**
 * Runs each load through AdCache, keyed by the file's storage path, and returns the task's result.
 */
final class CachingAdLoader implements AdLoader {
    final AdRepository adStorage;
    final ResourceStore resourceStore;
    private final AdCache cache;

    public CachingAdLoader(AdRepository adStorage, ResourceStore resourceStore, AdCache cache) {
        this.adStorage = adStorage;
        this.resourceStore = resourceStore;
        this.cache = cache;
    }

    abstract class LoadTask implements Runnable {
        /**
         * Stays INTERNAL_ERROR if run never executes.
         */
        AdResult2 result = AdResult2.error(FiveAdListener.ErrorCode.INTERNAL_ERROR);

        public LoadTask() {
        }
    }

    @Override
    public final AdResult2 loadMovie(AdResponse ad, AdResponse.AdPart ap) {
        String filename = adStorage.getAdPartPath(ad, ap);
        MovieLoadTask doLoad = new MovieLoadTask(this, ad, ap);
        cache.load(filename, doLoad);
        // Read as soon as cache.load returns; if the task has not run by then, the caller gets the
        // default error.
        return doLoad.result;
    }

    @Override
    public final AdResult2 loadResource(AdResponse.ResourceFile rf) {
        String filename = adStorage.getResourcePath(rf);
        ResourceLoadTask doLoad = new ResourceLoadTask(this, rf);
        cache.load(filename, doLoad);
        return doLoad.result;
    }
}
