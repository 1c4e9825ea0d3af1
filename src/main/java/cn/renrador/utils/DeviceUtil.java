/*
 * Device helpers that convert density-independent pixels to pixels and find the front camera
 * through the old Camera API.
 */
package cn.renrador.utils;

import android.content.Context;
import android.hardware.Camera;

public class DeviceUtil {

    public static float dipToPx(Context context, float dip) {
        // With density 2.0, 8 dip gives 16 px; the result is not rounded.
        return dip * context.getResources().getDisplayMetrics().density;
    }

    /** The id of the front camera, or -1 when there is none. */
    public static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera ids are checked in order with one reused CameraInfo, and the first front-facing
        // one is returned.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
        }
        return -1;
    }
}
