/*
 * Resolves one measure-spec dimension for DialView. EXACTLY and AT_MOST return the spec size,
 * while UNSPECIFIED or any other mode returns a 100-pixel default. measuredSize keeps the chosen
 * square side.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.dialview;

import android.view.View;

final class MeasureHelper {
    private final int defaultSize = 100;
    int measuredSize;

    MeasureHelper() {
    }

    final int resolveSize(int mode, int contentSize) {
        switch (mode) {
            case View.MeasureSpec.UNSPECIFIED:
                return defaultSize;
            case View.MeasureSpec.EXACTLY:
            case View.MeasureSpec.AT_MOST:
                return contentSize;
            default:
                return defaultSize;
        }
    }
}
