package com.melmefen.slingshot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;

import com.melmefen.slingshot.helper.PatternColorPalettes;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the colour palettes of wave patterns and of music/motion multi-colour items.
 * Each row belongs to one owner, given by an id and a tag: the tag is stored in Type and selects
 * the column that holds the owner id (WavePatternItemId for "Wave", MusicMultiColorItemId for
 * the music tag). Rows are read back in insertion order, which is the palette's colour order.
 */
public class TablePatternColorPalette {

    // The table name is spelled as in the inline SQL of MelmeFenDBAdapter.onCreate.
    public static final String TABLE_PATTERN_COLOR_PALETTE = "PatternColorPalate";
    public static final String ID = "_id";
    public static final String WAVE_PATTERN_ITEM_ID = "WavePatternItemId";
    public static final String MUSIC_MULTI_COLOR_ITEM_ID = "MusicMultiColorItemId";
    public static final String COLOR = "color";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String TYPE = "Type";

    public static final String TYPE_WAVE = "Wave";
    public static final String TYPE_MUSIC_MULTI_COLOR = "MusicMultiColor";

    SQLiteDatabase db;

    /**
     * The database is supplied by the caller and is never closed here.
     */
    public TablePatternColorPalette(SQLiteDatabase db) {
        this.db = db;
    }

    private String ownerColumn(String tag) {
        return TYPE_WAVE.equals(tag) ? WAVE_PATTERN_ITEM_ID : MUSIC_MULTI_COLOR_ITEM_ID;
    }

    public List<PatternColorPalettes> getPatternColorPalettes(int id, String tag) {
        List<PatternColorPalettes> palettes = new ArrayList<PatternColorPalettes>();
        Cursor cursor = db.query(TABLE_PATTERN_COLOR_PALETTE,
                new String[]{COLOR, X, Y},
                ownerColumn(tag) + " = ? AND " + TYPE + " = ?",
                new String[]{String.valueOf(id), String.valueOf(tag)},
                null, null, ID + " ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    PatternColorPalettes palette = new PatternColorPalettes();
                    palette.setColor(cursor.getInt(0));
                    palette.setLocation(new PointF(cursor.getFloat(1), cursor.getFloat(2)));
                    palettes.add(palette);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return palettes;
    }

    /**
     * One row per palette, in list order. A null list adds nothing.
     */
    public void addPalette(List<PatternColorPalettes> palettes, long id, String tag) {
        if (palettes == null) return;
        for (PatternColorPalettes palette : palettes) {
            ContentValues values = new ContentValues();
            values.put(ownerColumn(tag), id);
            values.put(COLOR, palette.getColor());
            if (palette.getLocation() != null) {
                values.put(X, palette.getLocation().x);
                values.put(Y, palette.getLocation().y);
            }
            values.put(TYPE, tag);
            db.insert(TABLE_PATTERN_COLOR_PALETTE, null, values);
        }
    }

    public void deletePalettes(int id, String tag) {
        db.delete(TABLE_PATTERN_COLOR_PALETTE,
                ownerColumn(tag) + " = ? AND " + TYPE + " = ?",
                new String[]{String.valueOf(id), String.valueOf(tag)});
    }
}
