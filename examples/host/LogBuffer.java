package host;

/**
 * The phone's log buffer: unless robolectric.logging is given, what the app logs (android.util.Log)
 * goes to the file that LOGCAT_BUFFER names, which logcat (stubs/bin/logcat) dumps.
 */
final class LogBuffer {
    private LogBuffer() {
    }

    static void give() {
        String buffer = System.getenv("LOGCAT_BUFFER");
        if (buffer != null && System.getProperty("robolectric.logging") == null) {
            System.setProperty("robolectric.logging", buffer);
        }
    }
}
