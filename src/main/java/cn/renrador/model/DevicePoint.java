/*
 * Holds one pen or touch sample and converts its position between three coordinate spaces. Raw x/y
 * come from the device. getScreenX/Y scale them by the device's writing area from DeviceType into
 * the window and then add the offset; touch samples only get the offset. Stored coordinates live
 * in deviceX/deviceY, scaled so the full view spans VIRTUAL. setViewPoint fills them from view
 * pixels, and getSceneX/Y scale them back by the current window size. Set the window size, offset
 * and orientation before calling any getter, because every mapping reads them.
 */
package cn.renrador.model;

import cn.renrador.model.symbol.DeviceType;

/**
 * One writing sample. setX/setY take raw device coordinates (view pixels for touch) and
 * getScreenX/Y map them into the window; setViewPoint/setDeviceX/Y hold the stored coordinates,
 * a window-independent space of VIRTUAL units per side, and getSceneX/Y map those back.
 */
public class DevicePoint {
    public static final float VIRTUAL = 10000f;
    private DeviceType deviceType = DeviceType.TOUCH;
    private boolean horizontal;
    private byte status;
    private byte eventType;
    private short rawPressure;
    private float x, y, deviceX, deviceY, windowWidth, windowHeight, offsetX, offsetY;

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceType getDevice() {
        return deviceType;
    }

    public void setIsHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public boolean isDown() {
        // Tests the lowest bit of status. For example, a status of 0x21 counts as down and,
        // through isEraser, as eraser too.
        return (status & 0x01) != 0;
    }

    public boolean isEraser() {
        return (status & 0x20) != 0;
    }

    public void setEventType(byte eventType) {
        this.eventType = eventType;
    }

    public byte getEventType() {
        return eventType;
    }

    public void setRawPressure(short rawPressure) {
        this.rawPressure = rawPressure;
    }

    public float getPressure() {
        // Scales the raw value by 1023, so 1023 gives 1.0 and 512 gives about 0.5.
        return rawPressure / 1023f;
    }

    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setWindowWidth(float windowWidth) {
        this.windowWidth = windowWidth;
    }

    public void setWindowHeight(float windowHeight) {
        this.windowHeight = windowHeight;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getScreenX() {
        // The touch case is checked first, so TOUCH's zero-size writing area is never used as a
        // divisor.
        if (deviceType == DeviceType.TOUCH) return x + offsetX;
        // When horizontal, the pen's y axis spans the window width. For P1 (height 21000), y =
        // 10500 in a 1000-wide window gives 500 plus offsetX.
        return (horizontal ? y * windowWidth / deviceType.getHeight() : x * windowWidth / deviceType.getWidth()) + offsetX;
    }

    public float getScreenY() {
        if (deviceType == DeviceType.TOUCH) return y + offsetY;
        // When horizontal, x is flipped onto the window height. For P1 (width 14800), x = 0 maps
        // to the full window height and x = 14800 maps to 0, before offsetY is added.
        return (horizontal ? (deviceType.getWidth() - x) * windowHeight / deviceType.getWidth()
                : y * windowHeight / deviceType.getHeight()) + offsetY;
    }

    public void setViewPoint(float viewX, float viewY, int width, int height) {
        // For example, viewX 540 in a 1080-wide view gives 5000. A width or height of 0 makes the
        // float division give infinity or NaN.
        deviceX = viewX * VIRTUAL / width;
        deviceY = viewY * VIRTUAL / height;
    }

    public void setDeviceX(float deviceX) {
        this.deviceX = deviceX;
    }

    public void setDeviceY(float deviceY) {
        this.deviceY = deviceY;
    }

    public float getDeviceX() {
        return deviceX;
    }

    public float getDeviceY() {
        return deviceY;
    }

    public float getSceneX() {
        // Inverse of setViewPoint at the current window size: deviceX 5000 in a 2000-wide window
        // gives 1000.
        return deviceX * windowWidth / VIRTUAL;
    }

    public float getSceneY() {
        return deviceY * windowHeight / VIRTUAL;
    }
}
