/*
 * Keeps a dial's position as a whole number of nicks out of totalNicks, 100 by default, and always
 * wraps it into the range 0 to totalNicks minus one. rotate changes the position, then notifies
 * the attached DialView and then the listener, in that order. save and restore carry both counts
 * through a Bundle under keys prefixed with the class name. The view id and listener are not
 * stored, so the caller sets them again after restore.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.dialview;

import android.os.Bundle;

public class DialModel {
    private int currentNick = 0;
    Listener listener;
    DialView view;
    private int totalNicks = 100;
    private int viewId;

    public interface Listener {
        void onDialPositionChanged(DialModel dial, int nicks);
    }

    private static String keyPrefix() {
        return DialModel.class.getSimpleName() + ".";
    }

    public static DialModel restore(Bundle state) {
        DialModel dial = new DialModel();
        String prefix = keyPrefix();
        dial.totalNicks = state.getInt(prefix + "totalNicks");
        dial.currentNick = state.getInt(prefix + "currentNick");
        return dial;
    }

    public final int getCurrentNick() {
        return this.currentNick;
    }

    public final Listener getListener() {
        return this.listener;
    }

    /**
     * Each nick covers 360 / totalNicks degrees, so nick 25 of 100 gives 90 degrees.
     */
    public final float getRotationInDegrees() {
        return 360.0f / ((float) this.totalNicks) * ((float) this.currentNick);
    }

    public final int getTotalNicks() {
        return this.totalNicks;
    }

    public final int getViewId() {
        return this.viewId;
    }

    /**
     * A positive overflow wraps by modulo, so 98 + 5 gives 3 out of 100. A negative result gets
     * totalNicks added once, so 1 - 3 gives 98. The raw step, not the wrapped position, is passed
     * to both callbacks.
     */
    public final void rotate(int nicks) {
        this.currentNick += nicks;
        if (this.currentNick >= this.totalNicks) {
            this.currentNick %= this.totalNicks;
        } else if (this.currentNick < 0) {
            this.currentNick += this.totalNicks;
        }
        if (this.view != null) {
            this.view.onDialPositionChanged(nicks);
        }
        if (this.listener != null) {
            this.listener.onDialPositionChanged(this, nicks);
        }
    }

    public final void save(Bundle savedState) {
        String prefix = keyPrefix();
        savedState.putInt(prefix + "totalNicks", this.totalNicks);
        savedState.putInt(prefix + "currentNick", this.currentNick);
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setView(DialView view) {
        this.view = view;
    }

    public final void setViewId(int viewId) {
        this.viewId = viewId;
    }
}
