/*
 * PhotoView shows one bitmap at a movable position. While edit mode is on, the user can drag it
 * with one finger and pinch-scale it with two, and it can also render itself into another canvas
 * at a scale. The position is a committed base (mX, mY) plus a temporary offset (mOffsetX,
 * mOffsetY). Drawing, hit tests and recording all use their sum, and a finger lift folds the
 * offset into the base. An encoded copy of the constructor's bitmap lets resetImage rebuild the
 * display from that first image, re-rotated and scaled to the current size. The limit box must be
 * set before setScaleType, since fit and crop sizing work inside it.
 */
package cn.renrador.views.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.renrador.utils.log.DebugLog;
import cn.renrador.utils.BitmapUtils;
import cn.renrador.views.view.IRecordView;

/**
 * description 照片类，用于页面显示
 */

public class PhotoView extends View implements IRecordView{

    /**
     * Inset of the edit rectangle from the bitmap edges, and the stroke width of its two diagonal
     * lines.
     */
    public static final int VALUE_MASK_WIDTH = 2; //蒙板边框宽度
    /**
     * Stroke width of the edit rectangle's outline.
     */
    public static final int VALUE_BORDER_WIDTH = 6; //边框宽度
    /**
     * Opaque colour used for the edit overlay; onDraw lowers the alpha only while filling the
     * rectangle.
     */
    public static final int VALUE_BORDER_COLOR = 0xFF9AC925; //边框颜色

    //最小放大的宽度
    private static final int VALUE_MINI_WIDTH = 200;
    /**
     * The constructor also uses this as the view's default tag, which PhotosView.containsTag
     * matches against.
     */
    public static final String TAG = PhotoView.class.getSimpleName();

    /**
     * Base position captured when a drag starts; moveImage adds the finger's travel to it.
     */
    private float mStartX = 0, mStartY = 0; //触摸点开始位置

    private float mX, mY; //显示的位置位置

    /**
     * Temporary shift set by pinch zooming so the image stays centred; it is added into mX/mY on
     * finger up or when a drag re-anchors.
     */
    private float mOffsetX = 0, mOffsetY = 0; //触摸偏移量

    /**
     * A negative value means no pinch is in progress.
     */
    private float mStartDis = -1; //起始两指距离

    /**
     * -1 in both marks "no anchor", so the next single-finger move re-anchors instead of jumping.
     */
    private float mDownX, mDownY; //按下点

    /**
     * Position of the previous finger lift, compared with the next lift to detect a double tap.
     */
    private float mUpX, mUpY;
	
    /**
     * Encoded copy of the constructor's bitmap; stays null if encoding ran out of memory, which
     * turns resetImage into a no-op.
     */
    private byte[] mBitmapData;

    /**
     * Current displayed bitmap, replaced by each scale or rotation.
     */
    private Bitmap mBitmap;

    private Paint mPaint = new Paint();

    private Rect mRect = new Rect();

    /**
     * When false, touches are not consumed and no overlay is drawn.
     */
    private boolean isEdit = false;

    private OnPhotoChangeListener mOnPhotoChangeListener;
    /**
     * Set by moves, zooms and rotations, and cleared when the listener is notified.
     */
    private boolean isChange;//记录图片是否改变

    private ImageView.ScaleType mScaleType;
    /**
     * Bitmap size when the pinch began; zoom scale is applied to this, not to the current size.
     */
    private int mStartWidth;
    private int mStartHeight;

    /**
     * Box that changeCenterCrop and changeFitCenter fill or fit the image into.
     */
    private int mLimitWidth;//iamgeview的宽度
    private int mLimitHeight;//iamgeview的高度

    /**
     * Time of the previous finger lift; a second lift within 1000 ms counts as a double tap.
     */
    private long mLastUpTime;
    /**
     * Accumulated rotation in degrees, kept at 0, 90, 180 or 270 by rotate90 and reapplied by
     * resetImage.
     */
    private int mRotate;
    /**
     * Number of fingers currently down, used to tell when a pinch ends.
     */
    private int mDownPointNum = 0;

