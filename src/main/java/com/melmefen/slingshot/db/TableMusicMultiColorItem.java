/*
 * Saves each multi-colour item as a title and scale row, and hands its colours to
 * TablePatternColorPalette under the new row id. That id must exist before any palette row is
 * written, so adding inserts the item first, while deleting removes the palettes before the item
 * row. Both read methods share one private query. It fills each holder from its row and then loads
 * that holder's palettes with one more query per item.
 */
package com.melmefen.slingshot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melmefen.slingshot.helper.MusicMultiColorListItemHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the multi-colour palettes of the Music and Motion screens. Each row's colours
 * live in TablePatternColorPalette under the row id and the tag
 * TablePatternColorPalette.TYPE_MUSIC_MULTI_COLOR.
 */
public class TableMusicMultiColorItem {

    // Same name as the inline SQL of MelmeFenDBAdapter.onCreate.
    public static final String TABLE_MUSIC_MULTI_COLOR_ITEM = "MusicMulticolorItem";
    public static final String ID = "_id";
    public static final String TITLE = "title";
    public static final String SCALE = "scale";

    /**
     * TablePatternColorPalette picks its owner column from this tag: any tag other than "Wave"
     * selects MusicMultiColorItemId.
     */
    private static final String TAG_PALETTE = TablePatternColorPalette.TYPE_MUSIC_MULTI_COLOR;

    SQLiteDatabase db;

    public TableMusicMultiColorItem(SQLiteDatabase db) {
        this.db = db;
    }

    public void addMusicMultiColorItem(MusicMultiColorListItemHolder item) {
        ContentValues values = new ContentValues();
        values.put(TITLE, item.getTitle());
        values.put(SCALE, item.getScale());
        // SQLiteDatabase.insert returns -1 when the row fails. In that case the holder keeps its
        // old id and no palette rows are written.
        long id = db.insert(TABLE_MUSIC_MULTI_COLOR_ITEM, null, values);
        if (id != -1) {
            // The new id is set on the holder, so later updates and deletes can match this row.
            item.setId((int) id);
            new TablePatternColorPalette(db).addPalette(item.getColorPalettes(), id, TAG_PALETTE);
        }
    }

    /**
     * Title and scale are updated and the palettes replaced wholesale.
     */
    public void updateMusicMultiColorItem(MusicMultiColorListItemHolder item) {
        TablePatternColorPalette palette = new TablePatternColorPalette(db);
        // The old colours are deleted before the new ones are added. Without this, saving an item
        // twice would double its colours, because rows are matched only on item id and tag.
        palette.deletePalettes(item.getId(), TAG_PALETTE);
        palette.addPalette(item.getColorPalettes(), item.getId(), TAG_PALETTE);

        ContentValues values = new ContentValues();
        values.put(TITLE, item.getTitle());
        values.put(SCALE, item.getScale());
        // The row is matched by the holder's id, so the holder must come from an earlier add or
        // read.
        db.update(TABLE_MUSIC_MULTI_COLOR_ITEM, values, ID + " = ?",
                new String[]{String.valueOf(item.getId())});
    }

    public void deleteMusicMultiColorItem(int id) {
        new TablePatternColorPalette(db).deletePalettes(id, TAG_PALETTE);
        // Runs after the palette delete, which needs only the id passed in, not the row.
        db.delete(TABLE_MUSIC_MULTI_COLOR_ITEM, ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * All items in insertion order, each with its palettes.
     */
    public List<MusicMultiColorListItemHolder> getMusicMultiColorList() {
        return getItems(null, null);
    }

    public MusicMultiColorListItemHolder getMusicMultiColorListItem(int id) {
        List<MusicMultiColorListItemHolder> items = getItems(ID + " = ?", new String[]{String.valueOf(id)});
        // Returns null when no row has this id; otherwise the first match.
        return items.size() > 0 ? items.get(0) : null;
    }

    private List<MusicMultiColorListItemHolder> getItems(String selection, String[] args) {
        List<MusicMultiColorListItemHolder> items = new ArrayList<MusicMultiColorListItemHolder>();
        TablePatternColorPalette palette = new TablePatternColorPalette(db);
        // A null selection reads every row, and ascending id gives insertion order.
        Cursor cursor = db.query(TABLE_MUSIC_MULTI_COLOR_ITEM,
                new String[]{ID, TITLE, SCALE}, selection, args, null, null, ID + " ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    MusicMultiColorListItemHolder item = new MusicMultiColorListItemHolder();
                    item.setId(cursor.getInt(0));
                    item.setTitle(cursor.getString(1));
                    item.setScale(cursor.getString(2));
                    // Uses the id just read, so each holder gets only its own colours.
                    item.setColorPalettes(palette.getPatternColorPalettes(item.getId(), TAG_PALETTE));
                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return items;
    }
}
