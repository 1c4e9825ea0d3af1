// Stands in for the smart-pen SDK's scan callback (cn.renrador.pen.scan.RobotScanCallback, not served): wraps the
// platform's BLE scan callback (ScanCallback from API 21, LeScanCallback on 18-20) and reports each result.
package cn.renrador.pen.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

public abstract class RobotScanCallback {
    private Object scanCallback;

    public abstract void onResult(BluetoothDevice device, int rssi, boolean connected);

    public abstract void onFailed(int errorCode);

    /** The same platform callback on every call, so a scan can be stopped with it. */
    public Object getScanCallback() {
        if (scanCallback == null) {
            if (Build.VERSION.SDK_INT >= 21) {
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        onResult(result.getDevice(), result.getRssi(), false);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        onFailed(errorCode);
                    }
                };
            } else if (Build.VERSION.SDK_INT >= 18) {
                scanCallback = (BluetoothAdapter.LeScanCallback) (device, rssi, record) -> onResult(device, rssi, false);
            }
        }
        return scanCallback;
    }
}