    /**
     * Keeps the given bitmap and stores a quality-100 encoding of it. An OutOfMemoryError during
     * encoding is swallowed, leaving no copy to restore from. The paint is preset to the outline
     * style used by onDraw.
     */
    public PhotoView(Context context, Bitmap bitmap) {
        super(context);
        setTag(TAG);
        mBitmap = bitmap;

        try {
            mBitmapData = BitmapUtils.bitmapToBytes(mBitmap,100);
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }
        mPaint.setColor(VALUE_BORDER_COLOR);
        mPaint.setStrokeWidth(VALUE_BORDER_WIDTH);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setOnPhotoChangeListener(OnPhotoChangeListener listener){
        this.mOnPhotoChangeListener = listener;
    }

    /**
     * Redraws so the edit overlay appears or disappears at once.
     */
    public void setIsEdit(boolean isEdit){
        this.isEdit = isEdit;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            // Draw position is base plus pending offset, so a pinch shows its centring shift
            // before it is committed.
            float drawX = mX+mOffsetX, drawY = mY+mOffsetY;//获取调整后的x,y坐标
            DebugLog.debug("onDraw key:"+getTag()+",x:"+mX+",y:"+mY+",oX:"+mOffsetX+",oY:"+mOffsetY+",w:"+mBitmap.getWidth()+",h:"+mBitmap.getHeight());
            canvas.drawBitmap(mBitmap,drawX,drawY,null);
            if(isEdit) {
                // Rectangle inset by VALUE_MASK_WIDTH on each side: a 100-wide bitmap drawn at x
                // 10 gives left 12 and right 108.
                int left = (int) drawX + VALUE_MASK_WIDTH;
                int top = (int) drawY + VALUE_MASK_WIDTH;
                int right = (int) drawX + mBitmap.getWidth() - VALUE_MASK_WIDTH;
                int bottom = (int) drawY + mBitmap.getHeight() - VALUE_MASK_WIDTH;
                mRect.set(left, top, right, bottom);
                mPaint.setStrokeWidth(VALUE_BORDER_WIDTH);
                // Translucent fill first, then the same rectangle outlined opaquely, then an X of
                // thin diagonals corner to corner.
                mPaint.setAlpha(55);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(mRect, mPaint);
                // Restores full alpha and stroke style so the next frame starts in the
                // constructor's paint state.
                mPaint.setAlpha(255);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(mRect, mPaint);
                mPaint.setStrokeWidth(VALUE_MASK_WIDTH);
                canvas.drawLine(left, top, right, bottom, mPaint);
                canvas.drawLine(right, top, left, bottom, mPaint);
            }
        }
    }

