/*
 * Pairs an ad response with the format it is shown in and the pixel geometry used to place it: the
 * ad unit size, the movie area inside the unit, the movie size and the crop area of the movie.
 * getCropArea picks the crop area for this object's format out of a FormatAds, and getDeliveryType
 * chooses between the ad's two delivery type strings.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

class SizedAd {

    /**
     * isContentDelivery is fixed to false here, and as a final field it cannot change, so
     * getDeliveryType returns adDelivery for every instance.
     */
    SizedAd(AdResponse ad, FiveAdFormat adFormat, SizePx adUnitSizePx, AreaPx movieUnitAreaPx, SizePx movieSizePx, AreaPx cropAreaOfMoviePx) {
        this.ad = ad;
        this.adFormat = adFormat;
        this.adUnitSize = adUnitSizePx;
        this.movieUnitArea = movieUnitAreaPx;
        this.movieSize = movieSizePx;
        this.cropAreaOfMovie = cropAreaOfMoviePx;
        this.isContentDelivery = false;
    }

    /**
     * Returns null for a null formatAds, for a format whose entry is missing, and for a format
     * outside the six cases; adFormat must be non-null, since switching on a null enum throws
     * NullPointerException.
     */
    @Nullable
    public final AdResponse.FormatAds.CropArea getCropArea(@Nullable AdResponse.FormatAds formatAds) {
        if (formatAds == null) {
            return null;
        }
        switch (adFormat) {
            case INTERSTITIAL_LANDSCAPE: {
                if (formatAds.interstitialLandscape != null) {
                    return formatAds.interstitialLandscape.cropArea;
                } else {
                    return null;
                }
            }
            case INTERSTITIAL_PORTRAIT: {
                if (formatAds.interstitialPortrait != null) {
                    return formatAds.interstitialPortrait.cropArea;
                } else {
                    return null;
                }
            }
            case IN_FEED: {
                if (formatAds.inFeed != null) {
                    return formatAds.inFeed.cropArea;
                } else {
                    return null;
                }
            }
            case BOUNCE: {
                if (formatAds.bounce != null) {
                    return formatAds.bounce.cropArea;
                } else {
                    return null;
                }
            }
            case W320_H180: {
                if (formatAds.w320H180 != null) {
                    return formatAds.w320H180.cropArea;
                } else {
                    return null;
                }
            }
            case W300_H250: {
                if (formatAds.w300H250 != null) {
                    return formatAds.w300H250.cropArea;
                } else {
                    return null;
                }
            }
        }
        // Reached for any format value that has no case above.
        return null;
    }

    final AdResponse ad;
    final FiveAdFormat adFormat;

    /**
     * The geometry fields stay mutable, unlike ad and adFormat, so they can be reassigned after
     * construction.
     */
    SizePx adUnitSize;
    AreaPx movieUnitArea;
    SizePx movieSize;
    AreaPx cropAreaOfMovie;

    final boolean isContentDelivery;

    /**
     * Zero until assigned; toString reports it as is.
     */
    long impressionTimestampMs = 0;


    /**
     * Reads from ad.deliveryTypes, so ad and its deliveryTypes must be non-null.
     */
    public final String getDeliveryType() {
        return isContentDelivery ? ad.deliveryTypes.contentDelivery : ad.deliveryTypes.adDelivery;
    }

    @Override
    public String toString() {
        //noinspection StringBufferReplaceableByString
        StringBuilder sb = new StringBuilder();
        // The labels below carry a Px suffix that the field names lack.
        sb.append("SizedAd");
        sb.append("{");
        sb.append("ad=").append(ad);
        sb.append(", adFormat=").append(adFormat);
        sb.append(", adUnitSizePx=").append(adUnitSize);
        sb.append(", movieUnitAreaPx=").append(movieUnitArea);
        sb.append(", movieSizePx=").append(movieSize);
        sb.append(", cropAreaOfMoviePx=").append(cropAreaOfMovie);
        sb.append(", isContentDelivery=").append(isContentDelivery);
        sb.append(", impressionTimestampMs=").append(impressionTimestampMs);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Immutable width and height in pixels.
     */
    final static class SizePx {
        SizePx(int width, int height) {
            this.width = width;
            this.height = height;
        }

        final int width;
        final int height;

        @Override
        public final String toString() {
            final StringBuilder sb = new StringBuilder("SizePx{");
            sb.append("width=").append(width);
            sb.append(", height=").append(height);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Immutable rectangle: left and top offsets plus width and height in pixels; toString labels
     * the offsets x and y.
     */
    final static class AreaPx {
        AreaPx(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        final int left;
        final int top;
        final int width;
        final int height;

        @Override
        public final String toString() {
            final StringBuilder sb = new StringBuilder("AreaPx{");
            sb.append("x=").append(left);
            sb.append(", y=").append(top);
            sb.append(", width=").append(width);
            sb.append(", height=").append(height);
            sb.append('}');
            return sb.toString();
        }
    }

    private static String TAG = "com.elvovia.ad.bz";
}
