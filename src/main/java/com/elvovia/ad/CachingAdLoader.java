/*
 * Loads ad movie parts and resource files by handing a load task to AdCache under the storage path
 * that AdRepository gives for the item. Each task writes its outcome into its result field, and
 * the loader returns that field as soon as cache.load comes back, so the task must have run by
 * then.
 */
package com.elvovia.ad;

final class CachingAdLoader implements AdLoader {
    final AdRepository adStorage;
    final ResourceStore resourceStore;
    private final AdCache cache;

    public CachingAdLoader(AdRepository adStorage, ResourceStore resourceStore, AdCache cache) {
        this.adStorage = adStorage;
        this.resourceStore = resourceStore;
        this.cache = cache;
    }

    /**
     * Inner class, so subclasses in other files must call loader.super(); result starts as
     * INTERNAL_ERROR and stays so if run() never assigns it.
     */
    abstract class LoadTask implements Runnable {
        AdResult2 result = AdResult2.error(FiveAdListener.ErrorCode.INTERNAL_ERROR);

        public LoadTask() {
        }
    }

    @Override
    public final AdResult2 loadMovie(AdResponse ad, AdResponse.AdPart part) {
        String filename = adStorage.getAdPartPath(ad, part);
        MovieLoadTask task = new MovieLoadTask(this, ad, part);
        cache.load(filename, task);
        return task.result;
    }

    @Override
    public final AdResult2 loadResource(AdResponse.ResourceFile resource) {
        String filename = adStorage.getResourcePath(resource);
        ResourceLoadTask task = new ResourceLoadTask(this, resource);
        cache.load(filename, task);
        return task.result;
    }
}
