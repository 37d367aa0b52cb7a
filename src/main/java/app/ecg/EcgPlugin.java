/*
 * Hooks the ECG code into the Flutter plug-in lifecycle. On attach it builds both channel handlers
 * from the binding's messenger and application context. The EcgChannelHandler is kept in a field
 * so that detach can call dispose on it. The EcgPatchHandler is built and not referenced again
 * here.
 */
package app.ecg;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * The start: the Flutter host attaches this plug-in to an engine, which creates both channel
 * handlers, and detaches it when the engine goes.
 */
public class EcgPlugin implements FlutterPlugin {
    private EcgChannelHandler ecgChannelHandler;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        ecgChannelHandler =
            new EcgChannelHandler(binding.getBinaryMessenger(), binding.getApplicationContext());
        new EcgPatchHandler(binding.getBinaryMessenger(), binding.getApplicationContext());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        ecgChannelHandler.dispose();
    }
}
