/*
 * Told when a link is ready with notifications on, and when it drops or fails.
 */
package app.ecg.ble.callback;

public interface ConnectListener {
    void onConnected();

    void onDisconnected();
}
