// Stand-in for Flutter's engine (io.flutter.Log): no registry serves Flutter, so this passes the
// plug-ins' log lines on to Android's log.
package io.flutter;

public final class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

}
