/*
 * Draws a circular progress dial: a filled circle with a remaining arc and a progress arc on top,
 * inset 5 px from the view's edges. updateProgress stores the values and asks for a redraw, and
 * onSizeChanged works out the bounds again from the real size.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class ProgressRingView extends View implements Updatable {
    private final Paint remainingPaint;
    private final Paint progressPaint;
    private final Paint backgroundPaint;
    /**
     * Starting at 1 of 1 gives a nonzero divisor, so a draw before the first update shows a full
     * progress ring and no remaining arc.
     */
    private int elapsed = 1;
    private int total = 1;
    private RectF bounds;

    public ProgressRingView(Context context, AdResponse.Content.CountdownStyle style) {
        super(context);
        remainingPaint = new Paint();
        remainingPaint.setColor(ViewUtil.toColor(style.remainingColor));
        // No stroke width is set for this paint, so it uses Paint's default width, unlike the 5 px
        // progress stroke.
        remainingPaint.setStyle(Paint.Style.STROKE);
        progressPaint = new Paint();
        progressPaint.setColor(ViewUtil.toColor(style.progressColor));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(5.0f);
        // This paint keeps the default fill style, so drawOval fills the whole circle.
        backgroundPaint = new Paint();
        backgroundPaint.setColor(ViewUtil.toColor(style.backgroundColor));
        // These bounds are replaced by onSizeChanged once the view has a real size.
        bounds =
                new RectF(
                        5.0f,
                        5.0f,
                        getWidth() - 5.0f,
                        getHeight() - 5.0f);
    }

    @Override
    public final void updateProgress(int elapsed, int total) {
        this.elapsed = elapsed;
        this.total = total;
        invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(bounds, backgroundPaint);
        // Both arcs start at the top, since 270 and -90 degrees are the same angle. The remaining
        // arc runs counter-clockwise and the progress arc clockwise. With 1 of 4 elapsed, progress
        // spans 90 degrees and remaining -270. Integer division truncates both angles.
        canvas.drawArc(
                bounds,
                270f,
                -(360 - elapsed * 360 / total),
                false,
                remainingPaint);
        canvas.drawArc(
                bounds, -90f, elapsed * 360 / total, false, progressPaint);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A 100x100 view gives bounds from 5,5 to 95,95, which keeps the 5 px progress stroke
        // inside the view.
        bounds = new RectF(5.0f, 5.0f, w - 5.0f, h - 5.0f);
        invalidate();
    }
}
