package com.melmefen.slingshot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melmefen.slingshot.helper.FavoriteCircle;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the favourite circles of the Palette wheel. A circle row holds its type; its
 * markers live in TableFavoriteWheelMarkers under the circle's row id. Lists come newest first,
 * since the favourites strip treats index 0 as the circle just added.
 */
public class TableFavoriteCircles {

    /**
     * Which wheel a favourite belongs to. Colour and Kelvin favourites are shown together.
     */
    public enum FavoriteCircleType {
        RGB, Kelvin, Mono
    }

    public static final String TABLE_FAVORITE_CIRCLES = "FavoriteCircles";
    public static final String ID = "_id";
    public static final String TYPE = "Type";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_FAVORITE_CIRCLES + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + TYPE + " TEXT)";

    SQLiteDatabase db;

    /**
     * The database is supplied by the caller and is never closed here.
     */
    public TableFavoriteCircles(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Inserts the circle and then its markers under the new row id, in one transaction. A circle
     * without a type is stored as RGB.
     */
    public void addFavoriteCircles(FavoriteCircle favoriteCircle) {
        FavoriteCircleType type = favoriteCircle.getFavoriteCircleType() == null
                ? FavoriteCircleType.RGB : favoriteCircle.getFavoriteCircleType();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(TYPE, type.name());
            long id = db.insert(TABLE_FAVORITE_CIRCLES, null, values);
            if (id != -1) {
                new TableFavoriteWheelMarkers(db).addMarkers(favoriteCircle.getMarkers(), id);
                favoriteCircle.setId((int) id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteFavCircle(int id) {
        new TableFavoriteWheelMarkers(db).deleteMarkers(id);
        db.delete(TABLE_FAVORITE_CIRCLES, ID + " = ?", new String[]{String.valueOf(id)});
    }

    public List<FavoriteCircle> getFavoriteMonoCircles() {
        return getFavoriteCircles(FavoriteCircleType.Mono);
    }

    public List<FavoriteCircle> getFavoriteRGBAndKelvinCircles() {
        return getCircles(TYPE + " = ? OR " + TYPE + " = ?",
                new String[]{FavoriteCircleType.RGB.name(), FavoriteCircleType.Kelvin.name()});
    }

    public List<FavoriteCircle> getFavoriteCircles(FavoriteCircleType type) {
        return getCircles(TYPE + " = ?", new String[]{type.name()});
    }

    /**
     * Returns the circle with its markers, or null when no row has this id.
     */
    public FavoriteCircle getFavoriteCircleById(int id) {
        List<FavoriteCircle> circles = getCircles(ID + " = ?", new String[]{String.valueOf(id)});
        return circles.size() > 0 ? circles.get(0) : null;
    }

    private List<FavoriteCircle> getCircles(String selection, String[] args) {
        List<FavoriteCircle> circles = new ArrayList<FavoriteCircle>();
        TableFavoriteWheelMarkers tableMarkers = new TableFavoriteWheelMarkers(db);
        Cursor c = db.query(TABLE_FAVORITE_CIRCLES, new String[]{ID, TYPE},
                selection, args, null, null, ID + " DESC");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    FavoriteCircle circle = new FavoriteCircle();
                    circle.setId(c.getInt(0));
                    if (c.getString(1) != null) {
                        circle.setFavoriteCircleType(FavoriteCircleType.valueOf(c.getString(1)));
                    }
                    circle.setMarkers(tableMarkers.getMarkers(circle.getId()));
                    circles.add(circle);
                } while (c.moveToNext());
            }
            c.close();
        }
        return circles;
    }
}
