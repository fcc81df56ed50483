/*
 * A single shared holder that lazily creates a flash utility for the activity given to init:
 * CameraUtilLollipop from API 21, CameraUtilICS below that. init must be called first, because
 * until then every call does nothing. toggleFlash chooses on or off from isFlashOn. release frees
 * the utility, so the next flash() call builds a new one.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.fla;

import android.app.Activity;
import android.os.Build;

/**
 * The one torch of the app: camera2 from API 21, the old camera before.
 */
public class NoobCameraManager {
    private static final NoobCameraManager instance = new NoobCameraManager();

    private Activity activity;
    private CameraFlashUtility flash;

    public static NoobCameraManager getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
        // Clearing the cached utility makes the next call build one bound to the new activity.
        flash = null;
    }

    private CameraFlashUtility flash() {
        if (flash == null && activity != null) {
            flash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new CameraUtilLollipop(activity) : new CameraUtilICS(activity);
        }
        return flash;
    }

    public void takePermissions() {
        if (flash() != null) {
            flash.takePermissions();
        }
    }

    public void toggleFlash() {
        if (flash() == null) {
            return;
        }
        if (flash.isFlashOn()) {
            flash.turnOffFlash();
        } else {
            flash.turnOnFlash();
        }
    }

    /**
     * Unlike toggleFlash, this never creates a utility; if none exists yet, it does nothing.
     */
    public void turnOffFlash() {
        if (flash != null) {
            flash.turnOffFlash();
        }
    }

    /** Frees the camera; the next toggle opens it again. */
    public void release() {
        if (flash != null) {
            flash.release();
            flash = null;
        }
    }
}
