package com.melmefen.slingshot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;

import com.melmefen.slingshot.db.TableFavoriteCircles;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.helper.FavoriteCircle;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.util.XKGColors;
import com.melmefen.slingshot.util.XKGUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/***
 * Adds default favorite colors (yellow, green, cyan, blue, magenta, red, orange)
 * when no RGB or Kelvin favorite circles exist yet.
 * Afterwards only the markers that are not Mono are kept.
 ***/
public class AddDefaultFavoriteColors {

    Context context;

    List<WheelMarker> markers;
    MelmeFenDBAdapter db;
    Handler handler;
    float plusButtonArcRadius;
    float wheelRadius;

    // added in list order
    List<Integer> colors;

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            for (Integer color : colors) {

                // hue relative to yellow
                float[] hsvYellow = new float[3];
                Color.colorToHSV(Color.YELLOW, hsvYellow);
                float hueYellow = hsvYellow[0];

                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                // Adding 1.0 before the modulo keeps the result in [0,1) for hues below yellow's
                // 60°. For example, red at 0° gives (-60/360 + 1) % 1 ≈ 0.833.
                float hue = (float) (((hsv[0] - hueYellow) / 360.0 + 1.0) % 1.0);
                float saturation = hsv[1];

                // we use full brightness
                int rgb = Color.HSVToColor(255, new float[]{hsv[0], hsv[1], 1});

                ArrayList<Integer> colorsToCheck = new ArrayList<>(Arrays.asList(rgb));
                // check if the same color is already among FavoriteCircles of type RGB
                if (XKGUtil.isFavExist(db.getFavoriteCircles(TableFavoriteCircles.FavoriteCircleType.RGB), colorsToCheck))
                    continue;

                // Saturation 0 sits on the plus-button arc and saturation 1 on the wheel edge.
                // Every default color has saturation 1, so each one lands at wheelRadius.
                float length = plusButtonArcRadius + saturation * (wheelRadius - plusButtonArcRadius);
                double angle = (float) (hue * Math.PI / 2);
                PointF point = new PointF((float) (length * Math.cos(angle)), (float) (length * Math.sin(angle)));

                // copy the point as the new center
                PointF newCenter = new PointF(point.x , point.y );

                // set new properties for each marker
                for (WheelMarker marker : markers) {
                    marker.setWheelType(XKGColors.WheelType.Color);
                    marker.setColor(rgb);
                    marker.setCenter(newCenter);
                    marker.setBrightness(1f); // always 1 for new favorite circle
                }

                FavoriteCircle fav = new FavoriteCircle();
                fav.setFavoriteCircleType(TableFavoriteCircles.FavoriteCircleType.RGB);
                fav.setMarkers(markers);

                // add to database
                db.addFavoriteCircle(fav);
            }

        }
    };

    /**
     * The markers are copied, so the clear() below never empties the caller's list. The
     * no-argument Handler binds to the looper of the thread that builds this object, and that
     * thread must have a Looper.
     */
    public AddDefaultFavoriteColors(Context context, List<WheelMarker> markers, float plusButtonArcRadius, float wheelRadius) {
        this.context = context;
        this.plusButtonArcRadius = plusButtonArcRadius;
        this.wheelRadius = wheelRadius;

        // copy of the given markers
        this.markers = new ArrayList<WheelMarker>(markers);
        this.handler = new Handler();
        this.db = new MelmeFenDBAdapter(context);
    }

    public void addDefaultFavorites() {
        // if no markers are added, return
        if (markers == null || markers.size() == 0)
            return;

        // Seeding happens only while no RGB or Kelvin favorite exists at all.
        if (db.getRGBAndKelvinFavoriteCircles().size() == 0) {
            // initialize colors to add
            // yellow, green, cyan, blue, magenta, red, and orange, in order.
            colors = new ArrayList<>(Arrays.asList(0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF,
                    0xFF00FF, 0xFF0000, 0xFF5000));

            // When called on the thread that built this object, the runnable runs after this
            // method returns, so it reads the filtered list assigned below.
            handler.post(runnable);
        }

        List<WheelMarker> markersToAdd = new ArrayList<>();
        // keep copies of all markers that are not Mono
        for (WheelMarker marker : markers) {
            if (marker.getWheelType() != XKGColors.WheelType.Mono) {
                markersToAdd.add(new WheelMarker(marker));
            }
        }
        // This clears only the copy made in the constructor.
        markers.clear();
        markers = markersToAdd;
    }
}
