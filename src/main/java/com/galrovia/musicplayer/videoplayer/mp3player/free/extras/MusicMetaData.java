/*
 * Immutable holder of public final fields for the metadata writer. Activity_EditTag fills title,
 * artist, album and path, and passes null artwork, albumId -1, and 0 for track and year.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.extras;

import java.io.File;

/**
 * The tag fields and artwork to write into an audio file; a null field is left as it is.
 */
public class MusicMetaData {
    public final String title;
    public final String artist;
    public final String album;
    public final File artwork;
    public final String path;
    public final long albumId;
    public final int track;
    public final int year;

    public MusicMetaData(String title, String artist, String album, File artwork, String path,
                         long albumId, int track, int year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.artwork = artwork;
        this.path = path;
        this.albumId = albumId;
        this.track = track;
        this.year = year;
    }
}
