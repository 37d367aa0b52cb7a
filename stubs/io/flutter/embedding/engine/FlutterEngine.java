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

    /** Delivers the call to the channel's handler; false when none is registered. */
    public boolean invoke(String channel, String method, Object arguments) {
        Object handler = handlers.get(channel);
        if (handler == null) return false;
        ((MethodChannel.MethodCallHandler) handler)
            .onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {});
        return true;
    }

    /** Opens the channel's event stream with the given sink. */
    public void listen(String channel, EventChannel.EventSink sink) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, sink);
    }
}
