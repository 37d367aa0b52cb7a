/*
 * Gives each test a fresh engine with EcgPlugin attached before the test runs. Every event from
 * both event channels is parsed and appended to one shared list in arrival order. Tests then
 * invoke channel methods through call, advance the main looper with idleFor, and read results
 * through codes and last.
 */
package app.ecg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.flutter.embedding.engine.FlutterEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** EcgPlugin attached to the engine stand-in, with the events of both channels collected. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHarness {
    final FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
    final List<JsonObject> events = new ArrayList<>();

    @Before
    public void attach() {
        engine.attach(new EcgPlugin());
        // Events arrive as JSON strings, so each is parsed into an object before it is stored.
        engine.listen("ecg.to.flutter", e -> events.add(JsonParser.parseString((String) e).getAsJsonObject()));
        engine.listen("ecg_patch_event_channel",
            e -> events.add(JsonParser.parseString((String) e).getAsJsonObject()));
    }

    /** Calls method on channel with arguments given as key, value, key, value; returns the reply. */
    String call(String channel, String method, String... keyValues) {
        Map<String, String> arguments = new HashMap<>();
        // Arguments come in key and value pairs; an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) arguments.put(keyValues[i], keyValues[i + 1]);
        return engine.invoke(channel, method, arguments);
    }

    static void idleFor(int seconds) {
        // Advances the main looper's clock and runs every task due by then. Zero seconds still
        // runs tasks that are already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (JsonObject event : events) codes.add(event.get("code").getAsInt());
        return codes;
    }

    JsonObject last() {
        // Throws when no event has been collected.
        return events.get(events.size() - 1);
    }
}
