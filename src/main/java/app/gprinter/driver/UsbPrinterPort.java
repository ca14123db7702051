package app.gprinter.driver;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Vector;

/**
 * A label printer on USB, through Android's USB host API: data goes out over the bulk OUT
 * endpoint of the device's first interface that has one.
 */
public class UsbPrinterPort implements PrinterPort {
    private static final int TIMEOUT_MS = 3000;
    private final Context context;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public UsbPrinterPort(Context context, UsbDevice device) {
        this.context = context;
        this.device = device;
    }

    /**
     * Opens the device and claims the interface of its bulk OUT endpoint. Returns false when there
     * is no such endpoint, the device can't be opened (e.g. no permission) or the claim fails.
     */
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint e = usbInterface.getEndpoint(j);
                if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_OUT) {
                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    UsbDeviceConnection opened = usbManager.openDevice(device);
                    if (opened == null) {
                        return false;
                    }
                    if (!opened.claimInterface(usbInterface, true)) {
                        opened.close();
                        return false;
                    }
                    connection = opened;
                    endpoint = e;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the data in one bulk transfer. Throws when the port is not open or the transfer fails.
     */
    public void write(Vector<Byte> data) throws IOException {
        if (connection == null) {
            throw new IOException("USB printer port is not open");
        }
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        if (connection.bulkTransfer(endpoint, bytes, bytes.length, TIMEOUT_MS) < 0) {
            throw new IOException("USB bulk transfer failed");
        }
    }

    public boolean isConnected() {
        return connection != null;
    }

    /**
     * Releases the device; closing a port that is not open does nothing.
     */
    public void close() {
        if (connection != null) {
            connection.close();
        }
        connection = null;
    }
}
