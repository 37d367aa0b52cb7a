// Stand-in for the vendor ECG patch SDK's data callback, written for this project (the vendor SDK
// cannot be had).
package com.proton.ecgpatch.connector.callback;

public interface DataListener {
    void receiveEcgRawData(byte[] bytes);

    void receiveFallDown(boolean fallen);

    void receiveBattery(Integer level);
}
