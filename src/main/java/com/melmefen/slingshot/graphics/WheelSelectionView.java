/*
 * Builds a horizontal row of tappable choices from the wheel markers stored in the database. Each
 * choice is a vertical layout with a drawn round icon and a label. The wheel choices, "save" and
 * "set as default" are forwarded to FavoriteAndWheelSelection through sendSelection, while "save"
 * writes a favourite itself. The static selectedWheel and selectedMarkerIndex are read only while
 * the constructor runs, so they must be set before inflation. setInstance must be called before
 * the first tap.
 */
package com.melmefen.slingshot.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmefen.slingshot.FavoriteAndWheelSelection;
import com.melmefen.slingshot.R;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.db.TableFavoriteCircles;
import com.melmefen.slingshot.helper.FavoriteCircle;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.tabs.Palette;
import com.melmefen.slingshot.util.XKGColors;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The row of choices at the top of FavoriteAndWheelSelection: the wheels the selected marker can
 * take (Color and Kelvin for a colour zone, Mono for a single-colour zone; the current one
 * ringed), "save" (the current wheel's markers as a new favourite) and "set as default".
 * selectedWheel and selectedMarkerIndex are set before the layout is inflated.
 */
public class WheelSelectionView extends LinearLayout implements View.OnClickListener {

    /** The wheel the Palette shows ("WheelType" extra). */
    public static XKGColors.WheelType selectedWheel;
    /** Index of the Palette's selected marker among db.getWheelMarkers() ("SelectedMarkerIndex"). */
    public static int selectedMarkerIndex;

    /**
     * Stays null until setInstance is called; onClick and saveFavorite dereference it.
     */
    FavoriteAndWheelSelection selection;
    MelmeFenDBAdapter db;
    /**
     * Only used here to derive the padding around each choice.
     */
    final float circleRadius;

    public WheelSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        db = new MelmeFenDBAdapter(context);
        circleRadius = getResources().getDimension(R.dimen.wheel_selection_circle_radius);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The options are built once, here; later changes to the static fields or to the markers
        // do not rebuild the row.
        addOptions();
    }

    public void setInstance(FavoriteAndWheelSelection selection) {
        this.selection = selection;
    }

    /** The wheels offered: those the selected marker can take, or those of all markers. */
    private List<XKGColors.WheelType> getOfferedWheels(List<WheelMarker> markers) {
        // The set removes duplicates when several markers map to the same wheels; the final order
        // is fixed below.
        Set<XKGColors.WheelType> wheels = new LinkedHashSet<>();
        List<WheelMarker> considered = new ArrayList<>();
        // An index outside the list, for example -1, falls back to considering every marker.
        if (selectedMarkerIndex >= 0 && selectedMarkerIndex < markers.size()) {
            considered.add(markers.get(selectedMarkerIndex));
        } else {
            considered.addAll(markers);
        }
        for (WheelMarker marker : considered) {
            // A marker whose wheel type is null is not Mono, so it adds Color and Kelvin.
            if (marker.getWheelType() == XKGColors.WheelType.Mono) {
                wheels.add(XKGColors.WheelType.Mono);
            } else {
                wheels.add(XKGColors.WheelType.Color);
                wheels.add(XKGColors.WheelType.Kelvin);
            }
        }
        // This is only reached when the marker list is empty; all three wheels are then offered.
        if (wheels.isEmpty()) {
            wheels.add(XKGColors.WheelType.Color);
            wheels.add(XKGColors.WheelType.Kelvin);
            wheels.add(XKGColors.WheelType.Mono);
        }
        // Sorts by enum declaration order so the row does not depend on marker order. For example,
        // markers [Mono, Color] give the set {Mono, Color, Kelvin}, which is emitted in values()
        // order.
        List<XKGColors.WheelType> ordered = new ArrayList<>();
        for (XKGColors.WheelType wheelType : XKGColors.WheelType.values()) {
            if (wheels.contains(wheelType)) ordered.add(wheelType);
        }
        return ordered;
    }

    private void addOptions() {
        List<WheelMarker> markers = db.getWheelMarkers();
        for (XKGColors.WheelType wheelType : getOfferedWheels(markers)) {
            int id;
            int label;
            // The default branch handles Color and any other value, which all get the Color id and
            // label.
            switch (wheelType) {
                case Kelvin:
                    id = R.id.palette_option_kelvin;
                    label = R.string.palette_wheel_kelvin;
                    break;
                case Mono:
                    id = R.id.palette_option_mono;
                    label = R.string.palette_wheel_mono;
                    break;
                default:
                    id = R.id.palette_option_color;
                    label = R.string.palette_wheel_color;
                    break;
            }
            // Only the option equal to selectedWheel is ringed; if that wheel is not offered, no
            // option is ringed.
            addOption(id, new OptionIcon(getContext(), OptionIcon.WHEEL, wheelType, wheelType == selectedWheel), label);
        }
        // "Save" appears only when at least one marker belongs to the current wheel's family; the
        // copies are built here just to count them.
        if (getFavoriteMarkers(markers).size() > 0) {
            addOption(R.id.palette_option_save, new OptionIcon(getContext(), OptionIcon.SAVE, null, false),
                    R.string.palette_save_favorite);
        }
        // "Set as default" appears when any marker is stored at all.
        if (markers.size() > 0) {
            addOption(R.id.palette_option_default, new OptionIcon(getContext(), OptionIcon.DEFAULT, null, false),
                    R.string.palette_set_default);
        }
    }

    private void addOption(int id, OptionIcon icon, int label) {
        LinearLayout option = new LinearLayout(getContext());
        option.setOrientation(VERTICAL);
        option.setGravity(Gravity.CENTER_HORIZONTAL);
        // The padding is 30% of the radius; a 40px radius gives 12px on every side.
        int pad = (int) (circleRadius * 0.3f);
        option.setPadding(pad, pad, pad, pad);
        option.setId(id);
        option.setClickable(true);
        option.setOnClickListener(this);

        option.addView(icon);
        TextView text = new TextView(getContext());
        text.setText(label);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        option.addView(text);

        // A width of 0 with weight 1 gives every choice an equal share of the row width.
        addView(option, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /** Copies of the markers of the current wheel's family (Mono, or Color and Kelvin). */
    private List<WheelMarker> getFavoriteMarkers(List<WheelMarker> markers) {
        boolean mono = selectedWheel == XKGColors.WheelType.Mono;
        List<WheelMarker> favoriteMarkers = new ArrayList<>();
        for (WheelMarker marker : markers) {
            // Mono markers match only a Mono selection. Color and Kelvin markers share a family
            // and also match a null selectedWheel. Markers with a null type never match.
            if ((marker.getWheelType() == XKGColors.WheelType.Mono) == mono && marker.getWheelType() != null) {
                WheelMarker copy = new WheelMarker(marker);
                // The copy's group list is emptied, so the favourite holds only the markers
                // themselves, not their children.
                copy.setGroupMarkers(new ArrayList<WheelMarker>());
                favoriteMarkers.add(copy);
            }
        }
        return favoriteMarkers;
    }

    /** Stores the current markers' colours and places as a new favourite, shown first. */
    private void saveFavorite() {
        FavoriteCircle favoriteCircle = new FavoriteCircle();
        // Kelvin and Mono map to their own favourite types; Color or a null wheel is stored as
        // RGB.
        if (selectedWheel == XKGColors.WheelType.Mono) {
            favoriteCircle.setFavoriteCircleType(TableFavoriteCircles.FavoriteCircleType.Mono);
        } else if (selectedWheel == XKGColors.WheelType.Kelvin) {
            favoriteCircle.setFavoriteCircleType(TableFavoriteCircles.FavoriteCircleType.Kelvin);
        } else {
            favoriteCircle.setFavoriteCircleType(TableFavoriteCircles.FavoriteCircleType.RGB);
        }
        // Markers are re-read here rather than taken from construction time, so the favourite
        // reflects the current database.
        favoriteCircle.setMarkers(getFavoriteMarkers(db.getWheelMarkers()));
        db.addFavoriteCircle(favoriteCircle);
        // The favourite list is refreshed only after the insert so that it includes the new
        // favourite.
        selection.updateFavoriteWheels();
        Toast.makeText(getContext(), R.string.palette_favorite_saved, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // Ids are assigned in addOption, so a choice that was not added can never arrive here.
        switch (v.getId()) {
            case R.id.palette_option_color:
                selection.sendSelection(Palette.WheelSelection.Color);
                break;
            case R.id.palette_option_kelvin:
                selection.sendSelection(Palette.WheelSelection.Kelvin);
                break;
            case R.id.palette_option_mono:
                selection.sendSelection(Palette.WheelSelection.Mono);
                break;
            case R.id.palette_option_save:
                saveFavorite();
                break;
            case R.id.palette_option_default:
                selection.sendSelection(Palette.WheelSelection.SetAsDefault);
                break;
        }
    }

    /** The round picture of a choice. */
    static class OptionIcon extends View {
        static final int WHEEL = 0;
        static final int SAVE = 1;
        static final int DEFAULT = 2;

        /**
         * One of WHEEL, SAVE or DEFAULT; wheelType is only read for WHEEL icons.
         */
        final int kind;
        final XKGColors.WheelType wheelType;
        final boolean current;
        final float radius;
        final float stroke;
        final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        OptionIcon(Context context, int kind, XKGColors.WheelType wheelType, boolean current) {
            super(context);
            this.kind = kind;
            this.wheelType = wheelType;
            this.current = current;
            radius = getResources().getDimension(R.dimen.wheel_selection_circle_radius);
            // 3dp converted to pixels, for example 6px at density 2.
            stroke = 3 * getResources().getDisplayMetrics().density;
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The measured size is the diameter plus one stroke on each side. With radius 40 and
            // stroke 6, this is ceil(92) = 92px square.
            int size = (int) Math.ceil(2 * (radius + stroke));
            setMeasuredDimension(size, size);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // Shrinking by the stroke keeps the outline, centred on r, inside the measured box.
            float r = radius - stroke;

            if (kind == WHEEL) {
                fillPaint.setShader(createShader(cx, cy, r));
                canvas.drawCircle(cx, cy, r, fillPaint);
                fillPaint.setShader(null);
            } else {
                fillPaint.setColor(Color.rgb(50, 57, 66));
                canvas.drawCircle(cx, cy, r, fillPaint);
                linePaint.setColor(Color.WHITE);
                linePaint.setStrokeWidth(stroke);
                // Every line of the plus and the arrow is scaled from this arm of 45% of the fill
                // radius.
                float arm = r * 0.45f;
                if (kind == SAVE) {
                    // a plus: add a favourite
                    canvas.drawLine(cx - arm, cy, cx + arm, cy, linePaint);
                    canvas.drawLine(cx, cy - arm, cx, cy + arm, linePaint);
                } else {
                    // an arrow down onto a bar: store on the controllers
                    canvas.drawLine(cx, cy - arm, cx, cy + arm * 0.4f, linePaint);
                    // Both arrowhead strokes meet the shaft at its tip, cy + 0.4 × arm.
                    canvas.drawLine(cx - arm * 0.5f, cy - arm * 0.1f, cx, cy + arm * 0.4f, linePaint);
                    canvas.drawLine(cx + arm * 0.5f, cy - arm * 0.1f, cx, cy + arm * 0.4f, linePaint);
                    canvas.drawLine(cx - arm, cy + arm, cx + arm, cy + arm, linePaint);
                }
            }

            // The current wheel gets a full-width ring in keep_on_color; every other icon gets a
            // half-width white ring.
            linePaint.setStrokeWidth(current ? stroke : stroke / 2);
            linePaint.setColor(current ? getResources().getColor(R.color.keep_on_color) : Color.WHITE);
            canvas.drawCircle(cx, cy, r, linePaint);
        }

        private Shader createShader(float cx, float cy, float r) {
            // Twenty-four steps give 25 samples, so both ends of the range 0..1 are included and
            // the sweep closes on itself.
            int steps = 24;
            int[] colors = new int[steps + 1];
            switch (wheelType) {
                case Kelvin:
                    // warm to cool and back, round the circle
                    for (int i = 0; i <= steps; i++) {
                        // This traces a triangle over the circle: i = 0 gives t = 0, i = 12 gives
                        // t = 1, and i = 24 gives t = 0 again, so both sides of the seam match.
                        float t = 1f - Math.abs(2f * i / steps - 1f);
                        colors[i] = XKGColors.getKelvinWheelColor(t);
                    }
                    // Null positions spread the samples evenly around the sweep.
                    return new SweepGradient(cx, cy, colors, null);
                case Mono: {
                    int sectors = XKGColors.WheelType.getTotalNumberOfSectors(XKGColors.WheelType.Mono);
                    // The fill goes from the sector 0 colour at the centre to the colour at the
                    // sector count on the edge; CLAMP holds the edge colour beyond r.
                    return new RadialGradient(cx, cy, r,
                            new int[]{XKGColors.getMonoColor(null, 0), XKGColors.getMonoColor(null, sectors)},
                            null, Shader.TileMode.CLAMP);
                }
                default:
                    for (int i = 0; i <= steps; i++) {
                        // Samples the wheel colour at evenly spaced fractions i/24, from 0 to 1.
                        colors[i] = XKGColors.getWheelColor((float) i / steps, 1);
                    }
                    return new SweepGradient(cx, cy, colors, null);
            }
        }
    }
}
