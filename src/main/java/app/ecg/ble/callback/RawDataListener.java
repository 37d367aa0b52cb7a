/*
 * Receives each notified value unchanged, in chunks as the link delivers them.
 */
package app.ecg.ble.callback;

public interface RawDataListener {
    void onRawData(byte[] data);
}
