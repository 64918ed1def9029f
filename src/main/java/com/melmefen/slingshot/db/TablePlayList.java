/*
 * Reads, adds and deletes Music playlist rows, each holding one song's media id, title, artist,
 * album and file paths. The holder's id is set from the row's id column, and deleteSong takes that
 * id back. addSong does not write the new id into the holder, so only songs read through
 * getPlayList carry the id a delete needs.
 */
package com.melmefen.slingshot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melmefen.slingshot.helper.SongDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the Music playlist. The table keys on id, not _id (see MelmeFenDBAdapter).
 */
public class TablePlayList {

    public static final String TABLE_PLAY_LIST = "PlayList";
    public static final String ID = "id";
    public static final String SONG_ID = "SongId";
    public static final String TITLE = "title";
    public static final String ARTIST = "artist";
    public static final String ALBUM_NAME = "AlbumName";
    public static final String ICON_PATH = "IconPath";
    public static final String SONG_PATH = "SongPath";

    SQLiteDatabase db;

    public TablePlayList(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Newest songs first: SelectSong moves the current index on by one for every song it adds,
     * because added songs land before it.
     */
    public List<SongDetail> getPlayList() {
        List<SongDetail> songs = new ArrayList<SongDetail>();
        // Descending id puts the row inserted last at index 0.
        Cursor cursor = db.query(TABLE_PLAY_LIST,
                new String[]{ID, SONG_ID, TITLE, ARTIST, ALBUM_NAME, ICON_PATH, SONG_PATH},
                null, null, null, null, ID + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    SongDetail song = new SongDetail();
                    song.setId(cursor.getInt(0));
                    // SongId is read as a long, matching the long stored by addSong.
                    song.setSongId(cursor.getLong(1));
                    song.setTitle(cursor.getString(2));
                    song.setArtist(cursor.getString(3));
                    song.setAlbumName(cursor.getString(4));
                    song.setIconPath(cursor.getString(5));
                    song.setSongPath(cursor.getString(6));
                    songs.add(song);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return songs;
    }

    /**
     * A null icon path stays NULL, so the default icon is shown.
     */
    public void addSong(SongDetail song) {
        ContentValues values = new ContentValues();
        values.put(SONG_ID, song.getSongId());
        values.put(TITLE, song.getTitle());
        values.put(ARTIST, song.getArtist());
        values.put(ALBUM_NAME, song.getAlbumName());
        values.put(ICON_PATH, song.getIconPath());
        values.put(SONG_PATH, song.getSongPath());
        // The insert's returned row id is dropped, so the passed holder's id stays as it was.
        db.insert(TABLE_PLAY_LIST, null, values);
    }

    public void deleteSong(int id) {
        // Matches the playlist row id, not SongId, so a song added twice loses only this one row.
        db.delete(TABLE_PLAY_LIST, ID + " = ?", new String[]{String.valueOf(id)});
    }
}
