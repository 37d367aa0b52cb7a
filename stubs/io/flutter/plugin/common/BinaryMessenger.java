// Stand-in for the Flutter engine's BinaryMessenger: channels register their handlers here by
// name. There is no codec; handlers are kept as they are given.
package io.flutter.plugin.common;

/**
 * Flutter's BinaryMessenger also has send, and its handlers take ByteBuffer messages.
 */
public interface BinaryMessenger {
    /** Registers handler under the channel's name; null removes it. */
    void setMessageHandler(String channel, Object handler);
}
