package com.melmefen.slingshot;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmefen.slingshot.helper.SongDetail;
import com.melmefen.slingshot.util.BitmapHandler;

/**
 * Rows of the media store's audio for SelectSong, each with a tick. Ticking a row hands its song
 * to SelectSong.collectSongToAdd, unticking to SelectSong.removeSong. Each song is built once and
 * kept in SelectSong.songs, so its ticked state survives row recycling and reloads.
 */
public class SelectSongCursorLoader extends CursorAdapter {

    private final SelectSong owner;
    private final LayoutInflater inflater;

    public SelectSongCursorLoader(Context context, Cursor c, boolean autoRequery, SelectSong owner) {
        super(context, c, autoRequery);
        this.owner = owner;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.music_select_song_item, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.art = (ImageView) view.findViewById(R.id.music_song_art);
        holder.title = (TextView) view.findViewById(R.id.music_song_title);
        holder.artist = (TextView) view.findViewById(R.id.music_song_artist);
        holder.album = (TextView) view.findViewById(R.id.music_song_album);
        holder.checkBox = (CheckBox) view.findViewById(R.id.music_song_check);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSongChecked(holder.song, holder.checkBox.isChecked());
            }
        });
        // A tap anywhere on the row toggles its tick.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                setSongChecked(holder.song, holder.checkBox.isChecked());
            }
        });
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        SongDetail song = getSong(context, cursor);
        holder.song = song;
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
        holder.album.setText(song.getAlbumName());
        holder.checkBox.setChecked(song.isChecked());
        if (song.getIconPath() == null) {
            holder.art.setImageResource(R.drawable.default_audio);
        } else {
            holder.art.setImageBitmap(BitmapHandler.decodeSampledBitmapFromFile(song.getIconPath(), 100, 100));
        }
    }

    private void setSongChecked(SongDetail song, boolean checked) {
        song.setChecked(checked);
        if (checked) {
            if (!owner.songsToAdd.contains(song)) {
                owner.collectSongToAdd(song);
            }
        } else {
            owner.removeSong(song);
        }
    }

    /**
     * The song of the cursor's row, from SelectSong.songs when it was built before (songs are
     * equal by media store id).
     */
    private SongDetail getSong(Context context, Cursor cursor) {
        long songId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        for (SongDetail song : owner.songs) {
            if (song.getSongId() == songId) {
                return song;
            }
        }
        SongDetail song = new SongDetail();
        song.setSongId(songId);
        song.setTitle(getString(cursor, MediaStore.Audio.Media.TITLE));
        song.setArtist(getString(cursor, MediaStore.Audio.Media.ARTIST));
        song.setAlbumName(getString(cursor, MediaStore.Audio.Media.ALBUM));
        song.setSongPath(getString(cursor, MediaStore.Audio.Media.DATA));
        int albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
        if (!cursor.isNull(albumIdColumn)) {
            song.setIconPath(getAlbumArt(context, cursor.getLong(albumIdColumn)));
        }
        owner.songs.add(song);
        return song;
    }

    /** The value of a column of SelectSong's projection; null when the row has none. */
    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * The album's art file from the media store's albums, or null when it has none.
     */
    private static String getAlbumArt(Context context, long albumId) {
        Cursor albums = null;
        try {
            albums = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums.ALBUM_ART},
                    MediaStore.Audio.Albums._ID + "=?",
                    new String[]{String.valueOf(albumId)}, null);
            if (albums != null && albums.moveToFirst() && !albums.isNull(0)) {
                return albums.getString(0);
            }
        } catch (RuntimeException e) {
            // A provider without the albums table or the column leaves the song without art.
            e.printStackTrace();
        } finally {
            if (albums != null) {
                albums.close();
            }
        }
        return null;
    }

    private static class ViewHolder {
        ImageView art;
        TextView title;
        TextView artist;
        TextView album;
        CheckBox checkBox;
        SongDetail song;
    }
}
