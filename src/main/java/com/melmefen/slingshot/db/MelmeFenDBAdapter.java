/*
 * Manages the app's SQLite database: it creates nine tables the first time the database is opened,
 * adds WavePattern columns when an older file is opened, and offers one public method per table
 * operation. Each such method gets a readable or writable handle from the helper, wraps it in a
 * new per-table object such as TableController, TableWheelMarker or TableWavePattern, and returns
 * that object's result. The SQL for reads and writes lives in those classes, while the schema for
 * most tables is defined here. The helper's cached database handle is the only shared state; it
 * opens on the first get call, which is also when onCreate or onUpgrade runs, and only
 * updatePatternZoneMap closes it afterwards.
 */
package com.melmefen.slingshot.db;

import android.content.Context;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melmefen.slingshot.helper.FavoriteCircle;
import com.melmefen.slingshot.helper.MusicMultiColorListItemHolder;
import com.melmefen.slingshot.helper.SongDetail;
import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.map.PatternZoneMap;
import com.melmefen.slingshot.util.LedAccessories;
import com.melmefen.slingshot.util.XKGColors;

import java.util.List;
import java.util.Map;

public class MelmeFenDBAdapter extends SQLiteOpenHelper {

    /**
     * File name given to the helper; changing it makes the app open a different, empty database
     * instead of the existing one.
     */
    static final String DB_NAME = "MelmeFen";

    /**
     * Compared with the version stored in the file: a file with a lower stored version gets
     * onUpgrade with that value as oldVersion. Each increase therefore needs a matching
     * "oldVersion < N" block in onUpgrade and the same columns in onCreate.
     */
    static final int VERSION = 4;

    public MelmeFenDBAdapter(Context context) {
        // A null cursor factory gives default cursors. DefaultDatabaseErrorHandler deletes the
        // database file when SQLite reports corruption, so the stored data is lost and onCreate
        // builds the tables again on the next open.
        super(context, DB_NAME, null, VERSION, new DefaultDatabaseErrorHandler());
    }


