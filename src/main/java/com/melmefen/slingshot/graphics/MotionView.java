package com.melmefen.slingshot.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.tabs.Motion;
import com.melmefen.slingshot.util.XKGColors;

/**
 * Quarter-circle gauge of the Motion tab. Its corner, at the bottom left of the view, holds the
 * plus button (radius plusButtonArcRadius). Around it a ring of length maxColorRingRad shows the
 * speed or acceleration: it is coloured from the plus button out to colorRingRad, which Motion
 * sets. Single colour mode splits the ring into one sector per zone colour; multicolour mode
 * paints the palette as a gradient from the plus button outwards. A needle turns from straight up
 * (0) to the right (maximum) with the current value.
 * Tapping the plus button calls Motion.plusButtonPressed. Dragging on the ring outwards or inwards
 * raises or lowers the maximum speed (1 per 2 dp) or acceleration (0.01 g per 2 dp); the new
 * maximum is saved when the finger is lifted.
 */
public class MotionView extends View {

    // Limits of the adjustable maxima: the speed bar takes at most 300, the acceleration bar 3 g.
    private static final float MIN_SPEED = 10f;
    private static final float MAX_SPEED = 300f;
    private static final float MIN_ACCELERATION = 0.1f;
    private static final float MAX_ACCELERATION = 3f;

    // Fraction of the gauge radius taken by the plus button.
    private static final float PLUS_BUTTON_RADIUS = 0.22f;
    // Alpha of the part of the ring beyond the current value.
    private static final int TRACK_ALPHA = 55;
    // Number of stops sampled for the multicolour gradient.
    private static final int GRADIENT_STOPS = 11;

    /** Maximum speed in the current unit (mph or km/h), the full ring. */
    public float maxValue = 120f;
    /** Maximum acceleration in g, the full ring. */
    public float maxAccValue = 1f;
    /** Length of the ring in px, from the plus button arc to its outer edge. */
    public float maxColorRingRad;
    /** Outer radius of the coloured part in px, plus button arc included. Set by Motion. */
    public float colorRingRad;
    /** Radius of the corner plus button in px. */
    public float plusButtonArcRadius;
    /** Current acceleration in g. */
    public float acceleration = 0f;

    private Motion motion;

    private boolean isSingleColor = true;
    private int[] colors = new int[]{Color.YELLOW, Color.RED};
    private int interpolatedColor = Color.YELLOW;

    private RadialGradient gradient = null;
    private boolean gradientDirty = true;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint plusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint plusSignPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private final float density;
    // Room kept outside the ring for the scale labels.
    private final float labelMargin;
    private float centerX;
    private float centerY;

    // Touch state
    private boolean isPlusTouched = false;
    private boolean isMaxDragged = false;
    private boolean isMaxChanged = false;
    private float touchStartRadius;
    private float touchStartMax;

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        labelMargin = 36 * density;

