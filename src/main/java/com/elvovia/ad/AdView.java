/*
 * Builds and lays out an ad's views. The interstitial constructor adds one content view and places
 * this view in the container. setContent stores the content view, ad and listeners that
 * setCustomLayout reads, so it has to run first. setCustomLayout makes one child per layer, tagged
 * with that layer, and onLayout then hands sizing to relayout, which scales each tag's rectangle
 * to this view.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Shows an ad's views: for an interstitial its content view at the movie's place, for a custom
 * layout one view per layer, placed by the layer's rectangle scaled to this view.
 */
class AdView extends FrameLayout {
    /**
     * Holds the gravity last passed to relayout, which onLayout passes back on each later pass.
     */
    static final class ViewConfig {
        int gravity = Gravity.CENTER;

        int getGravity() {
            return gravity;
        }
    }

    final ViewConfig viewConfig = new ViewConfig();
    /**
     * When non-null, onLayout uses the scaled layer layout instead of FrameLayout's own layout.
     */
    @Nullable
    AdResponse.Content.CustomLayout customLayout;
    /**
     * Serves as the view of a MOVIE layer and as the source of getPosition.
     */
    @Nullable
    AdContentView contentView;
    private AdResponse ad;
    @Nullable
    private InteractionEvents.Listener interactionListener;
    private AdEventListener eventListener;

    interface AdEventListener {
        void onAction(AdResponse.Content.Action action, int position);
    }

    public AdView(Context context) {
        super(context);
    }

    /**
     * The interstitial's view: the content view at the movie size, itself at the movie's area of
     * the container, and the HTML prompt in the anchor when one is given.
     */
    AdView(Context context, SizedAd sized, @Nullable FrameLayout promptAnchor, FrameLayout container,
           AdController controller) {
        super(context);
        contentView = new AdContentView(context, sized, controller);
        // The content view keeps the movie's pixel size and is centred in this view, which takes
        // the whole unit area. For example, a 320x180 movie in a 400x300 area sits 40 px from the
        // left and 60 px from the top.
        addView(contentView, new LayoutParams(sized.movieSize.width, sized.movieSize.height, Gravity.CENTER));
        LayoutParams params = new LayoutParams(sized.movieUnitArea.width, sized.movieUnitArea.height);
        params.leftMargin = sized.movieUnitArea.left;
        params.topMargin = sized.movieUnitArea.top;
        // This view adds itself to the container, placed by the unit area's left and top margins.
        container.addView(this, params);
        // The prompt WebView exists only when an anchor is given, and its HTML comes from the
        // controller's prompt config.
        if (promptAnchor != null) {
            WebView prompt = new WebView(context);
            prompt.loadData(controller.getConfig().promptConfig.html, "text/html", "UTF-8");
            promptAnchor.addView(prompt);
        }
    }

    /**
     * Call this before setCustomLayout, which reads the ad, the content view and both listeners
     * stored here.
     */
    void setContent(AdContentView cv, AdResponse ad, @Nullable InteractionEvents.Listener interactionListener,
                    AdEventListener eventListener, @Nullable View unused) {
        this.contentView = cv;
        this.ad = ad;
        this.interactionListener = interactionListener;
        this.eventListener = eventListener;
    }

    void setCustomLayout(AdResponse.Content.CustomLayout layout) {
        customLayout = layout;
        // Existing children are removed first, so a second call replaces the layers rather than
        // adding to them.
        removeAllViews();
        for (AdResponse.Content.Layer layer : layout.layers) {
            View view = createLayerView(layer.element);
            // A layer whose view cannot be built, such as an image that fails to decode or a type
            // with no case, is skipped and takes no space.
            if (view == null) {
                continue;
            }
            final AdResponse.Content.Action action = layer.element.action;
            if (action != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        // The position is read when the click happens, not when the layer was
                        // built.
                        eventListener.onAction(action, getPosition());
                    }
                });
            }
            // relayout casts every child's tag to Layer, so each child added here must carry its
            // layer.
            view.setTag(layer);
            addView(view);
        }
    }

    @Nullable
    private View createLayerView(AdResponse.Content.Element element) {
        switch (element.type) {
            case MOVIE:
                return contentView;
            case IMAGE:
                return ViewUtil.createImageView(getContext(), element.image);
            case COUNTDOWN:
                return new CountdownView(getContext(), element.countdown, ad.duration);
            case PROGRESS_IMAGES:
                return new ImagePairView(getContext(), element.progressImages);
            case HTML:
                WebView web = new WebView(getContext());
                // JavaScript and the bridge are turned on only when an interaction listener was
                // given; otherwise the HTML loads with scripts off.
                if (interactionListener != null) {
                    web.getSettings().setJavaScriptEnabled(true);
                    web.addJavascriptInterface(new InteractionEvents(interactionListener), InteractionEvents.NAME);
                }
                web.loadData(element.html, "text/html", "UTF-8");
                return web;
        }
        return null;
    }

    /**
     * Places each layer at its rectangle scaled to width and height.
     */
    void relayout(int gravity, int width, int height) {
        // The gravity is stored, but the placement below uses only the scaled rectangles.
        viewConfig.gravity = gravity;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            AdResponse.Content.Layer layer = (AdResponse.Content.Layer) child.getTag();
            // Integer maths multiplies before dividing and rounds down. For example, x = 160 in a
            // 320-wide layout drawn 640 wide gives 160*640/320 = 320.
            int left = layer.x * width / customLayout.width;
            int top = layer.y * height / customLayout.height;
            int w = layer.width * width / customLayout.width;
            int h = layer.height * height / customLayout.height;
            // Each child is measured at exactly its scaled size before it is laid out at the
            // scaled position.
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (customLayout == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        // The size passed on is this view's own width and height.
        relayout(viewConfig.getGravity(), right - left, bottom - top);
    }

    int getPosition() {
        // Zero when there is no content view.
        return contentView != null ? contentView.getPosition() : 0;
    }

    /**
     * Releases the player before the views go, so that their removal reports no pause.
     */
    void release() {
        if (contentView != null) {
            contentView.resetState();
        }
        // customLayout stays set, so onLayout still takes the layer path over the now-empty child
        // list.
        removeAllViews();
    }

    /**
     * For example, a 300x250 ad gives 300x250 for every size and area, each area starting at 0,0.
     */
    static SizedAd toSizedAd(AdResponse ad) {
        int width = ad.adSize.width;
        int height = ad.adSize.height;
        return new SizedAd(ad, FiveAdFormat.CUSTOM_LAYOUT,
                new SizedAd.SizePx(width, height),
                new SizedAd.AreaPx(0, 0, width, height),
                new SizedAd.SizePx(width, height),
                new SizedAd.AreaPx(0, 0, width, height));
    }
}
