/*
 * Marks list rows, whose getType returns one of these data or ad constants.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast;

public interface ListItem {
    public static final int TYPE_DATA = 0;
    public static final int TYPE_AD_EXP = 1;
    public static final int TYPE_AD_ADV_CONTENT = 2;

    public int getType();


}
