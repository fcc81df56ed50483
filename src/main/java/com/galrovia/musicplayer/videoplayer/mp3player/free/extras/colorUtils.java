/*
 * Moves each RGB channel toward 0 or 255 by the given fraction, keeps alpha unchanged, and
 * truncates the result to an int; amount is expected to be in 0..1.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.extras;

import android.graphics.Color;

/**
 * Makes a colour darker or lighter by a fraction (0..1) of its distance to black or white.
 */
public class colorUtils {

    public static int darken(int color, double amount) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * (1 - amount)),
                (int) (Color.green(color) * (1 - amount)),
                (int) (Color.blue(color) * (1 - amount)));
    }

    /**
     * The channel moves that fraction of the way to 255. For example, red 100 lightened by 0.5
     * gives 100 + 155 * 0.5 = 177.5, truncated to 177.
     */
    public static int lighten(int color, double amount) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) + (255 - Color.red(color)) * amount),
                (int) (Color.green(color) + (255 - Color.green(color)) * amount),
                (int) (Color.blue(color) + (255 - Color.blue(color)) * amount));
    }
}
