/*
 * Builds the commands written to the ECG-PATCH and checks and decodes the frames it notifies.
 * Builders all go through frame, which fills in the length byte and computes the checksum;
 * isValidFrame applies the same rule in reverse. Parsers take boxed Byte arrays and read the
 * payload from index 2, assuming the frame was already validated.
 */
package app.ecg.util;

import java.nio.charset.StandardCharsets;

/**
 * The patch's frame protocol. A frame is type, n, n payload bytes and a checksum, the low byte of
 * the sum of all bytes before it. A frame is at most 20 bytes.
 */
public final class EcgProtocol {
    /** The types of the frames that the patch sends. */
    public static final byte[] HEADER = {3, 6, 7, 10, 27};
    /** The bind answer with status 0. */
    public static final Byte[] BIND_RESPONSE = {27, 1, 0, 28};

    public static final int MAX_FRAME = 20;

    private EcgProtocol() {
    }

    public static boolean isHeaderByte(byte[] header, byte b) {
        // Linear scan; false for an empty header set.
        for (byte h : header) {
            if (h == b) return true;
        }
        return false;
    }

    public static boolean isValidFrame(Byte[] data) {
        int last = data.length - 1;
        // The length byte is read as unsigned and must match the array length exactly. For
        // example, {6, 1, 72, 79} passes: its length is 1 + 3, and 6 + 1 + 72 = 79. Arrays shorter
        // than 3 are rejected before index 1 is read.
        if (data.length < 3 || data.length != (data[1] & 0xff) + 3) return false;
        int sum = 0;
        for (int i = 0; i < last; i++) sum += data[i];
        // The sum uses signed bytes, but casting to byte keeps only the low 8 bits, which is the
        // same for signed and unsigned addition.
        return (byte) sum == data[last];
    }

    /** The battery level of a type-3 frame. */
    public static String parseMeasureResult(Byte[] data) {
        // Masking makes the value unsigned, so a stored byte of -56 reads as "200".
        return String.valueOf(data[2] & 0xff);
    }

    /** The beats per minute of a type-6 frame. */
    public static String parseHeartRate(Byte[] data) {
        return String.valueOf(data[2] & 0xff);
    }

    public static boolean isLeadOn(Byte[] data) {
        // Any value other than 1 counts as lead off.
        return data[2] == 1;
    }

    /** The signed 16-bit big-endian samples of a type-10 frame. */
    public static int[] parseEcgData(Byte[] data) {
        // An odd payload length leaves its last byte unread.
        int[] samples = new int[(data[1] & 0xff) / 2];
        for (int i = 0; i < samples.length; i++) {
            // The high byte is sign-extended and the low byte is masked. For example, bytes 255
            // and 200 give -256 | 200 = -56, and 0 and 12 give 12.
            samples[i] = (short) (data[2 + 2 * i] << 8 | data[3 + 2 * i] & 0xff);
        }
        return samples;
    }

    public static byte[] buildSetInfo(int sex, int height, int weight) {
        // Each value is cast to one byte, so numbers above 255 wrap; a height of 300 is sent as
        // 44.
        return frame(1, (byte) sex, (byte) height, (byte) weight);
    }

    public static byte[] buildStartMeasure(long millis) {
        // The seconds are sent big-endian in four bytes, and anything above 32 bits is dropped.
        // For example, 65 537 000 ms is 65 537 s, which is bytes 0, 1, 0, 1, giving the frame 2,
        // 4, 0, 1, 0, 1, 8.
        long seconds = millis / 1000;
        return frame(2, (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8),
            (byte) seconds);
    }

    public static byte[] buildEndMeasure() {
        return frame(4);
    }

    public static byte[] buildRealTimeRequest(boolean on, int type) {
        return frame(5, (byte) (on ? 1 : 0), (byte) type);
    }

    public static byte[] buildBatteryRequest() {
        return frame(8);
    }

    public static byte[] buildBindingRequest(String code) {
        // A code longer than 17 ASCII characters makes frame throw IllegalArgumentException.
        return frame(26, code.getBytes(StandardCharsets.US_ASCII));
    }

    public static byte[] buildRemoveBindingRequest(String code) {
        return frame(28, code.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] frame(int type, byte... payload) {
        // The limit leaves room for at most 17 payload bytes after the type, length and checksum
        // bytes.
        if (payload.length + 3 > MAX_FRAME) {
            throw new IllegalArgumentException("frame longer than " + MAX_FRAME + " bytes");
        }
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) type;
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        // The checksum byte starts at 0 and wraps with each addition, ending as the low byte of
        // the sum. For example, frame(8) is {8, 0, 8}.
        for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] += frame[i];
        return frame;
    }
}
