/*
 * A connection that opens on a USB device, writes bytes and closes.
 */
package printer2;

import android.hardware.usb.UsbDevice;

public interface PrinterConnection {
    boolean close();

    boolean open(UsbDevice usbDevice);

    int write(byte[] data);
}
