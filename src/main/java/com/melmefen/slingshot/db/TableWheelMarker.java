/*
 * Stores colour-wheel markers in one SQLite table and rebuilds WheelMarker objects from its rows.
 * A row with ParentId 0 is a top-level marker; a nonzero ParentId links a row to the top-level row
 * whose _id it holds, which is how a group marker and its members are saved and read back
 * together. IsConnected splits rows into a live set and a kept set: the public list and lookup
 * methods read only connected rows, while addMarkerIfNotExist can revive a kept row by device
 * address and zone type. The readers map columns by position, so the column order in CREATE_TABLE
 * and the indices in the cursor code must change together. The disconnect and ungroup paths copy
 * the group's centre onto each member and clear its ParentId, and only then delete the group row.
 */
package com.melmefen.slingshot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.util.Log;

import com.melmefen.slingshot.graphics.ColorWheel;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.util.XKGColors;

import java.util.ArrayList;
import java.util.List;

public class TableWheelMarker {

    public static String TABLE_WHEEL_MARKER = "WheelMarker";
    /**
     * _id is the INTEGER PRIMARY KEY, so SQLite fills it with the row id that insert returns, and
     * other rows point to it through ParentId.
     */
    public static final String ID = "_id";
    public static final String ZONE_ID = "ZoneId";
    /**
     * 0, the column default, marks a top-level marker; any other value is the _id of the group row
     * this member belongs to.
     */
    public static final String PARENT_ID = "ParentId";
    public static final String BASE_COLOR = "BaseColor";
    public static final String COLOR = "Color";
    public static final String RADIUS = "Radius";
    public static final String CENTER_X = "CenterX";
    public static final String CENTER_Y = "CenterY";
    public static final String TEXT_SIZE = "TextSize";
    public static final String BRIGHTNESS = "Brightness";
    public static final String SPEED = "Speed";
    public static final String WHEEL_TYPE = "WheelType";
    /**
     * Stored as 1 or 0 from getIsGroupMarker and read back as a nonzero test.
     */
    public static final String IS_GROUP_MAKER = "IsGroupMarker";
    public static final String BASE_COLOR_BRIGHTNESS = "BaseColorBrightness";
    public final static String ZONE_TYPE = "ZoneType";
    public final static String DEVICE_ADDRESS = "DeviceAddress";
    public final static String ANIMATION_TYPE = "AnimationType";
    /**
     * 1 for rows in the live set and 0 after a disconnect or ungroup; every insert writes 1.
     * Queries compare it to the quoted '1', which matches the INTEGER column through SQLite's type
     * affinity.
     */
    public final static String IS_CONNECTED = "IsConnected";

    /**
     * Column order here fixes the positions SELECT * returns: _id is 0, ZoneId 1, ParentId 2, on
     * through AnimationType at 16 and IsConnected at 17, and every reader below uses these
     * numbers. Brightness and Speed are TEXT columns that are read back with getFloat.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_WHEEL_MARKER + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + ZONE_ID + " INTEGER, "
            + PARENT_ID + " INTEGER DEFAULT 0, "
            + BASE_COLOR + " TEXT, "
            + COLOR + " INTEGER, "
            + RADIUS + " REAL, "
            + CENTER_X + " REAL, "
            + CENTER_Y + " REAL, "
            + TEXT_SIZE + " REAL, "
            + BRIGHTNESS + " TEXT, "
            + SPEED + " TEXT, "
            + WHEEL_TYPE + " TEXT, "
            + IS_GROUP_MAKER + " INTEGER, "
            + BASE_COLOR_BRIGHTNESS + " INTEGER, "
            + ZONE_TYPE + " INTEGER," +
            DEVICE_ADDRESS + " TEXT, " +
            ANIMATION_TYPE + " TEXT, " +
            IS_CONNECTED + " INTEGER)";
    private final String TAG = TableWheelMarker.class.getSimpleName();

    /**
     * Connection supplied by the caller; no method here opens or closes it or starts a transaction
     * of its own.
     */
    SQLiteDatabase db;

