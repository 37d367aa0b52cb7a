// Stand-in for the Flutter engine's io.flutter.Log: hands on to Android's log.
package io.flutter;

/**
 * Flutter's Log also offers v, d, w and e.
 */
public final class Log {
    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
