// Stand-in for the vendor BLE layer's connect callback, written for this project (the vendor SDK
// cannot be had).
package com.wms.ble.c;

import com.wms.ble.b.a_2;

public interface b_2 {
    void onConnectSuccess();

    void onConnectSuccess(a_2 device);

    void onConnectFaild();

    void onDisconnect(boolean b);

    void onDeviceNeedUpdate();
}
