// Stand-in for the vendor BLE layer's scan callback, written for this project (the vendor SDK
// cannot be had).
package com.wms.ble.c;

import com.wms.ble.b.a_2;

public abstract class d_2 {
    public abstract void onScanStart();

    public abstract void onDeviceFound(a_2 device);

    public abstract void onScanStopped();

    public abstract void onScanCanceled();
}
