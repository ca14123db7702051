/*
 * The plugin is driven over its method channel: each test calls methods such as search, printHtml,
 * printImage and stop through the host and checks the reply's kind or value. Printers are found
 * over UDP discovery on the local machine, and the local printer records what each print sends so
 * the tests can check the bytes that reached it.
 */
package app.belnovel.flutter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;
import java.util.Map;

import app.print.tcp.TcpPrinter;
import host.PluginHost;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import printer.PrinterApi;
import wifiprinter.WifiPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ym_print_plugin through its channel, as Flutter joins it, with the Wi-Fi printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BelnoVelPluginTest {
    private static final String CHANNEL = "ym_print_plugin";
    private WifiPrinter printer;
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        // These properties send discovery to the local printer started below on port 10003.
        System.setProperty("printer.discovery.host", "127.0.0.1");
        System.setProperty("printer.discovery.port", "10003");
        printer = new WifiPrinter(10003, 10001, false);
        printer.start();
        host = PluginHost.start();
    }

    @After
    public void tearDown() {
        // Teardown first resets the option, disconnects the TCP printer and idles the main looper
        // so that messages posted by the disconnect run, then stops the local printer.
        PrinterApi.setOption(false);
        TcpPrinter.getInstance(host.activity).disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        PrinterApi.setDebugEnabled(false);
        printer.stop();
    }

    @Test
    public void searchFindsThePrinterAndBothPrintsReachIt() {
        PluginHost.Reply search = host.call(CHANNEL, "search", null);
        Map<?, ?> found = (Map<?, ?>) ((List<?>) search.value).get(0);
        // The first entry found must report tp 9001, the printer's id and model, and pstatus 0.
        assertEquals(List.of(9001, WifiPrinter.DEVICE_ID, WifiPrinter.MODEL, 0),
                List.of(found.get("tp"), found.get("did"), found.get("mdl"), found.get("pstatus")));
        Object ip = found.get("address");

        // The second print is sent before the first one's status has come back: each gets its own.
        PluginHost.Reply html = host.call(CHANNEL, "printHtml", Map.of("ip", ip, "html", "<b>Order 7</b>"), 0);
        // The 96 x 32 dot label comes to 396 bytes: 4 leading bytes, an 8-byte GS v 0 header and
        // 12 x 32 = 384 bytes of dots.
        Object image = host.call(CHANNEL, "printImage", Map.of("ip", ip, "imagePath", "examples/label.png")).value;
        assertEquals(Map.of("state", true, "msg", "打印成功"), html.value);
        // The HTML goes out as JSON with ptype 1, and its slash is escaped, so the pattern matches
        // the literal "<\/b>".
        assertTrue(printer.received().get(0).matches("type 1, .*\"ptype\":1,.*\"pdata\":\"<b>Order 7<\\\\/b>\"}"));
        assertEquals(Map.of("state", true, "msg", "打印成功"), image);
        // 96 x 32 dots: GS v 0 with 12 bytes a row and 32 rows.
        assertTrue(printer.received().get(1).startsWith("type 2, 396 bytes: 01 01 01 01 1d 76 30 00 0c 00 20 00"));
    }

    @Test
    public void printsToAnUnknownIpReplyNotConnected() {
        Object reply = host.call(CHANNEL, "printImage", Map.of("ip", "127.0.0.2", "imagePath", "examples/label.png")).value;
        assertEquals(Map.of("state", false, "msg", "没有连接打印机"), reply);
        reply = host.call(CHANNEL, "printHtml", Map.of("ip", "127.0.0.2", "html", "<b>Order 7</b>"), 0).value;
        assertEquals(Map.of("state", false, "msg", "没有连接打印机"), reply);
        assertTrue(printer.received().isEmpty());
    }

    @Test
    public void aSearchThatCannotStartRepliesAnError() {
        // The plugin is attached by hand and then moved to a recreated activity, so the permission
        // request must go to the new one.
        BelnoVelPlugin plugin = new BelnoVelPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(host));
        plugin.onAttachedToActivity(() -> host.activity);
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onReattachedToActivityForConfigChanges(() -> recreated);
        // With fine location denied, search replies an error and asks for that permission as the
        // second entry of its request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("error", host.call(CHANNEL, "search", null, 0).kind);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(recreated).getLastRequestedPermission().requestedPermissions[1]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Even with the permission granted, search still fails while Bluetooth is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("error", host.call(CHANNEL, "search", null, 0).kind);
    }

    @Test
    public void stopEndsTheSearchWithTheListSoFar() {
        PluginHost.Reply search = host.call(CHANNEL, "search", null, 100);
        // The search holds its UDP port while it runs.
        assertThrows(SocketException.class, () -> new DatagramSocket(10002));
        // Stop makes the pending search reply success with whatever it has found so far.
        assertEquals("success", host.call(CHANNEL, "stop", null).kind);
        assertEquals("success", search.kind);
    }
}