    /**
     * Draws the bitmap into another canvas with every coordinate multiplied by scaleSize and
     * rounded by adding 0.5. Parts lying outside this view's own bounds are cropped from both the
     * source and destination rectangles. Nothing is drawn without a bitmap or with a non-positive
     * scale.
     */
    @Override
    public void onRecordDraw(Canvas canvas, float scaleSize) {
        if (mBitmap != null && scaleSize > 0) {
            int startX = (int) ((mX+mOffsetX)*scaleSize+0.5);
            int startY = (int) ((mY +mOffsetY)*scaleSize+0.5);
            int endX = (int) ((mX+mOffsetX+mBitmap.getWidth())*scaleSize+0.5);
            int endY = (int) ((mY +mOffsetY+mBitmap.getHeight())*scaleSize+0.5);
            Rect dstRect = new Rect(startX,startY,endX,endY);
            Rect srcRect = new Rect(0,0,mBitmap.getWidth(),mBitmap.getHeight());

            // Left overflow: at x -30 with scale 2 and width 100, the source starts at column 30
            // and the destination at 0, ending at (70*2+0.5)=140, so 70 source pixels fill 140.
            if(mX+mOffsetX < 0){
                srcRect.left = (int) Math.abs(mX+mOffsetX);
                dstRect.left = 0;
            }

            if(mY +mOffsetY < 0){
                srcRect.top = (int) Math.abs(mY +mOffsetY);
                dstRect.top = 0;
            }

            // Right overflow: at x 350, width 100 and view width 400, add is 50. The source right
            // becomes 50 and the destination right 900-100=800, which is the scaled view edge.
            if(mX+mOffsetX+mBitmap.getWidth() > getWidth()){
                float add = mX+mOffsetX+mBitmap.getWidth()-getWidth();
                srcRect.right = mBitmap.getWidth()-(int)(add+0.5);
                dstRect.right -= (int)(add*scaleSize+0.5);
            }

            if(mY +mOffsetY+mBitmap.getHeight() > getHeight()){
                float add = mY+mOffsetY+mBitmap.getHeight()-getHeight();
                srcRect.bottom = mBitmap.getHeight()-(int)(add+0.5);
                dstRect.bottom -= (int)(add*scaleSize+0.5);
            }
            canvas.drawBitmap(mBitmap,srcRect,dstRect,null);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are handled only in edit mode.
        if(isEdit) {
            int action = event.getActionMasked();
            float evX = event.getX();
            float evY = event.getY();
            // A down outside the bitmap returns false, so this view declines the gesture and gets
            // no further events from it.
            if (action == MotionEvent.ACTION_DOWN &&
                    (evX < mX + mOffsetX || evY < mY + mOffsetY || evX > mX + mOffsetX + getImageWidth()
                            || evY > mY + mOffsetY + getImageHeight()))
                return false;
            DebugLog.debug("onTouchEvent:" +action+",x:"+evX+",y:"+evY);
            switch (action) {
                // A new gesture anchors at the finger and clears any pinch state.
                case MotionEvent.ACTION_DOWN:
                    mDownX = evX;
                    mDownY = evY;
                    mDownPointNum = 1;
                    mStartDis = -1;
                    break;
                // The first extra finger records the start distance and size; later fingers keep
                // them because mStartDis is no longer negative.
                case MotionEvent.ACTION_POINTER_DOWN:
                    mDownPointNum++;

                    if (mStartDis < 0) {
                        mStartDis = distance(event);
                        mStartWidth = getImageWidth();
                        mStartHeight = getImageHeight();
                    }
                    break;
                // When fewer than two fingers remain, the pinch ends. The anchor is cleared so the
                // remaining finger re-anchors, and resetImage rebuilds the bitmap from the stored
                // copy at the pinched size.
                case MotionEvent.ACTION_POINTER_UP:
                    mDownPointNum--;
                    if (mDownPointNum < 2) {
                        mStartDis = -1;
                        mDownX = -1;
                        mDownY = -1;
                        resetImage();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Pinch: the scale is current distance over start distance, ignoring changes
                    // of 1 px or less. A start of 200 and a current 300 give 1.5, so 400x300
                    // becomes 600x450.
                    if (mStartDis > 0) {
                        float dis = distance(event);
                        if (Math.abs(dis - mStartDis) > 1f) {
                            float scale = dis / mStartDis;
                            zoomImage(scale);

                        }
                    } else {
                        // Re-anchoring after a pinch commits the centring offset into the base
                        // before dragging continues.
                        if (mDownX == -1 && mDownY == -1) {
                            //如果移动前没有按下，则设置按下点
                            mDownX = evX;
                            mDownY = evY;

                            mStartX = mX+=mOffsetX;
                            mStartY = mY+=mOffsetY;

                            mOffsetX = mOffsetY = 0;
                        }
                        moveImage(evX, evY);
                    }
                    break;
                // Finger up commits the offset and resets the finger count. Two lifts within 1000
                // ms and 20 px of each other switch to FIT_CENTER, and any pending change is then
                // reported.
                case MotionEvent.ACTION_UP:
                    mStartX = mX += mOffsetX;
                    mStartY = mY += mOffsetY;
                    mOffsetX = mOffsetY = 0;
                    mDownPointNum = 0;
                    long thisTimer = System.currentTimeMillis();
                    if (thisTimer - mLastUpTime < 1000 && Math.abs(evX - mUpX) < 20 && Math.abs(evY - mUpY) < 20) {
                        setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    mLastUpTime = thisTimer;
                    mUpX = evX;
                    mUpY = evY;
                    sendPhotoChange();
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Only stores the box; nothing is rescaled until setScaleType runs.
     */
    public void setLimitSize(int limitWidth, int limitHeight){
        DebugLog.debug("setLimitSize w:"+limitWidth+",h:"+limitHeight);
        this.mLimitWidth = limitWidth;
        this.mLimitHeight = limitHeight;
    }

    //获取绘制的开始x坐标
    public float getStartX(){
        return mX+mOffsetX;
    }

    //获取绘制的开始y坐标
    public float getStartY(){
        return mY+mOffsetY;
    }

    public Bitmap getBitmap(){
        return mBitmap;
    }

    public int getImageWidth(){
        return mBitmap != null?mBitmap.getWidth():0;
    }

    public int getImageHeight(){
        return mBitmap != null? mBitmap.getHeight() : 0;
    }

    /**
     * Recycles the bitmap unless already recycled and drops it, after which both draw methods draw
     * nothing.
     */
    public void releaseBitmap(){
        if(mBitmap != null) {
            if(!mBitmap.isRecycled()){
                mBitmap.recycle();
            }
            mBitmap = null;
        }
    }

    /**
     * Also drops the encoded copy, so the image can no longer be rebuilt.
     */
    public void release() {
        mBitmapData = null;
        releaseBitmap();
    }
    //计算两指滑动距离

    private float distance(MotionEvent event){
        float dx = event.getX(1)-event.getX(0);
        float dy = event.getY(1)-event.getY(0);
        return (float) Math.sqrt(dx*dx+dy*dy);
    }

    //重置图片,用于图片放大缩小后
    private void resetImage(){
        if(mBitmapData != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(mBitmapData, 0, mBitmapData.length);
            if (bitmap != null) {
                int width = mBitmap.getWidth();
                int height = mBitmap.getHeight();
                if(!mBitmap.isRecycled()){
                    mBitmap.recycle();
                }
                // Rotating first gives the decoded image the same orientation as the current
                // bitmap before it is scaled to that size.
                if(mRotate > 0){
                    bitmap = BitmapUtils.rotateBitmap(bitmap, mRotate);
                }
                mBitmap = BitmapUtils.scaleBitmap(bitmap, width, height);
            }
        }
    }

    //通知图片发生改变
    private void sendPhotoChange(){
        if(isChange && mOnPhotoChangeListener != null){
            isChange = false;
            mOnPhotoChangeListener.change(this);
        }
    }

    //获取原图
    private Bitmap getOriginImage(){
        if(mBitmapData != null) {
            return BitmapFactory.decodeByteArray(mBitmapData, 0, mBitmapData.length);
        }
        return null;
    }

    //移动图片
    public void moveImage(float x,float y){
        float dx = x-mDownX,dy = y-mDownY;
        if(dx != 0|| dy != 0) {
            mX = dx + mStartX;
            mY = dy + mStartY;
            //如果有移动，标示图片改变
            isChange = true;
            invalidate();
        }
    }

    //放大缩小图片
    public void zoomImage(float scale){
        int scaleWidth = (int) (mStartWidth*scale);
        int scaleHeight = (int) (mStartHeight*scale);
        if(scaleWidth > getWidth()*1.2 || scaleHeight > getHeight()*1.2 || scaleWidth < VALUE_MINI_WIDTH || scaleHeight < VALUE_MINI_WIDTH){
            isChange = true;
            return;
        }
        mOffsetX = (mStartWidth-scaleWidth)/2f;
        mOffsetY = (mStartHeight-scaleHeight)/2f;
        zoomImage(scaleWidth,scaleHeight);
    }


    //缩放图片
    public void zoomImage(int dstWidth,int dstHeight){
        //进行缩放
        Bitmap bitmap = BitmapUtils.scaleBitmap(mBitmap, dstWidth, dstHeight);
        // Each call rescales the current bitmap, not the original; resetImage later restores
        // detail from the stored copy.
        mBitmap = bitmap;
        //标示发生图片改变
        isChange = true;
        invalidate();
    }

    /**
     * Places the image at (x, y), sets the limit box and scales to the given size without marking
     * a change, so no listener is told.
     */
    public void setImageSize(int x, int y, int width, int height,int limitWidth,int limitHeight) {
        mStartX = mX = x;
        mStartY = mY = y;
        mLimitWidth = limitWidth;
        mLimitHeight = limitHeight;
        Bitmap bitmap = BitmapUtils.scaleBitmap(mBitmap, width, height);
        mBitmap = bitmap;
        invalidate();
    }

    /**
     * Wraps the tracked angle from 270 back to 0, then rotates the current bitmap a further 90
     * degrees.
     */
    public void rotate90() {
        mRotate += 90;
        if (mRotate >= 360) {
            mRotate = 0;
        }
        DebugLog.debug("mRotate:" + mRotate);
        rotate(90);
    }


    /**
     * Rotates the current bitmap and shifts the base by half the size change to keep the centre in
     * place. For example, 400x300 at (0,0) becomes 300x400 at (50,-50). It starts from
     * mStartX/mStartY, which equal mX/mY after a finger lift, then notifies at once.
     */
    public void rotate(int value) {
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        mBitmap = BitmapUtils.rotateBitmap(mBitmap, value);
        int nWith = mBitmap.getWidth();
        int nHeight = mBitmap.getHeight();
        mStartX = mX = mStartX + (width - nWith) / 2;
        mStartY = mY = mStartY + (height - nHeight) / 2;
        isChange = true;
        sendPhotoChange();
        invalidate();
    }

    public int getRotate(){
        return mRotate;
    }

    /**
     * Rotates the current bitmap by the whole new angle, not by the difference, and only when the
     * angle differs.
     */
    public void setRotate(int rotate) {
        if(mRotate != rotate) {
            mRotate = rotate;
            mBitmap = BitmapUtils.rotateBitmap(mBitmap, mRotate);
        }
    }

    /**
     * 设置图片显示模式
     */
    public void setScaleType(ImageView.ScaleType scaleType){
        // CENTER_CROP fills the limit box; any other type is treated as fit-center.
        this.mScaleType = scaleType;
        // Size and position are captured first so the listener is told only if the switch actually
        // moved or resized the image.
        float x = mX,y = mY;
        int width = mBitmap.getWidth(),height = mBitmap.getHeight();
        if(scaleType == ImageView.ScaleType.CENTER_CROP) {
            changeCenterCrop();
        }else {
            changeFitCenter();
        }
        int dstWidth = mBitmap.getWidth();
        int dstHeight = mBitmap.getHeight();
        if(width != dstWidth || height != dstHeight || x != mX || y != mY){
            sendPhotoChange();
        }
    }

    /**
     * Scales to cover the whole limit box while keeping the aspect ratio, centring the overflow
     * with a negative position. For a 300x600 bitmap and a 400x500 box, the width becomes 400 and
     * the height 800, so y is (500-800)/2 = -150.
     */
    private void changeCenterCrop(){
        float dstX = mX,dstY = mY;
        int width = mBitmap.getWidth(),height = mBitmap.getHeight();
        int dstWidth,dstHeight;
        // Position, drag base and offset all restart from 0 before the centring position is set.
        mStartX =  mX = mOffsetX = 0;
        mStartY =  mY = mOffsetY = 0;
        if(height > width){
            dstWidth = mLimitWidth;
            dstHeight = (int) (mLimitWidth*((float)height/width));
            if(dstHeight < mLimitHeight){
                dstWidth = (int) (dstWidth*((float)mLimitHeight/dstHeight));
                dstHeight = mLimitHeight;
                mStartX = mX = (mLimitWidth-dstWidth)/2;
            }else{
                mStartY = mY = (mLimitHeight-dstHeight)/2;
            }
        }else{
            dstWidth = (int) (mLimitHeight*((float)width/height));
            dstHeight = mLimitHeight;
            if(dstWidth < mLimitWidth){
                dstHeight = (int) (dstHeight*((float)mLimitWidth/dstWidth));
                dstWidth = mLimitWidth;
                mStartY = mY = (mLimitHeight-dstHeight)/2;
            }else{
                mStartX = mX = (mLimitWidth-dstWidth)/2;
            }
        }
        if(width != dstWidth || height != dstHeight || dstX != mX || dstY != mY) {
            DebugLog.debug("changeCenterCrop w:"+dstWidth+",h:"+dstHeight);
            zoomImage(dstWidth, dstHeight);
            // When both sides grow, the bitmap is rebuilt from the stored copy rather than kept as
            // an upscale of the smaller one.
            if(dstHeight > height && dstWidth > width) {
                resetImage();
            }
        }
    }

    /**
     * Scales to fit entirely inside the limit box, keeping the aspect ratio and centring the
     * leftover space. For a 600x300 bitmap in a 400x500 box, the width becomes 400 and the height
     * 200, so y is (500-200)/2 = 150.
     */
    private void changeFitCenter(){
        float dstX = mX,dstY = mY;
        int width = mBitmap.getWidth(),height = mBitmap.getHeight();
        int dstWidth,dstHeight;
        mStartX =  mX = mOffsetX = 0;
        mStartY =  mY = mOffsetY = 0;
        if(mLimitHeight > mLimitWidth){
            dstWidth = mLimitWidth;
            dstHeight = (int) (height*((float)mLimitWidth/width));
            if(dstHeight <= mLimitHeight){
                mStartY = mY = (mLimitHeight-dstHeight)/2;
            }else{
                dstHeight = mLimitHeight;
                dstWidth = (int) (width*((float)mLimitHeight/height));
                mStartX = mX = (mLimitWidth-dstWidth)/2;
            }
        }else{
            dstWidth = (int) (width*((float)mLimitHeight/height));
            dstHeight = mLimitHeight;
            if(dstWidth <= mLimitWidth){
                mStartX = mX = (mLimitWidth-dstWidth)/2;
            }else{
                dstWidth = mLimitWidth;
                dstHeight = (int) (height*((float)mLimitWidth/width));
                mStartY = mY = (mLimitHeight-dstHeight)/2;
            }
        }
        if(width != dstWidth || height != dstHeight || dstX != mX || dstY != mY) {
            DebugLog.debug("changeFitCenter w:"+dstWidth+",h:"+dstHeight);
            zoomImage(dstWidth, dstHeight);
            // As in changeCenterCrop, enlargement on both sides is resampled from the stored copy.
            if(dstHeight > height && dstWidth > width) {
                resetImage();
            }
        }
    }

    /**
     * Called by sendPhotoChange with the view whose image moved, scaled or rotated.
     */
    public interface OnPhotoChangeListener{
        void change(PhotoView view);
    }


}
