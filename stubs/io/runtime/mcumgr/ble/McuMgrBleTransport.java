// Replacement for mcumgr's McuMgrBleTransport (the library is not served): the BLE link to the
// device. The device behind it is a plain stand-in that takes every chunk sent. The link is down
// while the phone's Bluetooth adapter is off.
package io.runtime.mcumgr.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import io.runtime.mcumgr.exception.McuMgrException;

public class McuMgrBleTransport {

    private final Context context;
    private final BluetoothDevice device;
    private boolean connected;

    public McuMgrBleTransport(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    /** Sends one request, connecting first when the link is closed. */
    public void send(byte[] data, int offset, int length) throws McuMgrException {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            connected = false;
            throw new McuMgrException("Link to " + device.getAddress() + " is down");
        }
        if (!connected) {
            connected = true;
            Log.i("McuMgrBleTransport", "Connected to " + device.getAddress());
        }
    }

    public void release() {
        connected = false;
    }
}
