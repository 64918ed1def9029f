package com.melmefen.slingshot.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.melmefen.slingshot.R;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.tabs.Palette;
import com.melmefen.slingshot.util.XKGColors;
import com.melmefen.slingshot.util.XKGUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The Palette tab's quarter wheel. Its corner, at the bottom left of the view, holds the plus
 * button; the wheel runs from the plus-button arc out to the wheel edge over 90 degrees.
 *
 * Markers keep their centres in wheel coordinates (origin at the corner, x to the right, y up) of
 * the default geometry XKGUtil gives (getWheelRadius / getPlusButtonArcRadius), the geometry
 * XKGUtil.setMarkerLocation and AddDefaultFavoriteColors place markers with. The view draws that
 * wheel scaled to its own size, so a stored centre means the same colour on every screen.
 *
 * The wheel drawn is the one of the selected marker (Color, Kelvin or Mono); markers of the other
 * wheels are drawn faded at their own places and a tap selects them. Dragging a marker changes its
 * colour, temperature or brightness sector; dropping it on a marker of the same wheel groups the
 * two; a long press on a group asks to take it apart. The Palette does the saving and sending.
 */
public class ColorWheel extends View {

    /**
     * Animation of a zone. The constant names are stored in the WheelMarker table (AnimationType
     * column), so they must not be renamed. Solid is a steady light; each other type is played
     * with the base pattern of the same name (XKGUtil.getBasePatternName).
     */
    public enum AnimationType {
        Solid,
        Wave,
        Strobe,
        Burst
    }

    private static final int FADED_ALPHA = 90;
    private static final int GRADIENT_STEPS = 36;

    Palette palette;

    List<WheelMarker> markers = new ArrayList<>();
    int selectedIndex = -1;
    XKGColors.WheelType wheelType = XKGColors.WheelType.Color;

    // Geometry in wheel coordinates (px of the default geometry).
    final float wheelRadius;
    final float plusButtonArcRadius;

    // Geometry in this view (px).
    float originX;
    float originY;
    float viewWheelRadius;
    float scale = 1;

    final float defaultMarkerRadius;
    final float defaultTextSize;
    final float density;
    final int touchSlop;

    final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint plusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path ringPath = new Path();
    final Path plusPath = new Path();

    // touch state
    WheelMarker dragMarker = null;
    boolean dragMoved = false;
    boolean plusPressed = false;
    float downX;
    float downY;

