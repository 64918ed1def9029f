package com.melmefen.slingshot.helper;

/**
 * A song of the playlist. id is the PlayList row id (0 for a song read from the media store);
 * songId is the media store id. Two songs are equal when they have the same media store id, so a
 * song picked from the media store matches the same song read from the playlist table.
 */
public class SongDetail {

    private int id;
    // -1 means no song.
    private long songId = -1;
    private String title;
    private String artist;
    private String albumName;
    // Album art path; null shows the default icon.
    private String iconPath;
    private String songPath;
    private boolean checked;

    public SongDetail() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getSongId() {
        return songId;
    }

    public void setSongId(long songId) {
        this.songId = songId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getSongPath() {
        return songPath;
    }

    public void setSongPath(String songPath) {
        this.songPath = songPath;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SongDetail)) return false;
        return songId == ((SongDetail) o).songId;
    }

    @Override
    public int hashCode() {
        return (int) (songId ^ (songId >>> 32));
    }
}
