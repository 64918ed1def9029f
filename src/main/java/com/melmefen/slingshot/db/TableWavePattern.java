/*
 * Stores two kinds of wave lighting pattern in one SQLite table: ordinary patterns with
 * IsForSmartSensor 0, and smart-sensor patterns with flag 1 that are tied to a device address and
 * zone. Each pattern's colour palettes live in TablePatternColorPalette, keyed by the pattern's
 * row id and TYPE_WAVE. Every write keeps the two in step: add inserts the row and then attaches
 * palettes under the new id, update replaces all palettes before rewriting the row, and delete
 * removes palettes before the row. Readers use SELECT * and read cells by position, then fill in
 * the palettes and the base pattern derived from the base name.
 */
package com.melmefen.slingshot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.util.WaveType;

import java.util.ArrayList;
import java.util.List;

public class TableWavePattern {
    /**
     * Log tag used by the selection, smart-sensor update and smart-sensor delete messages.
     */
    private final String TAG = TableWavePattern.class.getSimpleName();

    public static final String TABLE_WAVE_PATTERN = "WavePattern";
    public static final String ID = "_id";
    public static final String TITLE = "title";
    public static final String BASE_NAME = "BaseName";
    public static final String SPEED = "speed";
    public static final String IS_LAST_SELECTED = "IsLastSelected";
    public static final String BRIGHTNESS = "brightness";
    public static final String DEVICE_ADD = "DeviceAddress";
    public static final String ZONE_NAME = "ZoneName";
    public static final String ZONE_NO = "ZoneNumber";
    public static final String SMART_SENSOR_STATUS = "SmartSensorStatus";
    public static final String IS_FOR_SMART_SENSOR = "IsForSmartSensor";

    /**
     * Column order here fixes the cursor indices the readers use: 0 id, 1 title, 2 base name, 3
     * speed, 4 last selected, 5 brightness, 6 device address, 7 zone name, 8 zone number, 9 sensor
     * status, 10 smart-sensor flag. The defaults matter: addPattern never writes IsForSmartSensor,
     * so its rows get 0 and appear in getPatterns.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_WAVE_PATTERN +
            " (" + ID + " INTEGER PRIMARY KEY, " +
            TITLE + " TEXT, " +
            BASE_NAME + " TEXT, " +
            SPEED + " INTEGER, " +
            IS_LAST_SELECTED + " INTEGER, " +
            BRIGHTNESS + " INTEGER DEFAULT 100, " +
            DEVICE_ADD + " TEXT, " +
            ZONE_NAME + " TEXT, " +
            ZONE_NO + " INTEGER, " +
            SMART_SENSOR_STATUS + " INTEGER DEFAULT 1, " + // 1 for true & 0 for false
            IS_FOR_SMART_SENSOR + " INTEGER DEFAULT 0)";  // 1 for true & 0 for false

    /**
     * ADD COLUMN appends at the end of the table, so the positional reads only line up when these
     * columns are added in the same order they appear in CREATE_TABLE. Rows that already exist
     * take the column default, so old patterns read as brightness 100, sensor status 1 and
     * ordinary (flag 0).
     */
    public static final String ADD_COLUMN_BRIGHTNESS = "ALTER TABLE " + TABLE_WAVE_PATTERN + " ADD COLUMN " + BRIGHTNESS + " INTEGER DEFAULT 100;";
    public static final String ADD_COLUMN_DEVICE_ADD = "ALTER TABLE " + TABLE_WAVE_PATTERN + " ADD COLUMN " + DEVICE_ADD + " TEXT;";
    public static final String ADD_COLUMN_ZONE_NAME = "ALTER TABLE " + TABLE_WAVE_PATTERN + " ADD COLUMN " + ZONE_NAME + " TEXT;";
    public static final String ADD_COLUMN_ZONE_NO = "ALTER TABLE " + TABLE_WAVE_PATTERN + " ADD COLUMN " + ZONE_NO + " INTEGER;";
    public static final String ADD_COLUMN_SMART_SENSOR_STATUS = "ALTER TABLE " + TABLE_WAVE_PATTERN + " ADD COLUMN " + SMART_SENSOR_STATUS + " INTEGER DEFAULT 1;";
    public static final String ADD_COLUMN_IS_FOR_SMART_SENSOR = "ALTER TABLE " + TABLE_WAVE_PATTERN + " ADD COLUMN " + IS_FOR_SMART_SENSOR + " INTEGER DEFAULT 0;";