    public TableWheelMarker(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Inserts the marker, then each of its group members with ParentId set to the new row id; for
     * example, a parent inserted as row 7 gets its members saved with ParentId 7. Returns the
     * parent's row id, or -1 when that insert failed, in which case no member is written. Member
     * insert results are not checked, so a failing member leaves the parent and earlier members
     * stored.
     */
    public long addWheelMarker(WheelMarker marker) {
        long id = addMarker(marker);
        if (id != -1) {
            for (WheelMarker m : marker.getGroupMarkers()) {
                m.setParentId(id);
                addMarker(m);
            }
        }
        return id;
    }

    /**
     * Looks up rows by device address and zone type in either connection state. If one exists, the
     * first is marked connected and given the marker's zone id; otherwise the marker is inserted.
     * A disconnected row is thus revived with its stored position and colour instead of being
     * added again. Only the first match changes, and group members are never inserted here.
     */
    public void addMarkerIfNotExist(WheelMarker marker) {
        String strQuery = "SELECT * FROM " + TABLE_WHEEL_MARKER + " WHERE " + DEVICE_ADDRESS + " = ? AND " + ZONE_TYPE + " = '" + marker.getZoneType() + "'";
        Cursor c = db.rawQuery(strQuery, new String[]{String.valueOf(marker.getDeviceAddress())});
        if (c != null) {
            if (c.getCount() > 0) { //we found the marker
                if (c.moveToFirst()) {

                    // Only connection state and zone id change, keyed by column 0 of the match,
                    // its _id; the stored centre, colour and other settings of the row stay as
                    // they were.
                    ContentValues values = new ContentValues();
                    values.put(IS_CONNECTED, 1);
                    values.put(ZONE_ID, marker.getZoneId());

                    //Update query
                    int updated = db.update(TABLE_WHEEL_MARKER, values,
                            ID + " = '" + c.getInt(0) + "'", null);

                    Log.i(TAG, "Marker exist and Set connected state to existing marker : " + updated);

                } else {
                    //We have no marker so add new marker
                    addMarker(marker);
                }
            } else {
                //Counter is 0
                addMarker(marker);
            }

            c.close();  //Close cursor

        } else {
            // A null cursor is handled like no match, so the marker is inserted.
            addMarker(marker);
        }
    }

    /**
     * Copies every field into a new row with IsConnected 1 and returns the row id from insert, or
     * -1 on failure. A null base colour, centre or wheel type leaves those columns NULL; the
     * readers skip a NULL base colour or wheel type. Enums are stored by name() so that valueOf
     * can restore them, and getAnimationType must be non-null here.
     */
    private long addMarker(WheelMarker marker) {

        ContentValues values = new ContentValues();
        values.put(ZONE_ID, marker.getZoneId());
        values.put(PARENT_ID, marker.getParentId());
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
        values.put(ANIMATION_TYPE, marker.getAnimationType().name());
        values.put(IS_CONNECTED, 1);

        return db.insert(TABLE_WHEEL_MARKER, null, values);
    }

    /**
     * True when any row, connected or not, has this device address; only the row count is used.
     */
    public boolean isMarkersExist(String macAddress) {
        String strQuery = "SELECT * FROM " + TABLE_WHEEL_MARKER + " WHERE " + DEVICE_ADDRESS + " = ?";
        Cursor c = db.rawQuery(strQuery, new String[]{String.valueOf(macAddress)});
        if (c != null) {
            int count = c.getCount();
            c.close(); // close cursor
            return count > 0;
        }
        return false;
    }

    /**
     * Highest ZoneId over all rows, including disconnected ones. MAX without GROUP BY always
     * yields one row, NULL for an empty table; the start value 0 is kept only when no row can be
     * read.
     */
    public int getMaxZoneNumber() {

        String strQuery = "SELECT MAX(" + ZONE_ID + ") FROM " + TABLE_WHEEL_MARKER;
        int maxZone = 0;
        Cursor c = db.rawQuery(strQuery, null);
        if (c != null) {
            if (c.moveToFirst()) {
                maxZone = c.getInt(0);
            }
            c.close(); // close cursor
        }
        return maxZone;
    }

    /**
     * Zone ids of connected rows in query order, without removing duplicates, so two rows in zone
     * 3 put 3 in the list twice. Zone 0 is skipped; it is the value ungroupAllMarkers writes to
     * clear a zone.
     */
    public List<Integer> getZoneNumbers() {

        List<Integer> zoneNumbers = new ArrayList<>();
        Cursor c = db.query(TABLE_WHEEL_MARKER,
                new String[]{ZONE_ID},
                IS_CONNECTED + " = '1'",
                null,
                null,
                null,
                null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    int zoneId = c.getInt(0);
                    if (zoneId != 0)
                        zoneNumbers.add(zoneId);
                } while (c.moveToNext());
            }
            c.close();
        }
        return zoneNumbers;
    }

    /**
     * Removes only connected rows; disconnected rows stay and can still be found by
     * addMarkerIfNotExist.
     */
    public void deleteAllMarkers() {
        db.delete(TABLE_WHEEL_MARKER, IS_CONNECTED + " = '1'", null);
    }


    /**
     * Connected top-level markers, each with its connected members attached, at the cost of one
     * extra query per top-level row. A member whose group row is disconnected is returned by
     * neither step.
     */
    public List<WheelMarker> getWheelMarkers() {

        List<WheelMarker> markerList = getParentWheelMarkers();
        for (WheelMarker m : markerList) {
            m.setGroupMarkers(getGroupMarkersByParentId(m.getId()));
        }
        return markerList;
    }

    /**
     * Same as getWheelMarkers but limited to top-level rows whose WheelType matches; members are
     * attached whatever their own wheel type. wheelType must be non-null because its name() is
     * taken.
     */
    public List<WheelMarker> getWheelMarkersFromWheelType(XKGColors.WheelType wheelType) {

        List<WheelMarker> markerList = getParentWheelMarkersFromWheelType(wheelType);
        for (WheelMarker m : markerList) {
            m.setGroupMarkers(getGroupMarkersByParentId(m.getId()));
        }
        return markerList;
    }

    /**
     * Reads connected rows with ParentId 0 into markers without members. Columns are taken by the
     * positions fixed in CREATE_TABLE; IsConnected at 17 is not read, so the markers built here
     * carry no connection state.
     */
    private List<WheelMarker> getParentWheelMarkers() {

        List<WheelMarker> wheelMarkers = new ArrayList<>();
        String str = "SELECT * FROM " + TABLE_WHEEL_MARKER + " WHERE "
                + PARENT_ID + " = '" + 0 + "' AND " + IS_CONNECTED + " = '1'";
        Cursor c = db.rawQuery(str, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    WheelMarker marker = new WheelMarker();
                    marker.setId(c.getInt(0));
                    marker.setZoneId(c.getInt(1));
                    marker.setParentId(c.getLong(2));
                    // NULL means no base colour was saved; a stored name that MonoWheelColor lacks
                    // would make valueOf throw IllegalArgumentException.
                    if (c.getString(3) != null) {
                        marker.setMarkerBaseColor(XKGColors.MonoWheelColor.valueOf(c.getString(3)));
                    }
                    marker.setColor(c.getInt(4));
                    marker.setRadius(c.getFloat(5));
                    // A PointF is built even when the centre columns are NULL, so loaded markers
                    // always have a centre.
                    marker.setCenter(new PointF(c.getFloat(6), c.getFloat(7)));
                    marker.setTextSize(c.getFloat(8));
                    // Brightness and Speed sit in TEXT columns; getFloat relies on SQLite
                    // converting the stored text back to a number.
                    marker.setBrightness(c.getFloat(9));
                    marker.setSpeed(c.getFloat(10));
                    if (c.getString(11) != null) {
                        marker.setWheelType(XKGColors.WheelType.valueOf(c.getString(11)));
                    }
                    marker.setIsGroupMarker(c.getInt(12) != 0);
                    marker.setBaseColorBrightness(c.getInt(13));

                    marker.setZoneType(c.getInt(14));
                    marker.setDeviceAddress(c.getString(15));
                    // There is no NULL check here: addMarker and updateMarker always write this
                    // column from name(), so rows they create hold an AnimationType name.
                    marker.setAnimationType(ColorWheel.AnimationType.valueOf(c.getString(16)));

                    wheelMarkers.add(marker);
                } while (c.moveToNext());
            }
            c.close();
        }

        return wheelMarkers;
    }

    /**
     * Same mapping as getParentWheelMarkers with an extra WheelType filter. The name is matched
     * exactly as WheelType.name() stored it, and the column indices must stay in step with the
     * other readers.
     */
    private List<WheelMarker> getParentWheelMarkersFromWheelType(XKGColors.WheelType wheelType) {

        List<WheelMarker> wheelMarkers = new ArrayList<>();
        String str = "SELECT * FROM " + TABLE_WHEEL_MARKER + " WHERE "
                + PARENT_ID + " = '" + 0 + "' AND " + WHEEL_TYPE + " = '" + wheelType.name() + "' AND " + IS_CONNECTED + " = '1'";
        Cursor c = db.rawQuery(str, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    WheelMarker marker = new WheelMarker();
                    marker.setId(c.getInt(0));
                    marker.setZoneId(c.getInt(1));
                    marker.setParentId(c.getLong(2));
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
                    marker.setAnimationType(ColorWheel.AnimationType.valueOf(c.getString(16)));

                    wheelMarkers.add(marker);
                } while (c.moveToNext());
            }
            c.close();
        }

        return wheelMarkers;
    }

    /**
     * Connected rows whose ParentId equals parentID. Passing 0 would return the connected
     * top-level rows instead of members, so callers here pass the _id of a loaded row.
     */
    private List<WheelMarker> getGroupMarkersByParentId(long parentID) {
        List<WheelMarker> wheelMarkers = new ArrayList<>();

        String str = "SELECT * FROM " + TABLE_WHEEL_MARKER + " WHERE "
                + PARENT_ID + " = '" + parentID + "' AND " + IS_CONNECTED + " = '1'";

        Cursor c = db.rawQuery(str, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    WheelMarker childMarker = new WheelMarker();
                    childMarker.setId(c.getInt(0));
                    childMarker.setZoneId(c.getInt(1));
                    childMarker.setParentId(c.getLong(2));
                    if (c.getString(3) != null) {
                        childMarker.setMarkerBaseColor(XKGColors.MonoWheelColor.valueOf(c.getString(3)));
                    }
                    childMarker.setColor(c.getInt(4));
                    childMarker.setRadius(c.getFloat(5));
                    childMarker.setCenter(new PointF(c.getFloat(6), c.getFloat(7)));
                    childMarker.setTextSize(c.getFloat(8));
                    childMarker.setBrightness(c.getFloat(9));
                    childMarker.setSpeed(c.getFloat(10));
                    if (c.getString(11) != null) {
                        childMarker.setWheelType(XKGColors.WheelType.valueOf(c.getString(11)));
                    }
                    childMarker.setIsGroupMarker(c.getInt(12) != 0);
                    childMarker.setBaseColorBrightness(c.getInt(13));

                    childMarker.setZoneType(c.getInt(14));
                    childMarker.setDeviceAddress(c.getString(15));
                    childMarker.setAnimationType(ColorWheel.AnimationType.valueOf(c.getString(16)));

                    wheelMarkers.add(childMarker);

                } while (c.moveToNext());
            }
            c.close();
        }
        return wheelMarkers;
    }

    /**
     * Same mapping as getGroupMarkersByParentId but without the IsConnected filter, so the
     * disconnect path also reaches members already marked disconnected and can detach them before
     * their group row is deleted.
     */
    private List<WheelMarker> getGroupMarkersByParentIdToDisconnect(long parentID) {
        List<WheelMarker> wheelMarkers = new ArrayList<>();

        String str = "SELECT * FROM " + TABLE_WHEEL_MARKER + " WHERE "
                + PARENT_ID + " = '" + parentID + "'";

        Cursor c = db.rawQuery(str, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    WheelMarker childMarker = new WheelMarker();
                    childMarker.setId(c.getInt(0));
                    childMarker.setZoneId(c.getInt(1));
                    childMarker.setParentId(c.getLong(2));
                    if (c.getString(3) != null) {
                        childMarker.setMarkerBaseColor(XKGColors.MonoWheelColor.valueOf(c.getString(3)));
                    }
                    childMarker.setColor(c.getInt(4));
                    childMarker.setRadius(c.getFloat(5));
                    childMarker.setCenter(new PointF(c.getFloat(6), c.getFloat(7)));
                    childMarker.setTextSize(c.getFloat(8));
                    childMarker.setBrightness(c.getFloat(9));
                    childMarker.setSpeed(c.getFloat(10));
                    if (c.getString(11) != null) {
                        childMarker.setWheelType(XKGColors.WheelType.valueOf(c.getString(11)));
                    }
                    childMarker.setIsGroupMarker(c.getInt(12) != 0);
                    childMarker.setBaseColorBrightness(c.getInt(13));

                    childMarker.setZoneType(c.getInt(14));
                    childMarker.setDeviceAddress(c.getString(15));
                    childMarker.setAnimationType(ColorWheel.AnimationType.valueOf(c.getString(16)));

                    wheelMarkers.add(childMarker);

                } while (c.moveToNext());
            }
            c.close();
        }
        return wheelMarkers;
    }

    /**
     * Returns the connected row with this _id plus its connected members, or null when no
     * connected row has that id; a disconnected row counts as absent.
     */
    public WheelMarker getWheelMarkerFromId(long id) {
        WheelMarker mainMarker = getMarkerById(id);
        if (mainMarker != null) {
            mainMarker.setGroupMarkers(getGroupMarkersByParentId(mainMarker.getId()));
            return mainMarker;
        }
        return null;
    }

    /**
     * Reads at most one connected row by _id; when moveToFirst finds nothing, marker stays null.
     */
    private WheelMarker getMarkerById(long id) {

        String str = "SELECT * FROM " + TABLE_WHEEL_MARKER + " WHERE "
                + ID + " = '" + id + "' AND " + IS_CONNECTED + " = '1'";

        Cursor c = db.rawQuery(str, null);
        WheelMarker marker = null;
        if (c != null) {
            if (c.moveToFirst()) {
                marker = new WheelMarker();
                marker.setId(c.getInt(0));
                marker.setZoneId(c.getInt(1));
                marker.setParentId(c.getLong(2));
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
                marker.setAnimationType(ColorWheel.AnimationType.valueOf(c.getString(16)));
            }
            c.close();
        }

        return marker;
    }

    /**
     * Like getMarkerById but ignores IsConnected, so a group row can still be read for its centre
     * after it or its members have been disconnected.
     */
    private WheelMarker getMarkerByIdToDisconnect(long id) {
        String str = "SELECT * FROM " + TABLE_WHEEL_MARKER + " WHERE "
                + ID + " = '" + id + "'";

        Cursor c = db.rawQuery(str, null);
        WheelMarker marker = null;
        if (c != null) {
            if (c.moveToFirst()) {
                marker = new WheelMarker();
                marker.setId(c.getInt(0));
                marker.setZoneId(c.getInt(1));
                marker.setParentId(c.getLong(2));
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
                marker.setAnimationType(ColorWheel.AnimationType.valueOf(c.getString(16)));
            }
            c.close();
        }

        return marker;
    }

    /**
     * First connected row with this address and zone type, with no group members attached, or null
     * when none match. The address is passed as a bound argument, while the zone type is
     * concatenated as a quoted number.
     */
    public WheelMarker getMarkerByDeviceAddressAndZoneType(String macAddress, int zoneType) {

        String str = "SELECT * FROM " + TABLE_WHEEL_MARKER + " WHERE "
                + DEVICE_ADDRESS + " = ? AND " + ZONE_TYPE + " = '" + zoneType + "' AND " + IS_CONNECTED + " = '1'";

        Cursor c = db.rawQuery(str, new String[]{String.valueOf(macAddress)});
        WheelMarker marker = null;
        if (c != null) {
            if (c.moveToFirst()) {
                marker = new WheelMarker();
                marker.setId(c.getInt(0));
                marker.setZoneId(c.getInt(1));
                marker.setParentId(c.getLong(2));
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
                marker.setAnimationType(ColorWheel.AnimationType.valueOf(c.getString(16)));
            }
            c.close();
        }

        return marker;
    }

    /**
     * All connected rows for the address, top-level rows and members alike, without members
     * attached. Both delete and disconnect by address start from this list, so disconnected rows
     * of the address are not visited by their per-marker steps.
     */
    public List<WheelMarker> getMarkersByDeviceAddress(String macAddress) {
        List<WheelMarker> wheelMarkers = new ArrayList<>();

        String str = "SELECT * FROM " + TABLE_WHEEL_MARKER + " WHERE "
                + DEVICE_ADDRESS + " = ? AND " + IS_CONNECTED + " = '1'";
        Cursor c = db.rawQuery(str, new String[]{String.valueOf(macAddress)});

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    WheelMarker marker = new WheelMarker();
                    marker.setId(c.getInt(0));
                    marker.setZoneId(c.getInt(1));
                    marker.setParentId(c.getLong(2));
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
                    marker.setAnimationType(ColorWheel.AnimationType.valueOf(c.getString(16)));

                    wheelMarkers.add(marker);
                } while (c.moveToNext());
            }
            c.close();
        }

        return wheelMarkers;
    }

    /**
     * Writes each member first with ParentId set to this marker's id, then the marker itself. Only
     * members present in the list are touched: a row that left the group keeps its old ParentId,
     * and a member with no stored row matches nothing, since update never inserts.
     */
    public void updateWheelMarker(WheelMarker marker) {

        for (WheelMarker m : marker.getGroupMarkers()) {
            m.setParentId(marker.getId());
            updateMarker(m);
        }

        updateMarker(marker);
    }

    /**
     * Overwrites the row whose _id equals marker.getId(). ZoneId, IsGroupMarker and IsConnected
     * are not written, so they keep their stored values, and a null base colour or wheel type also
     * leaves the stored name unchanged rather than clearing it. The centre must be non-null here.
     */
    private void updateMarker(WheelMarker marker) {

        ContentValues values = new ContentValues();
        values.put(PARENT_ID, marker.getParentId());
        if (marker.getMarkerBaseColor() != null) {
            values.put(BASE_COLOR, marker.getMarkerBaseColor().name());
        }
        values.put(COLOR, marker.getColor());
        values.put(RADIUS, marker.getRadius());
        values.put(CENTER_X, marker.getCenter().x);
        values.put(CENTER_Y, marker.getCenter().y);
        values.put(TEXT_SIZE, marker.getTextSize());
        values.put(BRIGHTNESS, marker.getBrightness());
        values.put(SPEED, marker.getSpeed());
        values.put(BASE_COLOR_BRIGHTNESS, marker.getBaseColorBrightness());

        values.put(ZONE_TYPE, marker.getZoneType());
        values.put(DEVICE_ADDRESS, marker.getDeviceAddress());
        values.put(ANIMATION_TYPE, marker.getAnimationType().name());

        if (marker.getWheelType() != null) {
            values.put(WHEEL_TYPE, marker.getWheelType().name());
        }

        db.update(TABLE_WHEEL_MARKER, values,
                ID + " = '" + marker.getId() + "'", null);

        // Logs the zone id for members and the text Group Marker for rows with ParentId 0.
        Log.i("Update", marker.getParentId() != 0 ? "" + marker.getZoneId() : "Group Marker");
    }


    /**
     * Deletes the row by _id and stops if nothing matched. Member rows are deleted only when the
     * passed object carries group markers, so a marker obtained without members, for example from
     * getMarkerByDeviceAddressAndZoneType, leaves its member rows in the table.
     */
    public void deleteMarker(WheelMarker marker) {
        int deleted = db.delete(TABLE_WHEEL_MARKER,
                ID + " = '" + marker.getId() + "'", null);

        if (deleted == 0) {
            return;
        }
        if (marker.getGroupMarkers().size() > 0) {
            db.delete(TABLE_WHEEL_MARKER,
                    PARENT_ID + " = '" + marker.getId() + "'", null);
        }
    }

    /**
     * Before deleting, clears ParentId on rows whose parent is one of this address's connected
     * markers, so those members become top-level rows. For example, with group row 5 on address A
     * and member 6 on address B, row 6 gets ParentId 0 and stays, then row 5 and every other row
     * with address A, connected or not, is deleted. Members keep their own centre here.
     */
    public void deleteMarkerByDeviceAddress(String macAddress) {
        List<WheelMarker> markers = getMarkersByDeviceAddress(macAddress);
        for (WheelMarker marker : markers) {
            ContentValues values = new ContentValues();
            values.put(PARENT_ID, 0);

            int updated = db.update(TABLE_WHEEL_MARKER, values,
                    PARENT_ID + "=?", new String[]{String.valueOf(marker.getId())});

            Log.i(TAG, "Delete disconnected marker - Update parrent id : " + updated);
        }

        int deleted = db.delete(TABLE_WHEEL_MARKER,
                DEVICE_ADDRESS + " = ?", new String[]{String.valueOf(macAddress)});
        Log.i(TAG, "Deleted disconnected marker by address : " + deleted);
    }

    /**
     * Marks each connected row of the address disconnected and top-level. A row that was a member
     * takes its group's centre, and its parent id is collected in parentIds. Each collected group
     * is then dissolved: its remaining members in any state get the group centre and ParentId 0,
     * and the group row is deleted. For example, with group 10 at (100, 200), member 11 on this
     * address and member 12 elsewhere, both members end at (100, 200) with ParentId 0, only 11 is
     * disconnected, and row 10 is gone. A top-level row of this address is only disconnected, and
     * its members keep their link.
     */
    public void disconnectMarkersByDeviceAddress(String macAddress) {
        List<WheelMarker> markers = getMarkersByDeviceAddress(macAddress);
        List<Long> parentIds = new ArrayList<>();
        for (WheelMarker marker : markers) {
            ContentValues values = new ContentValues();
            if (marker.getParentId() != 0) {
                // contains compares boxed Long values with equals, so each group id is collected
                // once however many of its members belong to this address.
                if (!parentIds.contains(marker.getParentId())) {
                    parentIds.add(marker.getParentId());
                }
                // The ToDisconnect reader is used because the group row may itself belong to this
                // address and have been disconnected earlier in this loop.
                WheelMarker parent = getMarkerByIdToDisconnect(marker.getParentId());
                if (parent != null) {
                    values.put(CENTER_X, parent.getCenter().x);
                    values.put(CENTER_Y, parent.getCenter().y);
                }
            }
            values.put(PARENT_ID, 0);
            values.put(IS_CONNECTED, 0);

            db.update(TABLE_WHEEL_MARKER, values,
                    ID + " = '" + marker.getId() + "'", null);
        }

        if (parentIds.size() > 0) {
            // Detach the remaining children of each parent, then remove the parents
            for (Long parentId : parentIds) {
                List<WheelMarker> childMarkers = getGroupMarkersByParentIdToDisconnect(parentId);
                for (WheelMarker m : childMarkers) {
                    ContentValues values = new ContentValues();

                    // The group row is read again for each member; it is deleted only in the next
                    // loop, so it can still be found here.
                    WheelMarker parent = getMarkerByIdToDisconnect(parentId);
                    if (parent != null) {
                        values.put(CENTER_X, parent.getCenter().x);
                        values.put(CENTER_Y, parent.getCenter().y);
                    }
                    values.put(PARENT_ID, 0);

                    db.update(TABLE_WHEEL_MARKER, values,
                            ID + " = '" + m.getId() + "'", null);

                }
            }

            // Group rows are deleted only after all members are detached, because the member step
            // reads each group's centre from its row.
            for (Long parentId : parentIds) {
                db.delete(TABLE_WHEEL_MARKER,
                        ID + " = '" + parentId + "'", null);
            }

        }
    }

    /**
     * Dissolves every group, then disconnects the whole table. Each member row in any state takes
     * its group's centre, ParentId 0 and IsConnected 0, while a member whose group row is missing
     * is left unchanged by that step. Each group row is then deleted, and finally every remaining
     * row gets IsConnected 0 and ZoneId 0.
     */
    public void ungroupAllMarkers() {
        String str = "SELECT * FROM " + TABLE_WHEEL_MARKER + " WHERE "
                + PARENT_ID + " != '" + 0 + "'";

        Cursor c = db.rawQuery(str, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // The parent is read whatever its connection state, so a child whose parent is
                    // disconnected is ungrouped too before that parent is deleted.
                    WheelMarker parentMarker = getMarkerByIdToDisconnect(c.getInt(2));
                    if (parentMarker != null) {
                        ContentValues values = new ContentValues();
                        values.put(PARENT_ID, 0);
                        values.put(CENTER_X, parentMarker.getCenter().x);
                        values.put(CENTER_Y, parentMarker.getCenter().y);
                        values.put(IS_CONNECTED, 0);

                        int updated = db.update(TABLE_WHEEL_MARKER, values,
                                ID + " = '" + c.getInt(0) + "'", null);

                        Log.i(TAG, "Ungroup marker : " + updated);
                    }
                } while (c.moveToNext());

                //Now delete the parent markers of the ungrouped markers
                c.moveToFirst();
                // This pass reads each member's ParentId from column 2 of the same cursor rather
                // than querying again, because the first pass has set ParentId to 0 in the table.
                // A group with three members gets three deletes: the first removes the row and the
                // other two match nothing, which the log shows as 0.
                do {
                    int deleted = db.delete(TABLE_WHEEL_MARKER,
                            ID + " = '" + c.getInt(2) + "'", null);
                    Log.i(TAG, "Delete parent marker : " + deleted);
                } while (c.moveToNext());
            }
            c.close();
        }

        // With a null where clause the update touches every row, including those just ungrouped;
        // ZoneId 0 is the value getZoneNumbers skips.
        ContentValues values = new ContentValues();
        values.put(IS_CONNECTED, 0);
        values.put(ZONE_ID, 0);

        int updated = db.update(TABLE_WHEEL_MARKER, values, null, null);
        Log.i(TAG, "Set disconnect state to markers : " + updated);
    }
}
