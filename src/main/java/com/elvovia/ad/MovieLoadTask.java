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
        // Only a raw payload with HTTP 200 succeeds. A raw payload with another status maps to
        // INTERNAL_ERROR, and a non-raw one to NETWORK_ERROR.
        final AdResult ad = streamResult.isRaw ? (
                (streamResult.code == HttpStatus.OK) ? AdResult.success(streamResult.getBody()) : AdResult.error(FiveAdListener.ErrorCode.INTERNAL_ERROR)
        ) : AdResult.error(FiveAdListener.ErrorCode.NETWORK_ERROR);
        if (!ad.success) {
            result = AdResult2.error(ad.errorCode);
            return;
        }
        AdResult partResult = loader.adStorage.saveAdPart(this.ad, part, (byte[])ad.value);
        if (!partResult.success) {
            result = AdResult2.error(partResult.errorCode);
            return;
        }
        // Set only after the bytes were stored.
        part.saved = true;
        result = AdResult2.success();
    }
}
