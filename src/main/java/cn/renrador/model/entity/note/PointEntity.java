/*
 * Holds one stored pen sample and reads or writes it as a fixed 20-byte record: four floats
 * followed by an int. TrailsEntity calls write and read to pack a list of samples into its data
 * blob and to unpack it. PhotoEntity overrides both with its own layout of the same size.
 */
package cn.renrador.model.entity.note;

import java.nio.ByteBuffer;

/**
 * One stored pen sample; a trail keeps its samples as 20-byte records (x, y, width, pressure, time).
 */
public class PointEntity {
    /**
     * The record size is 4 floats of 4 bytes plus one 4-byte int, which gives 20. TrailsEntity
     * sizes its buffer and splits its blob by this value.
     */
    public static final int SIZE = 20;
    private float x;
    private float y;
    private float width;
    private float pressure;
    private float tilt;
    private int time;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getPressure() {
        return pressure;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public void setTilt(float tilt) {
        this.tilt = tilt;
    }

    /** Milliseconds since the stroke began. */
    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    void write(ByteBuffer buf) {
        // The field order here must match read. ByteBuffer's default big-endian order is used in
        // both directions.
        buf.putFloat(x).putFloat(y).putFloat(width).putFloat(pressure).putInt(time);
    }

    void read(ByteBuffer buf) {
        x = buf.getFloat();
        y = buf.getFloat();
        width = buf.getFloat();
        pressure = buf.getFloat();
        time = buf.getInt();
    }

    public void parseBytes(byte[] bytes) {
        // Reads only the first 20 bytes of the array. A shorter array makes ByteBuffer throw
        // BufferUnderflowException.
        read(ByteBuffer.wrap(bytes));
    }
}
