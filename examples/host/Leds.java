package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The phone's LEDs (Linux LED class): unless the setting light.led.folder is given, it points at
 * target/leds, where each LED has a folder with its brightness file, off (0).
 */
final class Leds {
    private static final String[] NAMES = {"alarm", "red", "green", "infrared", "white"};

    private Leds() {
    }

    static void give() {
        if (System.getProperty("light.led.folder") != null) {
            return;
        }
        Path folder = Paths.get("target", "leds").toAbsolutePath();
        try {
            for (String name : NAMES) {
                Files.createDirectories(folder.resolve(name));
                Files.write(folder.resolve(name).resolve("brightness"), "0\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("light.led.folder", folder.toString());
    }
}
