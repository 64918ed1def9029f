package com.melmefen.slingshot.helper;

import com.melmefen.slingshot.db.TableFavoriteCircles;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved favourite: the markers (colours and their places on the wheel) of one wheel type.
 * setMarkers keeps the given list itself.
 */
public class FavoriteCircle {

    private int id;
    private TableFavoriteCircles.FavoriteCircleType favoriteCircleType;
    private List<WheelMarker> markers = new ArrayList<WheelMarker>();

    public FavoriteCircle() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public TableFavoriteCircles.FavoriteCircleType getFavoriteCircleType() {
        return favoriteCircleType;
    }

    public void setFavoriteCircleType(TableFavoriteCircles.FavoriteCircleType favoriteCircleType) {
        this.favoriteCircleType = favoriteCircleType;
    }

    public List<WheelMarker> getMarkers() {
        return markers;
    }

    public void setMarkers(List<WheelMarker> markers) {
        this.markers = markers;
    }
}
