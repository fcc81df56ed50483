/*
 * Immutable value holding an id, a drawable resource and a title, all set once in the constructor.
 * botomSheetAdapter shows the drawable and title, and its listener receives the whole item.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.botomenu;

/**
 * One entry of the player's bottom sheet: its id, icon and title.
 */
public class bottomSheetItem {
    private final int id;
    private final int drawable;
    private final String title;

    public bottomSheetItem(int id, int drawable, String title) {
        this.id = id;
        this.drawable = drawable;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public int getDrawable() {
        return drawable;
    }

    public String getTitle() {
        return title;
    }
}
