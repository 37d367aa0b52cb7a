// Stand-in for the vendor ECG algorithm's listener, written for this project (the vendor algorithm
// cannot be had).
package com.proton.ecg.algorithm.callback;

public interface EcgPatchAlgorithmListener {
    void receiverHeartRate(int bpm);

    void signalInterference(int level);

    void receiveEcgFilterData(byte[] filtered);
}
