/*
 * Simulates a BLE patch on Robolectric's Bluetooth shadows for the handler tests. The constructor
 * registers an advertisement with the patch's service UUID and installs a connection interceptor.
 * When the code under test calls connectGatt, the interceptor records the gatt, exposes the
 * service and confirms the link on a later looper turn. After that, send feeds notified bytes
 * straight into the GATT callback, lastWritten reads what the code wrote, and drop simulates the
 * link going away.
 */
package app.ecg;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Plays a BLE patch through Robolectric's Bluetooth shadows: it advertises its service, accepts a
 * GATT link on the next turn of the main looper, and notifies bytes.
 */
final class PatchPlayer {
    static final UUID ECG_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID ECG_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID ECG_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * This is the standard client configuration descriptor. The code under test writes it to turn
     * notifications on, so the notify characteristic must carry it.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    private final BluetoothGattCharacteristic notify;
    BluetoothGatt gatt;

    PatchPlayer(String address, String name, UUID service, UUID notifyUuid, UUID writeUuid) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        // Scans are filtered and reported by this shadowed device name.
        shadowOf(device).setName(name);
        BluetoothGattService gattService =
            new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(notifyUuid,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(
            new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(notify);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Advertisement: the complete list of 128-bit service UUIDs (little-endian).
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        // One advertising structure: a length byte of 17 covers the AD type and 16 UUID bytes, and
        // AD type 7 is the complete list of 128-bit service UUIDs. The UUID is stored in
        // little-endian order, low half first, which is why the buffer holds 1 + 17 = 18 bytes.
        record.put((byte) 17).put((byte) 7)
            .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        // Every sighting of this patch reports RSSI -60.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
            new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60, 0));
        // This runs when connectGatt is called on the device. The connection notice is posted
        // rather than sent at once, so a test must turn the main looper, as with idleFor(0),
        // before the link reports connected.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(gattService);
            shadowOf(g).allowCharacteristicNotification(notify);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(address));
        });
    }

    /** The ECG-PATCH that EcgChannelHandler drives. */
    static PatchPlayer ecgPatch(String address, String name) {
        return new PatchPlayer(address, name, ECG_SERVICE, ECG_NOTIFY, ECG_WRITE);
    }

    /** A frame of the ECG-PATCH protocol: type, n, the payload and the low byte of the sum. */
    static byte[] frame(int type, int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) type;
        frame[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) frame[i + 2] = (byte) payload[i];
        for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] += frame[i];
        return frame;
    }

    byte[] lastWritten() {
        // This includes descriptor writes, so right after connecting it returns the
        // notification-enable value.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    void send(int... values) {
        byte[] value = new byte[values.length];
        // Each int is cast to a byte, so 255 becomes -1 and 1000 becomes -24.
        for (int i = 0; i < values.length; i++) value[i] = (byte) values[i];
        send(value);
    }

    void send(byte[] value) {
        // The callback is invoked directly on the calling thread, so any events it causes are
        // recorded before send returns.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, value);
    }

    /** The link as the patch drops it, with the given GATT status. */
    void drop(int status) {
        // The change goes through the device's shadow; for example, status 133 simulates a failed
        // connect and GATT_SUCCESS a normal drop.
        shadowOf(device).simulateGattConnectionChange(status, BluetoothGatt.STATE_DISCONNECTED);
    }
}
