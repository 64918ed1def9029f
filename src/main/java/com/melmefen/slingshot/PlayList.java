/*
 * Shows the stored playlist and lets the user pick, reorder and delete songs. Each resume reloads
 * the playlist from the database into the shared static Music.playList, and SongListAdapter edits
 * that same list, so adapter removals, inserts and drags change what Music sees. Tapping a row
 * returns result 101 with the row position and closes the screen. The Edit button or a long press
 * switches edit mode: rows show checkboxes and drag handles, Close becomes Delete and the add row
 * becomes Delete All. Deletions and drags move Music.index so it stays on the current track, and a
 * broadcast carrying "Id" moves the highlight.
 */
package com.melmefen.slingshot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.drag_sort_list.DragSortListView;
import com.melmefen.slingshot.helper.SongDetail;
import com.melmefen.slingshot.tabs.Music;
import com.melmefen.slingshot.util.BitmapHandler;

import java.util.ArrayList;
import java.util.List;

public class PlayList extends Activity implements View.OnClickListener {
	ListView listView;
	DragSortListView lv;
	TextView close, edit,add;
	LinearLayout addSong;
	ImageView addImg;
	SongListAdapter adapter;
	/**
	 * Songs ticked in edit mode. The row checkbox listener adds and removes them, and deleteSongs
	 * replaces the list once it has deleted them.
	 */
	List<SongDetail> itemsToDelete = new ArrayList<SongDetail>();
	MelmeFenDBAdapter db;
	/**
	 * Song id (getSongId, not the database getId) of the highlighted row; -1 means none yet.
	 */
	long playingSongId=-1;
	/**
	 * Edit-mode flag. getView reads it on every bind to show or hide the checkboxes and drag
	 * handles.
	 */
	boolean isDragable = false;
	private final String PLAYLIST_RECEIVER = "PlayListBroadCastReciever";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.play_list);
		IntentFilter localIntentFilter=new IntentFilter();
		localIntentFilter.addAction(PLAYLIST_RECEIVER);
		// Registered here and unregistered in unregisterAndQuit, just before finish, or at destroy.
		registerReceiver(broadcastReceiver, localIntentFilter);
		db = new MelmeFenDBAdapter(this);
		// The caller may pass the song to highlight; when it is absent, -1 lets setAdapter fall
		// back to the first song.
		playingSongId=getIntent().getLongExtra("SongListId",-1);
		listView = (ListView) findViewById(R.id.listView);
		// The list is a DragSortListView; it is kept under both types, one for item clicks and one
		// for drag settings.
		lv = (DragSortListView) listView;

		lv.setDropListener(onDrop);
		addSong = (LinearLayout) findViewById(R.id.addSongLayout);
		addSong.setOnClickListener(this);
		close = (TextView) findViewById(R.id.close);
		close.setOnClickListener(this);
		edit = (TextView) findViewById(R.id.edit);
		edit.setOnClickListener(this);
		add=(TextView)findViewById(R.id.addNewSong);
		addImg=(ImageView)findViewById(R.id.add_img);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent(PlayList.this, Music.class);
				// Positions index Music.playList directly, because the adapter wraps that list.
				i.putExtra("SongListIndex", position);
				setResult(101,i);
				unregisterAndQuit();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press toggles edit mode exactly like the Edit button. Returning true
				// consumes it, so no item click follows on release.
				isDragable = !isDragable;
				if (isDragable){
					close.setText(getResources().getString(R.string.delete));
					edit.setText(getResources().getString(R.string.done));
					addImg.setImageResource(R.drawable.delete);
					addImg.setColorFilter(Color.RED);
					add.setText(getResources().getString(R.string.delete_all_songs));
				}
				else {
					close.setText(getResources().getString(R.string.close));
					edit.setText(getResources().getString(R.string.edit));
					addImg.setImageResource(R.drawable.add);
					addImg.setColorFilter(Color.WHITE);
					add.setText(getResources().getString(R.string.add_new_song));
				}
				lv.setDragEnabled(isDragable);
				adapter.notifyDataSetChanged();
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		setAdapter();
	}

	/**
	 * Moves the highlight to the song whose id arrives in the "Id" extra and repaints the rows; a
	 * missing extra reads as -1 and is ignored.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null)
				return;
			String action = intent.getAction();
			if (action == null)
				return;
			if (action.equals(PLAYLIST_RECEIVER))
			{
				long Id = intent.getLongExtra("Id",-1);
				if (Id==-1)
					return;
				playingSongId=Id;
				adapter.notifyDataSetChanged();
			}
		}
	};
	@Override
	public void onBackPressed() {
		// In edit mode, back only leaves edit mode and restores the normal labels without deleting
		// anything. A second back closes the screen.
		if(isDragable)
		{
			isDragable = false;
			lv.setDragEnabled(isDragable);
			adapter.notifyDataSetChanged();
			close.setText(getResources().getString(R.string.close));
			edit.setText(getResources().getString(R.string.edit));
			addImg.setImageResource(R.drawable.add);
			addImg.setColorFilter(Color.WHITE);
			add.setText(getResources().getString(R.string.add_new_song));
		}else{
			unregisterAndQuit();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			// Already gone when the screen closed through unregisterAndQuit.
			unregisterReceiver(broadcastReceiver);
		}catch(Exception e){

		}

	}

	/**
	 * Runs on every resume, so songs stored by SelectSong appear on return.
	 */
	private void setAdapter() {
		Music.playList = db.getPlayList();
		adapter = new SongListAdapter(Music.playList);
		// With nothing highlighted, the first song is marked and result index 0 is preset, so
		// closing without a tap still reports a selection. A later row tap replaces it.
		if(playingSongId==-1&&Music.playList.size()>0){
			playingSongId=Music.playList.get(0).getSongId();
			setResult(101, new Intent(this, Music.class).putExtra("SongListIndex", 0));
		}
		listView.setAdapter(adapter);
	}

	/**
	 * Deletes the ticked songs from the database and the list, keeps Music.index on the same
	 * track, and tells the player when that track is gone. Example: 5 songs, index 2, delete
	 * positions 0 and 3. Removing position 0 lowers index to 1. The song from position 3 now sits
	 * at 2, which is not below 1, so index stays 1 and still points at the song first at position
	 * 2.
	 */
	private void deleteSongs() {
		if (itemsToDelete.size() == 0)
			Toast.makeText(this, "Please select song to delete",
					Toast.LENGTH_SHORT).show();
		else {
			Boolean foundCurrentSong=false;
			long id = 0;
			// Records the database id of the current song, clamping a stale index first, so the
			// loop can detect its removal.
			if (Music.index != -1&&Music.playList.size()!=0) {
				if(Music.index>=Music.playList.size())
					Music.index=Music.playList.size()-1;
				id = Music.playList.get(Music.index).getId();
			}
			// Iterates itemsToDelete, not Music.playList, so the adapter.remove calls here do not
			// disturb this loop. Each song removed before the current one moves the index back.
			for (SongDetail songDetail : itemsToDelete) {
				if (songDetail.getId() == id)
					foundCurrentSong=true;
				int position = Music.playList.indexOf(songDetail);
				if (position != -1 && position < Music.index)
					Music.index--;
				db.deleteSong(songDetail.getId());
				adapter.remove(songDetail);
			}
			// All songs gone: playback is stopped by broadcast, the index is cleared, and the
			// result reports -1.
			if (Music.playList.size() == 0) {
				Music.index=-1;
				sendBroadcast(new Intent(Music.MusicBroadCastReceiver).putExtra(Music.BROADCAST_ACTION,
						Music.STOP_TRACK));
				setResult(101, new Intent(this, Music.class).putExtra("SongListIndex",
						-1));
			}
			else if (foundCurrentSong) {
				if(Music.index>=Music.playList.size())
					Music.index=Music.playList.size()-1;
				sendBroadcast(new Intent(Music.MusicBroadCastReceiver).putExtra(Music.BROADCAST_ACTION,
						Music.CHANGE_TRACK));
			}
			else
				if(Music.index>=Music.playList.size())
					Music.index=Music.playList.size()-1;
			// The highlight follows the song the index now points at.
			if(Music.index!=-1)
				playingSongId =  Music.playList.get(Music.index).getSongId();
			isDragable = false;
			close.setText(getResources().getString(R.string.close));
			edit.setText(getResources().getString(R.string.edit));
			addImg.setImageResource(R.drawable.add);
			addImg.setColorFilter(Color.WHITE);
			add.setText(getResources().getString(R.string.add_new_song));
			lv.setDragEnabled(false);
			itemsToDelete = new ArrayList<SongDetail>();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Ticks every song and reuses deleteSongs. On an empty playlist nothing happens and no toast
	 * is shown.
	 */
	private void deleteAllSongs() {
		itemsToDelete.addAll(Music.playList);
		if (itemsToDelete.size() > 0)
		{
			deleteSongs();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The add row does two jobs: Delete All in edit mode, otherwise it opens SelectSong, whose
		// additions show up when onResume reloads.
		case R.id.addSongLayout:
			if (isDragable)
				deleteAllSongs();
			else
				startActivity(new Intent(this, SelectSong.class));
			break;
		case R.id.edit:
			isDragable = !isDragable;
			if (isDragable){
				close.setText(getResources().getString(R.string.delete));
				edit.setText(getResources().getString(R.string.done));
				addImg.setImageResource(R.drawable.delete);
				addImg.setColorFilter(Color.RED);
				add.setText(getResources().getString(R.string.delete_all_songs));
			}
			else {
				close.setText(getResources().getString(R.string.close));
				edit.setText(getResources().getString(R.string.edit));
				addImg.setImageResource(R.drawable.add);
				addImg.setColorFilter(Color.WHITE);
				add.setText(getResources().getString(R.string.add_new_song));
			}
			lv.setDragEnabled(isDragable);
			adapter.notifyDataSetChanged();
			break;
		case R.id.close:
			if (isDragable)
				deleteSongs();
			else {
				unregisterAndQuit();
			}
			break;
		}
	}

	/**
	 * Binds SongDetail rows from list_layout, with R.id.title as the view the base class fills
	 * with text.
	 */
	public class SongListAdapter extends ArrayAdapter<SongDetail> {

		Typeface tf;

		public SongListAdapter(List<SongDetail> songs) {
			super(PlayList.this, R.layout.list_layout, R.id.title, songs);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter inflates a row or reuses convertView. A view different from
			// convertView is freshly inflated, so its holder is built just once and stored as the
			// tag.
			View view = super.getView(position, convertView, parent);

			if (view != convertView && view != null) {
				ViewHolder holder = new ViewHolder();

				TextView text1 = (TextView) view.findViewById(R.id.title);
				TextView text2 = (TextView) view.findViewById(R.id.singer);
				TextView text3 = (TextView) view.findViewById(R.id.album_name);
				ImageView image = (ImageView) view.findViewById(R.id.img);
				ImageView dragHandle = (ImageView) view
						.findViewById(R.id.drag_handle);
				ImageView play= (ImageView) view
						.findViewById(R.id.play);
				RelativeLayout detail = (RelativeLayout) view
						.findViewById(R.id.detail);
				View uLine = view
						.findViewById(R.id.upperLine);
				View bLine = view
						.findViewById(R.id.bottomLine);
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				holder.mainLayout = (FrameLayout) view.findViewById(R.id.mainLayout);
				holder.title = text1;
				holder.artist = text2;
				holder.albumName = text3;
				holder.icon = image;
				holder.checkBox = checkBox;
				holder.dragHandle = dragHandle;
				holder.play = play;
				holder.detail = detail;
				holder.upperLine=uLine;
				holder.bottomLine=bLine;
				view.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) view.getTag();
			SongDetail item = getItem(position);
			// Only the row whose song id matches playingSongId gets the highlighted background and
			// play icon.
			if(playingSongId==item.getSongId())
			{
				holder.mainLayout.setBackgroundResource(R.drawable.music_list_back);
				holder.play.setVisibility(View.VISIBLE);
			}
			else{
				holder.mainLayout.setBackgroundResource(R.drawable.music_list_trans_back);
				holder.play.setVisibility(View.INVISIBLE);
			}
			// Outer rows get a 2-pixel border line: the top line on the first row, the bottom line
			// on the last. A one-song list takes the first branch, giving top 2 and bottom 1.
			if(position==0)
			{
				holder.upperLine.getLayoutParams().height=2;
				holder.bottomLine.getLayoutParams().height=1;
			}
			else if(position==Music.playList.size()-1){
				holder.upperLine.getLayoutParams().height=1;
				holder.bottomLine.getLayoutParams().height=2;
			}
			else{
				holder.upperLine.getLayoutParams().height=1;
				holder.bottomLine.getLayoutParams().height=1;
			}
			holder.title.setText(item.getTitle());
			holder.artist.setText(item.getArtist());
			holder.albumName.setText(item.getAlbumName());

			if (item.getIconPath() == null) {
				holder.icon.setImageResource(R.drawable.default_audio);
			} else {
				// The icon file is decoded, scaled to about 100 by 100, on every bind.
				holder.icon.setImageBitmap(BitmapHandler
						.decodeSampledBitmapFromFile(item.getIconPath(), 100,
								100));
			}

			// In edit mode the play icon is hidden even on the playing row.
			if (isDragable) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.dragHandle.setVisibility(View.VISIBLE);
				holder.play.setVisibility(View.GONE);
				// The checkbox state comes from the item, and the tag holds the item, so a
				// recycled row ticks and reports the song it currently shows.
				holder.checkBox.setChecked(item.isChecked());
				holder.checkBox.setTag(item);
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						SongDetail song = (SongDetail) cb.getTag();
						song.setChecked(cb.isChecked());
						if (cb.isChecked()) {
							itemsToDelete.add(song);
						} else {
							itemsToDelete.remove(song);
						}
					}
				});
			} else {
				holder.checkBox.setVisibility(View.GONE);
				holder.dragHandle.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Moves the dragged song in the adapter, and so in Music.playList, then finds the playing
	 * song's new position. Example: playing song at 1, drag 0 to 2: it shifts to 0 and Music.index
	 * becomes 0.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			SongDetail item = adapter.getItem(from);

			adapter.remove(item);
			adapter.insert(item, to);
			if (playingSongId != -1) {
				int loopIndex = 0;
				for (SongDetail songDetail : Music.playList) {
					if (songDetail.getSongId() == playingSongId)
						Music.index = loopIndex;

					loopIndex++;
				}
			}
		}
	};

	/**
	 * Views of one row, looked up once per inflated row.
	 */
	private class ViewHolder {
		FrameLayout mainLayout;
		View upperLine,bottomLine;
		public TextView title;
		public TextView artist;
		public TextView albumName;
		public ImageView icon;
		public ImageView dragHandle;
		public ImageView play;
		RelativeLayout detail;
		public CheckBox checkBox;
	}
	/**
	 * finish sits in finally so the screen closes even when unregistering throws, for example when
	 * the receiver is already unregistered.
	 */
	private void unregisterAndQuit()
	{
		try{
			unregisterReceiver(broadcastReceiver);
		}catch(Exception e){

		}finally{
			finish();
		}
	}
}
