/*
 * Fetches one ad movie part for CachingAdLoader. It reuses the stored copy when storage has one;
 * otherwise it downloads the part's URL through ResourceStore, saves the bytes and marks the part
 * saved. Every outcome is written to the inherited result field.
 */
package com.elvovia.ad;

final class MovieLoadTask extends CachingAdLoader.LoadTask {
    final CachingAdLoader loader;
    final AdResponse ad;
    final AdResponse.AdPart part;

    MovieLoadTask(CachingAdLoader loader, AdResponse ad, AdResponse.AdPart part) {
        loader.super();
        this.loader = loader;
        this.ad = ad;
        this.part = part;
    }

    @Override
    public final void run() {
        // When hasAdPart returns true, the part is loaded from storage instead of downloaded.
        if (loader.adStorage.hasAdPart(ad, part)) {
            result = loader.adStorage.loadAdPart(ad, part);
            return;
        }
        final ContentPayload streamResult = loader.resourceStore.load(part.url);
        // A raw payload with HTTP OK yields the body; raw with any other status becomes
        // INTERNAL_ERROR, and a non-raw payload becomes NETWORK_ERROR.
        final AdResult<byte[]> download = streamResult.isRaw ? (
                (streamResult.code == HttpStatus.OK) ? AdResult.success(streamResult.getBody()) : AdResult.error(FiveAdListener.ErrorCode.INTERNAL_ERROR)
        ) : AdResult.error(FiveAdListener.ErrorCode.NETWORK_ERROR);
        if (!download.success) {
            result = AdResult2.error(download.errorCode);
            return;
        }
        AdResult2 partResult = loader.adStorage.saveAdPart(ad, part, download.value);
        if (!partResult.success) {
            result = AdResult2.error(partResult.errorCode);
            return;
        }
        part.saved = true;
        result = AdResult2.success();
    }
}
