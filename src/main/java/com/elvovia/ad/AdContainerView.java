/*
 * Hosts an ad's view in a frame and sizes itself from that ad's aspect ratio. Before it is
 * attached to a window it reports a size worked out from the configured width and the ad's
 * widthToHeight; once attached it reports its real laid-out size. During measuring, a missing
 * dimension is filled from the other one through the ad's ratio, and the ad is then told to fit
 * its inner view into the final size.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

class AdContainerView extends FrameLayout {
    protected final BaseAd ad;
    protected final int logicalWidth;
    private boolean attached = false;

    /**
     * This constructor always throws after calling super, so only the package constructor below
     * gives a usable instance.
     */
    public AdContainerView(@NonNull Context context) {
        super(context);
        throw new IllegalArgumentException("please use other constructor.");
    }

    AdContainerView(@NonNull Context context, BaseAd ad, int logicalWidth) {
        super(context);
        this.ad = ad;
        // A width of zero falls back to 320 dp converted to pixels; any other value is kept as
        // given and is compared later with real view widths.
        this.logicalWidth =
                (logicalWidth == 0) ? AppInfo.getInstance().device.display.dpToPx(320) : logicalWidth;
        // The ad view is the only child added here; its layout params are replaced later by
        // ad.resizeView in onMeasure.
        addView(this.ad.getAdView());
    }

    public int getLogicalHeight() {
        // Nothing shown here resets attached, so once the view has been attached it always reports
        // its real size.
        if (attached) {
            return getHeight();
        } else {
            // BaseAd.widthToHeight returns 0 unless the ad is LOADED or SHOWING and has a custom
            // layout, so an unloaded ad reports a height of 0.
            return ad.widthToHeight(logicalWidth);
        }
    }

    public int getLogicalWidth() {
        if (attached) {
            return getWidth();
        } else {
            return logicalWidth;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no constraint in either direction, the size is exactly logicalWidth by the ratio
        // height; a 320x180 layout with logicalWidth 640 gives 640x360.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(logicalWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(
                            ad.widthToHeight(logicalWidth), MeasureSpec.EXACTLY);
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Only the width is free, so it is worked out from the given height; a height of 360
            // with a 320x180 layout gives 360*320/180 = 640.
            widthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(
                            ad.heightToWidth(MeasureSpec.getSize(heightMeasureSpec)),
                            MeasureSpec.EXACTLY);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(
                            ad.widthToHeight(MeasureSpec.getSize(widthMeasureSpec)),
                            MeasureSpec.EXACTLY);
        }
        // This runs before super.onMeasure so that the child is measured with the layout params
        // that resizeView has just set.
        ad.resizeView(
                MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
