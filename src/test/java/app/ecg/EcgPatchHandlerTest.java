/*
 * Covers the care patch on ecg_patch_method_channel, with its results checked by event code on
 * ecg_patch_event_channel. The codes the tests expect are 4000 for scan start and status messages,
 * 4001 for the scan list, 4002 for a failed connect and 4003 for a connect. They also expect 4004
 * for a lost link, 4005 for filtered data, 4006 for battery, 4007 for a fall, 4008 for heart rate
 * and 4009 for interference.
 */
package app.ecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.proton.ecgpatch.connector.EcgPatchManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The ECG care patch on ecg_patch_method_channel / ecg_patch_event_channel. */
public class EcgPatchHandlerTest extends PluginHarness {
    private static final String CHANNEL = "ecg_patch_method_channel";
    private static final String MAC = "00:11:22:33:44:02";
    private final PatchPlayer patch = carePatch(MAC);

    /**
     * The care patch advertises and serves the UUIDs that EcgPatchManager declares.
     */
    private static PatchPlayer carePatch(String mac) {
        return new PatchPlayer(mac, "ECG care patch", EcgPatchManager.SERVICE,
            EcgPatchManager.NOTIFY, EcgPatchManager.WRITE);
    }

    private void connect(String mac) {
        call(CHANNEL, "start_connect", "mac", mac);
        idleFor(0);
    }

    /** Raw ECG bytes, kind 1, of a signal that is 0 but for a 1000-high spike every period. */
    private static int[] spikes(int count, int period) {
        // Each sample takes two big-endian bytes after the kind byte. For example, spikes(1, 10)
        // is 21 values: 1, then five pairs of 1000 >> 8 = 3 and 1000, then five pairs of zeros.
        // PatchPlayer.send casts 1000 to byte, which keeps only the low 8 bits.
        int[] packet = new int[1 + 2 * count * period];
        packet[0] = 1;
        for (int i = 0; i < count * period; i++) {
            int sample = i % period < 5 ? 1000 : 0;
            packet[1 + 2 * i] = sample >> 8;
            packet[2 + 2 * i] = sample;
        }
        return packet;
    }

    @Test
    public void scanReportsEachAddressOnceAfterTenSeconds() {
        carePatch(MAC);
        call(CHANNEL, "start_scan");
        idleFor(9);
        // Until ten seconds have passed, only the scan-start event may be present.
        assertEquals(Collections.singletonList(4000), codes());
        idleFor(1);
        assertEquals(4001, last().get("code").getAsInt());
        assertEquals("[{\"rssi\":-60,\"address\":\"" + MAC + "\",\"name\":\"ECG care patch\","
            + "\"macaddress\":\"" + MAC + "\"}]", last().get("data").toString());
    }

    @Test
    public void replacedScanSendsNoList() {
        call(CHANNEL, "start_scan");
        call(CHANNEL, "start_scan");
        idleFor(10);
        // Two scans give two start events but only one list, when the later scan ends.
        assertEquals(Arrays.asList(4000, 4000, 4001), codes());
    }

    @Test
    public void connectReportsSuccessUpdateAndLoss() {
        connect(MAC);
        // The single byte 4 must produce a 4000 event whose msg is onDeviceNeedUpdate.
        patch.send(4);
        patch.drop(BluetoothGatt.GATT_SUCCESS);
        assertEquals(Arrays.asList(4003, 4000, 4004), codes());
        assertEquals("onDeviceNeedUpdate", events.get(1).get("msg").getAsString());
    }

    @Test
    public void failedConnectReports4002() {
        call(CHANNEL, "start_connect", "mac", MAC);
        // A drop with status 133 before the connection notice runs counts as a failed connect.
        patch.drop(133);
        idleFor(0);
        assertEquals(Collections.singletonList(4002), codes());
    }

    @Test
    public void switchingPatchReportsNothingForTheOldOne() {
        connect(MAC);
        BluetoothGatt old = patch.gatt;
        PatchPlayer other = carePatch("00:11:22:33:44:03");
        connect("00:11:22:33:44:03");
        assertTrue(shadowOf(old).isClosed());
        // Once the link has switched to the other patch, a drop of the old link must report
        // nothing, while the new patch's fall report still arrives.
        patch.drop(BluetoothGatt.GATT_SUCCESS);
        other.send(3, 1);
        assertEquals(Arrays.asList(4003, 4003, 4007), codes());
    }

    @Test
    public void rawEcgGivesFilteredDataInterferenceAndHeartRate() {
        connect(MAC);
        patch.send(1, 0, 10, 0, 50);
        assertEquals(Arrays.asList(4003, 4005, 4009), codes());
        assertEquals("[0, 10, 0, 30]", events.get(1).get("data").getAsString());
        assertEquals(10, events.get(2).get("data").getAsInt());
        patch.send(spikes(3, 200));
        // Three spikes with 200 samples between them must yield heart rate 75, reported three
        // events before the end.
        assertEquals(4008, events.get(events.size() - 3).get("code").getAsInt());
        assertEquals(75, events.get(events.size() - 3).get("data").getAsInt());
    }

    @Test
    public void newConnectResetsTheAlgorithm() {
        connect(MAC);
        patch.send(spikes(1, 100));
        connect(MAC);
        patch.send(spikes(1, 100));
        // One spike before and one after a reconnect must not be combined into a heart rate, so
        // the algorithm state starts fresh on each connect.
        assertFalse(codes().contains(4008));
    }

    @Test
    public void fallReportGivesTrueOrFalse() {
        connect(MAC);
        patch.send(3, 1);
        patch.send(3, 0);
        assertEquals("true", events.get(1).get("data").toString());
        assertEquals("false", events.get(2).get("data").toString());
    }

    @Test
    public void batteryIsAskedOnlyWhenConnected() {
        // Before connect, getBattery writes nothing. After connect it writes the single byte 2,
        // with no frame wrapping.
        call(CHANNEL, "getBattery");
        connect(MAC);
        call(CHANNEL, "getBattery");
        assertArrayEquals(new byte[] {2}, patch.lastWritten());
        patch.send(2, 76);
        assertEquals(Arrays.asList(4003, 4006), codes());
        assertEquals(76, last().get("data").getAsInt());
    }

    @Test
    public void disconnectReportsOnceAndDropsTheManager() {
        connect(MAC);
        call(CHANNEL, "disconnect");
        assertTrue(shadowOf(patch.gatt).isClosed());
        call(CHANNEL, "getBattery");
        // The second disconnect and the battery call in between must add no events, so 4004
        // appears exactly once.
        call(CHANNEL, "disconnect");
        assertEquals(Arrays.asList(4003, 4004), codes());
    }

    @Test
    public void callsAreAnsweredAndDataWithNoListenerIsDropped() {
        assertEquals("notImplemented", call(CHANNEL, "unknown"));
        engine.cancel("ecg_patch_event_channel");
        connect(MAC);
        assertEquals("success null", call(CHANNEL, "getBattery"));
        patch.send(2, 76);
        assertTrue(events.isEmpty());
    }
}
