/*
 * Bridges a BLE ECG device to Flutter: method calls on "ecg_100" become protocol commands written
 * through BleConnector, and bytes from the device are rebuilt into frames and pushed as JSON
 * events on "ecg.to.flutter". Incoming chunks travel RawDataCallback → rawQueue → drainQueue,
 * which holds one partial frame in pendingBytes and hands each completed frame to handleFrame.
 * Scan, connect and frame events all reach Flutter through the single eventSink, which
 * EventStreamHandler stores on listen and clears on cancel. Scan hits collect in devices, keyed by
 * address, and are reported when the scan succeeds. dispose drops the link and detaches both
 * channel handlers.
 */
package app.ecg;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.core.json.JsonUtil;
import app.ecg.ble.BleConnector;
import app.ecg.ble.callback.ConnectListener;
import app.ecg.ble.callback.RawDataListener;
import app.ecg.ble.callback.ScanListener;
import app.ecg.ble.callback.SendListener;
import app.ecg.util.ArrayUtil;
import app.ecg.util.EcgProtocol;
import app.ecg.util.EventTracker;
import app.ecg.util.ResultBuilder;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class EcgChannelHandler {
    private MethodChannel          methodChannel;
    private EventChannel           eventChannel;
    /**
     * Set by EventStreamHandler.onListen and nulled on cancel. Scan and connect callbacks check it
     * for null, while handleFrame calls it inside try blocks that catch and print any exception.
     */
    private EventChannel.EventSink eventSink;
    private ScanCallback           scanCallback;
    private ConnectCallback        connectCallback;
    private SendCallback           sendCallback;
    private RawDataCallback        rawDataCallback;
    /**
     * Byte buffer shared by two sides: RawDataCallback appends to it while holding a lock on the
     * queue, and drainQueue consumes it.
     */
    private Queue<Byte>            rawQueue;
    private BleConnector           bleConnector;

    private MethodHandler      methodHandler;
    private EventStreamHandler streamHandler;

    /**
     * Bytes of the frame being assembled. Empty means no frame is open, and when it is not empty
     * its first element is a byte that passed isHeaderByte.
     */
    private List<Byte> pendingBytes = new ArrayList<>();

    /**
     * Scan results keyed by device address, so a device seen repeatedly is stored once with its
     * latest object. Cleared at the start of every scanEcg.
     */
    Map<String, BluetoothDevice> devices = new HashMap<>();

    public EcgChannelHandler(BinaryMessenger messenger, Context appContext) {
        eventChannel = new EventChannel(messenger, "ecg.to.flutter");
        methodChannel = new MethodChannel(messenger, "ecg_100");
        methodHandler = new MethodHandler();
        streamHandler = new EventStreamHandler();
        methodChannel.setMethodCallHandler(methodHandler);
        eventChannel.setStreamHandler(streamHandler);

        scanCallback = new ScanCallback();
        connectCallback = new ConnectCallback();
        sendCallback = new SendCallback();
        rawDataCallback = new RawDataCallback();
        rawQueue = new LinkedList<>();
        // The three UUID strings are handed to BleConnector unchanged, and how each is used is
        // decided there.
        bleConnector =
            new BleConnector(appContext, "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff1-0000-1000-8000-00805f9b34fb",
                "0000fff2-0000-1000-8000-00805f9b34fb");
        // Registers the reassembly path under TAG, so every received chunk flows into drainQueue.
        bleConnector.addDataListener(TAG, rawDataCallback);
    }

    /**
     * All outgoing commands go through here and share sendCallback, whose failure handler only
     * logs the remaining retry count.
     */
    private void sendBytes(byte[] data) {
        bleConnector.send(data, sendCallback);
    }

    /**
     * Chooses the event by the frame's first byte: 3 gives 111 with the parsed battery string, 6
     * gives 104 with heart rate, 10 gives 101 with ECG values joined by commas, 7 gives 102 or 103
     * by lead state, and 27 gives 105 or 106. Any other first byte is only logged. Parse and send
     * exceptions are printed and dropped, so one bad frame does not stop drainQueue.
     */
    private void handleFrame(Byte[] data) {
        switch (data[0]) {
            case 3:
                try {
                    String battery = EcgProtocol.parseMeasureResult(data);
                    eventSink.success(JsonUtil.toJson(
                        ResultBuilder
                            .build(
                                111,
                                "ECG-PATCH",
                                "心电电量",
                                battery
                            )
                    ));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    String heart = EcgProtocol.parseHeartRate(data);

                    eventSink.success(JsonUtil.toJson(
                        ResultBuilder
                            .build(
                                104,
                                "ECG-PATCH",
                                "实时心率数据",
                                heart
                            )
                    ));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 10:
                try {
                    int[] ecg = EcgProtocol.parseEcgData(data);
                    eventSink.success(JsonUtil.toJson(
                        ResultBuilder
                            .build(
                                101,
                                "ECG-PATCH",
                                "实时心电数据",
                                ArrayUtil.join(ecg, ",")
                            )
                    ));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 27:
                // A binding reply counts as success only when the whole frame equals BIND_RESPONSE
                // byte for byte. Any other frame starting with 27 reports failure.
                boolean bound = Arrays.equals(data, EcgProtocol.BIND_RESPONSE);
                try {
                    eventSink.success(JsonUtil.toJson(
                        ResultBuilder
                            .build(
                                bound ? 105 : 106,
                                "ECG-PATCH",
                                bound ? "绑定心电数据成功" : "绑定心电数据失败",
                                bound ? "success" : "fail"
                            )
                    ));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    boolean leadOn = EcgProtocol.isLeadOn(data);
                    eventSink.success(JsonUtil.toJson(
                        ResultBuilder
                            .build(
                                leadOn ? 102 : 103,
                                "ECG-PATCH",
                                "实施导联状态",
                                leadOn ? "normal" : "fail"
                            )
                    ));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                Log.i(TAG, "心电接收到未知数据: " + Arrays.toString(data));
        }
    }


    /**
     * The lock covers only the enqueue. Draining runs right after, in the same call.
     */
    private class RawDataCallback implements RawDataListener {
        @Override
        public void onRawData(byte[] data) {
            synchronized (rawQueue) {
                for (byte b : data) {
                    rawQueue.offer(b);
                }
            }
            drainQueue();
        }
    }


    // Collects bytes into a frame starting at the header byte; overlong buffers are dropped.
    private void drainQueue() {
        while (!rawQueue.isEmpty()) {
            // Each byte is examined once. With no frame open, a byte is kept only if it is a
            // header byte, so noise between frames is skipped.
            byte current = rawQueue.poll();
            if (pendingBytes.size() == 0) {
                if (EcgProtocol.isHeaderByte(EcgProtocol.HEADER, current)) {
                    pendingBytes.add(current);
                }
            } else {
                pendingBytes.add(current);
            }

            // Reached only after a non-header byte arrived with no frame open. The loop goes on
            // with the next queued byte.
            if (pendingBytes.isEmpty()) continue;

            // The whole pending buffer is copied and rechecked after every byte, so a frame is
            // dispatched at the first length that isValidFrame accepts. Example: header H followed
            // by a and b is checked as [H], then [H,a], then [H,a,b], until one passes.
            Byte[] data = new Byte[pendingBytes.size()];
            pendingBytes.toArray(data);
            if (EcgProtocol.isHeaderByte(EcgProtocol.HEADER, data[0])
                & EcgProtocol.isValidFrame(data)) {
                handleFrame(data);
                // After clearing, the next byte opens a new frame only if it is a header byte.
                pendingBytes.clear();
            }

            // Bounds memory when no valid frame forms: once the buffer grows past MAX_FRAME it is
            // discarded, and the search restarts at the next header byte.
            if (pendingBytes.size() > EcgProtocol.MAX_FRAME) {
                Log.i(TAG, pendingBytes.size() + "个字节因为过长被扔掉");
                pendingBytes.clear();
            }
        }
    }

    /**
     * Reports only the collected addresses, not the BluetoothDevice objects. connEcg later
     * receives one of these addresses as its mac argument.
     */
    private class ScanCallback implements ScanListener {
        @Override
        public void onSuccess() {
            if (eventSink != null) eventSink.success(JsonUtil.toJson(
                ResultBuilder
                    .build(
                        1,
                        "ECG-PATCH",
                        "扫描ECG-PATCH设备列表成功",
                        devices.keySet().toArray()
                    )
            ));

        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only devices whose name equals "ECG-PATCH" are kept. Nameless devices are ignored.
            if (device.getName() != null && device.getName().equals("ECG-PATCH"))
                devices.put(device.getAddress(), device);
        }
    }

    /**
     * Emits 2 on connection and -2 on disconnection. Event -2 carries the same text whether the
     * link failed or dropped.
     */
    private class ConnectCallback implements ConnectListener {
        @Override
        public void onConnected() {
            if (eventSink != null) eventSink.success(JsonUtil.toJson(
                ResultBuilder
                    .build(
                        2,
                        "ECG-PATCH",
                        "连接设备ECG-PATCH成功",
                        ""
                    )
            ));
        }

        @Override
        public void onDisconnected() {
            if (eventSink != null) eventSink.success(JsonUtil.toJson(
                ResultBuilder
                    .build(
                        -2,
                        "ECG-PATCH",
                        "失去设备ECG-PATCH的连接",
                        "连接失败或断开连接"
                    )
            ));
        }
    }

    private class SendCallback implements SendListener {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onSendFailed(int retryLeft) {
            Log.i(TAG, "发送指令失败: " + retryLeft);
        }

    }

    private class EventStreamHandler implements EventChannel.StreamHandler {

        @Override
        public void onListen(Object arguments, EventChannel.EventSink eventSink) {
            // Qualified with the outer class because the parameter shares the field's name.
            EcgChannelHandler.this.eventSink = eventSink;
        }

        @Override
        public void onCancel(Object arguments) {
            // No parameter shadows the field here, so this clears the outer eventSink. Later scan
            // and connect events are then skipped, and frame events throw inside their try blocks.
            eventSink = null;
        }
    }

    private class MethodHandler implements MethodChannel.MethodCallHandler {


        @Override
        public void onMethodCall(MethodCall call, MethodChannel.Result result) {
            // Every call except endMeasureEcg is tracked with 596.
            if (!"endMeasureEcg".equals(call.method))
                EventTracker.getInstance().track(596);
            String method = call.method;
            // Arguments are cast to a string map, and only the cases that need them read from it.
            Map<String, String> arguments = (Map<String, String>) call.arguments;
            switch (method) {
                case "scanEcg":
                    // Clearing first means the list sent on scan success holds only this scan's
                    // hits.
                    devices.clear();
                    bleConnector.startScan(5000, true, scanCallback);
                    break;
                case "connEcg":
                    // Any current link is dropped before connecting to the requested address.
                    bleConnector.disconnect();
                    bleConnector.connect(arguments.get("mac"), connectCallback);
                    break;
                case "setInformation":
                    String sex = arguments.get("sex");
                    String height = arguments.get("height");
                    String weight = arguments.get("weight");
                    // A missing sex counts as male (1), and any value other than "male" gives 0.
                    // Missing height and weight become 175 and 70. Example: {sex: "female"} builds
                    // with 0, 175 and 70.
                    int sexCode = (sex == null || sex.equals("male")) ? 1 : 0;
                    // parseInt runs outside the try, so a non-numeric height or weight throws out
                    // of onMethodCall instead of being returned as ECG_COMMAND.
                    int heightCm = Integer.parseInt(height == null ? "175" : height);
                    int weightKg = Integer.parseInt(weight == null ? "70" : weight);
                    try {
                        byte[] data = EcgProtocol.buildSetInfo(sexCode, heightCm, weightKg);
                        sendBytes(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed command is reported once through result.error. The return then
                        // skips the result.success at the end.
                        result.error("ECG_COMMAND", e.getMessage(), null);
                        return;
                    }
                    break;
                case "startMeasureEcg":
                    try {
                        // The start command carries the current time in milliseconds.
                        byte[] data = EcgProtocol
                            .buildStartMeasure(Calendar.getInstance().getTimeInMillis());
                        sendBytes(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.error("ECG_COMMAND", e.getMessage(), null);
                        return;
                    }
                    break;
                case "endMeasureEcg":
                    try {
                        byte[] data = EcgProtocol.buildEndMeasure();
                        sendBytes(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.error("ECG_COMMAND", e.getMessage(), null);
                        return;
                    }
                    break;
                case "requestBindings":
                    String bindCode = arguments.get("code");
                    // A missing code falls back to "123456". The device's reply comes back as a
                    // frame whose first byte is 27, and handleFrame reports it.
                    bindCode = bindCode == null ? "123456" : bindCode;
                    byte[] req;
                    try {
                        req = EcgProtocol.buildBindingRequest(bindCode);
                        Log.i(TAG, Arrays.toString(req));
                        sendBytes(req);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.error("ECG_COMMAND", e.getMessage(), null);
                        return;
                    }

                    break;
                case "requestRemoveBindings":
                    String removeCode = arguments.get("code");
                    // Uses the same fallback code as binding.
                    removeCode = removeCode == null ? "123456" : removeCode;
                    byte[] reqRemove;
                    try {
                        reqRemove = EcgProtocol.buildRemoveBindingRequest(removeCode);
                        sendBytes(reqRemove);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.error("ECG_COMMAND", e.getMessage(), null);
                        return;
                    }
                    break;
                case "startOrEndSendRealTimeDataType":
                    String type = arguments.get("type");
                    type = type == null ? "0" : type;
                    byte[] realTimeReq;
                    // Parsed outside the try, so a non-numeric type throws. The first builder
                    // argument is always true, so only dataType varies between calls.
                    int dataType = Integer.parseInt(type);
                    try {
                        realTimeReq = EcgProtocol.buildRealTimeRequest(true, dataType);
                        sendBytes(realTimeReq);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.error("ECG_COMMAND", e.getMessage(), null);
                        return;
                    }
                    break;
                case "getBattery":
                    try {
                        // Only requests the level. The value arrives later as a frame whose first
                        // byte is 3, reported as event 111.
                        byte[] batteryReq = EcgProtocol.buildBatteryRequest();
                        sendBytes(batteryReq);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.error("ECG_COMMAND", e.getMessage(), null);
                        return;
                    }
                    break;

                default:
                    Log.i(TAG, "Ecg UNKNOWN METHOD" + method);
                    // Unknown methods answer notImplemented and return before result.success.
                    result.notImplemented();
                    return;
            }
            // Success means the command was handed to BleConnector. Send failures surface only in
            // SendCallback's log.
            result.success(null);
        }
    }


    private static final String TAG = "EcgChannelHandler";

    /**
     * Disconnects, then detaches both channel handlers so Flutter calls and listens no longer
     * reach this instance.
     */
    public void dispose() {
        bleConnector.disconnect();
        eventChannel.setStreamHandler(null);
        methodChannel.setMethodCallHandler(null);
    }
}
