// Stand-in for the Flutter engine, the host that loads the plug-in. It is the messenger, attaches
// and detaches a plug-in, delivers method calls and opens event streams. Values pass as they are.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's FlutterEngine is not itself a BinaryMessenger: it hands one out through
 * getDartExecutor() and adds plug-ins through getPlugins().
 */
public class FlutterEngine implements BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private FlutterPlugin plugin;

    public FlutterEngine(Context applicationContext) {
        binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, this);
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    public void attach(FlutterPlugin plugin) {
        this.plugin = plugin;
        plugin.onAttachedToEngine(binding);
    }

    public void detach() {
        plugin.onDetachedFromEngine(binding);
        plugin = null;
    }

    /**
     * Delivers the call to the channel's handler and returns its reply: "success " and the value,
     * "error " and the code, or "notImplemented", which is also the reply with no handler. Null
     * while no reply was sent.
     */
    public String invoke(String channel, String method, Object arguments) {
        Object handler = handlers.get(channel);
        if (handler == null) return "notImplemented";
        String[] reply = new String[1];
        ((MethodChannel.MethodCallHandler) handler)
            .onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply[0] = "success " + result;
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply[0] = "error " + errorCode;
                }

                @Override
                public void notImplemented() {
                    reply[0] = "notImplemented";
                }
            });
        return reply[0];
    }

    /** Opens the channel's event stream with the given sink. */
    public void listen(String channel, EventChannel.EventSink sink) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, sink);
    }

    /** Closes the channel's event stream, as when Flutter's listener cancels. */
    public void cancel(String channel) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(null);
    }
}
