/*
 * Draws a dial for a FuelLog.Rating's difference in a 120-unit square that is scaled and centred
 * to fit the view, with three coloured bands, tick marks and a needle. The constructor fixes the
 * target angle. Attaching sweeps angle from 270 degrees (straight up) to the target, onDraw reads
 * angle on each frame, and detaching cancels the sweep. A null rating draws grey bands and no
 * needle.
 */
package com.lanrarex.fuellog;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class GaugeView extends View {

    /**
     * Canvas angles in degrees, clockwise from the positive x axis. The arc runs from 153 to 387,
     * which is 117 degrees on either side of 270 at the top.
     */
    private static final float START = 153f;
    private static final float SWEEP = 234f;
    /**
     * One colour per third of the sweep, from low to high difference.
     */
    private static final int[] BAND_COLORS = {0xff47866c, 0xff7894c1, 0xffb95161};

    private final MainActivity app;
    /**
     * Null when there is no rating.
     */
    private final Float target;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A square centred on (60, 62) with radius 46, the same pivot and radius used for the needle
     * and its tip dot.
     */
    private final RectF arc = new RectF(14f, 16f, 106f, 108f);
    /**
     * A thin triangle pointing straight up from the pivot; onDraw rotates it into place.
     */
    private final Path needle = new Path();
    private ValueAnimator animation;
    private float angle;

    GaugeView(MainActivity app, FuelLog.Rating rating) {
        super(app);
        this.app = app;
        // Maps a difference of -15%..+15% onto the dial, clamped slightly inside its ends.
        target = rating == null ? null : (float) Math.max(0.025,
                Math.min(0.975, (rating.difference() + 0.15) / 0.3)) * SWEEP + START;
        // Example: a difference of 0.03 gives 0.18 / 0.3 = 0.6 and an angle of 0.6 × 234 + 153 =
        // 293.4, while -0.2 clamps to 0.025, or 158.85. Starting at the target keeps the needle
        // correct when no animation runs.
        angle = target == null ? START : target;
        needle.moveTo(58.2f, 66f);
        needle.lineTo(60f, 27f);
        needle.lineTo(61.8f, 66f);
        needle.close();
        // The dial is treated as decorative and is skipped by accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // When animations are disabled system-wide, the needle stays at the target set in the
        // constructor.
        if (target != null && ValueAnimator.areAnimatorsEnabled()) {
            animation = ValueAnimator.ofFloat(270f, target);
            animation.setDuration(650);
            animation.setInterpolator(new DecelerateInterpolator(1.7f));
            animation.addUpdateListener(value -> {
                angle = (float) value.getAnimatedValue();
                invalidate();
            });
            animation.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animation != null)
            animation.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 240×180 view gives scale 1.5 and offsets of 30 horizontally and 0 vertically.
        float scale = Math.min(getWidth() / 120f, getHeight() / 120f);
        canvas.save();
        canvas.translate((getWidth() - 120f * scale) / 2f, (getHeight() - 120f * scale) / 2f);
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(app.soft);
        canvas.drawCircle(60f, 62f, 53f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
        paint.setColor(app.stroke);
        canvas.drawArc(arc, START, SWEEP, false, paint);
        paint.setStrokeWidth(4f);
        for (int i = 0; i < BAND_COLORS.length; i++) {
            paint.setColor(target == null ? app.stroke : BAND_COLORS[i]);
            // Each band gets a 78-degree third but starts 3 degrees in and spans 72, leaving
            // 6-degree gaps between bands.
            canvas.drawArc(arc, START + i * SWEEP / 3f + 3f, 72f, false, paint);
        }
        paint.setStrokeWidth(1.1f);
        // 17 ticks, 14.625 degrees apart. Every fourth tick is longer, starting at radius 33
        // instead of 36, and is drawn in the muted colour.
        for (int i = 0; i <= 16; i++) {
            double radians = Math.toRadians(START + i * SWEEP / 16f);
            float cosine = (float) Math.cos(radians);
            float sine = (float) Math.sin(radians);
            float length = i % 4 == 0 ? 33f : 36f;
            paint.setColor(i % 4 == 0 ? app.muted : app.stroke);
            canvas.drawLine(60f + cosine * length, 62f + sine * length,
                    60f + cosine * 40f, 62f + sine * 40f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        if (target != null) {
            paint.setColor(app.navy);
            canvas.save();
            // The needle path points at 270, so rotating by angle − 270 about the pivot aims it at
            // angle.
            canvas.rotate(angle - 270f, 60f, 62f);
            canvas.drawPath(needle, paint);
            canvas.restore();
            double radians = Math.toRadians(angle);
            // A navy dot with a surface-coloured ring marks where the needle meets the arc.
            float x = 60f + (float) Math.cos(radians) * 46f;
            float y = 62f + (float) Math.sin(radians) * 46f;
            paint.setColor(app.surface);
            canvas.drawCircle(x, y, 4.3f, paint);
            paint.setColor(app.navy);
            canvas.drawCircle(x, y, 2.9f, paint);
        }
        paint.setColor(app.navy);
        canvas.drawCircle(60f, 62f, 4f, paint);
        paint.setColor(app.surface);
        canvas.drawCircle(60f, 62f, 2.4f, paint);
        // Matches the save before the translate and scale.
        canvas.restore();
    }
}
