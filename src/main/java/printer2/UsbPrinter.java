package printer2;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public class UsbPrinter implements PrinterConnection {
    public UsbPrinter(Context context, String name) { throw new UnsupportedOperationException("not yet written"); }
    public boolean close() { throw new UnsupportedOperationException("not yet written"); }
    public boolean open(UsbDevice usbDevice) { throw new UnsupportedOperationException("not yet written"); }
    public int write(byte[] bArr) { throw new UnsupportedOperationException("not yet written"); }
}
