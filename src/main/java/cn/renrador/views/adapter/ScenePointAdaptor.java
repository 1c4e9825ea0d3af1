/*
 * Turns raw pen samples (x, y, raw pressure, tilt, status byte) into MotionEvents that are handed
 * to an OnOutputCallback. Each call to in() loads the sample into one reused DevicePoint for
 * screen coordinates and pressure. PenDrawAdaptor is then told to start a stroke on the first down
 * sample, and later down and lift samples get point arrays back from it. State carried between
 * calls (mDownTimer, isStart, isEnd, mLastP, mLastEnd) tracks whether a stroke is open and where
 * the next array read starts. Offset, size, device type and orientation setters should be called
 * before samples arrive.
 */
package cn.renrador.views.adapter;

import android.view.MotionEvent;

import cn.renrador.utils.log.DebugLog;
import cn.renrador.model.DevicePoint;
import cn.renrador.model.symbol.DeviceType;

/**
 * 笔迹工具类，处理以及拼接笔迹数据
 */
public class ScenePointAdaptor {

    /**
     * 是否使用压感
     */
    private boolean isPressure = true;
    /**
     * 是否第一个点
     */
    boolean isStart;
    /**
     * 是否最后一个点
     */
    boolean isEnd;
    /**
     * 按下的时间记录
     */
    private long mDownTimer = 0;
    /**
     * 上次压感记录,用与判读离开点
     */
    private int mLastP = 0;
    /**
     * 上次绘制的节点位置
     */
    private int mLastEnd = 1;
    /**
     * Overwritten by every in() call; the setters above only forward configuration to it.
     */
    private DevicePoint mDevicePoint = new DevicePoint();
    private OnOutputCallback mOutputCallback;

    public ScenePointAdaptor(OnOutputCallback outputCallback) {
        this.mOutputCallback = outputCallback;
    }

    public interface OnOutputCallback {
        void onOutputPoint(MotionEvent event, float pressure, float tilt);
    }

    public void setOffset(float offsetX, float offsetY) {
        mDevicePoint.setOffset(offsetX, offsetY);
    }

    public void setIsHorizontal(boolean is) {
        mDevicePoint.setIsHorizontal(is);
    }

    public void setDeviceType(DeviceType type) {
        mDevicePoint.setDeviceType(type);
    }

    /**
     * 记录笔迹屏幕大小
     *
     * @param width
     * @param height
     */
    public void setSceneSize(float width, float height) {
        mDevicePoint.setWindowWidth(width);
        mDevicePoint.setWindowHeight(height);
    }

    /**
     * 适配器是否启用压感
     *
     * @param isPressure
     */
    public void setIsPressure(boolean isPressure) {
        this.isPressure = isPressure;
    }

