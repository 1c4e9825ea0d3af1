/*
 * PhotographView stacks a camera preview surface and a focus indicator centred in a
 * RelativeLayout. Lifting a finger asks the surface to focus there, and moves the indicator only
 * if the surface accepts the point. photograph passes this view, a preview callback, to the
 * surface. Each delivered frame is converted from NV21 to a bitmap on a background task, rotated
 * and mirrored as needed, and handed to the listener on the main thread. Autofocus results are
 * forwarded to the indicator.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.renrador.utils.log.DebugLog;
import cn.renrador.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;

/**
 * description 拍照视图
 */

public class PhotographView extends RelativeLayout implements Camera.AutoFocusCallback,Camera.PreviewCallback{

    public static final String TAG = PhotographView.class.getSimpleName();
    private CameraSurfaceView mCameraSurfaceView;//相机显示
    private CameraFocusView mCameraFocusView;
    private OnPhotographListener onPhotographListener;

    public PhotographView(Context context) {
        super(context);
        mCameraSurfaceView = new CameraSurfaceView(context);
        mCameraSurfaceView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCameraSurfaceView.setOnAutoFocusCallback(this);
        mCameraFocusView = new CameraFocusView(context);
        // The indicator is a square twice the focus range wide, so positioning it at point minus
        // range centres it on that point.
        mCameraFocusView.setFocusSize(mCameraSurfaceView.getFocusRange()*2,mCameraSurfaceView.getFocusRange()*2);
        setGravity(Gravity.CENTER);
        addView(mCameraSurfaceView);
        addView(mCameraFocusView);
        // Consumes every touch while the surface exists, but acts only on ACTION_UP.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                DebugLog.debug("onTouch");
                if(mCameraSurfaceView != null) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        int x = (int) motionEvent.getX();
                        int y = (int) motionEvent.getY();
                        //设置聚焦区域
                        if (mCameraSurfaceView.touchFocus(x, y)) {
                            //设置聚焦图片偏移量
                            mCameraFocusView.setFocusOffset(x - mCameraSurfaceView.getFocusRange(), y - mCameraSurfaceView.getFocusRange());
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }


    public void dispose(){
        removeAllViews();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //聚焦图片显示在中间位置
        int offsetX = w/2-mCameraSurfaceView.getFocusRange();
        int offsetY = h/2-mCameraSurfaceView.getFocusRange();
        mCameraFocusView.setFocusOffset(offsetX,offsetY);
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        DebugLog.debug("onPreviewFrame");
        new DecodeTask(bytes).execute(mCameraSurfaceView.getCameraWidth(),mCameraSurfaceView.getCameraHeight(), mCameraSurfaceView.getIsFaceCamera()?-mCameraSurfaceView.getDegrees():mCameraSurfaceView.getDegrees());
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        DebugLog.debug("onAutoFocus:" + success);
        mCameraFocusView.focusChange(success);
    }


    public void setOnPhotographListener(OnPhotographListener onPhotographListener){
        this.onPhotographListener = onPhotographListener;
    }

    public int getCameraWidth(){
        return mCameraSurfaceView != null? mCameraSurfaceView.getCameraWidth():0;
    }

    public int getCameraHeight(){
        return mCameraSurfaceView != null? mCameraSurfaceView.getCameraHeight():0;
    }

    /**
     * False when there is no surface, otherwise whatever the surface's photograph returns.
     */
    public boolean photograph(){
        return mCameraSurfaceView != null && mCameraSurfaceView.photograph(this);
    }

    /**
     * Toggles between the front and back cameras.
     */
    public boolean rotateCamera(){
        if(mCameraSurfaceView != null){
            mCameraSurfaceView.changeFaceCamera(!mCameraSurfaceView.getIsFaceCamera());
            return true;
        }
        return false;
    }

    /**
     * Parameters are width, height and signed rotation, in that order.
     */
    private class DecodeTask extends AsyncTask<Integer,Void,Bitmap> {
        byte[] mData;
        DecodeTask(byte[] data){
            mData = data;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            Bitmap bitmap = null;
            // Yields null for missing data, a parameter count other than three, or failed JPEG
            // compression.
            if(mData != null && params.length == 3) {
                // The whole frame is wrapped as NV21, compressed to JPEG at quality 100 and
                // decoded back into a Bitmap.
                YuvImage image = new YuvImage(mData, ImageFormat.NV21, params[0], params[1], null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream(mData.length);
                if(image.compressToJpeg(new Rect(0, 0, params[0], params[1]), 100, baos)){
                    byte[] data = baos.toByteArray();
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if(params[2] != 0) {
                        bitmap = BitmapUtils.rotateBitmapWithMirror(bitmap,params[2],params[2] < 0);
                    }
                }

            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread; the listener may receive null.
            if(onPhotographListener != null){
                onPhotographListener.onPhotographComplete(bitmap);
            }
        }
    }

    public interface OnPhotographListener{
        void onPhotographComplete(Bitmap photo);
    }
}
