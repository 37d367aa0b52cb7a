// Stand-in for the vendor's ECG patch SDK, written for this project (the vendor SDK cannot be had):
// a small working replacement that scans with Android's Bluetooth LE and links through the
// project's BleConnector. The patch offers SERVICE with a NOTIFY and a WRITE characteristic.
// Notified packets start with their kind: 1 raw ECG bytes, 2 the battery level, 3 a fall
// (non-zero), 4 the patch needs an update.
package com.proton.ecgpatch.connector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import app.ecg.ble.BleConnector;
import app.ecg.ble.callback.ConnectListener;
import app.ecg.ble.callback.SendListener;

import com.proton.ecgpatch.connector.callback.DataListener;
import com.wms.ble.b.a_2;
import com.wms.ble.c.b_2;
import com.wms.ble.c.d_2;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public class EcgPatchManager {
    public static final UUID SERVICE = UUID.fromString("0000ecf0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ecf1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ecf2-0000-1000-8000-00805f9b34fb");
    private static final long SCAN_MILLIS = 10000;

    private static Context context;
    private static Handler handler;
    private static Scan scan;

    private final String mac;
    private final BleConnector connector;
    private boolean connected;
    private DataListener dataListener;
    private b_2 connectListener;

    private EcgPatchManager(String mac) {
        this.mac = mac;
        connector = new BleConnector(context, SERVICE.toString(), NOTIFY.toString(), WRITE.toString());
        connector.addDataListener("EcgPatchManager", this::receive);
    }

    public static void init(Context appContext) {
        context = appContext;
        handler = new Handler(appContext.getMainLooper());
    }

    public static EcgPatchManager getInstance(String mac) {
        return new EcgPatchManager(mac);
    }

    /** Cancels a scan still running, then scans for patches for a fixed 10 s. */
    public static void scanDevice(d_2 callback) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scan != null) {
            scan.end(scanner);
            scan.callback.onScanCanceled();
        }
        Scan current = new Scan(callback);
        scan = current;
        callback.onScanStart();
        scanner.startScan(Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build()),
            new ScanSettings.Builder().build(), current);
        handler.postDelayed(() -> {
            current.end(scanner);
            scan = null;
            callback.onScanStopped();
        }, current, SCAN_MILLIS);
    }

    private static class Scan extends ScanCallback {
        final d_2 callback;

        Scan(d_2 callback) {
            this.callback = callback;
        }

        void end(BluetoothLeScanner scanner) {
            handler.removeCallbacksAndMessages(this);
            scanner.stopScan(this);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            callback.onDeviceFound(new a_2(result.getDevice(), result.getRssi()));
        }
    }

    public void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    public void setConnectListener(b_2 listener) {
        connectListener = listener;
    }

    public void connectEcgPatch(b_2 listener) {
        connectListener = listener;
        connector.connect(mac, new ConnectListener() {
            @Override
            public void onConnected() {
                connected = true;
                if (connectListener != null) connectListener.onConnectSuccess();
            }

            @Override
            public void onDisconnected() {
                boolean failed = !connected;
                disConnect(false);
                if (failed && connectListener != null) connectListener.onConnectFaild();
            }
        });
    }

    public void getBattery() {
        if (!connected) return;
        connector.send(new byte[] {2}, new SendListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onSendFailed(int retryLeft) {
            }
        });
    }

    public void disConnect() {
        disConnect(false);
    }

    /** Closes the link; where one was up, the connect listener hears onDisconnect(b). */
    public void disConnect(boolean b) {
        boolean wasConnected = connected;
        connected = false;
        connector.disconnect();
        if (wasConnected && connectListener != null) connectListener.onDisconnect(b);
    }

    private void receive(byte[] value) {
        if (value.length == 0) return;
        if (value[0] == 4) {
            if (connectListener != null) connectListener.onDeviceNeedUpdate();
        } else if (dataListener != null && value[0] == 1) {
            dataListener.receiveEcgRawData(Arrays.copyOfRange(value, 1, value.length));
        } else if (dataListener != null && value[0] == 2) {
            dataListener.receiveBattery(value[1] & 0xff);
        } else if (dataListener != null && value[0] == 3) {
            dataListener.receiveFallDown(value[1] != 0);
        }
    }
}