        // Geometry until the first layout: Motion computes the ring before the view is measured.
        plusButtonArcRadius = 48 * density;
        maxColorRingRad = 170 * density;
        colorRingRad = plusButtonArcRadius;

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.BUTT);

        plusPaint.setStyle(Paint.Style.FILL);
        plusPaint.setColor(Color.WHITE);

        plusSignPaint.setStyle(Paint.Style.STROKE);
        plusSignPaint.setStrokeCap(Paint.Cap.ROUND);
        plusSignPaint.setStrokeWidth(3 * density);
        plusSignPaint.setColor(Color.parseColor("#242A31"));

        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setStrokeWidth(3 * density);
        needlePaint.setColor(Color.WHITE);

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(1.5f * density);
        tickPaint.setColor(Color.WHITE);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
        textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), AppGlobal.textFontRegular));

        setClickable(true);
    }

    /**
     * The Motion tab whose mode and speed the view shows, and which it calls back.
     */
    public void setMotionInstance(Motion motion) {
        this.motion = motion;
    }

    /**
     * Redraws for the Motion tab's new mode (speed or acceleration).
     */
    public void switchMotionType() {
        invalidate();
    }

    public int[] getColors() {
        return colors.clone();
    }

    /**
     * Zone colours, one ring sector each. An empty array keeps yellow and red.
     */
    public void setSingleColors(int[] colors) {
        isSingleColor = true;
        this.colors = colorsOrDefault(colors);
        invalidate();
    }

    /**
     * Palette colours, in the reversed order Motion passes them. An empty array keeps yellow and
     * red.
     */
    public void setMulticolor(int[] colors) {
        isSingleColor = false;
        this.colors = colorsOrDefault(colors);
        if (this.colors.length > 0) {
            // Motion reverses the array back before interpolating, so its first entry is the
            // colour at the plus button until the first update.
            interpolatedColor = this.colors[this.colors.length - 1];
        }
        gradientDirty = true;
        invalidate();
    }

    /**
     * The multicolour colour at the current ring radius, the one the zones receive.
     */
    public void setInterpolatedColor(int color) {
        interpolatedColor = color;
        invalidate();
    }

    public void setAcceleration(float acceleration) {
        this.acceleration = acceleration;
        invalidate();
    }

    /**
     * Redraws the ring after Motion set colorRingRad.
     */
    public void changeSpeed() {
        invalidate();
    }

    /**
     * Redraws the needle for the current speed or acceleration.
     */
    public void changeNeedle() {
        invalidate();
    }

    /**
     * After a unit or mode change: lets Motion recompute the ring (and the zones' light) for the
     * current value and maximum.
     */
    public void invalidateViews() {
        motion.setCurrentSpeed();
        gradientDirty = true;
        invalidate();
    }

    private static int[] colorsOrDefault(int[] colors) {
        if (colors == null || colors.length == 0) {
            return new int[]{Color.YELLOW, Color.RED};
        }
        return colors.clone();
    }

    private Motion.MotionMode getMotionMode() {
        return motion.currentMotionMode;
    }

    private float getCurrentMax() {
        return getMotionMode() == Motion.MotionMode.Acceleration ? maxAccValue : maxValue;
    }

    private float getCurrentValue() {
        if (getMotionMode() == Motion.MotionMode.Acceleration) {
            return acceleration;
        }
        return motion.getCurrentSpeed();
    }

    private float getOuterRadius() {
        return plusButtonArcRadius + maxColorRingRad;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = getPaddingLeft();
        centerY = h - getPaddingBottom();

        float available = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float outer = available - labelMargin;
        if (outer <= 0) {
            return;
        }

        // Keep the shown level when the geometry changes.
        float level = maxColorRingRad > 0 ? (colorRingRad - plusButtonArcRadius) / maxColorRingRad : 0;
        plusButtonArcRadius = outer * PLUS_BUTTON_RADIUS;
        maxColorRingRad = outer - plusButtonArcRadius;
        colorRingRad = plusButtonArcRadius + Math.max(0, level) * maxColorRingRad;
        gradientDirty = true;
    }

    // Palette order and the gradient are built from the same interpolation Motion sends, so the
    // ring at a radius shows the colour sent at that value.
    private void buildGradient() {
        gradientDirty = false;
        float outer = getOuterRadius();
        if (outer <= 0) {
            gradient = null;
            return;
        }
        int[] palette = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            palette[i] = colors[colors.length - 1 - i];
        }
        int[] stops = new int[GRADIENT_STOPS];
        float[] positions = new float[GRADIENT_STOPS];
        for (int k = 0; k < GRADIENT_STOPS; k++) {
            float factor = (float) k / (GRADIENT_STOPS - 1);
            stops[k] = XKGColors.getInterpolatedColorByRadius(palette, factor)[0] | 0xFF000000;
            positions[k] = (plusButtonArcRadius + factor * maxColorRingRad) / outer;
        }
        gradient = new RadialGradient(centerX, centerY, outer, stops, positions, Shader.TileMode.CLAMP);
    }

    // Draws the ring band between the radii r1 and r2 over the canvas angles start..start+sweep.
    private void drawBand(Canvas canvas, float r1, float r2, float start, float sweep, Paint paint) {
        if (r2 - r1 <= 0) {
            return;
        }
        float r = (r1 + r2) / 2;
        paint.setStrokeWidth(r2 - r1);
        oval.set(centerX - r, centerY - r, centerX + r, centerY + r);
        canvas.drawArc(oval, start, sweep, false, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inner = plusButtonArcRadius;
        float outer = getOuterRadius();
        float fill = Math.max(inner, Math.min(outer, colorRingRad));

        // Canvas angles run clockwise: 270 points up, 360 to the right.
        if (isSingleColor) {
            ringPaint.setShader(null);
            float sweep = 90f / colors.length;
            for (int i = 0; i < colors.length; i++) {
                float start = 270f + i * sweep;
                ringPaint.setColor(colors[i] | 0xFF000000);
                ringPaint.setAlpha(TRACK_ALPHA);
                drawBand(canvas, fill, outer, start, sweep, ringPaint);
                ringPaint.setAlpha(255);
                drawBand(canvas, inner, fill, start, sweep, ringPaint);
            }
        } else {
            if (gradientDirty) {
                buildGradient();
            }
            ringPaint.setShader(gradient);
            ringPaint.setColor(Color.WHITE);
            ringPaint.setAlpha(TRACK_ALPHA);
            drawBand(canvas, fill, outer, 270f, 90f, ringPaint);
            ringPaint.setAlpha(255);
            drawBand(canvas, inner, fill, 270f, 90f, ringPaint);
            ringPaint.setShader(null);
        }

        drawScale(canvas, outer);
        drawNeedle(canvas, inner, outer);
        drawPlusButton(canvas, inner);
    }

    private void drawScale(Canvas canvas, float outer) {
        float max = getCurrentMax();
        float tick = 6 * density;
        for (int i = 0; i <= 4; i++) {
            double angle = Math.toRadians(270 + i * 22.5);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(centerX + outer * cos, centerY + outer * sin,
                    centerX + (outer + tick) * cos, centerY + (outer + tick) * sin, tickPaint);
        }
        float gap = 4 * density;
        // "0" above the upper end, the maximum right of the lower end.
        canvas.drawText("0", centerX + gap, centerY - outer - tick - gap, textPaint);
        String maxText = formatValue(max);
        canvas.drawText(maxText, centerX + outer + tick + gap, centerY - gap, textPaint);
        String midText = formatValue(max / 2);
        double mid = Math.toRadians(315);
        canvas.drawText(midText, centerX + (outer + tick + gap) * (float) Math.cos(mid),
                centerY + (outer + tick + gap) * (float) Math.sin(mid), textPaint);
    }

    // Speeds are whole numbers; accelerations are shown as Motion shows them (".50", "1.20").
    private String formatValue(float value) {
        if (getMotionMode() == Motion.MotionMode.Acceleration) {
            String text = value == 0 ? "0" : value < 1 ? String.format("%.02f", value).replaceFirst("0", "") : String.format("%.02f", value);
            return text + "g";
        }
        return String.valueOf(Math.round(value));
    }

    private void drawNeedle(Canvas canvas, float inner, float outer) {
        float max = getCurrentMax();
        float fraction = max > 0 ? getCurrentValue() / max : 0;
        if (Float.isNaN(fraction)) {
            fraction = 0;
        }
        fraction = Math.max(0, Math.min(1, fraction));
        double angle = Math.toRadians(270 + fraction * 90);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float end = outer + 4 * density;
        canvas.drawLine(centerX + inner * cos, centerY + inner * sin,
                centerX + end * cos, centerY + end * sin, needlePaint);
    }

    private void drawPlusButton(Canvas canvas, float radius) {
        float r = radius * 0.9f;
        // In multicolour mode the button shows the colour the zones receive.
        plusPaint.setColor(isSingleColor ? Color.WHITE : (interpolatedColor | 0xFF000000));
        plusPaint.setAlpha(isPlusTouched ? 170 : 255);
        canvas.save();
        canvas.clipRect(centerX, centerY - r, centerX + r, centerY);
        canvas.drawCircle(centerX, centerY, r, plusPaint);
        canvas.restore();

        float cx = centerX + r * 0.42f;
        float cy = centerY - r * 0.42f;
        float half = r * 0.2f;
        canvas.drawLine(cx - half, cy, cx + half, cy, plusSignPaint);
        canvas.drawLine(cx, cy - half, cx, cy + half, plusSignPaint);
    }

    // Distance of a touch from the corner, or -1 outside the quarter.
    private float distanceFromCorner(float x, float y) {
        float dx = x - centerX;
        float dy = centerY - y;
        if (dx < 0 || dy < 0) {
            return -1;
        }
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float distance = distanceFromCorner(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isPlusTouched = false;
                isMaxDragged = false;
                isMaxChanged = false;
                if (distance < 0) {
                    return false;
                }
                if (distance <= plusButtonArcRadius) {
                    isPlusTouched = true;
                    invalidate();
                    return true;
                }
                if (distance <= getOuterRadius() + labelMargin) {
                    isMaxDragged = true;
                    touchStartRadius = distance;
                    touchStartMax = getCurrentMax();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (isPlusTouched && (distance < 0 || distance > plusButtonArcRadius * 1.15f)) {
                    isPlusTouched = false;
                    invalidate();
                }
                if (isMaxDragged && distance >= 0) {
                    float steps = (distance - touchStartRadius) / (2 * density);
                    changeMax(touchStartMax, steps);
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (isPlusTouched) {
                    isPlusTouched = false;
                    invalidate();
                    performClick();
                }
                finishMaxDrag();
                return true;

            case MotionEvent.ACTION_CANCEL:
                isPlusTouched = false;
                finishMaxDrag();
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The plus button: opens the single colour picker or the multicolour list.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        motion.plusButtonPressed();
        return true;
    }

    // Sets the maximum of the current mode to startMax moved by steps (1 per step for speed,
    // 0.01 g for acceleration), within the limits of the seek bars.
    private void changeMax(float startMax, float steps) {
        if (getMotionMode() == Motion.MotionMode.Acceleration) {
            float newMax = Math.round((startMax + steps * 0.01f) * 100) / 100f;
            newMax = Math.max(MIN_ACCELERATION, Math.min(MAX_ACCELERATION, newMax));
            if (newMax == maxAccValue) {
                return;
            }
            maxAccValue = newMax;
        } else {
            float newMax = Math.round(startMax + steps);
            newMax = Math.max(MIN_SPEED, Math.min(MAX_SPEED, newMax));
            if (newMax == maxValue) {
                return;
            }
            maxValue = newMax;
            motion.setMaxSpeed(Math.round(maxValue));
        }
        isMaxChanged = true;
        // The ring position depends on the maximum.
        motion.setCurrentSpeed();
        invalidate();
    }

    private void finishMaxDrag() {
        if (isMaxDragged && isMaxChanged) {
            motion.saveMaxSpeedAccelValue();
        }
        isMaxDragged = false;
        isMaxChanged = false;
    }
}
