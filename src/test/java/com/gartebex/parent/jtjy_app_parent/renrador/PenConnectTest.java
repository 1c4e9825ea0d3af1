/*
 * Tests for connecting a pen to a board. The first test feeds scan results into the one LE scan
 * callback, checks that repeat sightings of one address make a single row, and connects by
 * clicking the row. It then drives pen points through service.penPosition, renames the pen, and
 * disconnects by clicking the row again, which brings back touch writing. The second test starts
 * the board with Bluetooth off and checks that the scan begins only after the enable result and
 * the permission grant. grantScanPermissions answers the permission request and returns the
 * running scan's callback.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.renrador.pen.RenraDorServiceImpl;

/** Job 3: pens found by the scan are listed, connected, renamed and disconnected; pen points draw. */
@RunWith(RobolectricTestRunner.class)
public class PenConnectTest {
    private static final String PEN = "AA:BB:CC:DD:EE:01";

    @Test
    public void scannedPenConnectsDrawsRenamesAndDisconnects() throws Exception {
        Pen.startAsTeacher();
        Board board = Board.launch(Board.intent(50, "笔", false, ""), true);
        ListView devices = (ListView) Board.inDialog(R.id.listview);
        ScanCallback scan = grantScanPermissions(board.activity);
        // The timestamp differs between the two results, and so does the signal strength, -50 here
        // and -40 below, yet both must land in one row.
        ScanResult found = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEN), null, -50, 0);
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found);
        // the same pen again, its address an equal but distinct string: still one row
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(new String(PEN.toCharArray())), null, -40, 1));
        assertEquals(1, devices.getAdapter().getCount());

        // Clicking the only row connects to that pen; the idle call lets the connection settle
        // before state is checked.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        RenraDorServiceImpl service = board.activity.h();
        assertEquals(PEN, service.e().getAddress());
        // While the pen is connected, touch writing is off and the Bluetooth button shows as
        // selected.
        assertFalse(board.view.isTouchWrite());
        assertTrue(board.activity.findViewById(R.id.blueteeth).isSelected());

        // The page key is taken before drawing so every later check reads the same page.
        String page = board.view.getTrailBlock();
        board.stroke(50, 50, 150, 100); // touch writes nothing while the pen writes
        assertEquals(0, Board.stored(page, 0).size());
        // Three points with a nonzero third argument and one last point with 0 and a different
        // last byte must give one stored stroke of at least three points.
        service.penPosition(2000, 3000, 600, (byte) 17);
        service.penPosition(2600, 3400, 700, (byte) 17);
        service.penPosition(3200, 3800, 700, (byte) 17);
        service.penPosition(3200, 3800, 0, (byte) 16);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Board.stored(page, 0).size());
        assertTrue(Board.stored(page, 0).get(0).getPoints().size() >= 3);

        View row = devices.getAdapter().getView(0, null, devices);
        row.findViewById(R.id.devicerename).performClick();
        ((EditText) Board.inDialog(R.id.et_name)).setText("讲台笔");
        Board.inDialog(R.id.trues).performClick();
        // The name confirmed in the dialog is applied to the connected device.
        assertEquals("讲台笔", service.e().getName());

        // Clicking the connected pen's row again disconnects it and turns touch writing back on.
        devices.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.e());
        assertTrue(board.view.isTouchWrite());
    }

    @Test
    public void scanStartsOnceBluetoothIsSwitchedOn() throws Exception {
        Pen.startAsTeacher();
        Board board = Board.launch(Board.intent(50, "笔", false, ""), false);
        // Launched with false, the board asks to switch Bluetooth on instead of requesting scan
        // permissions.
        Intent enable = shadowOf(board.activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The adapter is enabled before the result is delivered, since a result with the adapter
        // still off would not reach the scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(board.activity).receiveResult(enable, Activity.RESULT_OK, null);
        grantScanPermissions(board.activity);
    }


    /** Answers the Bluetooth permission request with a grant; the scan must then be running. */
    private static ScanCallback grantScanPermissions(RecordBoardActivity activity) {
        // The grant is sent with request code 0, while the storage requests in BoardFaultsTest use
        // code 1.
        String[] asked = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Only the second permission asked for, coarse location, is compared.
        assertEquals(asked[1], shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        java.util.Set<ScanCallback> scans = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
        // Exactly one scan callback must be registered; it is returned so the caller can feed it
        // scan results.
        assertEquals(1, scans.size());
        return scans.iterator().next();
    }
}
