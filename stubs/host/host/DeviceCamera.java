/*
 * Stand-in for the device's camera: as on a device, a capture session asked for without a
 * handler calls back on the caller's looper (Robolectric's shadow needs a handler). Registered in
 * robolectric.properties.
 */
package host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
public class DeviceCamera extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                        Handler handler) throws CameraAccessException {
        // With no handler the callbacks go to the calling thread's looper, as on a device, so that
        // thread needs a looper.
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
