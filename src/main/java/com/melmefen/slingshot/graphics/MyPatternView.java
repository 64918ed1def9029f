package com.melmefen.slingshot.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.melmefen.slingshot.PatternModel;
import com.melmefen.slingshot.helper.PatternColorPalettes;
import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.util.BasicPattern;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview strip of a light pattern, drawn over its background (the layouts give it the grid). It
 * shows one full loop of the animation the controller would play: the payload PatternModel builds
 * from the pattern's base animation, speed, brightness and colours is read back frame by frame.
 * Each frame takes a share of the width equal to its share of the loop time, its height is the
 * frame's brightness and its fill the frame's colour; a fading frame rises or falls from the
 * previous frame and blends from its colour. No colours (setColors(new int[]{})) leaves the grid
 * blank. The view takes no clicks, so taps reach the row or frame around it.
 */
public class MyPatternView extends View {

    private static final int BYTES_PER_FRAME = 5;

    private WavePatternHolder pattern;
    private int[] colors = new int[0];
    private final List<Segment> segments = new ArrayList<Segment>();
    private double totalTime = 0;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private static class Segment {
        final int time;
        final int color;
        final boolean fade;

        Segment(int time, int color, boolean fade) {
            this.time = time;
            this.color = color;
            this.fade = fade;
        }
    }

    public MyPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Shows the pattern with its own palette colours.
     */
    public void setBasePattern(WavePatternHolder pattern) {
        this.pattern = pattern;
        List<PatternColorPalettes> palettes = pattern != null ? pattern.getColorPalettes() : null;
        int count = palettes != null ? palettes.size() : 0;
        colors = new int[count];
        for (int i = 0; i < count; i++) colors[i] = palettes.get(i).getColor();
        buildSegments();
        invalidate();
    }

    /**
     * Shows the current pattern in these colours instead; an empty array blanks the preview.
     */
    public void setColors(int[] colors) {
        this.colors = colors != null ? colors.clone() : new int[0];
        buildSegments();
        invalidate();
    }

    private void buildSegments() {
        segments.clear();
        totalTime = 0;
        if (pattern == null || !BasicPattern.isBasePattern(pattern.getBaseName()) || colors.length == 0) return;
        BasicPattern.ensureBasicPatterns();
        List<Integer> colorList = new ArrayList<Integer>();
        for (int color : colors) colorList.add(color);
        List<Short> payload;
        try {
            payload = new PatternModel().getAnimationPayload(pattern.getBaseName(), pattern.getSpeed(), pattern.getBrightness(), colorList);
        } catch (RuntimeException e) {
            // Drawing never throws: a pattern that cannot be built shows nothing.
            return;
        }
        if (payload == null || payload.isEmpty()) return;
        // Header 0x80 | frame count, then per frame: time low byte, time high 7 bits with the fade
        // flag in bit 7, red, green, blue.
        int frameCount = payload.get(0) & 0x1F;
        for (int i = 0; i < frameCount; i++) {
            int offset = 1 + i * BYTES_PER_FRAME;
            if (offset + BYTES_PER_FRAME > payload.size()) break;
            int high = payload.get(offset + 1) & 0xFF;
            int time = (payload.get(offset) & 0xFF) | ((high & 0x7F) << 8);
            int color = Color.rgb(payload.get(offset + 2) & 0xFF, payload.get(offset + 3) & 0xFF, payload.get(offset + 4) & 0xFF);
            segments.add(new Segment(time, color, (high & 0x80) != 0));
            totalTime += time;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrapped, the view takes the grid's own size.
        Drawable background = getBackground();
        int width = Math.max(getSuggestedMinimumWidth(), background != null ? background.getIntrinsicWidth() : 0);
        int height = Math.max(getSuggestedMinimumHeight(), background != null ? background.getIntrinsicHeight() : 0);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (segments.isEmpty() || totalTime <= 0) return;
        float left = getPaddingLeft();
        float bottom = getHeight() - getPaddingBottom();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) return;

        // The animation loops, so the first frame follows the last one.
        int previous = segments.get(segments.size() - 1).color;
        double elapsed = 0;
        for (Segment segment : segments) {
            float x0 = left + (float) (elapsed / totalTime * width);
            elapsed += segment.time;
            float x1 = left + (float) (elapsed / totalTime * width);
            float level = level(segment.color);
            int fill = fullColor(segment.color);
            path.reset();
            if (segment.fade) {
                float previousLevel = level(previous);
                int previousFill = previousLevel > 0 ? fullColor(previous) : fill;
                path.moveTo(x0, bottom);
                path.lineTo(x0, bottom - previousLevel * height);
                path.lineTo(x1, bottom - level * height);
                path.lineTo(x1, bottom);
                path.close();
                fillPaint.setShader(x1 > x0 ? new LinearGradient(x0, 0, x1, 0, previousFill, fill, Shader.TileMode.CLAMP) : null);
                fillPaint.setColor(fill);
            } else {
                path.addRect(x0, bottom - level * height, x1, bottom, Path.Direction.CW);
                fillPaint.setShader(null);
                fillPaint.setColor(fill);
            }
            canvas.drawPath(path, fillPaint);
            previous = segment.color;
        }
        fillPaint.setShader(null);
    }

    /**
     * Brightness of a payload colour, 0..1 (the HSV value PatternModel gave the frame).
     */
    private static float level(int color) {
        return Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color))) / 255f;
    }

    /**
     * The colour at full brightness, so dim frames still show their hue.
     */
    private static int fullColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = 1f;
        return Color.HSVToColor(hsv);
    }
}
