package cn.renrador.model.entity.note;

import java.nio.ByteBuffer;

/**
 * Placement of a photo on a page: position and size as fractions of the drawing area, and its
 * rotation in degrees. Stored as one 20-byte record like a point.
 */
public class PhotoEntity extends PointEntity {
    private float height;
    private int rotation;

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    void write(ByteBuffer buf) {
        buf.putFloat(getX()).putFloat(getY()).putFloat(getWidth()).putFloat(height).putInt(rotation);
    }

    @Override
    void read(ByteBuffer buf) {
        setX(buf.getFloat());
        setY(buf.getFloat());
        setWidth(buf.getFloat());
        height = buf.getFloat();
        rotation = buf.getInt();
    }
}
