package com.melmefen.slingshot.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi-colour palette for the Music and Motion screens (row of MusicMulticolorItem); its
 * colours are PatternColorPalettes rows stored under this item's id.
 */
public class MusicMultiColorListItemHolder {

    private int id;
    private String title;
    private String scale;
    private List<PatternColorPalettes> colorPalettes = new ArrayList<PatternColorPalettes>();

    public MusicMultiColorListItemHolder() {
    }

    /**
     * Copies every field into a new holder with its own palette list (the palette items are
     * shared). A null item, e.g. one deleted since its id was saved, gives the defaults: id 0 and
     * no palettes.
     */
    public MusicMultiColorListItemHolder(MusicMultiColorListItemHolder item) {
        if (item == null) return;
        this.id = item.id;
        this.title = item.title;
        this.scale = item.scale;
        if (item.colorPalettes != null) {
            this.colorPalettes = new ArrayList<PatternColorPalettes>(item.colorPalettes);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public List<PatternColorPalettes> getColorPalettes() {
        return colorPalettes;
    }

    public void setColorPalettes(List<PatternColorPalettes> colorPalettes) {
        this.colorPalettes = colorPalettes;
    }
}
