/*
 * Lists the writing devices, each with the numeric value a pen reports, an ident string and the
 * size of its writing area in device units. DevicePoint divides by that size to map pen
 * coordinates into the window. toDeviceType turns a stored or reported value back into a constant.
 */
package cn.renrador.model.symbol;

/**
 * Writing devices: the value reported by the pen, its ident and its logical writing area.
 */
public enum DeviceType {
    /**
     * TOUCH has a zero-size area; DevicePoint returns before dividing by it for touch samples.
     */
    TOUCH(0, "touch", 0, 0),
    P1(1, "p1", 14800, 21000),
    T8A(8, "t8a", 14800, 21000);

    private final int value;
    private final String ident;
    private final int width;
    private final int height;

    DeviceType(int value, String ident, int width, int height) {
        this.value = value;
        this.ident = ident;
        this.width = width;
        this.height = height;
    }

    public int getValue() {
        return value;
    }

    public String getDeviceIdent() {
        return ident;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static DeviceType toDeviceType(int value) {
        for (DeviceType type : values()) {
            if (type.value == value) return type;
        }
        // Any unknown value, for example 5, falls back to TOUCH, so those samples are mapped as
        // view pixels with only the offset added.
        return TOUCH;
    }
}
