/*
 * Starts MainActivity through StartApp on the sample-media folder and checks that the eight
 * library tab titles and one sample song title are among the window's visible texts.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import host.StartApp;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startReachesTheLibraryWithTheSampleSongs() throws Exception {
        MainActivity main = StartApp.start(new File("sample-media"));
        List<String> texts = StartApp.visibleTexts(main.getWindow().getDecorView());
        for (String tab : new String[]{"Songs", "Albums", "Artists", "Recent", "Genres", "Mini tracks", "Videos", "Folders"}) {
            // The message holds every visible text, so a failure shows what was on screen.
            assertTrue(tab + " in " + texts, texts.contains(tab));
        }
        assertTrue(texts.toString(), texts.contains("Morning Drive"));
    }
}
