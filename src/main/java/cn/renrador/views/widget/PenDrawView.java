/*
 * Renders live handwriting and erasing onto two off-screen bitmaps: a committed layer (mBitmap)
 * and a stroke-in-progress layer (mBitmapTmp). dispatchDraw paints both layers over the children,
 * then the live path. Touch input in eraser mode goes straight to onOutputPoint, while pen touch
 * and external device points go through a ScenePointAdaptor built with this view as its output
 * callback. onOutputPoint keeps last x, y and width per device ident, smooths pen strokes into
 * quadratic paths and turns each point into a TrailsEntity through the whiteboard view; a finished
 * trail is either straightened and replayed or copied from the temp layer into the committed one.
 * initBitmap must succeed before anything can be drawn, because it creates both canvases; dispose
 * releases them, and drawTrailsPoint replays stored trail bytes.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.renrador.utils.log.DebugLog;
import cn.renrador.model.DevicePoint;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.views.R;
import cn.renrador.views.adapter.PenDrawAdaptor;
import cn.renrador.views.adapter.ScenePointAdaptor;
import cn.renrador.views.utils.FrameSizeUtil;
import cn.renrador.views.view.IRecordView;
import cn.renrador.views.view.IWhiteBoardView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 白板绘制视图
 */
public class PenDrawView extends RelativeLayout implements ScenePointAdaptor.OnOutputCallback, IRecordView {

    /**
     * Cap on recursive initBitmap retries after an allocation fails; with 3, one call tries
     * allocation at most four times before giving up.
     */
    private final static int VALUE_RETRY_INIT_MAX = 3;

    public final static String TAG = PenDrawView.class.getSimpleName();

    private IWhiteBoardView mIWhiteBoardView;
    private WhiteBoardView.WhiteBoardInterface mWhiteBoardInterface;

    /**
     * Committed layer: eraser lines, finished strokes, replayed trails and command 13 all act on
     * it, and onRecordDraw exports only this layer.
     */
    private Bitmap mBitmap;         //图层1
    /**
     * Pen segments go here while writing; beautifulTrails copies it into mBitmap, and
     * drawCanvasAndClearTmp wipes it.
     */
    private Bitmap mBitmapTmp;      //绘制贴图（图层2）
    private Canvas mCanvas;
    private Canvas mCanvasTmp;
    /**
     * Area touched since the last reset, handed to drawView so only that region is invalidated.
     */
    private RectF mDirtyRect = new RectF();
    /**
     * Path under construction; dispatchDraw and onOutputPoint both lock on this object while using
     * it.
     */
    private Path mTmpPaths = new Path();

    private ExecutorService mDrawThreadExecutor;

    /**
     * Reused point holder carrying frame size, orientation and event type; drawTrailsPoint sets
     * device coordinates on it and reads scene coordinates back.
     */
    private DevicePoint mDrawPoint;
    private ScenePointAdaptor mScenePointAdaptor;

    /**
     * Previous x per device ident, so input from different sources keeps separate stroke state; a
     * missing or empty ident reads as 0.
     */
    private HashMap<String,Float> mLastX;
    private HashMap<String,Float> mLastY;
    private HashMap<String,Float> mLastW;

    /**
     * When false, refreshRubberView returns at once and the eraser outline is never added, moved
     * or removed.
     */
    private boolean isShowRubberPrompt = true;
    private int mRetryCount = 0;     // 白板bitmap初始化，重试次数

