// Stand-in for the vendor BLE layer's scan sighting, written for this project (the vendor SDK
// cannot be had): the device, its address and its rssi.
package com.wms.ble.b;

import android.bluetooth.BluetoothDevice;

public class a_2 {
    private final BluetoothDevice device;
    private final int rssi;

    public a_2(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice a() {
        return device;
    }

    public String b() {
        return device.getAddress();
    }

    public int c() {
        return rssi;
    }
}
