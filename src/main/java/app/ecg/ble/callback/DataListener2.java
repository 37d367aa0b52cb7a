package app.ecg.ble.callback;

public interface DataListener2 {
    void onRawData(byte[] data);
}
