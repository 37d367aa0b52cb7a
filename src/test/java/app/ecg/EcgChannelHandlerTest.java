/*
 * Runs the ECG-PATCH protocol end to end. Calls go to ecg_100, and the results that arrive on
 * ecg.to.flutter are checked by their codes and data. Each test connects a played patch, drives
 * the handler through calls or notified bytes, and inspects the last written frame or the
 * collected events.
 */
package app.ecg;

import static app.ecg.PatchPlayer.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothStatusCodes;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The ECG-PATCH on ecg_100 / ecg.to.flutter. */
public class EcgChannelHandlerTest extends PluginHarness {
    private static final String MAC = "00:11:22:33:44:01";
    private final PatchPlayer patch = PatchPlayer.ecgPatch(MAC, "ECG-PATCH");

    /**
     * idleFor(0) runs the posted connection notice, which lets service discovery and the
     * descriptor write finish, so code 2 is in the events when this returns.
     */
    private void connect() {
        call("ecg_100", "connEcg", "mac", MAC);
        idleFor(0);
    }

    @Test
    public void scanListsOnlyDevicesNamedEcgPatchAfterFiveSeconds() {
        PatchPlayer.ecgPatch("00:11:22:33:44:09", "ECG-PATCH-2");
        call("ecg_100", "scanEcg");
        idleFor(4);
        assertTrue(events.isEmpty());
        idleFor(1);
        assertEquals(1, last().get("code").getAsInt());
        assertEquals("[\"" + MAC + "\"]", last().get("data").toString());
    }

    @Test
    public void connectReportsTwoAndALostLinkMinusTwo() {
        connect();
        BluetoothGatt first = patch.gatt;
        connect();
        // A second connect must close the earlier link, yet still report 2 again. A later drop
        // reports -2.
        assertTrue(shadowOf(first).isClosed());
        patch.drop(BluetoothGatt.GATT_SUCCESS);
        assertEquals(Arrays.asList(2, 2, -2), codes());
    }

    @Test
    public void setInformationWritesGivenValuesAndDefaults() {
        connect();
        // "female" maps to sex 0, and a missing weight defaults to 70. With no arguments, the
        // defaults are sex 1, height 175 and weight 70.
        call("ecg_100", "setInformation", "sex", "female", "height", "160");
        assertArrayEquals(frame(1, 0, 160, 70), patch.lastWritten());
        call("ecg_100", "setInformation");
        assertArrayEquals(frame(1, 1, 175, 70), patch.lastWritten());
    }

    @Test
    public void startMeasureWritesTheCurrentTimeInSeconds() {
        connect();
        long before = System.currentTimeMillis() / 1000;
        call("ecg_100", "startMeasureEcg");
        byte[] written = patch.lastWritten();
        assertEquals(2, written[0]);
        // Reads the four payload bytes as an unsigned big-endian int and allows one second of
        // drift for the call.
        long seconds = ByteBuffer.wrap(written, 2, 4).getInt() & 0xffffffffL;
        assertTrue(seconds >= before && seconds <= before + 1);
    }

    @Test
    public void endMeasureWritesTheEndFrameUntracked() {
        connect();
        ShadowLog.clear();
        call("ecg_100", "endMeasureEcg");
        assertArrayEquals(frame(4), patch.lastWritten());
        // End of measurement must not reach EventTracker, so no log line appears under its tag.
        assertTrue(ShadowLog.getLogsForTag("EventTracker").isEmpty());
    }

    @Test
    public void bindingAnswerGivesSuccessOnlyForBindResponse() {
        connect();
        call("ecg_100", "requestBindings");
        // With no code argument, a default six-character code is written.
        assertArrayEquals(frame(26, '1', '2', '3', '4', '5', '6'), patch.lastWritten());
        patch.send(frame(27, 0));
        patch.send(frame(27, 1));
        // A bind answer with status 0 gives 105; any other status gives 106 with data "fail".
        assertEquals(Arrays.asList(2, 105, 106), codes());
        assertEquals("fail", last().get("data").getAsString());
    }

