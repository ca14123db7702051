/*
 * Drives the yface channel against LightController and SystemController: LED brightness files in a
 * temporary folder, Robolectric's power manager and settings, the shutdown intent, reboot and the
 * saved log. Every call through call must reply success; the tests that expect an error or
 * notImplemented call the host directly.
 */
package plugin.bridge;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import host.PluginHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YfacePluginTest {
    @Rule
    public TemporaryFolder leds = new TemporaryFolder();
    private PluginHost host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        for (String led : new String[]{"alarm", "red", "green", "infrared", "white"}) {
            // Each LED starts closed as "0\n"; a write truncates it and leaves "1" or "0" with no
            // line end, which is what the asserts below read back.
            Files.write(leds.newFolder(led).toPath().resolve("brightness"), "0\n".getBytes());
        }
        // LightController reads this property only in its constructor, so it is set before the
        // host starts; tearDown clears it so later tests see the default folder.
        System.setProperty("light.led.folder", leds.getRoot().getPath());
        host = PluginHost.start();
    }

    @After
    public void tearDown() {
        System.clearProperty("light.led.folder");
    }

    private Object call(String method, String key, Object value) {
        // A null key sends null arguments instead of a map.
        PluginHost.Reply reply = host.call("yface", method, key == null ? null : Collections.singletonMap(key, value));
        assertEquals(method, "success", reply.kind);
        return reply.value;
    }

    private String led(String name) throws IOException {
        return new String(Files.readAllBytes(leds.getRoot().toPath().resolve(name).resolve("brightness")));
    }

    @Test
    public void eachLightOpensClosesAndReportsItsOwnLed() throws IOException {
        String[][] lights = {{"RedLight", "red"}, {"GreenLight", "green"}, {"WhiteLight", "white"},
                {"InfraredLed", "infrared"}};
        for (String[] light : lights) {
            assertEquals(true, call("open" + light[0], null, null));
            assertEquals("1", led(light[1]));
            // The status is the file as read, so it equals "1" only because the write left no line
            // end.
            assertEquals("1", call("get" + light[0] + "Status", null, null));
            call("close" + light[0], null, null);
            assertEquals("0", call("get" + light[0] + "Status", null, null));
        }
        // A light the device lacks is an error, not a new file.
        Files.delete(leds.getRoot().toPath().resolve("red/brightness"));
        // write opens with TRUNCATE_EXISTING and no CREATE, so the missing file fails the call
        // instead of being made.
        assertEquals("error", host.call("yface", "openRedLight", null).kind);
    }

    @Test
    public void alarmLightWakesTheScreenOnlyWhenOff() throws IOException {
        PowerManager power = app.getSystemService(PowerManager.class);
        // With the screen off, opening the alarm light also takes a timed wake lock.
        shadowOf(power).setIsInteractive(false);
        call("openAlarmLight", null, null);
        assertEquals("1", led("alarm"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(power).setIsInteractive(true);
        // Cleared first, so a null latest lock afterwards shows that closing with the screen on
        // took none.
        ShadowPowerManager.clearWakeLocks();
        call("closeAlarmLight", null, null);
        assertEquals("0", led("alarm"));
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void barSettingsAreKeptAndQueried() {
        assertEquals(false, call("getNavBarHideState", null, null));
        call("hideNavBar", "hide", true);
        assertEquals(true, call("getNavBarHideState", null, null));
        // With no arguments the nav bar reads as not hidden again.
        call("hideNavBar", null, null);
        assertEquals(false, call("getNavBarHideState", null, null));
        assertEquals(true, call("isSlideShowNavBarOpen", null, null));
        call("setSlideShowNavBar", "isShow", false);
        assertEquals(false, call("isSlideShowNavBarOpen", null, null));
        assertEquals(true, call("isSlideShowNotificationBarOpen", null, null));
        call("setSlideShowNotificationBar", "enable", false);
        assertEquals(false, call("isSlideShowNotificationBarOpen", null, null));
    }

    @Test
    public void brightnessIsSetAndANullLeavesIt() {
        call("changeScreenLight", "value", 120);
        // A null value skips the write, so 120 remains.
        call("changeScreenLight", null, null);
        assertEquals(120, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    @Test
    public void shutdownAndRebootReachTheSystem() {
        call("shutdown", null, null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_REQUEST_SHUTDOWN, intent.getAction());
        // The flag is needed to start an activity from the application context.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        call("reboot", null, null);
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
    }

    @Test
    public void logIsSaved() throws IOException {
        // The test writes one line to the file named by LOGCAT_BUFFER, whose parent folder may not
        // exist yet, and requires the saved file to hold exactly that line.
        Path buffer = Paths.get(System.getenv("LOGCAT_BUFFER"));
        Files.createDirectories(buffer.getParent());
        Files.write(buffer, "I/yface: log line\n".getBytes());
        File saved = new File(leds.getRoot(), "logcat.txt");
        call("getAndroidLogcat", "savePath", saved.getPath());
        assertEquals("I/yface: log line\n", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // An unknown method replies notImplemented rather than an error.
        assertEquals("notImplemented", host.call("yface", "blink", null).kind);
    }
}
