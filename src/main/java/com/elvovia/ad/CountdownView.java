/*
 * Shows a countdown made of a ProgressRingView that fills the frame and a centred one-line label
 * with the whole seconds left. updateProgress passes the same elapsed and total values to both.
 * The label's text height is a fraction of the view height, and that fraction is picked once from
 * the total duration.
 */
package com.elvovia.ad;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

final class CountdownView extends FrameLayout implements Updatable {
    private final ProgressRingView ring;
    private final TextView countdownText;
    private final float textScale;

    public CountdownView(Context context, AdResponse.Content.CountdownStyle style, int totalDuration) {
        super(context);
        ring = new ProgressRingView(context, style);
        addView(ring, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        countdownText = new TextView(context);
        LayoutParams textLayout =
                new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // This first size uses a fixed factor of 0.8; onSizeChanged sets it again from the
        // laid-out height and textScale.
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * 0.8f);
        countdownText.setTextColor(ViewUtil.toColor(style.textColor));
        countdownText.setSingleLine();
        addView(countdownText, textLayout);
        // updateProgress divides by 1000, so a total of 100000 or more can show three digits and
        // gets 0.5. A total from 10000 to 99999 gets 0.65, and anything shorter gets 0.8.
        if (totalDuration >= 100000) {
            textScale = 0.5f;
        } else if (totalDuration >= 10000) {
            textScale = 0.65f;
        } else {
            textScale = 0.8f;
        }
    }

    @Override
    public final void updateProgress(int elapsed, int total) {
        // Integer division truncates, so total 15000 with 2500 elapsed shows 12.
        countdownText.setText(String.format(Locale.ENGLISH, "%d", (total - elapsed) / 1000));
        ring.updateProgress(elapsed, total);
        invalidate();
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, a height of 60 px with scale 0.65 gives 39 px text.
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * textScale);
    }
}
