/*
 * Holds the activity, the camera-permission check and request, and the last torch mode for the
 * flash utilities that extend it. Subclasses report each torch change through setTorchMode, which
 * stores the mode and passes it to the registered callback. isFlashOn reads only that stored mode,
 * so it shows what the subclass last reported rather than querying the hardware.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.fla;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * What both flash implementations share: the activity, the camera permission, and the torch mode
 * reported to the callback.
 */
public abstract class BaseCameraUtil implements CameraFlashUtility {
    /**
     * Request code given to requestPermissions; the activity's permission result comes back with
     * this code.
     */
    public static final int CAMERA_PERMISSION_REQUEST = 2426;

    private final Activity activity;
    private TorchMode torchMode = TorchMode.None;
    private TorchModeCallback torchModeCallback;

    public BaseCameraUtil(Activity activity) {
        this.activity = activity;
    }

    public Activity getContext() {
        return activity;
    }

    public boolean isCameraPermissionGranted() {
        // Before Android 6.0 permissions are granted at install, so no runtime check is made
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void takePermissions() {
        if (!isCameraPermissionGranted()) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    protected void setTorchMode(TorchMode mode) {
        torchMode = mode;
        // A callback may be set at any time or never; changes before it is set are only stored.
        if (torchModeCallback != null) {
            torchModeCallback.onTorchModeChanged(mode);
        }
    }

    @Override
    public boolean isFlashOn() {
        return torchMode == TorchMode.SwitchedOn;
    }

    @Override
    public void setTorchModeCallback(TorchModeCallback callback) {
        torchModeCallback = callback;
    }
}