    /**
     * Both collaborators are mandatory; a null one throws RuntimeException before any paint or
     * child view is built.
     */
    public PenDrawView(Context context, IWhiteBoardView whiteBoardView, WhiteBoardView.WhiteBoardInterface interfaceManage) {
        super(context);

        if(whiteBoardView==null){
            throw new RuntimeException(getContext().toString() +" whiteBoardView is null");
        }
        mIWhiteBoardView = whiteBoardView;

        if(interfaceManage==null){
            throw new RuntimeException(getContext().toString() + " canvasManage is null");
        }
        mWhiteBoardInterface = interfaceManage;

        mDrawThreadExecutor = Executors.newSingleThreadExecutor();

        mLastX = new HashMap<>();
        mLastY = new HashMap<>();
        mLastW = new HashMap<>();

        mDrawPoint = new DevicePoint();

        mScenePointAdaptor = new ScenePointAdaptor(this);

        // Round joins and caps plus a small solid blur soften stroke edges; the width and color
        // set here are overwritten at each stroke start in onOutputPoint.
        mPenPaint = new Paint();
        mPenPaint.setAntiAlias(true);
        mPenPaint.setDither(true);
        mPenPaint.setMaskFilter(new BlurMaskFilter(0.6f, BlurMaskFilter.Blur.SOLID));
        mPenPaint.setStyle(Paint.Style.STROKE);
        mPenPaint.setStrokeJoin(Paint.Join.ROUND);
        mPenPaint.setStrokeCap(Paint.Cap.ROUND);
        mPenPaint.setStrokeWidth(mWhiteBoardInterface.getPenWeight());
        mPenPaint.setColor(mWhiteBoardInterface.getPenColor());
        mPenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // DST_IN with a source alpha of 0 multiplies the destination alpha by zero, so anything
        // drawn with this paint turns the covered pixels transparent; anti-alias is off, so erased
        // edges stay hard.
        mErasePaint=new Paint();
        mErasePaint.setColor(Color.TRANSPARENT);
        mErasePaint.setAntiAlias(false);
        mErasePaint.setStyle(Paint.Style.STROKE);
        mErasePaint.setStrokeJoin(Paint.Join.ROUND);
        mErasePaint.setStrokeCap(Paint.Cap.ROUND);
        mErasePaint.setAlpha(0);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Pen cursor of 30x30 px; refreshPenView places it at (x, y-30), so its bottom-left corner
        // sits on the touch point.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(30,30);
        mPenView = new ImageView(getContext());
        mPenView.setLayoutParams(params);
        mPenView.setImageResource(R.drawable.ic_pen);
        mPenView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Eraser outline; it is attached as a child only while erasing.
        mRubberView = new RubberView(getContext());

    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the committed layer, the temp layer and the live path are
        // all painted over the pen icon and eraser outline.
        super.dispatchDraw(canvas);

        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }

        if (mBitmapTmp != null) {
            canvas.drawBitmap(mBitmapTmp, 0, 0, null);
        }

        synchronized (mTmpPaths) {
            if (!mTmpPaths.isEmpty()) {
                DebugLog.d(TAG, "draw paths");
                canvas.drawPath(mTmpPaths, mPenPaint);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed. That happens when writing is off, when
        // touch writing is banned in pen mode, or before initBitmap has produced the bitmaps.
        if (!mIWhiteBoardView.isWrite()) {
            return false;
        }

        if (!mIWhiteBoardView.isTouchWrite() && mWhiteBoardInterface.getIsRubber() == 0) {
            // The ban event carries the parent view's tag, so the parent must be a View.
            mWhiteBoardInterface.onEvent(WhiteBoardView.BoardEvent.WRITE_BAN, ((View) getParent()).getTag());
            return false;
        }

        if(mBitmap==null){
            return false;
        }

        // In eraser mode the getIsRubber value doubles as the stroke width and bypasses the
        // adaptor.
        if (mWhiteBoardInterface.getIsRubber() > 0){
            onOutputPoint(event,mWhiteBoardInterface.getIsRubber(),0);
        }else{
            mScenePointAdaptor.setDeviceType(DeviceType.TOUCH);
            mScenePointAdaptor.setIsPressure(false);
            // Touch points enter with pressure 1023 and event type 17; any action other than DOWN
            // or MOVE (UP or CANCEL) adds a second point with pressure 0 and type 0.
            mScenePointAdaptor.in(event.getX(),event.getY(),1023,mWhiteBoardInterface.getPenWeight(),(byte) 17);

            if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE ) {
                mScenePointAdaptor.in(event.getX(), event.getY(), 0, mWhiteBoardInterface.getPenWeight(), (byte) 0);
            }
        }
        return true;
    }

