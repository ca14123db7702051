/*
 * Acts as the Flutter engine's binary messenger for four plug-ins under Robolectric. start
 * prepares the emulated phone and builds an Activity. It attaches two plug-ins through the engine
 * and activity bindings and two through a Registrar. Handlers reach the handlers map only through
 * setMessageHandler, and call dispatches by channel name from that map. runCalls reads the call
 * file and turns each line into a MethodCall whose JSON arguments fromJson converts. call gives
 * the handler a Reply and turns the main looper until the Reply has a kind or the timeout passes.
 * After each call, any bytes a USB printer received are printed.
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.belnovel.flutter.BelnoVelPlugin;
import app.gprinter.plugin.GPrinterPlugin;
import app.label.printer.LabelPrinterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import plugin.bridge.YfacePlugin;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start. Flutter's engine loads the four plug-ins, so this does Flutter's part under
 * Robolectric: it creates an Activity, attaches each plug-in the way Flutter does, then sends the
 * method calls of a file (lines of: channel method {JSON arguments}) and prints each reply.
 * Around the plug-ins it is the user's phone: permissions granted, Bluetooth on, the USB label
 * printers plugged in. Settings (system properties) point the LED folder and the Wi-Fi printer
 * search at this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost implements BinaryMessenger {
    /** The label printers the plug-ins look for: shprinter's, then gprinter's two. */
    public static final int[][] USB_PRINTERS = {{8401, 28680}, {1137, 85}, {26728, 1280}};
    /**
     * Granted to the application in start before any plug-in is attached.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Maps a channel name to its handler; a later registration on the same channel replaces the
     * earlier one.
     */
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /**
     * Both the activity binding lambda and the registrar read this field when asked, so all four
     * plug-ins get the same Activity.
     */
    public Activity activity;

    public static void main(String[] args) {
        // The call file comes from the first argument or a default, and it reaches the test
        // through a system property because JUnit passes the test no arguments.
        System.setProperty("host.calls", args.length > 0 ? args[0] : "examples/calls.txt");
        // Both of these calls only fill system properties that are not already set, so values
        // given on the command line win.
        Leds.give();
        LogBuffer.give();
        System.setProperty("printer.discovery.host", System.getProperty("printer.discovery.host", "127.0.0.1"));
        System.setProperty("printer.discovery.port", System.getProperty("printer.discovery.port", "10003"));
        for (Failure failure : JUnitCore.runClasses(PluginHost.class).getFailures()) {
            System.out.println("host failed: " + failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void runCalls() throws IOException, JSONException {
        // Without this property, as when JUnit runs the class directly instead of through main,
        // the test does nothing.
        String calls = System.getProperty("host.calls");
        if (calls == null) {
            return;
        }
        PluginHost host = start();
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            // At most three parts, so the JSON may contain spaces; e.g. ch print {"n": 1, "s": "a
            // b"} gives ch, print and the whole JSON text.
            String[] parts = line.trim().split("\\s+", 3);
            // Skips comment lines and lines without a method; a blank line trims to an empty
            // string and splits into one part, so it is skipped too.
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            // A line without a third part sends null arguments.
            Object arguments = parts.length == 3 ? fromJson(new JSONObject(parts[2])) : null;
            System.out.println(parts[0] + "." + parts[1] + " -> " + host.call(parts[0], parts[1], arguments));
            // Received bytes are taken after every call, so each printout shows only what that
            // call sent; takeReceived gives an empty string for a printer that got nothing.
            for (int[] ids : USB_PRINTERS) {
                String received = UsbPrinters.takeReceived(ids[0], ids[1]);
                if (!received.isEmpty()) {
                    System.out.println("  USB printer " + ids[0] + "/" + ids[1] + " received:\n    "
                            + received.trim().replace("\n", "\n    "));
                }
            }
        }
    }

    /** Sets up the phone and attaches the four plug-ins to a new Activity. */
    public static PluginHost start() {
        // Permissions, Bluetooth state and USB devices are set before any plug-in is attached, so
        // a plug-in that checks them while attaching already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (int[] ids : USB_PRINTERS) {
            UsbPrinters.attach(ids[0], ids[1]);
        }
        PluginHost host = new PluginHost();
        // setup drives the Activity through its creation lifecycle up to resumed before any
        // plug-in gets it.
        host.activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One engine binding, carrying this messenger, is shared by both plug-ins attached through
        // the bindings.
        FlutterPlugin.FlutterPluginBinding engine = new FlutterPlugin.FlutterPluginBinding(host);
        ActivityPluginBinding activityBinding = () -> host.activity;
        BelnoVelPlugin printPlugin = new BelnoVelPlugin();
        printPlugin.onAttachedToEngine(engine);
        printPlugin.onAttachedToActivity(activityBinding);
        LabelPrinterPlugin labelPlugin = new LabelPrinterPlugin();
        labelPlugin.onAttachedToEngine(engine);
        labelPlugin.onAttachedToActivity(activityBinding);
        // The other two plug-ins take the Registrar entry point, which hands them the same
        // Activity and this messenger.
        PluginRegistry.Registrar registrar = new PluginRegistry.Registrar() {
            @Override
            public Activity activity() {
                return host.activity;
            }

            @Override
            public BinaryMessenger messenger() {
                return host;
            }
        };
        GPrinterPlugin.registerWith(registrar);
        YfacePlugin.register(registrar);
        return host;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        // A null handler unregisters the channel, so call then answers it with no handler.
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Sends a call and waits up to 15 seconds for its reply, running the main looper meanwhile. */
    public Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, 15_000);
    }

    public Reply call(String channel, String method, Object arguments, long timeoutMillis) {
        // A fresh Reply for each call; only its first answer counts, so a handler that answers
        // twice does not change it.
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            // An unknown channel is answered at once with the channel name, and there is no wait.
            reply.set("no handler", channel);
            return reply;
        }
        try {
            // The handler may answer right here, or later from work posted to the main looper,
            // which the loop below runs.
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            // As Flutter does: an exception in the handler comes back to Dart as an error.
            reply.error("error", e.toString(), null);
        }
        // The timeout is in real milliseconds, and each round idles the looper 10 ms and then
        // sleeps 10 ms, so 15 000 ms allows about 750 rounds.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (reply.kind == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt stops the wait, and the Reply is returned as it stands, printing as
                // no reply if unanswered.
                break;
            }
        }
        return reply;
    }

    /** The reply to one call: its kind (success, error, notImplemented), or none yet. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Volatile, so an answer set on another thread is seen by the polling loop in call.
         */
        public volatile String kind;
        public volatile Object value;

        private void set(String kind, Object value) {
            // value is written before kind, so a reader that sees kind set also sees its value.
            if (this.kind == null) {
                this.value = value;
                this.kind = kind;
            }
        }

        @Override
        public void success(Object result) {
            set("success", result);
        }

        /**
         * The details are dropped; e.g. code 5 with message busy reads as error 5: busy.
         */
        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            set("error", errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            set("notImplemented", null);
        }

        @Override
        public String toString() {
            // e.g. success with value 3 prints success 3, and notImplemented prints notImplemented
            // alone.
            return kind == null ? "no reply" : kind + (value == null ? "" : " " + value);
        }
    }

    /** JSON objects become maps and arrays lists, as Flutter's codec hands them over. */
    public static Object fromJson(Object json) throws JSONException {
        // Recurses through nested objects and arrays; e.g. {"a": [1, null]} becomes a map from a
        // to a list of 1 and null.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSON null becomes Java null, while numbers, strings and booleans pass through as the
        // JSON parser produced them.
        return json == JSONObject.NULL ? null : json;
    }
}
