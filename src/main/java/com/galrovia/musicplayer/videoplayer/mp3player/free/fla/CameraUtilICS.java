/*
 * Drives the torch through the older Camera API and opens the camera lazily on each switch
 * request. Both switch methods first load the current flash mode and the supported modes. They
 * skip the change when the mode already matches, and otherwise report the outcome through
 * setTorchMode. Switching off always releases the camera afterwards. Switching on keeps the camera
 * held on success, so the torch stays lit.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.fla;

import android.app.Activity;
import android.hardware.Camera;

import java.util.List;

public class CameraUtilICS extends BaseCameraUtil {

    private Camera.Parameters parameters;
    private Camera camera;
    private List<String> supportedFlashModes;

    public CameraUtilICS(Activity activity) {
        super(activity);
    }

    /**
     * Reuses a camera still held from a successful turnOnFlash, so the parameters reflect its live
     * state.
     */
    private String loadFlashParameters() {
        if (camera == null)
            camera = Camera.open();
        parameters = camera.getParameters();
        supportedFlashModes = parameters.getSupportedFlashModes();
        return parameters.getFlashMode();
    }

    @Override
    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void turnOffFlash() {
        String flashMode = loadFlashParameters();
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                setTorchMode(TorchMode.SwitchedOff);
            } else {
                setTorchMode(TorchMode.Unavailable);
            }
        }
        // Runs even when the flash was already off, so no camera stays held after this call.
        release();
    }

    @Override
    public void turnOnFlash() {
        String flashMode = loadFlashParameters();
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                setTorchMode(TorchMode.SwitchedOn);
            } else {
                setTorchMode(TorchMode.Unavailable);
                // Only this failure branch releases; a successful switch-on keeps the camera open
                // until turnOffFlash or release.
                release();
            }
        }
    }
}
