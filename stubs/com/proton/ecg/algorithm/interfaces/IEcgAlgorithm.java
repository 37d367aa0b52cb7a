// Stand-in for the vendor ECG algorithm's interface, written for this project (the vendor algorithm
// cannot be had).
package com.proton.ecg.algorithm.interfaces;

public interface IEcgAlgorithm {
    void processEcgData(byte[] raw);

    void reset();
}
