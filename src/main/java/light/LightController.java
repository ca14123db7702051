package light;

import android.content.Context;
import android.os.PowerManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * The device's lights and screen. Each light is an LED of the Linux LED class: a folder under the
 * LED folder (system property light.led.folder, /sys/class/leds by default) whose brightness file
 * is written 1 to open the light and 0 to close it, and read back for its status.
 */
public class LightController {
    private static final String ALARM = "alarm";
    private static final String RED = "red";
    private static final String GREEN = "green";
    private static final String INFRARED = "infrared";
    private static final String WHITE = "white";
    /** How long a wake keeps the screen on. */
    private static final long WAKE_MILLIS = 10_000;

    private static LightController instance;

    private final Context context;
    private final Path folder;

    private LightController(Context context) {
        this.context = context;
        folder = Paths.get(System.getProperty("light.led.folder", "/sys/class/leds"));
    }

    /** One per application: another application (a new process) gets a new one. */
    public static synchronized LightController getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new LightController(application);
        }
        return instance;
    }

    public boolean isScreenOn() {
        return context.getSystemService(PowerManager.class).isInteractive();
    }

    /** Turns the screen on, bright, for a while. */
    public void wakeScreen() {
        context.getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "yface:wakeScreen")
                .acquire(WAKE_MILLIS);
    }

    public void openAlarmLight() {
        write(ALARM, "1");
    }

    public void closeAlarmLight() {
        write(ALARM, "0");
    }

    public void openRedLight() {
        write(RED, "1");
    }

    public void closeRedLight() {
        write(RED, "0");
    }

    public void openGreenLight() {
        write(GREEN, "1");
    }

    public void closeGreenLight() {
        write(GREEN, "0");
    }

    public void openInfraredLed() {
        write(INFRARED, "1");
    }

    public void closeInfraredLed() {
        write(INFRARED, "0");
    }

    public void openWhiteLight() {
        write(WHITE, "1");
    }

    public void closeWhiteLight() {
        write(WHITE, "0");
    }

    /** The brightness file as read, line end included. */
    public String getInfraredLedStatus() {
        return read(INFRARED);
    }

    public String getRedLightStatus() {
        return read(RED);
    }

    public String getGreenLightStatus() {
        return read(GREEN);
    }

    public String getWhiteLightStatus() {
        return read(WHITE);
    }

    /** The LED must exist: its brightness file is written, never created. */
    private void write(String led, String brightness) {
        try {
            Files.write(folder.resolve(led).resolve("brightness"),
                    brightness.getBytes(StandardCharsets.US_ASCII), StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String read(String led) {
        try {
            return new String(Files.readAllBytes(folder.resolve(led).resolve("brightness")),
                    StandardCharsets.US_ASCII);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
