/*
 * Draws a horizontal progress bar from two images: a background stretched over the whole view and
 * a progress image whose width grows with elapsed over total. If either image view comes back
 * null, no children are added and updates do nothing.
 */
package com.elvovia.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class ImagePairView extends FrameLayout implements Updatable {
    private final AdResponse.Content.ProgressImages imageConfig;
    private final ImageView backgroundView;
    private final ImageView progressView;

    public ImagePairView(Context context, AdResponse.Content.ProgressImages config) {
        super(context);
        imageConfig = config;
        backgroundView =
                ViewUtil.createImageView(
                        context,
                        imageConfig.backgroundImage);
        progressView =
                ViewUtil.createImageView(
                        context,
                        imageConfig.progressImage);
        if (backgroundView == null || progressView == null) {
            return;
        }
        // FIT_XY stretches each image to whatever width and height its view has, so the progress
        // image squeezes rather than crops.
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        progressView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backgroundView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The progress image starts at width 0, so it stays hidden until the first update.
        addView(progressView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public final void updateProgress(int elapsed, int total) {
        // Without both images the constructor added no children, so there is nothing to resize.
        if (backgroundView == null || progressView == null) {
            return;
        }
        ViewGroup.LayoutParams lp = progressView.getLayoutParams();
        // Multiplying before dividing keeps the fraction; a width of 300 with 2000 of 8000 elapsed
        // gives 75.
        lp.width = getWidth() * elapsed / total;
        progressView.setLayoutParams(lp);
    }
}
