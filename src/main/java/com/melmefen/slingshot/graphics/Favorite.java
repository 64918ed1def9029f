package com.melmefen.slingshot.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.melmefen.slingshot.R;
import com.melmefen.slingshot.helper.FavoriteCircle;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.util.XKGColors;

import java.util.ArrayList;
import java.util.List;

/**
 * One saved favourite in the favourites strip: a circle cut into one slice per marker, each in
 * that marker's colour (a Mono marker in its LED colour at its brightness). It is added to the
 * strip without layout parameters, so it measures itself: the circle of radius
 * wheel_selection_circle_radius with a margin around it.
 */
public class Favorite extends View {

    final float radius;
    final float margin;
    final int[] colors;
    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF oval = new RectF();

    public Favorite(Context context, FavoriteCircle favoriteCircle) {
        super(context);
        radius = getResources().getDimension(R.dimen.wheel_selection_circle_radius);
        margin = radius * 0.25f;
        colors = getColors(favoriteCircle);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        strokePaint.setColor(Color.WHITE);
    }

    /** The colours the favourite lights its zones with, in marker order. */
    static int[] getColors(FavoriteCircle favoriteCircle) {
        List<Integer> list = new ArrayList<>();
        if (favoriteCircle.getMarkers() != null) {
            for (WheelMarker marker : favoriteCircle.getMarkers()) {
                if (marker.getWheelType() == XKGColors.WheelType.Mono) {
                    list.add(XKGColors.getMonoColor(marker.getMarkerBaseColor(), marker.getBaseColorBrightness()));
                } else {
                    list.add(marker.getColor() | 0xFF000000);
                }
            }
        }
        int[] colors = new int[list.size()];
        for (int i = 0; i < colors.length; i++) colors[i] = list.get(i);
        return colors;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) Math.ceil(2 * (radius + margin));
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = Math.min(radius, Math.min(getWidth(), getHeight()) / 2f - strokePaint.getStrokeWidth());
        oval.set(cx - r, cy - r, cx + r, cy + r);

        if (colors.length == 0) {
            fillPaint.setColor(Color.DKGRAY);
            canvas.drawCircle(cx, cy, r, fillPaint);
        } else {
            // Slices start at the top and run clockwise.
            float sweep = 360f / colors.length;
            for (int i = 0; i < colors.length; i++) {
                fillPaint.setColor(colors[i]);
                canvas.drawArc(oval, -90 + i * sweep, sweep, true, fillPaint);
            }
        }
        canvas.drawCircle(cx, cy, r, strokePaint);
    }
}
