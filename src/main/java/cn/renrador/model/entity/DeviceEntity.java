package cn.renrador.model.entity;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned pen: b() is its name (the address when it has none), c() its address.
 */
public class DeviceEntity {
    private final String name;
    private final String address;

    public DeviceEntity(BluetoothDevice device) {
        address = device.getAddress();
        String n = null;
        try {
            n = device.getName();
        } catch (SecurityException e) {
            // no Bluetooth connect permission: the address stands in for the name
        }
        name = n != null ? n : address;
    }

    public String b() {
        return name;
    }

    public String c() {
        return address;
    }
}
