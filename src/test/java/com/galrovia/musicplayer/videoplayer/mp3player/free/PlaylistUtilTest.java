/*
 * Checks that PlaylistUtil keeps members in the order they were added and does not add a song
 * twice. It runs against the sample-media library that Host.setUp installs in the Robolectric
 * application. Two adds, [s3, s0, s2] and then [s0, s1], must read back as [s3, s0, s2, s1].
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaylistUtilTest {
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // The sample library has to be loaded before any MediaStore query in the tests.
        Host.setUp(RuntimeEnvironment.getApplication(), new File("sample-media"));
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Ids of the music rows sorted by title_key, so an index always means the same song.
     */
    private long[] songIds() {
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "is_music=1", null, "title_key");
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getLong(0);
        }
        c.close();
        return ids;
    }

    /**
     * Reads AUDIO_ID from each row of the playlist query, in cursor order, with null as its third
     * argument.
     */
    private List<Long> members(long playlist) {
        Cursor c = PlaylistUtil.buildPlaylistQuery(resolver, playlist, null);
        List<Long> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
        }
        c.close();
        return ids;
    }

    @Test
    public void addedSongsComeBackInTheOrderAdded() {
        long[] songs = songIds();
        // The sample library is expected to hold exactly four music rows.
        assertEquals(4, songs.length);
        long id = PlaylistUtil.createPlaylist(resolver, "Mix");
        long[] picked = {songs[3], songs[0], songs[2]};
        PlaylistUtil.addToPlaylist(RuntimeEnvironment.getApplication(), picked, id);
        // songs[0] is already in the playlist, so only songs[1] is appended.
        PlaylistUtil.addToPlaylist(RuntimeEnvironment.getApplication(), new long[]{songs[0], songs[1]}, id);
        List<Long> expected = new ArrayList<>();
        for (long s : new long[]{songs[3], songs[0], songs[2], songs[1]}) {
            expected.add(s);
        }
        assertEquals(expected, members(id));
    }
}
