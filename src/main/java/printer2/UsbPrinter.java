package printer2;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * A USB label printer reached through Android's USB host API: bytes go out over the bulk OUT
 * endpoint of the device's first interface that has one.
 */
public class UsbPrinter implements PrinterConnection {
    private static final int TIMEOUT_MS = 3000;
    private final Context context;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;

    /**
     * The name is not used: the device is given to open.
     */
    public UsbPrinter(Context context, String name) {
        this.context = context;
    }

    /**
     * Opens the device and claims the interface of its bulk OUT endpoint. Returns false when the
     * device has no such endpoint, can't be opened (e.g. no permission) or the claim fails.
     */
    public boolean open(UsbDevice usbDevice) {
        close();
        for (int i = 0; i < usbDevice.getInterfaceCount() && endpoint == null; i++) {
            UsbInterface candidate = usbDevice.getInterface(i);
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint e = candidate.getEndpoint(j);
                if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbInterface = candidate;
                    endpoint = e;
                    break;
                }
            }
        }
        if (endpoint == null) {
            return false;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        connection = usbManager.openDevice(usbDevice);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            close();
            return false;
        }
        return true;
    }

    /**
     * Sends the bytes in one bulk transfer. Returns the count sent, or -1 when not open or the
     * transfer fails.
     */
    public int write(byte[] data) {
        if (connection == null) {
            return -1;
        }
        int sent = connection.bulkTransfer(endpoint, data, data.length, TIMEOUT_MS);
        return sent < 0 ? -1 : sent;
    }

    /**
     * Releases the interface and closes the device. Closing a printer that is not open succeeds.
     */
    public boolean close() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        usbInterface = null;
        endpoint = null;
        return true;
    }
}
