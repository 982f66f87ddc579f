/*
 * Fetches one ad resource file for CachingAdLoader. It returns the stored copy when one exists;
 * otherwise it downloads resource.url, saves the bytes and sets resource.saved. The outcome is
 * left in the inherited result field for loadResource to return.
 */
package com.elvovia.ad;

final class ResourceLoadTask extends CachingAdLoader.LoadTask {
    final CachingAdLoader loader;
    final AdResponse.ResourceFile resource;

    ResourceLoadTask(CachingAdLoader loader, AdResponse.ResourceFile resource) {
        loader.super();
        this.loader = loader;
        this.resource = resource;
    }

    @Override
    public final void run() {
        // When hasResource returns true, the resource is loaded from storage instead of
        // downloaded.
        if (loader.adStorage.hasResource(resource)) {
            result = loader.adStorage.loadResource(resource);
            return;
        }
        final ContentPayload streamResult = loader.resourceStore.load(resource.url);
        // HTTP OK on a raw payload gives the body; another status gives INTERNAL_ERROR, and a
        // non-raw payload gives NETWORK_ERROR.
        final AdResult<byte[]> download = streamResult.isRaw ? (
                (streamResult.code == HttpStatus.OK) ? AdResult.success(streamResult.getBody()) : AdResult.error(FiveAdListener.ErrorCode.INTERNAL_ERROR)
        ) : AdResult.error(FiveAdListener.ErrorCode.NETWORK_ERROR);
        if (!download.success) {
            result = AdResult2.error(download.errorCode);
            return;
        }
        AdResult2 resourceResult = loader.adStorage.saveResource(resource, download.value);
        // A save failure passes its own error code through, and resource.saved is not set.
        if (!resourceResult.success) {
            result = AdResult2.error(resourceResult.errorCode);
            return;
        }
        resource.saved = true;
        result = AdResult2.success();
    }
}
