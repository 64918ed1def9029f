package com.melmefen.slingshot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.util.LedAccessories;

/**
 * Data access for the paired controllers, one row per device address. The table keys on id, not
 * _id (see MelmeFenDBAdapter). type holds the controller type code read from the config
 * characteristic (1 is a colour wheel controller).
 */
public class TableController {
    private final String TAG = TableController.class.getSimpleName();

    public static final String TABLE_CONTROLLER = "Controller";
    public static final String ID = "id";
    public static final String ADDRESS = "address";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String AVERAGE_RSSI = "average_rssi";

    SQLiteDatabase db;

    /**
     * The database is supplied by the caller and is never closed here.
     */
    public TableController(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Runs on every connection, so an existing row for the address is updated instead of a second
     * one being added.
     */
    public void storeController(MelmeFenController controller) {
        String address = controller.getBluetoothDevice().getAddress();
        ContentValues values = new ContentValues();
        values.put(ADDRESS, address);
        values.put(NAME, controller.getControllerName());
        values.put(TYPE, String.valueOf(controller.getControllerTypeCode()));
        values.put(AVERAGE_RSSI, controller.getRssi());

        int updated = db.update(TABLE_CONTROLLER, values, ADDRESS + " = ?", new String[]{address});
        if (updated == 0) {
            long id = db.insert(TABLE_CONTROLLER, null, values);
            Log.i(TAG, "Controller stored : " + id);
        } else {
            Log.i(TAG, "Controller updated : " + updated);
        }
    }

    public boolean isControllerConnectedBefore(String address) {
        Cursor c = db.query(TABLE_CONTROLLER, new String[]{ID}, ADDRESS + " = ?",
                new String[]{String.valueOf(address)}, null, null, null);
        if (c == null) return false;
        boolean exists = c.getCount() > 0;
        c.close();
        return exists;
    }

    public void removeController(String address) {
        db.delete(TABLE_CONTROLLER, ADDRESS + " = ?", new String[]{String.valueOf(address)});
    }

    public int getPairedControllerCount() {
        int count = 0;
        Cursor c = db.rawQuery("SELECT COUNT(DISTINCT " + ADDRESS + ") FROM " + TABLE_CONTROLLER, null);
        if (c != null) {
            if (c.moveToFirst()) count = c.getInt(0);
            c.close();
        }
        return count;
    }

    /**
     * Which kinds of controller are paired, from the stored type codes: 1 is a colour (RGB)
     * controller, any other code a single-colour (Mono) one.
     */
    public LedAccessories.PairedAccessories getConnectedControllerType() {
        boolean hasRgb = false, hasMono = false;
        Cursor c = db.query(true, TABLE_CONTROLLER, new String[]{TYPE}, null, null, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if ("1".equals(c.getString(0))) hasRgb = true;
                    else hasMono = true;
                } while (c.moveToNext());
            }
            c.close();
        }
        return LedAccessories.getPairedAccessories(hasRgb, hasMono);
    }
}
