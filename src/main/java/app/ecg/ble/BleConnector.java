/*
 * Drives one GATT link, with scan timeouts posted to a main-looper handler. startScan reports
 * sightings and stops itself after a timeout. connect opens a link whose callback discovers
 * services and turns notifications on; only then does it report onConnected. send writes to the
 * write characteristic and retries failures. The gatt field marks the current link: the state and
 * write callbacks ignore any other BluetoothGatt, which is why disconnect clears the field first.
 * Only one send is tracked at a time, and every notified value goes to all data listeners.
 */
package app.ecg.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import app.ecg.ble.callback.ConnectListener;
import app.ecg.ble.callback.RawDataListener;
import app.ecg.ble.callback.ScanListener;
import app.ecg.ble.callback.SendListener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One BLE link to a patch with a service, a notify characteristic and a write characteristic.
 */
public class BleConnector {
    /**
     * This is the standard BLE client characteristic configuration descriptor; writing it is what
     * turns notifications on at the patch.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Retries after the first failed attempt, so a write is attempted at most three times.
     */
    private static final int   RETRIES       = 2;

    private final Context                      context;
    private final UUID                         serviceUuid;
    private final UUID                         notifyUuid;
    private final UUID                         writeUuid;
    private final Handler                      handler;
    /**
     * Keyed by tag. A second listener under the same tag replaces the first but keeps its place,
     * because re-inserting a key does not change LinkedHashMap order.
     */
    private final Map<String, RawDataListener> dataListeners = new LinkedHashMap<>();
    private final GattCallback                 gattCallback  = new GattCallback();

    /**
     * The current link, or null when there is none. Callbacks compare their BluetoothGatt against
     * this field to drop events from links that were replaced or closed.
     */
    private BluetoothGatt   gatt;
    private ConnectListener connectListener;
    private SendListener    sendListener;
    /**
     * The pending write's bytes and its remaining retries, together with sendListener. A new send
     * overwrites all three, so an earlier unfinished send is no longer tracked.
     */
    private byte[]          sending;
    private int             retryLeft;

    public BleConnector(Context context, String serviceUuid, String notifyUuid, String writeUuid) {
        this.context = context;
        this.serviceUuid = UUID.fromString(serviceUuid);
        this.notifyUuid = UUID.fromString(notifyUuid);
        this.writeUuid = UUID.fromString(writeUuid);
        handler = new Handler(context.getMainLooper());
    }

    /**
     * The adapter is looked up through BluetoothManager on every call rather than cached.
     */
    private BluetoothAdapter adapter() {
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Scans for timeoutMillis, each sighting going to onDeviceFound; then stops and calls
     * onSuccess. With serviceOnly, only devices offering the service are seen.
     */
    public void startScan(long timeoutMillis, boolean serviceOnly, ScanListener listener) {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        // A null filter list means an unfiltered scan, so every advertiser is reported when
        // serviceOnly is false.
        List<ScanFilter> filters = serviceOnly ? Collections.singletonList(
            new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build()) : null;
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The scan record can be absent, in which case the listener gets null instead of
                // raw bytes.
                listener.onDeviceFound(result.getDevice(), result.getRssi(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        };
        scanner.startScan(filters, new ScanSettings.Builder().build(), callback);
        // The stop runs on the main looper after timeoutMillis. Each call stops only its own
        // callback, so overlapping scans each end and report onSuccess separately.
        handler.postDelayed(() -> {
            scanner.stopScan(callback);
            listener.onSuccess();
        }, timeoutMillis);
    }

    public void connect(String mac, ConnectListener listener) {
        connectListener = listener;
        // autoConnect is false, so the attempt is direct. The old gatt is not closed here; callers
        // that reconnect must disconnect first, or the old link stays open but ignored.
        gatt = adapter().getRemoteDevice(mac).connectGatt(context, false, gattCallback);
    }

    /** Drops and closes the current link, if any, without a callback. */
    public void disconnect() {
        BluetoothGatt old = gatt;
        // The field is cleared before disconnecting so that the state change this triggers fails
        // the g != gatt check and no onDisconnected is reported.
        gatt = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    public void addDataListener(String tag, RawDataListener listener) {
        dataListeners.put(tag, listener);
    }

    /** Writes data; a failed write is tried again up to twice. */
    public void send(byte[] data, SendListener listener) {
        sendListener = listener;
        sending = data;
        retryLeft = RETRIES;
        // The first attempt happens synchronously, so a synchronous failure reaches the listener
        // before send returns.
        write();
    }

    private void write() {
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic =
            service == null ? null : service.getCharacteristic(writeUuid);
        // With no link, service or write characteristic, the listener gets onSendFailed(0) at once
        // and no retry is attempted.
        if (characteristic == null) {
            sendListener.onSendFailed(0);
        } else if (gatt.writeCharacteristic(characteristic, sending,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothStatusCodes.SUCCESS) {
            writeFailed();
        }
    }

    /**
     * Reports the current count, then decrements it. With RETRIES 2, three failures report 2, 1
     * and 0, and the last leaves retryLeft at -1 with no further write. Asynchronous failures from
     * onCharacteristicWrite share this counter.
     */
    private void writeFailed() {
        sendListener.onSendFailed(retryLeft);
        if (retryLeft-- > 0) write();
    }

    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) return;
            // Any other outcome, including a failed connect attempt, closes the link and reports
            // onDisconnected. There is no separate connect-failure callback.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else {
                disconnect();
                connectListener.onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCharacteristic notify =
                g.getService(serviceUuid).getCharacteristic(notifyUuid);
            // Enabling notification locally only routes values to this callback; the descriptor
            // write below is what asks the patch to send them.
            g.setCharacteristicNotification(notify, true);
            g.writeDescriptor(notify.getDescriptor(CLIENT_CONFIG),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor,
                                      int status) {
            // The link counts as connected only after the notification descriptor write completes,
            // so data can arrive as soon as onConnected is reported. The write status is not
            // checked.
            if (g == gatt) connectListener.onConnected();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (g != gatt) return;
            if (status == BluetoothGatt.GATT_SUCCESS) sendListener.onSuccess();
            else writeFailed();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            // Every registered listener gets the same array, in registration order.
            for (RawDataListener listener : dataListeners.values()) listener.onRawData(value);
        }
    }
}
