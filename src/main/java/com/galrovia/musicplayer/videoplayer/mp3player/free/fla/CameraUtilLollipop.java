/*
 * Controls the torch through the camera2 API on camera "0". The constructor requests permissions
 * when a flash exists and opens the device asynchronously. DeviceStateCallback builds a preview
 * request with torch mode aimed at an offscreen SurfaceTexture and creates a session.
 * SessionStateCallback stores that session and starts the repeating request, so the torch lights
 * once configuration finishes. turnOnFlash and turnOffFlash only change the flash mode on the
 * shared builder and resubmit it, so both callbacks must have run first.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.fla;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.support.annotation.NonNull;
import android.os.Build;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraUtilLollipop extends BaseCameraUtil {

    /**
     * Filled in stages: the manager at construction, the device, builder and texture in onOpened,
     * and the session in onConfigured.
     */
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    private SurfaceTexture surfaceTexture;

    public CameraUtilLollipop(Activity activity) {
        super(activity);
        // Failures here are only logged and leave no open device; later flash calls then fail
        // inside their own try blocks.
        try {
            initCamera(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCamera(Activity activity) {
        if (cameraManager == null) {
            cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        }
        // When the permission check below fails, openCamera is skipped, so no device callback or
        // session will ever exist.
        checkCameraPermission(activity);
        if (isCameraPermissionGranted()) {
            try {
                this.cameraManager.openCamera("0", new DeviceStateCallback(), null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public void checkCameraPermission(Activity activity) {
        CameraCharacteristics chars  = null;
        try {
            chars = cameraManager.getCameraCharacteristics("0");
            // takePermissions is invoked only when camera "0" reports a flash unit.
            if (chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                takePermissions();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    public CameraManager getCameraManager() {
        if (cameraManager == null)
            initCamera(getContext());
        return cameraManager;
    }

    /**
     * Picks a small output size: each size no larger in both dimensions
     * than the current choice replaces it.
     */
    static Size chooseOutputSize(CameraUtilLollipop cameraUtilLollipop, String
            cameraId) {
        Size[] outputSizes = new Size[0];
        try {
            CameraCharacteristics characteristics = cameraUtilLollipop.getCameraManager().getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics
                    .SCALER_STREAM_CONFIGURATION_MAP);
            outputSizes = map.getOutputSizes(SurfaceTexture.class);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // An empty result, including one left after a caught access failure, ends in
        // IllegalStateException rather than a default size.
        if (outputSizes == null || outputSizes.length == 0) {
            throw new IllegalStateException("Camera " + cameraId + "doesn't support any outputSize.");
        }
        Size chosen = outputSizes[0];
        // Example: with 1920x1080, 1280x720, 640x480, 800x600 in that order, the choice moves to
        // 1280x720 and then 640x480. 800x600 is skipped because it is wider. A size smaller in
        // only one dimension never replaces the choice.
        for (Size s : outputSizes) {
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                chosen = s;
            }
        }
        return chosen;
    }

    @Override
    public void release() {
        // With the manager nulled, the next getCameraManager call runs initCamera again and
        // reopens the device.
        if (cameraManager != null)
            cameraManager = null;
        // The session, if configured, is closed before its device.
        if (cameraDevice != null) {
            if (captureSession != null) {
                captureSession.close();
            }
            cameraDevice.close();
            cameraDevice = null;
            captureSession = null;
        }
        // The session's output target is freed once the session is gone.
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    @Override
    public void turnOffFlash() {
        try {
            // setRepeatingRequest replaces the session's previous repeating request, so the new
            // flash mode applies to the frames that follow.
            requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
            captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
            setTorchMode(TorchMode.SwitchedOff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void turnOnFlash() {
        try {
            requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
            captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
            setTorchMode(TorchMode.SwitchedOn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class DeviceStateCallback extends CameraDevice.StateCallback {

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            CameraUtilLollipop.this.cameraDevice = cameraDevice;
            try {
                CameraUtilLollipop.this.requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                CameraUtilLollipop.this.requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                // Torch mode is preset here, so the first repeating request started in
                // onConfigured lights the torch without any turnOnFlash call.
                CameraUtilLollipop.this.requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                List<Surface> surfaces = new ArrayList<Surface>();
                // A capture session needs at least one output surface; this offscreen texture,
                // sized by chooseOutputSize, serves as that target.
                surfaceTexture = new SurfaceTexture(1);
                // chooseOutputSize can throw IllegalStateException, which the
                // CameraAccessException catch below does not handle.
                Size size = CameraUtilLollipop.chooseOutputSize(CameraUtilLollipop.this, CameraUtilLollipop.this.cameraDevice.getId());
                surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
                Surface surface = new Surface(surfaceTexture);
                surfaces.add(surface);
                CameraUtilLollipop.this.requestBuilder.addTarget(surface);
                cameraDevice.createCaptureSession(surfaces, new SessionStateCallback(CameraUtilLollipop.this), null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {

        }
    }

    class SessionStateCallback extends CameraCaptureSession.StateCallback {

        final CameraUtilLollipop owner;

        SessionStateCallback(CameraUtilLollipop owner) {
            super();
            this.owner = owner;
        }

        @Override
        public final void onConfigured(CameraCaptureSession cameraCaptureSession) {
            // Storing the session here is what lets turnOnFlash and turnOffFlash work; the
            // repeating request keeps the preset torch mode active.
            owner.captureSession = cameraCaptureSession;
            try {
                owner.captureSession.setRepeatingRequest(owner.requestBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

        }
    }
}
