/*
 * Connects Flutter to an ECG patch through an external patch manager and analysis algorithm, with
 * "ecg_patch_method_channel" for commands and "ecg_patch_event_channel" for JSON events.
 * PatchMethodHandler starts each scan with a fresh PatchScanCallback, which gathers devices and
 * sends them when the scan stops or is cancelled. Connecting replaces any current manager. Raw
 * data from the patch goes into ecgAlgorithm, whose listener emits heart rate, signal level and
 * filtered ECG, while battery, fall and connection events come from the manager's listeners. All
 * events go through the one eventSink set by PatchStreamHandler, and each emitter skips when it is
 * null.
 */
package app.ecg;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import app.core.json.JsonUtil;
import app.ecg.util.EventTracker;
import app.ecg.util.ResultBuilder;

import com.proton.ecg.algorithm.callback.EcgPatchAlgorithmListener;
import com.proton.ecg.algorithm.interfaces.IEcgAlgorithm;
import com.proton.ecg.algorithm.interfaces.impl.EcgPatchAlgorithm;
import com.proton.ecgpatch.connector.EcgPatchManager;
import com.proton.ecgpatch.connector.callback.DataListener;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EcgPatchHandler {
    private              MethodChannel         methodChannel;
    private              EventChannel          eventChannel;
    private              EcgPatchManager       ecgPatchManager;
    private              EventChannel.EventSink eventSink;
    /**
     * One algorithm instance is shared across every connection. It is reset in the no-argument
     * onConnectSuccess callback rather than recreated.
     */
    IEcgAlgorithm ecgAlgorithm = new EcgPatchAlgorithm(new EcgPatchAlgorithmListener() {
        @Override
        public void receiverHeartRate(int heartRate) {
            if (eventSink != null) eventSink.success(JsonUtil.toJson(
                ResultBuilder
                    .build(
                        4008,
                        "ECG_CARE_PATCH",
                        "接收到心率",
                        heartRate
                    )));
        }

        @Override
        public void signalInterference(int level) {
            if (eventSink != null) eventSink.success(JsonUtil.toJson(
                ResultBuilder
                    .build(
                        4009,
                        "ECG_CARE_PATCH",
                        "接收信号强度",
                        level
                    )));
        }

        @Override
        public void receiveEcgFilterData(byte[] bytes) {
            // Filtered samples are sent as Arrays.toString text such as "[1, -2, 3]", not as a
            // list of numbers.
            if (eventSink != null) eventSink.success(JsonUtil.toJson(
                ResultBuilder
                    .build(
                        4005,
                        "ECG_CARE_PATCH",
                        "接收到心电数据",
                        Arrays.toString(bytes)
                    )));
        }
    });

    private class PatchScanCallback extends com.wms.ble.c.d_2 {
        /**
         * Set when a newer scan replaces this one, so a late stop or cancel from the old scan
         * sends nothing.
         */
        boolean                  superseded = false;
        /**
         * Per-scan list of device maps, at most one per address, sent whole as event 4001.
         */
        List<Map<String, Object>> foundDevices = new ArrayList<>();

        @Override
        public void onScanCanceled() {
            sendDeviceList();
        }

        @Override
        public void onScanStopped() {
            sendDeviceList();
        }

        @Override
        public void onScanStart() {
            // Event 4000 marks scan start. onDeviceNeedUpdate also emits 4000, and only the
            // message text tells the two apart.
            if (eventSink != null) eventSink.success(JsonUtil.toJson(
                ResultBuilder
                    .build(
                        4000,
                        "ECG_CARE_PATCH",
                        "开始扫描",
                        ""
                    )));
        }


        /**
         * Both end-of-scan paths send the list collected so far, so a cancelled scan still reports
         * partial results.
         */
        private void sendDeviceList() {
            if (!superseded && eventSink != null)
                eventSink.success(JsonUtil.toJson(
                    ResultBuilder
                        .build(
                            4001,
                            "ECG_CARE_PATCH",
                            "发现设备",
                            foundDevices
                        )));

        }

        @Override
        public void onDeviceFound(com.wms.ble.b.a_2 scanResult) {
            // The map is built before the duplicate check. A repeated address returns early, so
            // the first entry's values stay.
            Map<String, Object> device = new HashMap<>();
            device.put("address", scanResult.a().getAddress());
            device.put("name", scanResult.a().getName());
            device.put("macaddress", scanResult.b());
            device.put("rssi", scanResult.c());
            // Linear search by address, so each hit costs time proportional to the devices already
            // found.
            for (int i = 0; i < foundDevices.size(); i++) {
                if (foundDevices.get(i).get("address").equals(scanResult.a().getAddress()))
                    return;
            }
            foundDevices.add(device);

        }
    }

    private class PatchMethodHandler implements MethodChannel.MethodCallHandler {
        PatchScanCallback scanCallback;


        /**
         * Turns Bluetooth on if it is off. It then marks the previous callback superseded before
         * starting a new scan with an empty list.
         */
        void startScan() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled())
                adapter.enable();
            // A superseded scan must no longer report its device list
            if (scanCallback != null) {
                scanCallback.superseded = true;
                scanCallback = null;
            }
            scanCallback = new PatchScanCallback();
            EcgPatchManager.scanDevice(scanCallback);
        }


        void connectDevice(String mac) {
            // Listeners are removed from the old manager before it is disconnected and replaced by
            // the instance for mac.
            if (ecgPatchManager != null) {
                ecgPatchManager.setDataListener(null);
                ecgPatchManager.setConnectListener(null);
                ecgPatchManager.disConnect(true);
                ecgPatchManager = null;
            }
            ecgPatchManager = EcgPatchManager.getInstance(mac);
            ecgPatchManager.setDataListener(new DataListener() {
                @Override
                public void receiveEcgRawData(byte[] bytes) {
                    // Raw bytes are not sent to Flutter directly. They reach it only through
                    // ecgAlgorithm's listener, as events 4008, 4009 and 4005.
                    ecgAlgorithm.processEcgData(bytes);
                }

                @Override
                public void receiveFallDown(boolean fallen) {
                    if (eventSink != null) eventSink.success(JsonUtil.toJson(
                        ResultBuilder
                            .build(
                                4007,
                                "ECG_CARE_PATCH",
                                "接收到跌倒信息",
                                fallen
                            )));
                }

                @Override
                public void receiveBattery(Integer battery) {
                    if (eventSink != null) eventSink.success(JsonUtil.toJson(
                        ResultBuilder
                            .build(
                                4006,
                                "ECG_CARE_PATCH",
                                "接收到电量数据",
                                battery
                            )));
                }
            });

            ecgPatchManager.connectEcgPatch(new com.wms.ble.c.b_2() {
                @Override
                public void onConnectSuccess(com.wms.ble.b.a_2 device) {
                    if (eventSink != null) eventSink.success(JsonUtil.toJson(
                        ResultBuilder
                            .build(
                                4003,
                                "ECG_CARE_PATCH",
                                "连接成功",
                                ""
                            )));
                }

                @Override
                public void onDisconnect(boolean b) {
                    // Event 4004 is emitted only when the flag is false. A true flag sends
                    // nothing.
                    if (!b && eventSink != null)
                        eventSink.success(JsonUtil.toJson(
                            ResultBuilder
                                .build(
                                    4004,
                                    "ECG_CARE_PATCH",
                                    "连接断开",
                                    ""
                                )));
                }

                @Override
                public void onDeviceNeedUpdate() {
                    if (eventSink != null) eventSink.success(JsonUtil.toJson(
                        ResultBuilder
                            .build(
                                4000,
                                "ECG_CARE_PATCH",
                                "onDeviceNeedUpdate",
                                ""
                            )));
                }

                @Override
                public void onConnectSuccess() {
                    if (eventSink != null) eventSink.success(JsonUtil.toJson(
                        ResultBuilder
                            .build(
                                4003,
                                "ECG_CARE_PATCH",
                                "连接成功",
                                ""
                            )));
                    // Only this overload resets ecgAlgorithm. The overload that takes a device
                    // emits 4003 without resetting it.
                    ecgAlgorithm.reset();
                }

                @Override
                public void onConnectFaild() {
                    if (eventSink != null) eventSink.success(JsonUtil.toJson(
                        ResultBuilder
                            .build(
                                4002,
                                "ECG_CARE_PATCH",
                                "连接失败",
                                ""
                            )));
                }
            });
        }

        @Override
        public void onMethodCall(MethodCall call, MethodChannel.Result result) {
            String method = call.method;
            // Raw map, read only by start_connect.
            Map arguments = (Map) call.arguments;

            Log.i(TAG, "Ecg PATCH METHOD" + method);
            Log.i(TAG, "Ecg PATCH arguments" + call.arguments);
            switch (method) {
                case "start_scan":
                    EventTracker.getInstance().track(596);
                    startScan();
                    break;
                case "start_connect":
                    EventTracker.getInstance().track(596);
                    Object mac = arguments.get("mac");
                    // A missing mac becomes an empty string, which is still passed to
                    // connectDevice.
                    mac = (mac == null ? "" : mac);
                    connectDevice(mac.toString());
                    break;
                case "disconnect":
                    if (ecgPatchManager != null) {
                        // Both disConnect variants are called before the reference is dropped.
                        // With no manager, the call still returns success.
                        ecgPatchManager.disConnect();
                        ecgPatchManager.disConnect(true);
                        ecgPatchManager = null;
                    }
                    break;
                case "getBattery":
                    EventTracker.getInstance().track(596);
                    // With no manager nothing is requested, yet result.success is still returned.
                    // The level arrives later as event 4006.
                    if (ecgPatchManager != null) ecgPatchManager.getBattery();
                    break;
                default:
                    Log.i(TAG, "Ecg PATCH METHOD" + method);
                    result.notImplemented();
                    return;
            }
            result.success(null);
        }
    }

    private class PatchStreamHandler implements EventChannel.StreamHandler {

        @Override
        public void onListen(Object arguments, EventChannel.EventSink eventSink) {
            EcgPatchHandler.this.eventSink = eventSink;
        }

        @Override
        public void onCancel(Object arguments) {
            EcgPatchHandler.this.eventSink = null;
        }
    }

    public EcgPatchHandler(BinaryMessenger messenger, Context appContext) {
        // init runs before the handlers are installed, so no method call can reach scanDevice or
        // getInstance before it.
        EcgPatchManager.init(appContext);
        eventChannel = new EventChannel(messenger, "ecg_patch_event_channel");
        methodChannel = new MethodChannel(messenger, "ecg_patch_method_channel");
        eventChannel.setStreamHandler(new PatchStreamHandler());
        methodChannel.setMethodCallHandler(new PatchMethodHandler());
    }

    private static final String TAG = "EcgPatchHandler";
}
