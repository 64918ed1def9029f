package com.melmefen.slingshot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.map.PatternZoneMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Data access for the pattern each zone plays (Theme tab). A zone is stored as its device address
 * and zone type, which stay the same across reconnects, and its pattern as the WavePattern row id.
 */
public class TablePatternZoneMap {
    private final String TAG = TablePatternZoneMap.class.getSimpleName();

    public static final String TABLE_PATTERN_ZONE_MAP = "TablePatternZoneMap";
    public static final String ID = "_id";
    public static final String PATTERN_ID = "PatternId";
    public static final String MARKER_ADDRESS = "MarkerAddress";
    public static final String MARKER_ZONE = "MarkerZone";

    SQLiteDatabase db;

    /**
     * The database is supplied by the caller and is never closed here.
     */
    public TablePatternZoneMap(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * One row per entry. Entries with a null zone or pattern are skipped.
     */
    public void addPatternZoneMap(Map<WheelMarker, WavePatternHolder> map) {
        for (Map.Entry<WheelMarker, WavePatternHolder> entry : map.entrySet()) {
            WheelMarker marker = entry.getKey();
            WavePatternHolder pattern = entry.getValue();
            if (marker == null || pattern == null) continue;

            ContentValues values = new ContentValues();
            values.put(PATTERN_ID, pattern.getId());
            values.put(MARKER_ADDRESS, marker.getDeviceAddress());
            values.put(MARKER_ZONE, marker.getZoneType());
            db.insert(TABLE_PATTERN_ZONE_MAP, null, values);
        }
    }

    /**
     * The stored rows are replaced by the map's entries in one transaction.
     */
    public void updatePatternZoneMap(Map<WheelMarker, WavePatternHolder> map) {
        db.beginTransaction();
        try {
            removePatternZoneMap();
            addPatternZoneMap(map);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds the map from the connected zone markers and the stored patterns. Rows whose zone is
     * not connected or whose pattern was deleted are left out. Zones sharing a pattern get the
     * same WavePatternHolder instance.
     */
    public PatternZoneMap getPatternZoneMap() {
        PatternZoneMap map = new PatternZoneMap();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);
        TableWavePattern tableWavePattern = new TableWavePattern(db);
        Map<Integer, WavePatternHolder> patterns = new HashMap<Integer, WavePatternHolder>();

        Cursor cursor = db.query(TABLE_PATTERN_ZONE_MAP,
                new String[]{PATTERN_ID, MARKER_ADDRESS, MARKER_ZONE},
                null, null, null, null, ID + " ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int patternId = cursor.getInt(0);
                    String address = cursor.getString(1);
                    int zone = cursor.getInt(2);

                    WheelMarker marker = tableWheelMarker.getMarkerByDeviceAddressAndZoneType(address, zone);
                    if (marker == null) continue;

                    WavePatternHolder pattern;
                    if (patterns.containsKey(patternId)) {
                        pattern = patterns.get(patternId);
                    } else {
                        pattern = tableWavePattern.getPatternItem(patternId);
                        patterns.put(patternId, pattern);
                    }
                    if (pattern == null) continue;

                    map.put(marker, pattern);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Log.i(TAG, "Pattern zone map loaded : " + map.size());
        return map;
    }

    public void removePatternZoneMap() {
        db.delete(TABLE_PATTERN_ZONE_MAP, null, null);
    }
}
