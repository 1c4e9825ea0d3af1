// Stands in for the smart-pen SDK's pen service (cn.renrador.pen.RenraDorServiceImpl, not served): no Bluetooth
// link; connecting to a scanned address makes that device the writer, and points handed to penPosition reach the
// connected RenraDorActivity's onPenPositionChanged on the main thread.
package cn.renrador.pen;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.RemoteException;

import cn.renrador.pen.callback.RenraDorActivity;
import cn.renrador.pen.model.RobotDevice;

public class RenraDorServiceImpl {
    /** Device type code the stand-in pen reports (the board's T8A). */
    public static final int DEVICE_TYPE = 8;
    /** onStateChanged code sent when the connected device changes. */
    public static final int STATE_DEVICE_CHANGED = 6;
    private static RenraDorServiceImpl running;
    private RenraDorActivity activity;
    private RobotDevice device;

    public RenraDorServiceImpl(Context context) {
    }

    public static RenraDorServiceImpl running() {
        return running;
    }

    public void startRenraDorService(Context context, boolean autoConnect) {
        running = this;
    }

    public void attach(RenraDorActivity activity) {
        this.activity = activity;
    }

    /** The service stops with the activity it serves. */
    public void detach(RenraDorActivity activity) {
        if (this.activity == activity) {
            this.activity = null;
            if (running == this) running = null;
        }
    }

    /** Connects to the device with this address. */
    public void a(String address) throws RemoteException {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            if (activity != null) activity.onPenServiceError("invalid address " + address);
            return;
        }
        device = new RobotDevice(address, DEVICE_TYPE);
        changed(address);
    }

    /** Disconnects the current device. */
    public void a() throws RemoteException {
        if (device != null) {
            String address = device.getAddress();
            device = null;
            changed(address);
        }
    }

    /** Renames the current device. */
    public void b(String name) throws RemoteException {
        if (device != null) device.setName(name);
    }

    /** The connected device, or null. */
    public RobotDevice e() throws RemoteException {
        return device;
    }

    /** A pen sample of the connected device: status 17 pen down, 16 pen up (hovering), 0 out of range. */
    public void penPosition(final int x, final int y, final int pressure, final byte status) {
        final RenraDorActivity a = activity;
        final RobotDevice d = device;
        if (a != null && d != null) a.runOnUiThread(() -> a.onPenPositionChanged(d.j(), x, y, pressure, status));
    }

    private void changed(final String address) {
        final RenraDorActivity a = activity;
        if (a != null) a.runOnUiThread(() -> a.onStateChanged(STATE_DEVICE_CHANGED, address));
    }
}
