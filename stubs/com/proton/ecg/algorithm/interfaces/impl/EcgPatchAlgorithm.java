// Stand-in for the vendor's ECG algorithm, written for this project (the vendor algorithm cannot be
// had). Raw bytes are signed 16-bit big-endian samples at 250 Hz. Each chunk is smoothed by a
// moving average over the last 5 samples; interference is the mean absolute difference between raw
// and smoothed samples; a beat is the smoothed signal rising through half of its largest value
// since the last reset, at least 75 samples after the previous beat.
package com.proton.ecg.algorithm.interfaces.impl;

import com.proton.ecg.algorithm.callback.EcgPatchAlgorithmListener;
import com.proton.ecg.algorithm.interfaces.IEcgAlgorithm;

public class EcgPatchAlgorithm implements IEcgAlgorithm {
    private static final int WINDOW = 5;
    private static final int SAMPLES_PER_MINUTE = 250 * 60;
    private static final int MIN_BEAT_DISTANCE = 75;

    private final EcgPatchAlgorithmListener listener;
    private final int[] recent = new int[WINDOW];
    private int samples;
    private int largest;
    private int previous;
    private int lastBeat;

    public EcgPatchAlgorithm(EcgPatchAlgorithmListener listener) {
        this.listener = listener;
        reset();
    }

    @Override
    public void processEcgData(byte[] raw) {
        byte[] filtered = new byte[raw.length / 2 * 2];
        long difference = 0;
        for (int i = 0; i + 1 < raw.length; i += 2) {
            int sample = (short) (raw[i] << 8 | raw[i + 1] & 0xff);
            recent[samples % WINDOW] = sample;
            samples++;
            int count = Math.min(samples, WINDOW);
            int sum = 0;
            for (int k = 0; k < count; k++) sum += recent[k];
            int smoothed = sum / count;
            filtered[i] = (byte) (smoothed >> 8);
            filtered[i + 1] = (byte) smoothed;
            difference += Math.abs(sample - smoothed);
            largest = Math.max(largest, smoothed);
            if (previous < largest / 2 && smoothed >= largest / 2
                && (lastBeat < 0 || samples - lastBeat >= MIN_BEAT_DISTANCE)) {
                if (lastBeat >= 0) listener.receiverHeartRate(SAMPLES_PER_MINUTE / (samples - lastBeat));
                lastBeat = samples;
            }
            previous = smoothed;
        }
        listener.receiveEcgFilterData(filtered);
        listener.signalInterference(filtered.length == 0 ? 0 : (int) (difference / (filtered.length / 2)));
    }

    @Override
    public void reset() {
        java.util.Arrays.fill(recent, 0);
        samples = 0;
        largest = 0;
        previous = 0;
        lastBeat = -1;
    }
}