    @Test
    public void tooLongBindCodeSendsNothing() {
        connect();
        // Twenty characters plus type, length and checksum is 23 bytes, over the 20-byte limit, so
        // no frame is built.
        call("ecg_100", "requestBindings", "code", "12345678901234567890");
        // Only the write that switched notifications on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, patch.lastWritten());
    }

    @Test
    public void removeBindingWritesTheCode() {
        connect();
        call("ecg_100", "requestRemoveBindings", "code", "654321");
        assertArrayEquals(frame(28, '6', '5', '4', '3', '2', '1'), patch.lastWritten());
    }

    @Test
    public void realTimeRequestWritesTheType() {
        connect();
        call("ecg_100", "startOrEndSendRealTimeDataType", "type", "2");
        // A real-time request has the on flag 1 and then the type parsed from the string.
        assertArrayEquals(frame(5, 1, 2), patch.lastWritten());
    }

    @Test
    public void batteryAnswerGivesTheLevel() {
        connect();
        call("ecg_100", "getBattery");
        assertArrayEquals(frame(8), patch.lastWritten());
        patch.send(frame(3, 87));
        assertEquals(111, last().get("code").getAsInt());
        assertEquals("87", last().get("data").getAsString());
    }

    @Test
    public void framesAreRebuiltFromAnyChunking() {
        connect();
        byte[] heart = frame(6, 72);
        // The heart-rate frame arrives split into two 2-byte chunks, and it must still be rebuilt
        // into one 104 event.
        patch.send(Arrays.copyOf(heart, 2));
        patch.send(Arrays.copyOfRange(heart, 2, 4));
        byte[] ecg = frame(10, 0, 12, 255, 200);
        // Byte 99 is not a frame type and is skipped. The next eight bytes are two lead frames: 7,
        // 1, 1, 9 is lead on and gives 102, and 7, 1, 0, 8 is lead off and gives 103.
        byte[] strayThenLead = {99, 7, 1, 1, 9, 7, 1, 0, 8};
        patch.send(ecg);
        patch.send(strayThenLead);
        assertEquals(Arrays.asList(2, 104, 101, 102, 103), codes());
        assertEquals("72", events.get(1).get("data").getAsString());
        // The ECG payload 0, 12, 255, 200 decodes to the samples 12 and -56, joined by a comma.
        assertEquals("12,-56", events.get(2).get("data").getAsString());
    }

    @Test
    public void badChecksumGivesNothingAndOverlongCandidateIsDropped() {
        connect();
        // The correct checksum would be 79, so this frame must give nothing.
        patch.send(6, 1, 72, 0);
        byte[] overlong = new byte[17];
        patch.send(overlong);
        assertEquals(1, events.size());
        patch.send(frame(6, 72));
        assertEquals(104, last().get("code").getAsInt());
    }

    @Test
    public void failedWritesAreRetriedTwiceAndNoLinkFailsAtOnce() {
        // Before connect there is no link, so the first log line is the immediate failure with 0
        // retries left. After connect, each write fails synchronously, so the logs then count down
        // 2, 1, 0.
        call("ecg_100", "getBattery");
        connect();
        shadowOf(patch.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        call("ecg_100", "getBattery");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EcgChannelHandler");
        assertEquals(Arrays.asList("发送指令失败: 0", "发送指令失败: 2", "发送指令失败: 1", "发送指令失败: 0"),
            logs.stream().map(item -> item.msg).filter(m -> m.startsWith("发送")).collect(
                java.util.stream.Collectors.toList()));
    }

    @Test
    public void detachDropsTheLinkAndRemovesTheHandlers() {
        connect();
        engine.detach();
        assertTrue(shadowOf(patch.gatt).isClosed());
        // After detach the channel no longer routes calls, so the call is answered as not
        // implemented.
        assertEquals("notImplemented", call("ecg_100", "getBattery"));
    }

    @Test
    public void callsAreAnsweredAndEventsWithNoListenerAreDropped() {
        assertEquals("notImplemented", call("ecg_100", "unknown"));
        // With the event stream cancelled, calls still return success, but neither the scan list
        // nor the connect event is recorded.
        engine.cancel("ecg.to.flutter");
        assertEquals("success null", call("ecg_100", "scanEcg"));
        idleFor(5);
        connect();
        assertTrue(events.isEmpty());
    }
}