    /**
     * Stored as given and shared with every TablePatternColorPalette created here; this class
     * never opens or closes it.
     */
    SQLiteDatabase db;

    public TableWavePattern(SQLiteDatabase db) {
        this.db = db;
    }

    // get all wave patterns
    public List<WavePatternHolder> getPatterns() {
        List<WavePatternHolder> wavePatternHolders = new ArrayList<WavePatternHolder>();
        // Only ordinary patterns are returned, newest first. For example, rows with ids 3, 5 and 8
        // come back in the order 8, 5, 3.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_WAVE_PATTERN +
                " WHERE " + IS_FOR_SMART_SENSOR + " = '0'" +
                " ORDER BY " + ID + " DESC", null);
        // One palette helper serves the whole loop, but each row still costs a separate palette
        // lookup by its id.
        TablePatternColorPalette patternColorPalette = new TablePatternColorPalette(db);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    WavePatternHolder wavePatternHolder = new WavePatternHolder();
                    wavePatternHolder.setId(cursor.getInt(0));
                    wavePatternHolder.setTitle(cursor.getString(1));
                    wavePatternHolder.setBaseName(cursor.getString(2));
                    wavePatternHolder.setSpeed(cursor.getFloat(3));
                    // The UI base pattern is not stored; it is rebuilt from the base-name text on
                    // every read.
                    wavePatternHolder.setBasePatternUI(WaveType.getBasePattern(wavePatternHolder.getBaseName()));
                    wavePatternHolder.setColorPalettes(patternColorPalette.getPatternColorPalettes(wavePatternHolder.getId(), TablePatternColorPalette.TYPE_WAVE));
                    // Any non-zero value counts as selected; a NULL cell reads as 0 and therefore
                    // false.
                    wavePatternHolder.setLastSelected(cursor.getInt(4) != 0);
                    wavePatternHolder.setBrightness(cursor.getFloat(5));
                    wavePatternHolders.add(wavePatternHolder);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return wavePatternHolders;
    }

    /**
     * Looks a row up by id alone, without checking the smart-sensor flag, and reads only columns 0
     * to 5. The caller gets null when no row has that id.
     */
    public WavePatternHolder getPatternItem(int patternId) {
        WavePatternHolder wavePatternHolder = new WavePatternHolder();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_WAVE_PATTERN +
                " WHERE " + ID + " = '" + patternId + "'", null);
        TablePatternColorPalette patternColorPalette = new TablePatternColorPalette(db);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                wavePatternHolder.setId(cursor.getInt(0));
                wavePatternHolder.setTitle(cursor.getString(1));
                wavePatternHolder.setBaseName(cursor.getString(2));
                wavePatternHolder.setSpeed(cursor.getFloat(3));
                wavePatternHolder.setBasePatternUI(WaveType.getBasePattern(wavePatternHolder.getBaseName()));
                wavePatternHolder.setColorPalettes(patternColorPalette.getPatternColorPalettes(wavePatternHolder.getId(), TablePatternColorPalette.TYPE_WAVE));
                wavePatternHolder.setLastSelected(cursor.getInt(4) != 0);
                wavePatternHolder.setBrightness(cursor.getFloat(5));
            } else {
                cursor.close();
                return null;
            }
        } else {
            return null;
        }
        cursor.close();
        return wavePatternHolder;
    }


    // add new pattern to database
    public void addPattern(WavePatternHolder patternHolder) {
        // Device, zone and smart-sensor columns are left out, so they take NULL or their defaults.
        // That leaves this row with no device address and flag 0.
        ContentValues contentValues = new ContentValues();
        contentValues.put(TITLE, patternHolder.getTitle());
        contentValues.put(BASE_NAME, patternHolder.getBaseName());
        contentValues.put(SPEED, patternHolder.getSpeed());
        contentValues.put(IS_LAST_SELECTED, patternHolder.isLastSelected() ? 1 : 0);
        contentValues.put(BRIGHTNESS, patternHolder.getBrightness());

        // The id returned by the insert becomes the palette link, so the palettes can only be
        // added after this row exists.
        long patternId = db.insert(TABLE_WAVE_PATTERN, null, contentValues);
        TablePatternColorPalette patternColorPalette = new TablePatternColorPalette(db);
        patternColorPalette.addPalette(patternHolder.getColorPalettes(), patternId, TablePatternColorPalette.TYPE_WAVE);
    }

    // update wave pattern
    public void updatePattern(WavePatternHolder patternHolder) {
        // Palettes are replaced wholesale: all old ones for this id are deleted and the holder's
        // current list is inserted. The row update below only touches title, base name, speed,
        // selection and brightness.
        TablePatternColorPalette patternColorPalette = new TablePatternColorPalette(db);
        patternColorPalette.deletePalettes(patternHolder.getId(), TablePatternColorPalette.TYPE_WAVE);
        patternColorPalette.addPalette(patternHolder.getColorPalettes(), patternHolder.getId(), TablePatternColorPalette.TYPE_WAVE);

        ContentValues contentValues = new ContentValues();
        contentValues.put(TITLE, patternHolder.getTitle());
        contentValues.put(BASE_NAME, patternHolder.getBaseName());
        contentValues.put(SPEED, patternHolder.getSpeed());
        contentValues.put(IS_LAST_SELECTED, patternHolder.isLastSelected() ? 1 : 0);
        contentValues.put(BRIGHTNESS, patternHolder.getBrightness());

        // Matches on the holder's id; if that row is gone, nothing is updated and nothing is
        // reported.
        db.update(TABLE_WAVE_PATTERN, contentValues,
                ID + " = '" + patternHolder.getId() + "'", null);
    }

    /**
     * Runs in two steps so that afterwards only the given id carries the flag. The clear step is
     * not limited to ordinary patterns, so any row flagged 1 is reset. If the id matches no row,
     * the call ends with nothing selected.
     */
    public void updatePatternSelection(int id) {
        // first reset the pattern selection
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(IS_LAST_SELECTED, 0);
            int row = db.update(TABLE_WAVE_PATTERN, contentValues,
                    IS_LAST_SELECTED + " = '1'", null);
            // The logged number is how many rows were cleared; normally 0 or 1.
            Log.i(TAG, "Pattern selection cleared : " + row);
        }

        // set new selection
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(IS_LAST_SELECTED, 1);
            int row = db.update(TABLE_WAVE_PATTERN, contentValues,
                    ID + " = '" + id + "'", null);
            Log.i(TAG, "Pattern selection : " + row);
        }

    }

    // delete pattern color palettes & pattern from database
    public void deletePattern(int id) {
        TablePatternColorPalette patternColorPalette = new TablePatternColorPalette(db);
        patternColorPalette.deletePalettes(id, TablePatternColorPalette.TYPE_WAVE);
        db.delete(TABLE_WAVE_PATTERN, ID + " = '" + id + "'", null);
    }

    /**
     * Checks for any row whose device address and zone number both match, whatever its
     * smart-sensor flag. Ordinary rows have a NULL address, which never equals the bound value, so
     * in practice only smart-sensor rows match.
     */
    public boolean isSmartSensorPatternExistForDevice(String devAdd, int zoneNo) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_WAVE_PATTERN +
                " WHERE " + DEVICE_ADD + " = ?" +
                " AND " + ZONE_NO + " = '" + zoneNo + "'", new String[]{String.valueOf(devAdd)});

        // A missing cursor is treated as "no pattern" rather than as an error.
        if (cursor == null) return false;

        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Always marks the row as a smart-sensor pattern with status 1, whatever the holder's status
     * says. IsLastSelected is not written, so it stays NULL, and getSmartSensorPatternItem reads
     * that as false.
     */
    public void addSmartSensorPattern(WavePatternHolder patternHolder) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TITLE, patternHolder.getTitle());
        contentValues.put(BASE_NAME, patternHolder.getBaseName());
        contentValues.put(SPEED, patternHolder.getSpeed());
        contentValues.put(BRIGHTNESS, patternHolder.getBrightness());
        contentValues.put(DEVICE_ADD, patternHolder.getDeviceAddress());
        contentValues.put(ZONE_NAME, patternHolder.getZoneName());
        contentValues.put(ZONE_NO, patternHolder.getZoneNo());
        contentValues.put(SMART_SENSOR_STATUS, 1);
        contentValues.put(IS_FOR_SMART_SENSOR, 1);
        // As in addPattern, the new row id is what links the palettes inserted next.
        long id = db.insert(TABLE_WAVE_PATTERN, null, contentValues);

        TablePatternColorPalette patternColorPalette = new TablePatternColorPalette(db);
        patternColorPalette.addPalette(patternHolder.getColorPalettes(), id, TablePatternColorPalette.TYPE_WAVE);
    }

    // get all smart sensor patterns
    public List<WavePatternHolder> getSmartSensorPatterns(String devAdd) {
        List<WavePatternHolder> wavePatternHolders = new ArrayList<WavePatternHolder>();

        // Returns only flagged rows for this device, sorted by zone number ascending. For example,
        // zones 2, 0 and 1 come back as 0, 1, 2.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_WAVE_PATTERN
                + " WHERE " + IS_FOR_SMART_SENSOR + " = '1'"
                + " AND " + DEVICE_ADD + " = ?"
                + " ORDER BY " + ZONE_NO, new String[]{String.valueOf(devAdd)});

        TablePatternColorPalette patternColorPalette = new TablePatternColorPalette(db);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    WavePatternHolder wavePatternHolder = new WavePatternHolder();
                    wavePatternHolder.setId(cursor.getInt(0));
                    wavePatternHolder.setTitle(cursor.getString(1));
                    wavePatternHolder.setBaseName(cursor.getString(2));
                    wavePatternHolder.setSpeed(cursor.getFloat(3));
                    wavePatternHolder.setBasePatternUI(WaveType.getBasePattern(wavePatternHolder.getBaseName()));
                    wavePatternHolder.setColorPalettes(patternColorPalette.getPatternColorPalettes(wavePatternHolder.getId(), TablePatternColorPalette.TYPE_WAVE));
                    // The last-selected column is skipped here, so these holders keep whatever
                    // default WavePatternHolder gives.
                    wavePatternHolder.setBrightness(cursor.getFloat(5));
                    wavePatternHolder.setDeviceAddress(cursor.getString(6));
                    wavePatternHolder.setZoneName(cursor.getString(7));
                    wavePatternHolder.setZoneNo(cursor.getInt(8));
                    // Only an exact 1 means true; 0, NULL or any other number reads as false.
                    wavePatternHolder.setSmartSensorStatus(cursor.getInt(9) == 1);
                    wavePatternHolder.setForSmartSensor(cursor.getInt(10) == 1);
                    wavePatternHolders.add(wavePatternHolder);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return wavePatternHolders;
    }

    /**
     * Like getPatternItem it matches on id alone, but it reads all eleven columns, including
     * device, zone and the two sensor flags. It returns null when no row has the id.
     */
    public WavePatternHolder getSmartSensorPatternItem(int id) {
        WavePatternHolder wavePatternHolder = new WavePatternHolder();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_WAVE_PATTERN +
                " WHERE " + ID + " = '" + id + "'", null);
        TablePatternColorPalette patternColorPalette = new TablePatternColorPalette(db);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                wavePatternHolder.setId(cursor.getInt(0));
                wavePatternHolder.setTitle(cursor.getString(1));
                wavePatternHolder.setBaseName(cursor.getString(2));
                wavePatternHolder.setSpeed(cursor.getFloat(3));
                wavePatternHolder.setBasePatternUI(WaveType.getBasePattern(wavePatternHolder.getBaseName()));
                wavePatternHolder.setColorPalettes(patternColorPalette.getPatternColorPalettes(wavePatternHolder.getId(), TablePatternColorPalette.TYPE_WAVE));
                wavePatternHolder.setLastSelected(cursor.getInt(4) != 0);
                wavePatternHolder.setBrightness(cursor.getFloat(5));
                wavePatternHolder.setDeviceAddress(cursor.getString(6));
                wavePatternHolder.setZoneName(cursor.getString(7));
                wavePatternHolder.setZoneNo(cursor.getInt(8));
                wavePatternHolder.setSmartSensorStatus(cursor.getInt(9) == 1);
                wavePatternHolder.setForSmartSensor(cursor.getInt(10) == 1);
            } else {
                cursor.close();
                return null;
            }
        } else {
            return null;
        }
        cursor.close();
        return wavePatternHolder;
    }

    /**
     * Palettes are replaced just as in updatePattern. The row update rewrites device, zone and
     * status from the holder but leaves the smart-sensor flag and the last-selected column as
     * stored.
     */
    public void updateSmartSensorPattern(WavePatternHolder patternHolder) {
        TablePatternColorPalette patternColorPalette = new TablePatternColorPalette(db);
        patternColorPalette.deletePalettes(patternHolder.getId(), TablePatternColorPalette.TYPE_WAVE);
        patternColorPalette.addPalette(patternHolder.getColorPalettes(), patternHolder.getId(), TablePatternColorPalette.TYPE_WAVE);

        ContentValues contentValues = new ContentValues();
        contentValues.put(TITLE, patternHolder.getTitle());
        contentValues.put(BASE_NAME, patternHolder.getBaseName());
        contentValues.put(SPEED, patternHolder.getSpeed());
        contentValues.put(BRIGHTNESS, patternHolder.getBrightness());
        contentValues.put(DEVICE_ADD, patternHolder.getDeviceAddress());
        contentValues.put(ZONE_NAME, patternHolder.getZoneName());
        contentValues.put(ZONE_NO, patternHolder.getZoneNo());
        contentValues.put(SMART_SENSOR_STATUS, patternHolder.isSmartSensorStatus() ? 1 : 0);

        int row = db.update(TABLE_WAVE_PATTERN, contentValues,
                ID + " = '" + patternHolder.getId() + "'", null);

        // Zero rows means no row had the holder's id; the caller is not told either way.
        if(row > 0) Log.i(TAG, "Success :- Smart Sensor Pattern Updated : " + row);
        else Log.i(TAG, "Failed : Smart Sensor Pattern update");
    }

    /**
     * Palettes must be deleted per pattern id before the rows go, so the flagged patterns for the
     * device are loaded first to collect those ids.
     */
    public void deleteSmartSensorPatterns(String devAdd) {
        List<WavePatternHolder> patternHolders = getSmartSensorPatterns(devAdd);

        TablePatternColorPalette patternColorPalette = new TablePatternColorPalette(db);
        for(WavePatternHolder holder : patternHolders)
            patternColorPalette.deletePalettes(holder.getId(), TablePatternColorPalette.TYPE_WAVE);

        // The row delete filters on device address only, not on the flag, so every row carrying
        // this address is removed. Rows added through addPattern have no address and are
        // untouched.
        int row = db.delete(TABLE_WAVE_PATTERN, DEVICE_ADD + " = ?", new String[]{String.valueOf(devAdd)});

        // Zero deleted rows is logged as a failure, which also covers a device that simply had no
        // patterns.
        if(row > 0) Log.i(TAG, "Success :- Smart Sensor Pattern delete : " + row);
        else Log.i(TAG, "Failed : Smart Sensor Pattern delete");
    }
}
