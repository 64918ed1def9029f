package com.melmefen.slingshot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;

import com.melmefen.slingshot.graphics.ColorWheel;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.util.XKGColors;

import java.util.ArrayList;
import java.util.List;

import static com.melmefen.slingshot.db.TableWheelMarker.*;

/**
 * The markers of each favourite circle, keyed by the favourite's row id, in TableWheelMarker's
 * columns less ParentId and IsConnected. Each row keeps what is needed to show the favourite and
 * to apply it to the zones again: colour, place on the wheel, brightness, speed, wheel type, mono
 * base colour and brightness sector, animation type, and the zone (id, device address and zone
 * type) the colour was saved from.
 */
public class TableFavoriteWheelMarkers {

    public static final String TABLE_FAVORITE_WHEEL_MARKERS = "FavoriteWheelMarkers";
    public static final String FAVORITE_CIRCLE_ID = "FavoriteCircleId";

    /**
     * getMarkers reads columns by position in this order: 0 _id, 1 FavoriteCircleId, 2 ZoneId,
     * 3 BaseColor, 4 Color, 5 Radius, 6 CenterX, 7 CenterY, 8 TextSize, 9 Brightness, 10 Speed,
     * 11 WheelType, 12 IsGroupMarker, 13 BaseColorBrightness, 14 ZoneType, 15 DeviceAddress,
     * 16 AnimationType.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_FAVORITE_WHEEL_MARKERS + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + FAVORITE_CIRCLE_ID + " INTEGER, "
            + ZONE_ID + " INTEGER, "
            + BASE_COLOR + " TEXT, "
            + COLOR + " INTEGER, "
            + RADIUS + " REAL, "
            + CENTER_X + " REAL, "
            + CENTER_Y + " REAL, "
            + TEXT_SIZE + " REAL, "
            + BRIGHTNESS + " REAL, "
            + SPEED + " REAL, "
            + WHEEL_TYPE + " TEXT, "
            + IS_GROUP_MAKER + " INTEGER, "
            + BASE_COLOR_BRIGHTNESS + " INTEGER, "
            + ZONE_TYPE + " INTEGER, "
            + DEVICE_ADDRESS + " TEXT, "
            + ANIMATION_TYPE + " TEXT)";

    SQLiteDatabase db;

    /**
     * The database is supplied by the caller and is never closed here.
     */
    public TableFavoriteWheelMarkers(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * One row per marker, in list order. Base colour, centre, wheel type and animation type stay
     * NULL when null.
     */
    public void addMarkers(List<WheelMarker> markers, long favoriteCircleId) {
        if (markers == null) return;
        for (WheelMarker marker : markers) {
            ContentValues values = new ContentValues();
            values.put(FAVORITE_CIRCLE_ID, favoriteCircleId);
            values.put(ZONE_ID, marker.getZoneId());
            if (marker.getMarkerBaseColor() != null) {
                values.put(BASE_COLOR, marker.getMarkerBaseColor().name());
            }
            values.put(COLOR, marker.getColor());
            values.put(RADIUS, marker.getRadius());
            if (marker.getCenter() != null) {
                values.put(CENTER_X, marker.getCenter().x);
                values.put(CENTER_Y, marker.getCenter().y);
            }
            values.put(TEXT_SIZE, marker.getTextSize());
            values.put(BRIGHTNESS, marker.getBrightness());
            values.put(SPEED, marker.getSpeed());
            if (marker.getWheelType() != null) {
                values.put(WHEEL_TYPE, marker.getWheelType().name());
            }
            values.put(IS_GROUP_MAKER, marker.getIsGroupMarker() ? 1 : 0);
            values.put(BASE_COLOR_BRIGHTNESS, marker.getBaseColorBrightness());
            values.put(ZONE_TYPE, marker.getZoneType());
            values.put(DEVICE_ADDRESS, marker.getDeviceAddress());
            if (marker.getAnimationType() != null) {
                values.put(ANIMATION_TYPE, marker.getAnimationType().name());
            }
            db.insert(TABLE_FAVORITE_WHEEL_MARKERS, null, values);
        }
    }

    /**
     * The markers of one favourite in the order they were added. A NULL centre is read back as
     * (0, 0); a NULL animation type keeps the marker default.
     */
    public List<WheelMarker> getMarkers(int favoriteCircleId) {
        List<WheelMarker> markers = new ArrayList<WheelMarker>();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_FAVORITE_WHEEL_MARKERS + " WHERE "
                        + FAVORITE_CIRCLE_ID + " = ? ORDER BY " + ID + " ASC",
                new String[]{String.valueOf(favoriteCircleId)});
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    WheelMarker marker = new WheelMarker();
                    marker.setId(c.getInt(0));
                    marker.setZoneId(c.getInt(2));
                    if (c.getString(3) != null) {
                        marker.setMarkerBaseColor(XKGColors.MonoWheelColor.valueOf(c.getString(3)));
                    }
                    marker.setColor(c.getInt(4));
                    marker.setRadius(c.getFloat(5));
                    marker.setCenter(new PointF(c.getFloat(6), c.getFloat(7)));
                    marker.setTextSize(c.getFloat(8));
                    marker.setBrightness(c.getFloat(9));
                    marker.setSpeed(c.getFloat(10));
                    if (c.getString(11) != null) {
                        marker.setWheelType(XKGColors.WheelType.valueOf(c.getString(11)));
                    }
                    marker.setIsGroupMarker(c.getInt(12) != 0);
                    marker.setBaseColorBrightness(c.getInt(13));
                    marker.setZoneType(c.getInt(14));
                    marker.setDeviceAddress(c.getString(15));
                    if (c.getString(16) != null) {
                        marker.setAnimationType(ColorWheel.AnimationType.valueOf(c.getString(16)));
                    }
                    markers.add(marker);
                } while (c.moveToNext());
            }
            c.close();
        }
        return markers;
    }

    public void deleteMarkers(int favoriteCircleId) {
        db.delete(TABLE_FAVORITE_WHEEL_MARKERS, FAVORITE_CIRCLE_ID + " = ?",
                new String[]{String.valueOf(favoriteCircleId)});
    }
}
