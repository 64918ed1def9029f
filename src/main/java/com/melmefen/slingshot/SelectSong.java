/*
 * Lists the device's audio tracks so the user can pick songs to add to the playlist. Each resume
 * restarts a CursorLoader over MediaStore, and each result is wrapped in a new
 * SelectSongCursorLoader adapter, which is given this activity. collectSongToAdd and removeSong
 * keep songsToAdd in step with the picks. The add button stores the picked songs that are not yet
 * in Music.playList and closes the screen.
 */
package com.melmefen.slingshot;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.helper.SongDetail;
import com.melmefen.slingshot.tabs.Music;

import java.util.ArrayList;
import java.util.List;

public class SelectSong extends Activity implements View.OnClickListener,
LoaderManager.LoaderCallbacks<Cursor> {

	public List<SongDetail> songs = new ArrayList<SongDetail>();
	public List<SongDetail> songsToAdd = new ArrayList<SongDetail>();
	ListView songList;
	MelmeFenDBAdapter db;
	TextView addSongs;
	SelectSongCursorLoader adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_song);
		songList = (ListView) findViewById(R.id.songList);
		addSongs = (TextView) findViewById(R.id.addSongs);
		db = new MelmeFenDBAdapter(this);
		addSongs.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// restartLoader replaces the last loader with a fresh one, so the media query reruns
		// instead of reusing the last result.
		getLoaderManager().restartLoader(AppGlobal.LOADER_ID, null, this);
	}

	public void collectSongToAdd(SongDetail songDetail) {
		songsToAdd.add(songDetail);
	}

	public void removeSong(SongDetail songDetail) {
		songsToAdd.remove(songDetail);
	}

	/**
	 * Stores each picked song that Music.playList does not already contain, judged by contains,
	 * and clears its checked flag. Each stored song raises Music.index by one, while -1 (no
	 * current track) is left alone. With no picks it only shows a toast.
	 */
	private void addSongs() {
		if (songsToAdd.size() > 0) {
			for (SongDetail songDetail : songsToAdd) {
				songDetail.setChecked(false);
				if (!Music.playList.contains(songDetail)) {
					db.addSong(songDetail);
					if(Music.index!=-1)Music.index++;
				}
			}
			// Closing returns to PlayList, whose onResume reloads the playlist from the database.
			finish();
		} else
			Toast.makeText(this, "Please select song to add",
					Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addSongs:
			addSongs();
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries every external audio track with no selection and no sort order, so the provider
		// decides the row order.
		Uri allsongsuri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] cursor_cols = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.COMPOSER,};
		return new CursorLoader(getApplicationContext(), allsongsuri,
				cursor_cols, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A new adapter wraps each delivered cursor and replaces the one before.
		adapter = new SelectSongCursorLoader(this, cursor, false,this);
		songList.setAdapter(adapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
}