    @Override
    public void onOutputPoint(MotionEvent event, float penW,float pressure) {
        // The device ident keys the last-value maps, keeping each input source's previous point
        // apart.
        String ident = DeviceType.toDeviceType(event.getSource()).getDeviceIdent();
        float x,y,tmpW,lastW;

        x = event.getX();
        y = event.getY();
        lastW = getLastValue(mLastW,ident);
        // The mode comes from getIsRubber, not from the penW argument: eraser lines go straight
        // into mCanvas, pen paths into mCanvasTmp.
        tmpW = mWhiteBoardInterface.getIsRubber();

        int color;
        Paint paint;
        Canvas canvas;

        if(tmpW>0){
            //橡皮
            color = Color.TRANSPARENT;
            paint =  mErasePaint;
            canvas = mCanvas;

            // The eraser outline stays visible for DOWN and MOVE and is removed for any other
            // action.
            postRefreshRubberView(x, y, event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE, tmpW);
        }else{
            //笔迹
            color = mWhiteBoardInterface.getPenColor();
            paint =  mPenPaint;
            canvas = mCanvasTmp;

            // The pen icon is hidden only on CANCEL; an UP leaves it in place.
            postRefreshPenView(x,y, event.getAction() != MotionEvent.ACTION_CANCEL);
        }

        // A point is handled only if it or this device's previous point has positive width; after
        // an UP clears the last values, a following zero-width point draws nothing.
        if (penW > 0 || lastW > 0) {
            synchronized (mTmpPaths) {
            float lx,ly,cx,cy;
            int duration = 0;
            FrameSizeUtil sizeObj = mIWhiteBoardView.getFrameSizeObject();
            lx = getLastValue(mLastX,ident);
            ly = getLastValue(mLastY,ident);

            // Midpoint between the previous and current point, used as the quad end with the
            // previous point as control, so the curve passes through midpoints; lx=10, x=20 gives
            // cx=15.
            cx = (lx + x) / 2;
            cy = (ly + y) / 2;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 开始
                DebugLog.i("onOutputPoint down");
                mIWhiteBoardView.reportPenRouteStatus(true,x, y);

                // At stroke start the frame size is copied into mDrawPoint, so devicePointToTrails
                // converts against the current window.
                mDrawPoint.setDeviceType(sizeObj.getDeviceType());
                mDrawPoint.setIsHorizontal(sizeObj.getIsHorizontal());
                mDrawPoint.setWindowWidth((float)sizeObj.windowWidth);
                mDrawPoint.setWindowHeight(sizeObj.windowHeight);
                mDrawPoint.setEventType((byte) 17);

                // Width and color are set once per stroke here; MOVE only ever changes the width.
                paint.setStrokeWidth(penW);
                paint.setColor(color);

                mTmpPaths.reset();
                // The eraser starts no path because its segments are drawn directly as lines.
                if (tmpW==0) {
                    mTmpPaths.moveTo(x, y);
                }

                resetDirtyRect(mDirtyRect,x,y, penW);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                DebugLog.i("onOutputPoint move x:" + x + ",y:" + y + ", lx:" + lx + ",ly:" + ly);
                mIWhiteBoardView.reportPenRouteStatus(true,cx, cy);
                if(tmpW>0){
                    canvas.drawLine(lx,ly,x,y,paint);
                }else{
                    mTmpPaths.quadTo(lx,ly,cx,cy);
                    //线宽变化超过阈值时，提交当前路径并以新线宽重新开始
                    if(Math.abs(lastW-penW) > 0.008f){
                        // Threshold example: stored width 2.0 and new 2.005 differ by 0.005, so
                        // penW is reset to 2.0 and stored. A later 2.010 differs by 0.01 from 2.0,
                        // so the path so far is committed and a new one starts at the midpoint
                        // with width 2.010.
                        canvas.drawPath(mTmpPaths,paint);
                        drawView(mDirtyRect);
                        paint.setStrokeWidth(penW);

                        mTmpPaths.reset();
                        mTmpPaths.moveTo(cx,cy);
                        resetDirtyRect(mDirtyRect,cx,cy,penW);
                    }else{
                        penW = lastW;
                    }
                }

                // Milliseconds since the touch went down; it stays 0 for DOWN and for the final
                // point.
                duration = (int) (event.getEventTime() - event.getDownTime());
                // The dirty rect grows by the previous width, covering the segment just drawn.
                expandDirtyRect(mDirtyRect, cx, cy, lastW);
            } else {
                DebugLog.i("onOutputPoint up x:" + x + ",y:" + y + ", lx:" + lx + ",ly:" + ly);
                mIWhiteBoardView.reportPenRouteStatus(false,x, y);
                mDrawPoint.setEventType((byte) 16);

                // A stroke that ends where it last was, with unchanged width, is drawn as a single
                // dot.
                if (lx == x && ly == y && lastW == penW) {
                    canvas.drawPoint(x, y, paint);
                } else {
                    if (tmpW==0) {
                        // The pen path is closed with a line to the last stored point rather than
                        // the final event position.
                        mTmpPaths.lineTo(lx,ly);
                        canvas.drawPath(mTmpPaths,paint);
                        expandDirtyRect(mDirtyRect,lx,ly,lastW);
                    }
                }

                // clearLastValue empties the maps for every ident, not only the one that just
                // lifted.
                mTmpPaths.reset();

                clearLastValue();
            }

            mDrawPoint.setViewPoint(x,y, sizeObj.windowWidth, sizeObj.windowHeight);

            // Eraser trails are recorded with a transparent color. Dividing by the window scale
            // stores the width independent of scale, and drawTrailsPoint multiplies it back.
            TrailsEntity ret = mIWhiteBoardView.devicePointToTrails(mDrawPoint, color, penW / sizeObj.getWindowScale(), pressure, duration);

            // A non-null entity ends the trail: pen trails are moved to the committed layer, then
            // the entity is saved and the last values are left untouched. A null result stores
            // this point as the device's last one and redraws the dirty area.
            if (ret != null) {
                DebugLog.i( "onOutputPoint end");
                if(tmpW==0) {
                    beautifulTrails(ret);
                }

                mIWhiteBoardView.saveTrailsEntity(ret);
            } else {
                setLastValue(ident,x,y,penW);

                drawView(mDirtyRect);
            }
            }
        }
    }

    /**
     * Stops the executor and then releases the bitmaps; onTouchEvent declines input until
     * initBitmap succeeds again.
     */
    public void shutdown(){
        if(mDrawThreadExecutor!=null){
            mDrawThreadExecutor.shutdownNow();
            mDrawThreadExecutor = null;
        }

        dispose();
    }

    public void dispose(){
        // Each canvas is detached before its bitmap is recycled, and every field is nulled so
        // dispose can repeat and initBitmap starts from nothing.
        if (mCanvasTmp != null) {
            mCanvasTmp.setBitmap(null);
            mCanvasTmp = null;
        }

        if (mBitmapTmp != null) {
            if(!mBitmapTmp.isRecycled()){
                mBitmapTmp.recycle();
            }
            mBitmapTmp = null;
        }

        if (mCanvas != null) {
            mCanvas.setBitmap(null);
            mCanvas = null;
        }

        if (mBitmap != null) {
            if(!mBitmap.isRecycled()){
                mBitmap.recycle();
            }
            mBitmap = null;
        }
    }

    /**
     * A non-positive size returns false with no change, and only missing bitmaps are created, so a
     * second call keeps existing ones whatever their size. After an OutOfMemoryError, or any run
     * that leaves a bitmap null, it runs gc, sleeps 100 ms and recurses while retries remain.
     */
    public boolean initBitmap(int width, int height) {
        DebugLog.d("initBitmap w:" + width + ",h:" + height);
        if (width > 0 && height > 0) {
            try {
                if (mBitmap == null) {
                    mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                }
                if (mBitmapTmp == null) {
                    mBitmapTmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }finally {
                if(mBitmap==null || mBitmapTmp==null){
                    System.gc();

                    if(mRetryCount < VALUE_RETRY_INIT_MAX){
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        mRetryCount++;
                        // A return in the finally block ends the call with the result of the
                        // retry.
                        return initBitmap(width,height);
                    }
                }
            }

            // Retries are used up; anything partly allocated is released so the view stays in the
            // no-bitmap state.
            if (mBitmap == null || mBitmapTmp== null) {
                dispose();
                return false;
            }

            mRetryCount = 0;
            // Fresh canvases are bound on every successful call, and the adaptor gets the scene
            // size and orientation it maps points into.
            mCanvas = new Canvas();
            mCanvas.setBitmap(mBitmap);

            mCanvasTmp = new Canvas();
            mCanvasTmp.setBitmap(mBitmapTmp);

            mDrawPoint.setWindowWidth((float)width);
            mDrawPoint.setWindowHeight(height);
            mScenePointAdaptor.setIsHorizontal(mWhiteBoardInterface.getIsHorizontal());
            mScenePointAdaptor.setSceneSize(width, height);
            return true;
        }

        return false;
    }

    @Override
    public void onRecordDraw(Canvas canvas ,float scaleXY) {
        // 将离屏视图显示到此视图层
        if (mBitmap != null) {
            // At scale 1 the layer is copied unscaled; otherwise the whole bitmap is stretched to
            // fill the target canvas.
            if(scaleXY==1.0f) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }else{
                Rect rt = new Rect(0,0,canvas.getWidth(),canvas.getHeight());
                canvas.drawBitmap(mBitmap,null,rt,null);
            }
        }
    }

    public void setIsShowRubberPrompt(boolean isShowRubberPrompt) {
        this.isShowRubberPrompt = isShowRubberPrompt;
    }


    /**
     * 清空临时图层并刷新此视图层
     */
    public void drawCanvasAndClearTmp() {
        if (mCanvasTmp != null) {
            // CLEAR mode wipes every pixel of the temp layer to transparent no matter what color
            // is passed.
            mCanvasTmp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        drawView(mDirtyRect);
    }

    public void drawCanvas(){
        drawView(mDirtyRect);
    }

    public void drawView(RectF dirtyRect) {
        // invalidate only works on the UI thread, so other threads use postInvalidate. Bounds are
        // widened by half a pixel and truncated, so a left of 10.3 becomes 9 and a right of 20.7
        // becomes 21.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Non-UI thread
            if (dirtyRect != null) {
                postInvalidate((int) (dirtyRect.left - 0.5), (int) (dirtyRect.top - 0.5), (int) (dirtyRect.right + 0.5), (int) (dirtyRect.bottom + 0.5));
            } else {
                postInvalidate();
            }
        } else {
            // Normal UI thread
            if (dirtyRect != null) {
                invalidate((int) (dirtyRect.left - 0.5), (int) (dirtyRect.top - 0.5), (int) (dirtyRect.right + 0.5), (int) (dirtyRect.bottom + 0.5));
            } else {
                invalidate();
            }
        }
    }

    public void drawTrailsPoint(TrailsEntity tr) {
        // Replays without animation.
        drawTrailsPoint(tr, false);
    }

    /**
     * 绘制感压笔数据轨迹
     * @param animate 是否启用动态绘制效果
     */
    public void drawTrailsPoint(TrailsEntity tr, boolean animate) {

        if (tr ==null || tr.getData() == null){
            return;
        }

        FrameSizeUtil sizeObj  = mIWhiteBoardView.getFrameSizeObject();
        Paint paint;

        mDrawPoint.setDeviceType(sizeObj.getDeviceType());
        mDrawPoint.setIsHorizontal(sizeObj.getIsHorizontal());
        mDrawPoint.setWindowWidth((float)sizeObj.windowWidth);
        mDrawPoint.setWindowHeight(sizeObj.windowHeight);
        mDrawPoint.setEventType((byte) 17);

        byte[] data = tr.getData();
        byte[] temp = new byte[20];
        PointEntity p = new PointEntity();
        float x = 0, y = 0, w = 0, cx = 0, cy = 0, lastW = 0;
        int offset = 0, lastTime = 0, joinDelay = 0;
        boolean isDraw = false;

        if( tr.getColor() == 0){
            paint =  mErasePaint;
        }else{
            paint = mPenPaint;
        }

        while (offset < data.length) {
            System.arraycopy(data,offset,temp,0,temp.length);
            offset += temp.length;

            p.parseBytes(temp);
            mDrawPoint.setDeviceX(p.getX());
            mDrawPoint.setDeviceY(p.getY());

            cx = mDrawPoint.getSceneX();
            cy = mDrawPoint.getSceneY();
            w = p.getWidth() * sizeObj.getWindowScale();

            // A trail of exactly one record is drawn as a dot and the loop ends.
            if(data.length==temp.length){
                //只有一个点
                resetDirtyRect(mDirtyRect,cx,cy,w);
                paint.setStrokeWidth(w);
                if(tr.getColor() != 0){
                    paint.setColor(tr.getColor());
                }
                mCanvas.drawPoint(cx,cy,paint);

                break;
            }

            // (0,0) marks that no anchor exists yet, so the first record only sets the anchor and
            // starting width.
            if (x == 0 && y == 0){
                resetDirtyRect(mDirtyRect,cx,cy, w);

                lastW = w;
                x = cx;
                y = cy;
            }else{
                // Example: widths 4 and 2 average 3, so a point 2 px from the anchor is skipped.
                // The anchor does not move, so the next distance is still measured from it.
                if(Math.sqrt(Math.pow(x-cx,2) + Math.pow(y-cy,2)) > (w+lastW)/2 ) {
                    //只有两点间的距离超过本次和之前一次线条宽度的平均值时才进绘制处理，避免无效频繁重复绘制

                    //曲线绘制
                    float mx = (x+cx)/2;
                    float my = (y+cy)/2;

                    expandDirtyRect(mDirtyRect,mx,my, lastW);

                    // The first accepted segment is a straight line from the anchor to the
                    // midpoint, drawn with the anchor's width.
                    if (!isDraw) {
                        isDraw = true;

                        paint.setStrokeWidth(lastW);
                        if(tr.getColor() != 0){
                            paint.setColor(tr.getColor());
                        }

                        mTmpPaths.reset();
                        mTmpPaths.moveTo(x,y);
                        mTmpPaths.lineTo(mx,my);
                        lastW = w;
                    }else{
                        // Later segments curve through the anchor as control point to the new
                        // midpoint.
                        mTmpPaths.quadTo(x,y,mx,my);
                        //线宽变化超过阈值时，提交当前路径并以新线宽重新开始
                        if(Math.abs(lastW-w) > 0.008f){
                            mCanvas.drawPath(mTmpPaths, paint);

                            if(tr.getColor() != 0){
                                // Pressure sets the alpha of coloured strokes: pressure 0 gives
                                // 255, 0.5 gives 223, 1 gives 191.
                                paint.setAlpha((int) (191 + (1-p.getPressure()) * 64));
                            }
                            paint.setStrokeWidth(w);

                            mTmpPaths.reset();
                            mTmpPaths.moveTo(mx,my);

                            lastW = w;
                        }
                    }

                    if (animate) {
                        // A record without a timestamp counts as 10 ms. Once the gaps add up to 46
                        // ms or more, the thread sleeps 6 ms less than the total and then shows
                        // the path so far on the temp layer; the sleep blocks whichever thread
                        // calls this.
                        joinDelay += (p.getTime() == 0 ? 10 : (p.getTime() - lastTime));
                        if (joinDelay >= 46) {
                            joinDelay -= 6;
                            // 动态线效果
                            try {
                                Thread.sleep(joinDelay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            joinDelay = 0;
                            mCanvasTmp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            mCanvasTmp.drawPath(mTmpPaths,paint);

                            drawView(mDirtyRect);
                            // After each frame the dirty rect restarts at the current point, so
                            // the next invalidation covers only new drawing.
                            resetDirtyRect(mDirtyRect,cx,cy, lastW);
                        }

                    }
                    lastTime = p.getTime();
                    x = cx;
                    y = cy;
                }

            }
        }

        if (!mTmpPaths.isEmpty()) {
            // The tail joins the path to the last converted point, then commits it; animated
            // replays also clear the temp layer they used.
            mTmpPaths.lineTo(mDrawPoint.getSceneX(),mDrawPoint.getSceneY());
            mCanvas.drawPath(mTmpPaths, paint);
            if (animate) {
                drawCanvasAndClearTmp();
            }
            mTmpPaths.reset();
        }
    }

    public void drawDevicePoint(DeviceType deviceType, int x, int y, int w, byte eventType) {
        // External device points use the adaptor like touch input, with pressure mode and base
        // weight taken from the whiteboard interface.
        mScenePointAdaptor.setDeviceType(deviceType);
        mScenePointAdaptor.setIsPressure(mWhiteBoardInterface.getIsPressure());
        mScenePointAdaptor.in(x,y, w, mWhiteBoardInterface.getPenWeight(), eventType);
    }

    public void command(int command){
        switch (command){
            // Command 13 clears only the committed layer; the temp layer and path stay, and other
            // values do nothing.
            case 13:
                if(mCanvas!=null) {
                    mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    invalidate();
                }
            break;
        }
    }

    public void resetDirtyRect(){
        // Collapses the rect to the origin, so the next expansion grows it from there.
        resetDirtyRect(mDirtyRect,0,0,0);
    }

    private void resetDirtyRect(RectF dirtyRect,float cx, float cy, float penW) {
        // A square of side 2*penW around the point with truncated bounds: cx 10.7 and penW 2 give
        // left 8, right 12.
        dirtyRect.left = (int) (cx - penW);
        dirtyRect.right = (int) (cx + penW);
        dirtyRect.top = (int) (cy - penW);
        dirtyRect.bottom = (int) (cy + penW);
    }

    private void expandDirtyRect(RectF dirtyRect,float x, float y, float penW) {
        // Each axis extends on one side per call with a 1 px margin: rect left 8 and point x 5
        // with width 2 gives left 2.
        if (x - penW < dirtyRect.left)
            dirtyRect.left = x - penW - 1;
        else if (x + penW > dirtyRect.right)
            dirtyRect.right = x + penW + 1;

        if (y - penW < dirtyRect.top)
            dirtyRect.top = y - penW - 1;
        else if (y + penW > dirtyRect.bottom)
            dirtyRect.bottom = y + penW + 1;
    }

    private void clearLastValue(){
        mLastX.clear();
        mLastY.clear();
        mLastW.clear();
    }

    private float getLastValue(HashMap<String,Float> map,String ident){
        if(TextUtils.isEmpty(ident)){
            return 0;
        }
        // Points without a stored value count as 0, which also sends a stroke's first point
        // through onOutputPoint's width test using only its own width.
        return  map.containsKey(ident)?map.get(ident):0;
    }

    private void setLastValue(String ident, float x, float y, float w){
        // Empty idents are never stored, so such a source always reads its previous point as (0,0)
        // with width 0.
        if(!TextUtils.isEmpty(ident)){
            mLastX.put(ident,x);
            mLastY.put(ident,y);
            mLastW.put(ident,w);
        }
    }

    public void setPenIcon(int resId) {
        if (mPenView != null) {
            mPenView.setImageResource(resId);
        }
    }

    private ImageView mPenView;
    private RubberView mRubberView;
    /**
     * The tag marks whether the icon is attached, so addView and removeView never run twice. The
     * icon moves only when the point is more than 2 px from its current anchor.
     */
    private void refreshPenView(float x, float y, boolean show) {
        if (show) {
            if (mPenView.getTag() == null) {
                // add
                mPenView.setTag(true);

                addView(mPenView);
            }
            float px = mPenView.getX();
            float py = mPenView.getY() + 30;
            if (!(Math.sqrt(Math.pow(px - x, 2) + Math.pow(py - y, 2)) <= 2.0)) {
                mPenView.setX(x);
                mPenView.setY(y - 30);
            }
        } else {
            // remove
            if (mPenView.getTag() != null) {
                removeView(mPenView);
                mPenView.setTag(null);
            }
        }
    }

    private void postRefreshRubberView(final float x, final float y, final boolean show, final float wNow) {
        // Each off-thread call captures its values in a new Runnable, so queued updates run in
        // order with their own coordinates.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    refreshRubberView(x, y, show, wNow);
                }
            });
        } else {
            refreshRubberView(x, y, show, wNow);
        }
    }

    private void refreshRubberView(float x, float y, boolean show, float wNow) {
        if (!isShowRubberPrompt) {
            return;
        }

        // Removed when the width is 0 or the action is not DOWN or MOVE.
        if (!(wNow > 0.0f && show)) {
            // remove
            if (mRubberView.getTag() != null) {
                removeView(mRubberView);
                mRubberView.setTag(null);
            }
        } else {
            // add
            if (mRubberView.getTag() == null) {
                mRubberView.setTag(true);

                // The radius is set only when the outline is attached, so a width change
                // mid-stroke takes effect the next time it is added.
                mRubberView.setRadius(wNow / 2);
                addView(mRubberView);
            }
            // The outline is placed half the width up and left of the point.
            float px = x - wNow / 2;
            float py = y - wNow / 2;
            mRubberView.setX(px);
            mRubberView.setY(py);
        }
    }

    private Paint tmpPenPaint = null;

    private Paint mPenPaint;
    private Paint mErasePaint;

    private void beautifulTrails(TrailsEntity tr) {
        if (tr != null) {
            // Long trails (100+ points) are redrawn from their data by drawTrailsPoint; shorter
            // ones have the temp layer copied into the committed layer. The temp layer is cleared
            // either way.
            if (isLine(tr)) {
                //对拉直后的轨迹重新绘制
                drawTrailsPoint(tr);
            } else {
                //将本次绘制笔迹内容传输到当前canvas中
                mCanvas.drawBitmap(mBitmapTmp, 0, 0, null);
            }
            drawCanvasAndClearTmp();
        }
    }

    /**
     * Needs more than 6 points. It flattens them to x,y pairs, splines them and maps each point to
     * an even index of the result by ratio, with the last point clamped to the final pair. For 10
     * points and 40 result floats the factor is 2: point 2 takes index 8 and the last takes 38.
     */
    private boolean twoSmoothingTrails(TrailsEntity tr) {
        boolean isUse = false;

        if (tr != null) {
            if (tr.getPoints().size() > 6) {
                // 每两个值代表一个点的坐标
                int length = tr.getPoints().size() * 2;
                float x[] = new float[length];
                int pos = 0;
                for (PointEntity t : tr.getPoints()) {
                    x[pos] = t.getX();
                    x[pos + 1] = t.getY();
                    pos += 2;
                }

                float[] smoothResult = PenDrawAdaptor.toSpline(x);
                if (smoothResult != null && smoothResult.length>0) {
                    float factor = (float)smoothResult.length/pos;
                    int posResult = 0;
                    PointEntity te;
                    for (int i = 0; i < length;i += 2) {
                        posResult = (int) (i*factor + 0.5);
                        if(posResult%2!=0){
                            posResult +=1;
                        }
                        if (posResult >= smoothResult.length-2 || i == length-2) {
                            posResult = smoothResult.length-2;
                        }

                        te = tr.getPoints().get(i/2);
                        te.setX(smoothResult[posResult]);
                        te.setY(smoothResult[posResult + 1]);
                    }
                    isUse = true;
                }
            }
        }

        return isUse;
    }

    /**
     *  判定曲线转直线的策略
     */
    private boolean isLine( TrailsEntity tr) {
        // Returns true for every trail of 100 or more points, whether or not it was straightened.
        // Points are moved onto the first-to-last chord only if their average deviation is at most
        // parm*wh.
        boolean isOk = true;
        List<PointEntity> ps = tr.getPoints();

        if (ps.size() >= 100) {
            float sum = 0;
            float avg = 0;
            int length = ps.size()-2;

            float x0 = ps.get(0).getX();
            float y0 = ps.get(0).getY();

            float x = ps.get(ps.size() - 1).getX();
            float y = ps.get(ps.size() - 1).getY();

            //最终参数计算值
            float[] r;

            float xAbs = Math.abs(x - x0);
            float yAbs = Math.abs(y - y0);

            // 便于斜率小于0.3及大于3.3的曲线往直线方向靠拢
            double wh = Math.min(xAbs,yAbs)/Math.max(xAbs,yAbs);
            if(wh<0.3f){
                wh += 0.3f;
            }

            r = new float[length * 2];

            float wAvg = 0;
            float px,py;
            for (int i = 1; i < ps.size()-1; i++) {
                //求该点投影到首尾两点连线上的位置及偏离距离

                px = ps.get(i).getX();
                py = ps.get(i).getY();

                double value4 = 1000;
                double value5 = 1000;
                double valueFinal;

                // Deviation is measured along one axis only: vertical distance when the chord is
                // mostly horizontal, horizontal distance otherwise.
                if (xAbs >= yAbs) {
                    //斜率小于1，按x求直线上的y
                    // y = y0 + (y1-y0)(x-x0)/(x1-x0)
                    float lineY = y - (y - y0) * (x - px) / (x - x0);
                    value4 = Math.sqrt(Math.pow(lineY - py,2));
                    py = lineY;
                } else {
                    //斜率大于1，按y求直线上的x
                    //  x = x0 + (x1-x0)(y-y0)/(y1-y0)
                    float lineX = x - (x - x0) * (y - py) / (y - y0);
                    value5 = Math.sqrt(Math.pow(lineX - px,2));
                    px = lineX;
                }

                valueFinal =  Math.min(value4, value5);

                r[(i - 1) * 2] = px;
                r[(i - 1) * 2 + 1] = py;

                sum += valueFinal;
                avg += ps.get(i).getWidth();
            }

            wAvg = avg / length;
            // The allowance grows with point count up to 376 points: 188 points give 0.5, so parm
            // = wAvg*3.15, and with wAvg 2 and wh 0.5 the limit is 3.15.
            float aspectPercent = ps.size()/1.88f;
            aspectPercent = aspectPercent>200?200:aspectPercent;
            aspectPercent = aspectPercent/200;

            float parm = wAvg + aspectPercent*(wAvg*4.3f);

            int i = 0;
            sum = sum/length; //平均值相比
            if ((sum) <= parm*wh) {

                for (PointEntity p : ps) {
                    // Endpoints keep their positions; only interior points take their projected
                    // values from r.
                    if (i == 0 || i == length + 1) {
                        i++;
                        continue;
                    }

                    p.setX(r[(i - 1) * 2]);
                    p.setY(r[(i - 1) * 2 + 1]);

                    i++;
                }
            }
            DebugLog.d( "isLine curr:"+sum+",size:"+parm*wh +",scale:"+wh);
        } else {
            isOk = false;
        }
        return isOk;
    }

    /**
     * One shared instance: off-thread posts overwrite its fields, so a pending run uses the newest
     * coordinates.
     */
    private class RefreshPenViewRunnable implements Runnable{
        float x;
        float y;
        boolean show;

        @Override
        public void run() {
            refreshPenView(x,y,show);
        }
    }

    private RefreshPenViewRunnable mRefreshPenViewRunnable = new RefreshPenViewRunnable();
    private void postRefreshPenView(float x, float y, boolean show){
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Non-UI thread
            mRefreshPenViewRunnable.x = x;
            mRefreshPenViewRunnable.y = y;
            mRefreshPenViewRunnable.show = show;

            post(mRefreshPenViewRunnable);
        } else {
            // Normal UI thread
            refreshPenView(x,y,show);
        }
    }
}
