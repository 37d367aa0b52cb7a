/*
 * Serializes any value to a JSON string with one shared Gson instance, so ordered maps keep their
 * key order in the output.
 */
package app.core.json;

import com.google.gson.Gson;

/**
 * Turns event results into the JSON that Flutter receives.
 */
public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
