/*
 * Declares the flash operations that each camera-API-specific implementation gives its callers.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.fla;

public interface CameraFlashUtility {


    void turnOffFlash();

    void turnOnFlash();

    void release();

    boolean isFlashOn();

    void setTorchModeCallback(TorchModeCallback callback);

    void takePermissions();
}
