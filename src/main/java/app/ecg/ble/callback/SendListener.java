/*
 * Told when a write succeeds, or when it fails with the retries still left.
 */
package app.ecg.ble.callback;

public interface SendListener {
    void onSuccess();

    void onSendFailed(int retryLeft);
}