    final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            WheelMarker marker = dragMarker;
            if (marker == null || dragMoved) return;
            // The gesture ends here, so the release that follows moves nothing.
            dragMarker = null;
            if (palette != null) palette.onMarkerLongPressed(marker);
        }
    };

    public ColorWheel(Context context) {
        this(context, null);
    }

    public ColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        wheelRadius = XKGUtil.getWheelRadius(context);
        plusButtonArcRadius = XKGUtil.getPlusButtonArcRadius(context);
        defaultMarkerRadius = getResources().getDimension(R.dimen.marker_radius);
        defaultTextSize = getResources().getDimension(R.dimen.marker_text_size);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1.5f * density);
        linePaint.setColor(Color.argb(160, 0, 0, 0));
        plusPaint.setStrokeWidth(3 * density);
        plusPaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setInstance(Palette palette) {
        this.palette = palette;
    }

    /**
     * Shows these markers (top-level ones; a group is one marker). The list is kept, so marker
     * changes made while dragging are the Palette's markers.
     */
    public void setMarkers(List<WheelMarker> markers, int selectedIndex) {
        this.markers = markers;
        this.selectedIndex = selectedIndex;
        if (dragMarker != null && indexOf(dragMarker) == -1) {
            dragMarker = null;
        }
        invalidate();
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        invalidate();
    }

    public void setWheelType(XKGColors.WheelType wheelType) {
        if (wheelType == null) wheelType = XKGColors.WheelType.Color;
        if (this.wheelType != wheelType) {
            this.wheelType = wheelType;
            updateShaders();
        }
        invalidate();
    }

    public XKGColors.WheelType getWheelType() {
        return wheelType;
    }

    /** Wheel radius in wheel coordinates (the default geometry of XKGUtil). */
    public float getWheelRadius() {
        return wheelRadius;
    }

    /** Plus-button arc radius in wheel coordinates. */
    public float getPlusButtonArcRadius() {
        return plusButtonArcRadius;
    }

    /** View px per wheel-coordinate unit. */
    public float getScale() {
        return scale;
    }

    /** Where a point in wheel coordinates is drawn in this view. */
    public PointF toViewPoint(PointF wheelPoint) {
        return new PointF(originX + wheelPoint.x * scale, originY - wheelPoint.y * scale);
    }

    /** The point in wheel coordinates under a point of this view. */
    private PointF toWheelPoint(float x, float y) {
        return new PointF((x - originX) / scale, (originY - y) / scale);
    }

    /**
     * The nearest point of the wheel (between the plus-button arc and the edge, within the 90
     * degrees) to a point in wheel coordinates.
     */
    private PointF clampToWheel(PointF point) {
        float angleFraction = XKGUtil.getAngleFraction(point);
        float saturation = XKGUtil.getSaturation(point, plusButtonArcRadius, wheelRadius);
        return XKGUtil.getLocation(angleFraction, saturation, plusButtonArcRadius, wheelRadius);
    }

    /**
     * Puts a marker at a point of its wheel and gives it the colour (and, on the Mono wheel, the
     * brightness sector) under that point.
     */
    public void placeMarker(WheelMarker marker, PointF wheelPoint) {
        PointF point = clampToWheel(wheelPoint);
        marker.setCenter(point);
        if (marker.getWheelType() == XKGColors.WheelType.Mono) {
            int sector = XKGUtil.getMonoSectorAtLocation(point);
            marker.setBaseColorBrightness(sector);
            marker.setColor(XKGColors.getMonoColor(marker.getMarkerBaseColor(), sector));
        } else {
            marker.setColor(XKGUtil.getColorAtLocation(marker.getWheelType(), marker.getMarkerBaseColor(),
                    point, plusButtonArcRadius, wheelRadius));
        }
    }

    /* ------------------------------------------------------------------ layout */

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeGeometry(w, h);
    }

    private void computeGeometry(int w, int h) {
        // Room for a marker on the edge and on the x axis.
        float margin = defaultMarkerRadius * 1.4f;
        originX = getPaddingLeft() + margin;
        originY = h - getPaddingBottom() - margin;
        float available = Math.min(w - getPaddingRight() - margin - originX, originY - getPaddingTop() - margin);
        viewWheelRadius = Math.max(1, available);
        scale = viewWheelRadius / wheelRadius;
        updateShaders();
    }

    private float viewPlusArcRadius() {
        return plusButtonArcRadius * scale;
    }

    /** Sweep position (0..1, clockwise from the x axis on screen) of an angle fraction. */
    private static float sweepPosition(float angleFraction) {
        return 1f - angleFraction / 4f;
    }

    private int wheelColorAt(float angleFraction) {
        if (wheelType == XKGColors.WheelType.Kelvin) {
            return XKGColors.getKelvinWheelColor(angleFraction);
        }
        return XKGColors.getWheelColor(angleFraction, 1);
    }

    private void updateShaders() {
        if (viewWheelRadius <= 1) return;
        float r = viewWheelRadius;
        float inner = viewPlusArcRadius();

        ringPath.reset();
        RectF outerOval = new RectF(originX - r, originY - r, originX + r, originY + r);
        RectF innerOval = new RectF(originX - inner, originY - inner, originX + inner, originY + inner);
        ringPath.moveTo(originX + inner, originY);
        ringPath.lineTo(originX + r, originY);
        ringPath.arcTo(outerOval, 0, -90);
        ringPath.lineTo(originX, originY - inner);
        ringPath.arcTo(innerOval, -90, 90);
        ringPath.close();

        float plus = inner * 0.85f;
        plusPath.reset();
        plusPath.moveTo(originX, originY);
        plusPath.lineTo(originX + plus, originY);
        plusPath.arcTo(new RectF(originX - plus, originY - plus, originX + plus, originY + plus), 0, -90);
        plusPath.close();

        if (wheelType == XKGColors.WheelType.Mono) {
            wheelPaint.setShader(null);
            overlayPaint.setShader(null);
            return;
        }

        // Positions must rise from 0 to 1; the quarter lies between 0.75 (90 degrees) and 1 (0).
        int[] colors = new int[GRADIENT_STEPS + 2];
        float[] positions = new float[GRADIENT_STEPS + 2];
        colors[0] = wheelColorAt(1);
        positions[0] = 0;
        for (int i = 0; i <= GRADIENT_STEPS; i++) {
            float angleFraction = 1f - (float) i / GRADIENT_STEPS;
            colors[i + 1] = wheelColorAt(angleFraction);
            positions[i + 1] = sweepPosition(angleFraction);
        }
        wheelPaint.setShader(new SweepGradient(originX, originY, colors, positions));

        if (wheelType == XKGColors.WheelType.Color) {
            // Saturation: white on the plus-button arc, the full hue on the edge.
            overlayPaint.setShader(new RadialGradient(originX, originY, r,
                    new int[]{Color.WHITE, Color.WHITE, Color.argb(0, 255, 255, 255)},
                    new float[]{0, inner / r, 1}, Shader.TileMode.CLAMP));
        } else {
            overlayPaint.setShader(null);
        }
    }

    /* ------------------------------------------------------------------ drawing */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (wheelType == XKGColors.WheelType.Mono) {
            drawMonoWheel(canvas);
        } else {
            canvas.drawPath(ringPath, wheelPaint);
            if (overlayPaint.getShader() != null) canvas.drawPath(ringPath, overlayPaint);
        }
        canvas.drawPath(ringPath, linePaint);

        drawPlusButton(canvas);

        WheelMarker selected = getSelectedMarker();
        for (WheelMarker marker : markers) {
            if (marker != selected) drawMarker(canvas, marker, false);
        }
        if (selected != null) drawMarker(canvas, selected, true);
    }

    private void drawMonoWheel(Canvas canvas) {
        int sectors = XKGColors.WheelType.getTotalNumberOfSectors(XKGColors.WheelType.Mono);
        if (sectors <= 0) return;
        WheelMarker selected = getSelectedMarker();
        XKGColors.MonoWheelColor baseColor = selected != null ? selected.getMarkerBaseColor() : null;
        float r = viewWheelRadius;
        float inner = viewPlusArcRadius();
        RectF outerOval = new RectF(originX - r, originY - r, originX + r, originY + r);
        RectF innerOval = new RectF(originX - inner, originY - inner, originX + inner, originY + inner);
        wheelPaint.setStyle(Paint.Style.FILL);

        // Sector v covers the angle fractions that round to it (XKGColors.getMonoSector): the
        // sectors at 0 (off) and at 90 degrees (full) are half as wide as the others.
        for (int v = 0; v <= sectors; v++) {
            float from = Math.max(0, (sectors - v - 0.5f) / sectors);
            float to = Math.min(1, (sectors - v + 0.5f) / sectors);
            float startDeg = -90f * from;
            float sweepDeg = -90f * (to - from);
            Path sector = new Path();
            sector.arcTo(outerOval, startDeg, sweepDeg);
            sector.arcTo(innerOval, startDeg + sweepDeg, -sweepDeg);
            sector.close();
            wheelPaint.setColor(v == sectors ? Color.rgb(40, 40, 40)
                    : XKGColors.getMonoColor(baseColor, v));
            canvas.drawPath(sector, wheelPaint);
            canvas.drawPath(sector, linePaint);
        }
    }

    private void drawPlusButton(Canvas canvas) {
        plusPaint.setStyle(Paint.Style.FILL);
        plusPaint.setColor(plusPressed ? Color.rgb(80, 88, 98) : Color.rgb(50, 57, 66));
        canvas.drawPath(plusPath, plusPaint);

        float plus = viewPlusArcRadius() * 0.85f;
        float cx = originX + plus * 0.42f;
        float cy = originY - plus * 0.42f;
        float arm = plus * 0.2f;
        plusPaint.setColor(Color.WHITE);
        plusPaint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(cx - arm, cy, cx + arm, cy, plusPaint);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, plusPaint);
    }

    private float markerRadius(WheelMarker marker) {
        float radius = marker.getRadius() > 0 ? marker.getRadius() : defaultMarkerRadius;
        return marker.getGroupMarkers().size() > 0 ? radius * 1.25f : radius;
    }

    private PointF markerViewCenter(WheelMarker marker) {
        PointF center = marker.getCenter();
        if (center == null) center = XKGUtil.getLocation(0, 1, plusButtonArcRadius, wheelRadius);
        return toViewPoint(clampToWheel(center));
    }

    /** The number shown on a marker: its zone, or the zones of a group. */
    public static String markerLabel(WheelMarker marker) {
        if (marker.getGroupMarkers().size() == 0) return String.valueOf(marker.getZoneId());
        StringBuilder label = new StringBuilder();
        for (WheelMarker member : marker.getGroupMarkers()) {
            if (label.length() > 0) label.append(',');
            label.append(member.getZoneId());
        }
        return label.toString();
    }

    /** Dark digits on light colours, white ones on dark colours. */
    public static int labelColor(int fill) {
        float luminance = (0.299f * Color.red(fill) + 0.587f * Color.green(fill) + 0.114f * Color.blue(fill)) / 255f;
        return luminance > 0.6f ? Color.BLACK : Color.WHITE;
    }

    private void drawMarker(Canvas canvas, WheelMarker marker, boolean selected) {
        PointF c = markerViewCenter(marker);
        float radius = markerRadius(marker);
        boolean faded = marker.getWheelType() != wheelType;
        int alpha = faded ? FADED_ALPHA : 255;

        int fill = marker.getColor() | 0xFF000000;
        if (marker.getBrightness() == 0) fill = XKGColors.scaleColor(fill, 0.3f);
        markerPaint.setColor(fill);
        markerPaint.setAlpha(alpha);
        canvas.drawCircle(c.x, c.y, radius, markerPaint);

        strokePaint.setColor(selected ? getResources().getColor(R.color.keep_on_color) : Color.WHITE);
        strokePaint.setStrokeWidth((selected ? 3 : 2) * density);
        strokePaint.setAlpha(alpha);
        canvas.drawCircle(c.x, c.y, radius, strokePaint);
        if (marker.getGroupMarkers().size() > 0) {
            // A second ring marks a group.
            strokePaint.setStrokeWidth(1.5f * density);
            canvas.drawCircle(c.x, c.y, radius - 4 * density, strokePaint);
        }

        String label = markerLabel(marker);
        float textSize = marker.getTextSize() > 0 ? marker.getTextSize() : defaultTextSize;
        if (label.length() > 2) textSize = textSize * 2.4f / label.length();
        textPaint.setTextSize(textSize);
        textPaint.setColor(labelColor(fill));
        textPaint.setAlpha(alpha);
        canvas.drawText(label, c.x, c.y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    /* ------------------------------------------------------------------ touch */

    /** Position of this very marker object in the list (not an equal one), or -1. */
    private int indexOf(WheelMarker marker) {
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i) == marker) return i;
        }
        return -1;
    }

    private WheelMarker getSelectedMarker() {
        return selectedIndex >= 0 && selectedIndex < markers.size() ? markers.get(selectedIndex) : null;
    }

    /** The marker under a point of this view: the selected one first, then the top-most drawn. */
    private WheelMarker findMarkerAt(float x, float y) {
        WheelMarker selected = getSelectedMarker();
        if (selected != null && isInMarker(selected, x, y)) return selected;
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (isInMarker(markers.get(i), x, y)) return markers.get(i);
        }
        return null;
    }

    private boolean isInMarker(WheelMarker marker, float x, float y) {
        PointF c = markerViewCenter(marker);
        float reach = markerRadius(marker) * 1.2f;
        return Math.hypot(x - c.x, y - c.y) <= reach;
    }

    private boolean isInPlusButton(float x, float y) {
        float dx = x - originX;
        float dy = originY - y;
        // The quarter disc plus a little room below and left of the corner.
        float slack = defaultMarkerRadius;
        return dx >= -slack && dy >= -slack && Math.hypot(Math.max(0, dx), Math.max(0, dy)) <= viewPlusArcRadius();
    }

    /**
     * The marker of the same wheel whose circle the dragged marker was dropped on, the nearest if
     * several, or null.
     */
    private WheelMarker findDropTarget(WheelMarker dragged) {
        PointF c = markerViewCenter(dragged);
        WheelMarker target = null;
        double best = Double.MAX_VALUE;
        for (WheelMarker marker : markers) {
            if (marker == dragged || marker.getWheelType() != dragged.getWheelType()) continue;
            PointF other = markerViewCenter(marker);
            double distance = Math.hypot(c.x - other.x, c.y - other.y);
            if (distance < (markerRadius(marker) + markerRadius(dragged)) * 0.75 && distance < best) {
                best = distance;
                target = marker;
            }
        }
        return target;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = x;
                downY = y;
                dragMoved = false;
                WheelMarker marker = findMarkerAt(x, y);
                if (marker != null) {
                    dragMarker = marker;
                    selectedIndex = indexOf(marker);
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    if (palette != null) palette.onMarkerSelected(marker);
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                    invalidate();
                    return true;
                }
                if (isInPlusButton(x, y)) {
                    plusPressed = true;
                    invalidate();
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragMarker != null) {
                    if (!dragMoved && Math.hypot(x - downX, y - downY) > touchSlop) {
                        dragMoved = true;
                        removeCallbacks(longPressRunnable);
                    }
                    if (dragMoved) {
                        placeMarker(dragMarker, toWheelPoint(x, y));
                        if (palette != null) palette.onMarkerMoved(dragMarker, false);
                        invalidate();
                    }
                    return true;
                }
                if (plusPressed && !isInPlusButton(x, y)) {
                    plusPressed = false;
                    invalidate();
                }
                return plusPressed;
            }
            case MotionEvent.ACTION_UP: {
                removeCallbacks(longPressRunnable);
                if (dragMarker != null) {
                    WheelMarker dragged = dragMarker;
                    dragMarker = null;
                    if (dragMoved) {
                        placeMarker(dragged, toWheelPoint(x, y));
                        WheelMarker target = findDropTarget(dragged);
                        if (palette != null) {
                            if (target != null) palette.onMarkersGrouped(dragged, target);
                            else palette.onMarkerMoved(dragged, true);
                        }
                    }
                    invalidate();
                    return true;
                }
                if (plusPressed) {
                    plusPressed = false;
                    invalidate();
                    if (isInPlusButton(x, y)) {
                        performClick();
                        if (palette != null) palette.plusButtonPressed();
                    }
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                removeCallbacks(longPressRunnable);
                if (dragMarker != null && dragMoved && palette != null) {
                    // The marker stays where it was last drawn; that spot is saved and sent.
                    palette.onMarkerMoved(dragMarker, true);
                }
                dragMarker = null;
                plusPressed = false;
                invalidate();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
