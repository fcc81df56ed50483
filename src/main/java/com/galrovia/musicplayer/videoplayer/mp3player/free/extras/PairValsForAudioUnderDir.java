/*
 * Immutable pair of an id array and a position, read back through getids and getPos; getids
 * returns the stored array itself.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.extras;

/**
 * The songs of a folder and the index of one file among them (-1 when that file is not indexed).
 */
public class PairValsForAudioUnderDir {
    private final long[] ids;
    private final int pos;

    public PairValsForAudioUnderDir(long[] ids, int pos) {
        this.ids = ids;
        this.pos = pos;
    }

    public long[] getids() {
        return ids;
    }

    public int getPos() {
        return pos;
    }
}