    /**
     * Runs only when the database file does not exist yet, and onUpgrade is not called after it,
     * so it must build the full version-4 schema, including every column that onUpgrade adds.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // create table Controller
        db.execSQL("CREATE TABLE Controller (id INTEGER PRIMARY KEY, address TEXT, name TEXT, type TEXT, average_rssi INTEGER)");

        // These three tables take their DDL from constants in the table classes, while the others
        // are defined inline here. A column change to them belongs in those classes and, for
        // existing files, in onUpgrade.
        db.execSQL(TableWheelMarker.CREATE_TABLE);
        db.execSQL(TableFavoriteCircles.CREATE_TABLE);
        db.execSQL(TableFavoriteWheelMarkers.CREATE_TABLE);

        // create table TableWavePattern
        db.execSQL("CREATE TABLE WavePattern (_id INTEGER PRIMARY KEY, title TEXT, BaseName TEXT, speed INTEGER, " +
                "IsLastSelected INTEGER, brightness INTEGER DEFAULT 100, DeviceAddress TEXT, " +
                "ZoneName TEXT, ZoneNumber INTEGER, SmartSensorStatus INTEGER DEFAULT 1, " +
                "IsForSmartSensor INTEGER DEFAULT 0)");

        // create table TablePatternZoneMap
        db.execSQL("CREATE TABLE TablePatternZoneMap (_id INTEGER PRIMARY KEY, PatternId INTEGER, MarkerAddress TEXT, MarkerZone INTEGER)");
        // create table TableMusicMultiColor
        db.execSQL("CREATE TABLE MusicMulticolorItem (_id INTEGER PRIMARY KEY, title TEXT, scale TEXT)");
        // create table TablePatternColorPalate
        db.execSQL("CREATE TABLE PatternColorPalate (_id INTEGER PRIMARY KEY, WavePatternItemId INTEGER, MusicMultiColorItemId INTEGER, color INTEGER, x REAL, y REAL, Type TEXT)");

        // Controller and PlayList use "id" as their key column, unlike the "_id" used by
        // WavePattern, TablePatternZoneMap, MusicMulticolorItem and PatternColorPalate, so queries
        // must use the name that matches each table.
        db.execSQL("CREATE TABLE PlayList (id INTEGER PRIMARY KEY, SongId INTEGER, title TEXT, artist TEXT, AlbumName TEXT, IconPath TEXT, SongPath TEXT)");

    }

    /**
     * The blocks are separate ifs, not else-ifs, so a file passes through every step newer than
     * its version. For example, a stored version 2 runs both blocks, adding brightness and then
     * the five version-4 columns, while a stored version 3 runs only the second block. Only
     * WavePattern is altered; the other tables are left as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 3) {
            // SQLite fills existing rows with the DEFAULT when a column is added, so old patterns
            // read brightness 100. This is the same default that onCreate declares, so upgraded
            // and fresh databases agree.
            db.execSQL("ALTER TABLE WavePattern ADD COLUMN brightness INTEGER DEFAULT 100;");
        }

        if (oldVersion < 4) {
            // Existing rows get null for DeviceAddress, ZoneName and ZoneNumber, and the declared
            // defaults for the last two columns: SmartSensorStatus 1 and IsForSmartSensor 0,
            // matching onCreate.
            db.execSQL("ALTER TABLE WavePattern ADD COLUMN DeviceAddress TEXT;");
            db.execSQL("ALTER TABLE WavePattern ADD COLUMN ZoneName TEXT;");
            db.execSQL("ALTER TABLE WavePattern ADD COLUMN ZoneNumber INTEGER;");
            db.execSQL("ALTER TABLE WavePattern ADD COLUMN SmartSensorStatus INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE WavePattern ADD COLUMN IsForSmartSensor INTEGER DEFAULT 0;");
        }

        // Logged on every upgrade call, whether or not either block ran.
        Log.i("MelmeFen database", "Database upgraded to version : " + newVersion);
    }


    ////////////////////////////////////////////////////////////////////////
    ///////////////////////// Table (Controller) ////////////////////////
    //////////////////////////////////////////////////////////////////////
    public void addController(MelmeFenController controller) {

        // The handle comes from the helper's cache and is not closed here, so later calls reuse
        // the same connection; the TableController is created for this one call.
        SQLiteDatabase db = getWritableDatabase();
        TableController tableController = new TableController(db);

        tableController.storeController(controller);

    }

    public boolean isControllerConnectedBefore(String controller_address) {
        // A read-only lookup by address; the answer comes entirely from TableController.
        SQLiteDatabase db = getReadableDatabase();
        TableController tableController = new TableController(db);

        return tableController.isControllerConnectedBefore(controller_address);
    }

    public void unpairController(String controller_address) {
        // Removes the stored controller row through TableController.removeController; the method
        // name here is the only place "unpair" appears.
        SQLiteDatabase db = getWritableDatabase();
        TableController tableController = new TableController(db);

        tableController.removeController(controller_address);

    }

    public int getPairedControllerCount() {
        // The count is computed by TableController, not derived here.
        SQLiteDatabase db = getReadableDatabase();
        TableController tableController = new TableController(db);

        return tableController.getPairedControllerCount();
    }

    public LedAccessories.PairedAccessories getConnectedControllerType() {

        // Maps the stored controller data to a LedAccessories.PairedAccessories value inside
        // TableController.
        SQLiteDatabase db = getReadableDatabase();
        TableController tableController = new TableController(db);

        return tableController.getConnectedControllerType();

    }

    ///////////////////////////////////////////////////////////////////////
    /////////////////// Table (Joined Controller ) //////////////////////
    /////////////////////////////////////////////////////////////////////

    public void addMarkerIfNotExist(WheelMarker wheelMarker) {

        // The duplicate check and the insert both happen in TableWheelMarker; this method returns
        // nothing, so callers cannot tell whether a row was added.
        SQLiteDatabase db = getWritableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);

        tableWheelMarker.addMarkerIfNotExist(wheelMarker);

    }

    /**
     * Method to add a WheelMarker to the Database
     *
     * @param wheelMarker WheelMarker object
     * @return - Long value returned by the wheel marker table on insert
     */
    public long addWheelMarker(WheelMarker wheelMarker) {
        // Unlike addMarkerIfNotExist, this passes back the table object's insert result.
        SQLiteDatabase db = getWritableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);

