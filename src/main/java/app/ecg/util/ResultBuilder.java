/*
 * Packs an event's status code, device, message and payload into a fresh insertion-ordered map.
 * Serialized with Gson, its keys keep this order. No value is checked, so nulls are stored as
 * given.
 */
package app.ecg.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the result that every event carries: code, device, msg and data, in that order.
 */
public final class ResultBuilder {
    private ResultBuilder() {
    }

    public static Map<String, Object> build(int code, String device, String message, Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("device", device);
        result.put("msg", message);
        result.put("data", data);
        return result;
    }
}
