/*
 * Holds the dial face bitmap that DialView renders on resize and draws rotated.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.dialview;

import android.graphics.Bitmap;

final class DialFace {
    Bitmap bitmap;

    DialFace() {
    }
}
