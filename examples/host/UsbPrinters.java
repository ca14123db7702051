package host;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The USB label printers plugged into the phone: each has one bulk OUT endpoint, and what the
 * plug-ins send over it is kept per device, as the printer received it. Registered as shadows in
 * robolectric.properties.
 */
public final class UsbPrinters {
    private static final Map<UsbDeviceConnection, String> openedDevices = new IdentityHashMap<>();
    private static final Map<String, ByteArrayOutputStream> received = new java.util.HashMap<>();

    /** Plugs in a printer with these ids, with the user's permission given. */
    public static UsbDevice attach(int vendorId, int productId) {
        return attach(vendorId, productId, true);
    }

    /** Plugs in a printer with these ids, or again, with or without the user's permission. */
    public static UsbDevice attach(int vendorId, int productId, boolean permitted) {
        UsbEndpoint bulkOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new UsbEndpoint[]{bulkOut});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{printerInterface});
        String name = "/dev/bus/usb/001/" + vendorId + "-" + productId;
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "printer", "label printer",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        shadowOf(manager()).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** Unplugs every printer and forgets what they received. */
    public static void detachAll() {
        for (UsbDevice device : manager().getDeviceList().values()) {
            shadowOf(manager()).removeUsbDevice(device);
        }
        synchronized (received) {
            received.clear();
        }
    }

    /** The bytes the printer with these ids received since the last call, as text in GBK. */
    public static String takeReceived(int vendorId, int productId) {
        synchronized (received) {
            ByteArrayOutputStream bytes = received.remove("/dev/bus/usb/001/" + vendorId + "-" + productId);
            return bytes == null ? "" : new String(bytes.toByteArray(), java.nio.charset.Charset.forName("GBK"));
        }
    }

    private static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Opens a printer only with the user's permission, as Android does, and remembers which
     * printer each opened connection leads to.
     */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            if (!hasPermission(device)) {
                return null;
            }
            UsbDeviceConnection connection = super.openDevice(device);
            synchronized (received) {
                openedDevices.put(connection, device.getDeviceName());
            }
            return connection;
        }
    }

    /** A bulk transfer reaches the printer the connection was opened to. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection realConnection;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            synchronized (received) {
                String device = openedDevices.get(realConnection);
                received.computeIfAbsent(device, d -> new ByteArrayOutputStream()).write(buffer, offset, length);
            }
            return length;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
