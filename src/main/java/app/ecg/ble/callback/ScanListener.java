/*
 * Receives each scan sighting with its RSSI and raw record, then the scan's end.
 */
package app.ecg.ble.callback;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {
    void onSuccess();

    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}
