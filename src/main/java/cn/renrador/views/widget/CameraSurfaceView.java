/*
 * Shows a live camera preview on a surface and handles focusing and single-frame capture. The
 * camera is opened and configured when the surface is created and released when it is destroyed.
 * Switching between front and back camera replays that destroy-and-create cycle. A surface change
 * starts autofocus, and each successful autofocus runs the camera setup again on the open camera.
 * The preview width and height are kept in fields, which the getters return and which touchFocus
 * uses to map view touches into focus-area coordinates.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.renrador.utils.DeviceUtil;
import cn.renrador.utils.log.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraSurfaceView extends SurfaceView implements Camera.AutoFocusCallback, SurfaceHolder.Callback {
    public static final String TAG = CameraSurfaceView.class.getSimpleName();
    private Camera mCamera;
    private SurfaceHolder mCameraHolder;
    /**
     * Display rotation for the camera, set once at construction: 90 in portrait, 0 otherwise. When
     * it is 90, touchFocus swaps the preview width and height.
     */
    private int mDegrees = 0;
    /**
     * These defaults are replaced by initCamera with the preview size actually in use.
     */
    private int mWidth = 720;
    private int mHeight = 480;
    /**
     * Half the side of the square focus area, in preview pixels: 80dp converted to pixels and
     * rounded by adding 0.5 before the cast.
     */
    private final int mFocusRange;
    private Camera.AutoFocusCallback onAutoFocusCallback;
    private boolean isFaceCamera;

    public CameraSurfaceView(Context context) {
        super(context);
        mFocusRange = (int) (DeviceUtil.dipToPx(context, 80f) + 0.5);
        initView(context);
    }

    private void initView(Context context) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mDegrees = 90;
        } else {
            mDegrees = 0;
        }

        mCameraHolder = getHolder();
        mCameraHolder.addCallback(this);
        mCameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private void initCamera() {
        // Opens a camera only when none is held; later calls, such as after a successful
        // autofocus, reuse it and just reapply parameters and restart the preview.
        if (mCamera == null) {
            if (isFaceCamera) {
                int cameraId = DeviceUtil.getFrontCameraId();
                // When no usable front camera id comes back, the flag is cleared and the default
                // camera is opened, so getIsFaceCamera reports the camera actually in use.
                if (cameraId >= 0) {
                    mCamera = Camera.open(cameraId);
                } else {
                    isFaceCamera = false;
                    mCamera = Camera.open();
                }
            } else {
                mCamera = Camera.open();
            }
            mCamera.setDisplayOrientation(mDegrees);
        }
        Camera.Parameters parameters = mCamera.getParameters();// 获取各项参数
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        // The current preview size is kept as the fallback for when no preferred size is found or
        // the camera rejects it.
        int preWidth = parameters.getPreviewSize().width;
        int preHeight = parameters.getPreviewSize().height;
        boolean suc = false;
        if (!isFaceCamera) {
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                // Takes the first supported size whose height is 480 to 720 with height/width
                // exactly 2/3, such as 720x480 or 1080x720; the front camera skips this search and
                // keeps its current size.
                if (size.height >= 480 && size.height <= 720
                        && (float) size.height / size.width == 2 / 3f) {
                    mWidth = size.width;
                    mHeight = size.height;
                    suc = true;
                    break;
                }
            }
        }

        if (suc) {
            parameters.setPreviewSize(mWidth, mHeight);
            try {
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
                // If the camera rejects the chosen size, the stored size goes back to the previous
                // preview size so the getters and touchFocus match the running preview.
                mWidth = preWidth;
                mHeight = preHeight;
            }
        } else {
            mWidth = preWidth;
            mHeight = preHeight;
        }
        DebugLog.log("mCamera w:" + mWidth + ",h:" + mHeight);
        try {
            mCamera.setPreviewDisplay(mCameraHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        // Does nothing if no camera is open. mCamera is null afterwards.
        if (mCamera == null) {
            return;
        }
        // Detaches any preview callback before stopping, then releases the hardware so a later
        // open, such as when switching cameras, can get it again.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        DebugLog.log("surfaceChanged");
        // Starts autofocus on every surface change; autoFocus does nothing if no camera is open.
        autoFocus();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        DebugLog.log("surfaceCreated");
        initCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "surfaceDestroyed");
        releaseCamera();
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The external listener hears every result first. On success, autofocus is cancelled and
        // initCamera reapplies continuous-picture focus mode and restarts the preview.
        if (onAutoFocusCallback != null) {
            onAutoFocusCallback.onAutoFocus(success, camera);
        }
        if (success) {
            camera.cancelAutoFocus();
            initCamera();
        }
    }

    public void setOnAutoFocusCallback(Camera.AutoFocusCallback callback) {
        this.onAutoFocusCallback = callback;
    }

    /**
     * Returns false when no camera is open; otherwise the result arrives later through
     * onAutoFocus.
     */
    public boolean autoFocus() {
        Log.v(TAG, "autoFocus start");
        if (mCamera != null) {
            mCamera.autoFocus(this);
            return true;
        } else {
            return false;
        }
    }

    public boolean touchFocus(int x, int y) {
        if (mCamera == null) {
            return false;
        }
        // Focus areas need API level 14, so older devices, and cameras that report no focus areas,
        // fall back to plain autofocus.
        if (Build.VERSION.SDK_INT >= 14) {
            final Camera.Parameters params = mCamera.getParameters();
            int maxFocus = params.getMaxNumFocusAreas();
            if (maxFocus <= 0) {
                return autoFocus();
            }
            // In portrait the preview is rotated 90 degrees, so width and height swap to match the
            // view axes. Touches are then scaled from view pixels to preview pixels; for example,
            // x 540 on a 1080-wide view with preview width 480 becomes 240.
            int prevWidth = mDegrees == 90 ? mHeight : mWidth;
            int prevHeight = mDegrees == 90 ? mWidth : mHeight;
            x *= (float) prevWidth / getWidth();
            y *= (float) prevHeight / getHeight();
            DebugLog.log("onCameraFocus:" + x + "," + y);
            List<Camera.Area> areas = new ArrayList<>();
            // Builds a square reaching mFocusRange out from the touch point, clamped to the
            // preview bounds.
            int left = x - mFocusRange;
            int top = y - mFocusRange;
            int right = x + mFocusRange;
            int bottom = y + mFocusRange;
            left = left < 0 ? 0 : left;
            top = top < 0 ? 0 : top;
            right = right > prevWidth ? prevWidth : right;
            bottom = bottom > prevHeight ? prevHeight : bottom;
            // Maps the square from preview pixels to the -1000..1000 focus-area space.
            left = left * 2000 / prevWidth - 1000;
            // The vertical mapping works the same way; for example, top 100 with prevHeight 720
            // gives 100*2000/720 - 1000 = 277 - 1000 = -723 after integer division.
            top = top * 2000 / prevHeight - 1000;
            right = right * 2000 / prevWidth - 1000;
            bottom = bottom * 2000 / prevHeight - 1000;
            areas.add(new Camera.Area(new Rect(left, top, right, bottom), 100));
            params.setFocusAreas(areas);
            // The preview is stopped while the parameters change and restarted in finally, so it
            // runs again even if the camera rejects the area. The method returns true either way.
            mCamera.stopPreview();
            try {
                mCamera.setParameters(params);
                Log.i(TAG, "touchFocus start");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mCamera.startPreview();
            }
        } else {
            return autoFocus();
        }
        return true;
    }

    public void changeFaceCamera(boolean isFaceCamera) {
        this.isFaceCamera = isFaceCamera;
        // Replays the release-and-open cycle so that initCamera picks its camera from the new
        // flag.
        this.surfaceDestroyed(mCameraHolder);
        this.surfaceCreated(mCameraHolder);
    }

    public boolean getIsFaceCamera() {
        return isFaceCamera;
    }

    public int getFocusRange() {
        return mFocusRange;
    }

    public int getDegrees() {
        return mDegrees;
    }

    public int getCameraWidth() {
        return mWidth;
    }

    public int getCameraHeight() {
        return mHeight;
    }

    /**
     * The callback receives only the next preview frame; returns false when no camera is open.
     */
    public boolean photograph(Camera.PreviewCallback callback) {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(callback);
            return true;
        } else {
            return false;
        }
    }

}