    /**
     * 输入点并且进行转换同时回调
     */
    public void in(float x, float y, int rawPressure, float tilt, byte status) {
        // Without a callback the sample is dropped and no stroke state changes.
        if (mOutputCallback == null) {
            DebugLog.d("usbtest", "mOutputCallback is null");
            return;
        }
        mDevicePoint.setStatus(status);
        mDevicePoint.setRawPressure((short) rawPressure);
        mDevicePoint.setX(x);
        mDevicePoint.setY(y);
        float screenX = mDevicePoint.getScreenX();
        float screenY = mDevicePoint.getScreenY();
        float pressure = mDevicePoint.getPressure();

        float[] lines = null;
        if (mDevicePoint.isDown()) {
            // Pen is down, the previous sample had zero raw pressure, and a stroke is still open.
            // The pending points are flushed and the old stroke is closed, so this sample starts a
            // new one below.
            if (isPressure && mLastP == 0 && mDownTimer > 0) {
                //按下延迟，需要矫正最后一个点
                float[] middle = PenDrawAdaptor.getLinesAndPredict();
                if (middle != null && middle.length > 0) {
                    int tmpst = mLastEnd;
                    mLastEnd = (int) middle[0];
                    int ac = MotionEvent.ACTION_MOVE;
                    float lastX = 0;
                    float lastY = 0;
                    // Reads groups of x, y, pressure and tilt from the old mLastEnd up to the new
                    // end index in middle[0]. If the stroke never emitted anything, only a DOWN
                    // for the first point is sent.
                    for (int k = tmpst; k < mLastEnd; k = k + 4) {
                        lastX = middle[k];
                        lastY = middle[k + 1];
                        float p = middle[k + 2];
                        float t = middle[k + 3];
                        if (!isStart) {
                            if (p < 0) continue;
                            if (p == 0) break;
                            handlerOutputPoint(lastX, lastY, p, t, ac, mDownTimer);
                        } else {
                            isStart = false;
                            handlerOutputPoint(lastX, lastY, p, t, MotionEvent.ACTION_DOWN, mDownTimer);
                            break;
                        }
                    }
                    // If no point was read, lastX and lastY stay 0 and no UP is sent.
                    if (lastX > 0 || lastY > 0) {
                        drawLineEnd(lastX, lastY, 0, MotionEvent.ACTION_UP);
                    }
                }
                // Setting this to zero makes the check below take the stroke-start branch for this
                // same sample.
                mDownTimer = 0;
            }
            if (mDownTimer > 0) {//正常的绘制
                lines = isPressure ? PenDrawAdaptor.toTrailsAndPredict(screenX, screenY, pressure) : PenDrawAdaptor.toLinesAndPredict(screenX, screenY, pressure);
            } else if (mDownTimer <= 0) { // 起笔
                isStart = true;
                isEnd = false;
                // This start time becomes the downTime of every event in the stroke. Pressure is
                // passed as -1 when pressure is disabled.
                mDownTimer = System.currentTimeMillis();
                PenDrawAdaptor.initPoints(screenX, screenY, tilt, isPressure ? pressure : -1);
            }
        } else if (mDownTimer > 0) {// 升笔合并
            // With pressure on, a zero-pressure point is fed so the zero marker in the loop ends
            // the stroke; isEnd is false here because this branch excludes the eraser. Otherwise
            // the buffer is flushed and the end is forced.
            if (isPressure && !mDevicePoint.isEraser()) {
                isEnd = mDevicePoint.isEraser();
                lines = PenDrawAdaptor.toTrailsAndPredict(screenX, screenY, 0);
            } else {
                isEnd = true;
                lines = PenDrawAdaptor.getLinesAndPredict();
            }
        }
        // Stored so the next call can detect a down after a zero-pressure sample.
        mLastP = rawPressure;
        if (lines != null && lines.length > 0) {
            // lines[0] is the exclusive end index; points follow from index 1 in groups of four.
            mLastEnd = (int) lines[0];
            screenX = lines[1];
            screenY = lines[2];
            pressure = lines[3];
            tilt = lines[4];
            int act = MotionEvent.ACTION_MOVE;
            // When the stroke is starting, the point at 1..4 goes out as DOWN and the loop starts
            // at 5. For example, with length 13 and lines[0]=13 you get a DOWN, then MOVEs read at
            // 5 and 9.
            int ck = 1;
            if (isStart) {
                isStart = false;
                ck = 5;
                handlerOutputPoint(screenX, screenY, pressure, tilt, MotionEvent.ACTION_DOWN, mDownTimer);
            }
            if (lines.length > ck) {
                for (int i = ck; i < mLastEnd; i = i + 4) {
                    screenX = lines[i];
                    screenY = lines[i + 1];
                    pressure = lines[i + 2];
                    tilt = lines[i + 3];

                    if (pressure < 0) continue;
                    if (pressure == 0) {//跳出只允许在这里跳出
                        // Moves the read position past the zero marker and marks the stroke
                        // finished.
                        mLastEnd = i + 4;
                        isEnd = true;
                        break;
                    }
                    //整个for循环其它地方请勿添加breaK
                    handlerOutputPoint(screenX, screenY, pressure, tilt, act, mDownTimer);
                }
            }

            // A stroke also ends when the start array holds only the DOWN point (length 5); that
            // UP keeps its pressure, while every other end uses 0. The eraser ends with CANCEL.
            if (isEnd || (ck == 5 && lines.length == ck)) {
                drawLineEnd(screenX, screenY, lines.length != ck ? 0 : pressure, mDevicePoint.isEraser() ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP);
            }
        } else if (!mDevicePoint.isDown() && mDownTimer == 0) {//悬浮
            handlerOutputPoint(screenX, screenY, 0, 0, mDevicePoint.isEraser() ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, System.currentTimeMillis());
        }
    }

    private void drawLineEnd(float screenX, float screenY, float pressure, int act) {
        handlerOutputPoint(screenX, screenY, pressure, 0, act, mDownTimer);
        // Clears all stroke state so the next down sample starts a new stroke reading from index
        // 1.
        mDownTimer = 0;
        mLastP = 0;
        mLastEnd = 1;
        isEnd = false;
    }

    /**
     * 处理参数并且回调
     */
    private void handlerOutputPoint(float screenX, float screenY, float pressure, float tilt, int act, long downTime) {
        // Negative coordinates are clamped to 0. The event's source is the device type's value,
        // and the event is not recycled here.
        float localX = screenX < 0 ? 0 : screenX;
        float localY = screenY < 0 ? 0 : screenY;
        MotionEvent event = MotionEvent.obtain(downTime, System.currentTimeMillis(), act, localX, localY, 0);
        event.setSource(mDevicePoint.getDevice().getValue());
        mOutputCallback.onOutputPoint(event, pressure, tilt);
    }
}
