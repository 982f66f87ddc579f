/*
 * Groups static view helpers: detaching a view, parsing colour strings, building image views from
 * saved files, visibility checks and a fade-in animation. removeFromParent and parseColor only
 * forward to removeView and toColor.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

final class ViewUtil {
    /**
     * Translucent black behind an interstitial.
     */
    static final int backgroundColor = 0xCC000000;

    static void removeView(View view) {
        // A null view, or one whose parent is not a ViewGroup (including a detached view), is left
        // alone.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    static void removeFromParent(View view) {
        removeView(view);
    }

    /**
     * #RRGGBB or #AARRGGBB.
     */
    static int toColor(String color) {
        // Unknown colour strings throw IllegalArgumentException; the colour names Android knows
        // are also accepted.
        return Color.parseColor(color);
    }

    static int parseColor(String color) {
        return toColor(color);
    }

    /**
     * An ImageView of the saved file, or null when it cannot be decoded.
     */
    static ImageView createImageView(Context context, AdResponse.ResourceFile file) {
        // Decodes the whole file at full size with no sampling; a missing or undecodable file
        // gives null.
        Bitmap bitmap = BitmapFactory.decodeFile(file.path);
        if (bitmap == null) {
            return null;
        }
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        return view;
    }

    /**
     * Shown on a screen that is on.
     */
    static boolean isVisible(Context context, View view) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isShown requires the view and all its ancestors to be visible and attached, and
        // isInteractive is false while the screen is off.
        return view.isShown() && power.isInteractive();
    }

    static boolean isHalfVisible(View view, Rect visibleRect, int areaThreshold) {
        // The threshold is an absolute pixel area compared with the on-screen part, which must be
        // strictly larger. For example, 300x100 on screen against 30000 gives false.
        return view.getGlobalVisibleRect(visibleRect)
                && visibleRect.width() * visibleRect.height() > areaThreshold;
    }

    /**
     * A fade-in of the configured length, or null for none.
     */
    static Animation createAnimation(AdResponse.AdConfig.AnimationConfig config) {
        // A duration of 0 means no animation; any other value fades from transparent to opaque
        // over that many milliseconds.
        if (config.duration == 0) {
            return null;
        }
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(config.duration);
        return animation;
    }
}