        return tableWheelMarker.addWheelMarker(wheelMarker);

    }

    /**
     * Takes the maximum over stored markers inside TableWheelMarker.
     */
    public int getMaxZoneNumber() {
        SQLiteDatabase db = getReadableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);
        return tableWheelMarker.getMaxZoneNumber();
    }

    public List<Integer> getZoneNums() {
        // Takes the writable handle and delegates to TableWheelMarker.getZoneNumbers, whose name
        // differs from this method's.
        SQLiteDatabase db = getWritableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);
        return tableWheelMarker.getZoneNumbers();
    }


    /**
     * Tests for markers belonging to one controller address.
     */
    public boolean isMarkersExist(String controllerAddress) {
        SQLiteDatabase db = getReadableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);

        return tableWheelMarker.isMarkersExist(controllerAddress);
    }

    public List<WheelMarker> getWheelMarkers() {
        SQLiteDatabase db = getReadableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);

        return tableWheelMarker.getWheelMarkers();
    }

    /**
     * The filter on XKGColors.WheelType is applied in TableWheelMarker.
     */
    public List<WheelMarker> getWheelMarkersFromWheelType(XKGColors.WheelType wheelType) {
        SQLiteDatabase db = getReadableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);

        return tableWheelMarker.getWheelMarkersFromWheelType(wheelType);
    }

    /**
     * The lookup key is a long, matching the long returned by addWheelMarker.
     */
    public WheelMarker getWheelMarkerFromId(long id) {
        SQLiteDatabase db = getReadableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);

        return tableWheelMarker.getWheelMarkerFromId(id);

    }

    /**
     * Looks up a single marker by address and zone number through
     * getMarkerByDeviceAddressAndZoneType.
     */
    public WheelMarker getWheelMarkerByDeviceAddressAndZoneType(String deviceAddress, int zoneNum) {
        SQLiteDatabase db = getReadableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);

        return tableWheelMarker.getMarkerByDeviceAddressAndZoneType(deviceAddress, zoneNum);
    }

    /**
     * Returns every marker stored for one address, unlike the single-marker lookup above.
     */
    public List<WheelMarker> getWheelMarkerByDeviceAddress(String deviceAddress) {
        SQLiteDatabase db = getReadableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);

        return tableWheelMarker.getMarkersByDeviceAddress(deviceAddress);
    }

    public void updateWheelMarker(WheelMarker wheelMarker) {

        // Which row is updated is decided by TableWheelMarker from the fields of the passed
        // marker.
        SQLiteDatabase db = getWritableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);

        tableWheelMarker.updateWheelMarker(wheelMarker);
    }

    public void deleteWheelMarker(WheelMarker wheelMarker) {

        SQLiteDatabase db = getWritableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);

        tableWheelMarker.deleteMarker(wheelMarker);
    }

    /**
     * Calls deleteMarkerByDeviceAddress, while disconnectWheelMarkerByDeviceAddress below calls
     * the separate disconnectMarkersByDeviceAddress; the two are different table operations.
     */
    public void deleteWheelMarkerByDeviceAddress(String deviceAddress) {

        SQLiteDatabase db = getWritableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);

        tableWheelMarker.deleteMarkerByDeviceAddress(deviceAddress);

    }

    public void disconnectWheelMarkerByDeviceAddress(String deviceAddress) {

        SQLiteDatabase db = getWritableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);

        tableWheelMarker.disconnectMarkersByDeviceAddress(deviceAddress);

    }

    /**
     * Delegates to deleteAllMarkers with no filter.
     */
    public void deleteAllWheelMarkers() {

        SQLiteDatabase db = getWritableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);
        tableWheelMarker.deleteAllMarkers();
    }

    /**
     * Delegates to TableWheelMarker.ungroupAllMarkers, which acts on all stored markers rather
     * than one address.
     */
    public void ungroupAllMarkers() {
        SQLiteDatabase db = getWritableDatabase();
        TableWheelMarker tableWheelMarker = new TableWheelMarker(db);

        tableWheelMarker.ungroupAllMarkers();
    }


    ///////////////////////////////////////////////////////////////////////
    /////////////////// Table (FavoriteCircles ) //////////////////////
    /////////////////////////////////////////////////////////////////////

    public void addFavoriteCircle(FavoriteCircle favoriteCircle) {
        // Every favorite-circle method in this section, including the getters, takes the writable
        // handle.
        SQLiteDatabase db = getWritableDatabase();
        TableFavoriteCircles tableFavoriteCircles = new TableFavoriteCircles(db);
        tableFavoriteCircles.addFavoriteCircles(favoriteCircle);
    }

    /**
     * The circle must be non-null, since getId() is called after the database is opened; only the
     * id reaches TableFavoriteCircles.
     */
    public void deleteFavoriteCircle(FavoriteCircle favoriteCircle) {
        SQLiteDatabase db = getWritableDatabase();
        TableFavoriteCircles tableFavoriteCircles = new TableFavoriteCircles(db);
        tableFavoriteCircles.deleteFavCircle(favoriteCircle.getId());
    }

    /**
     * Returns the same element type as getFavoriteCircles(type); the choice of rows is made in
     * TableFavoriteCircles.
     */
    public List<FavoriteCircle> getMonoFavoriteCircles() {

        SQLiteDatabase db = getWritableDatabase();
        TableFavoriteCircles tableFavoriteCircles = new TableFavoriteCircles(db);

        return tableFavoriteCircles.getFavoriteMonoCircles();

    }

    public List<FavoriteCircle> getRGBAndKelvinFavoriteCircles() {
        SQLiteDatabase db = getWritableDatabase();
        TableFavoriteCircles tableFavoriteCircles = new TableFavoriteCircles(db);

        return tableFavoriteCircles.getFavoriteRGBAndKelvinCircles();
    }

    /**
     * The type parameter is the enum declared in TableFavoriteCircles, so callers depend on that
     * class as well as on this adapter.
     */
    public List<FavoriteCircle> getFavoriteCircles(TableFavoriteCircles.FavoriteCircleType type) {

        SQLiteDatabase db = getWritableDatabase();
        TableFavoriteCircles tableFavoriteCircles = new TableFavoriteCircles(db);

        return tableFavoriteCircles.getFavoriteCircles(type);
    }

    /**
     * Looks up a circle by its int id.
     */
    public FavoriteCircle getFavoriteCircleById(int favCircleId) {

        SQLiteDatabase db = getWritableDatabase();
        TableFavoriteCircles tableFavoriteCircles = new TableFavoriteCircles(db);

        return tableFavoriteCircles.getFavoriteCircleById(favCircleId);

    }

    //////////////////////////////////////////////////////////////////////
    /////////////////// Table (TableWavePattern) /////////////////////
    /////////////////////////////////////////////////////////////////////

    public void addWavePattern(WavePatternHolder pattern) {

        SQLiteDatabase db = getWritableDatabase();
        TableWavePattern tableWavePattern = new TableWavePattern(db);
        tableWavePattern.addPattern(pattern);

    }

    /**
     * Only an id is passed; how the selection is recorded in the stored rows is decided by
     * TableWavePattern.updatePatternSelection.
     */
    public void updatePatternSelection(int id) {
        SQLiteDatabase db = getWritableDatabase();
        TableWavePattern tableWavePattern = new TableWavePattern(db);

        tableWavePattern.updatePatternSelection(id);
    }

    public void updateWavePattern(WavePatternHolder wavePattern) {

        SQLiteDatabase db = getWritableDatabase();
        TableWavePattern tableWavePattern = new TableWavePattern(db);

        tableWavePattern.updatePattern(wavePattern);

    }

    /**
     * Deletes by getId(), so the holder must carry the id of a stored row.
     */
    public void deleteWavePattern(WavePatternHolder wavePattern) {

        SQLiteDatabase db = getWritableDatabase();
        TableWavePattern tableWavePattern = new TableWavePattern(db);
        tableWavePattern.deletePattern(wavePattern.getId());
    }

    public List<WavePatternHolder> getWavePatterns() {
        SQLiteDatabase db = getReadableDatabase();
        TableWavePattern tableWavePattern = new TableWavePattern(db);

        return tableWavePattern.getPatterns();
    }

    /**
     * Looks up an ordinary pattern by id; getSmartSensorWavePatternItem below is the separate
     * lookup for smart sensor patterns.
     */
    public WavePatternHolder getWavePatternItem(int id) {
        SQLiteDatabase db = getReadableDatabase();
        TableWavePattern tableWavePattern = new TableWavePattern(db);

        return tableWavePattern.getPatternItem(id);
    }



    /**
     * Smart sensor patterns are stored in the same WavePattern table, whose schema includes
     * DeviceAddress, ZoneNumber, SmartSensorStatus and IsForSmartSensor columns.
     */
    public boolean isSmartSensorPatternExistForDevice(String deviceAddress, int zoneNum) {

        SQLiteDatabase db = getReadableDatabase();
        TableWavePattern tableWavePattern = new TableWavePattern(db);

        return tableWavePattern.isSmartSensorPatternExistForDevice(deviceAddress, zoneNum);

    }

    /**
     * Calls addSmartSensorPattern rather than addPattern, so the two kinds of insert stay separate
     * in TableWavePattern.
     */
    public void addSmartSensorWavePattern(WavePatternHolder wavePattern) {

        SQLiteDatabase db = getWritableDatabase();
        TableWavePattern tableWavePattern = new TableWavePattern(db);

        tableWavePattern.addSmartSensorPattern(wavePattern);

    }

    public void updateSmartSensorWavePattern(WavePatternHolder wavePattern) {

        SQLiteDatabase db = getWritableDatabase();
        TableWavePattern tableWavePattern = new TableWavePattern(db);

        tableWavePattern.updateSmartSensorPattern(wavePattern);

    }

    /**
     * Deletes by device address, unlike deleteWavePattern, which deletes by id.
     */
    public void deleteSmartSensorWavePattern(String deviceAddress) {

        SQLiteDatabase db = getWritableDatabase();
        TableWavePattern tableWavePattern = new TableWavePattern(db);
        tableWavePattern.deleteSmartSensorPatterns(deviceAddress);

    }

    /**
     * Reads the patterns for one device address through getSmartSensorPatterns.
     */
    public List<WavePatternHolder> getSmartSensorWavePatterns(String deviceAddress) {

        SQLiteDatabase db = getReadableDatabase();
        TableWavePattern tableWavePattern = new TableWavePattern(db);

        return tableWavePattern.getSmartSensorPatterns(deviceAddress);

    }

    public WavePatternHolder getSmartSensorWavePatternItem(int id) {

        SQLiteDatabase db = getReadableDatabase();
        TableWavePattern tableWavePattern = new TableWavePattern(db);

        return tableWavePattern.getSmartSensorPatternItem(id);
    }

    //////////////////////////////////////////////////////////////////////
    /////////////////// Table (TablePatternZoneMap) //////////////////////
    /////////////////////////////////////////////////////////////////////
    public void addPatternZoneMap(Map<WheelMarker, WavePatternHolder> map) {

        // Because the argument is a Map, each WheelMarker key appears only once per call, so one
        // call can pair a marker with at most one pattern. The table keeps PatternId,
        // MarkerAddress and MarkerZone columns.
        SQLiteDatabase db = getWritableDatabase();
        TablePatternZoneMap tablePatternZoneMap = new TablePatternZoneMap(db);

        tablePatternZoneMap.addPatternZoneMap(map);

    }


    /**
     * The only method that closes the handle when it finishes.
     */
    public void updatePatternZoneMap(Map<WheelMarker, WavePatternHolder> map) {

        SQLiteDatabase db = getWritableDatabase();
        TablePatternZoneMap tablePatternZoneMap = new TablePatternZoneMap(db);
        tablePatternZoneMap.updatePatternZoneMap(map);
        // Closes the helper's shared connection; the next getReadableDatabase or
        // getWritableDatabase call opens it again.
        db.close();
    }


    /**
     * Builds the PatternZoneMap object from the stored rows inside TablePatternZoneMap.
     */
    public PatternZoneMap getPatternZoneMap() {

        SQLiteDatabase db = getReadableDatabase();
        TablePatternZoneMap tablePatternZoneMap = new TablePatternZoneMap(db);

        return tablePatternZoneMap.getPatternZoneMap();
    }

    /**
     * Clears the stored pattern-to-zone pairs through removePatternZoneMap, which takes no
     * arguments.
     */
    public void removePatternZoneMap() {

        SQLiteDatabase db = getWritableDatabase();
        TablePatternZoneMap tablePatternZoneMap = new TablePatternZoneMap(db);

        tablePatternZoneMap.removePatternZoneMap();
    }

    //////////////////////////////////////////////////////////////////////
    /////////////////// Table (TableMusicMulticolorItem) /////////////////////
    /////////////////////////////////////////////////////////////////////

    public void addMusicMultiColorItem(MusicMultiColorListItemHolder item) {

        // Inserts into the MusicMulticolorItem table, whose columns are title and scale.
        SQLiteDatabase db = getWritableDatabase();
        TableMusicMultiColorItem tableMusicMulticolorItem = new TableMusicMultiColorItem(db);

        tableMusicMulticolorItem.addMusicMultiColorItem(item);

    }

    public void updateMusicMultiColorItem(MusicMultiColorListItemHolder item) {

        SQLiteDatabase db = getWritableDatabase();
        TableMusicMultiColorItem tableMusicMulticolorItem = new TableMusicMultiColorItem(db);

        tableMusicMulticolorItem.updateMusicMultiColorItem(item);

    }

    /**
     * Only getId() reaches the table class, so the item must be non-null and carry its stored id.
     */
    public void deleteMusicMultiColorItem(MusicMultiColorListItemHolder item) {

        SQLiteDatabase db = getWritableDatabase();
        TableMusicMultiColorItem tableMusicMulticolorItem = new TableMusicMultiColorItem(db);

        tableMusicMulticolorItem.deleteMusicMultiColorItem(item.getId());
    }

    public List<MusicMultiColorListItemHolder> getMusicMultiColorList() {
        SQLiteDatabase db = getReadableDatabase();
        TableMusicMultiColorItem tableMusicMultiColorItem = new TableMusicMultiColorItem(db);

        return tableMusicMultiColorItem.getMusicMultiColorList();
    }

    /**
     * The argument named scaleId is passed as-is as the lookup key.
     */
    public MusicMultiColorListItemHolder getMusicMultiColorListItem(int scaleId) {
        SQLiteDatabase db = getReadableDatabase();
        TableMusicMultiColorItem tableMusicMultiColorItem = new TableMusicMultiColorItem(db);

        return tableMusicMultiColorItem.getMusicMultiColorListItem(scaleId);
    }


    //////////////////////////////////////////////////////////////////////
    ////////////////////////// Table (TablePlayList) /////////////////////
    /////////////////////////////////////////////////////////////////////
    public List<SongDetail> getPlayList() {
        // Reads the PlayList rows; the conversion to SongDetail objects happens in TablePlayList.
        SQLiteDatabase db = getReadableDatabase();
        TablePlayList table = new TablePlayList(db);

        return table.getPlayList();
    }

    public void addSong(SongDetail song) {

        SQLiteDatabase db = getWritableDatabase();
        TablePlayList table = new TablePlayList(db);
        table.addSong(song);

    }

    /**
     * The int id is passed unchanged to TablePlayList.deleteSong.
     */
    public void deleteSong(int id) {
        SQLiteDatabase db = getWritableDatabase();
        TablePlayList table = new TablePlayList(db);
        table.deleteSong(id);

    }

    ////////////////////////// Table (TablePlayList) /////////////////////
}
