package cn.renrador.views.utils;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.symbol.DeviceType;

/**
 * Size of the board's drawing window, its writing device and orientation.
 */
public class FrameSizeUtil {
    public int windowWidth;
    public int windowHeight;
    private DeviceType deviceType = DeviceType.TOUCH;
    private boolean isHorizontal;

    public void set(int width, int height, DeviceType deviceType, boolean isHorizontal) {
        windowWidth = width;
        windowHeight = height;
        this.deviceType = deviceType;
        this.isHorizontal = isHorizontal;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public boolean getIsHorizontal() {
        return isHorizontal;
    }

    /** Pixels per stored unit, so stored pen widths follow the window size. */
    public float getWindowScale() {
        return windowWidth / DevicePoint.VIRTUAL;
    }
}
