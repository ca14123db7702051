package app.gprinter.driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.Vector;

public class UsbPrinterPort implements PrinterPort {
    public UsbPrinterPort(Context context, UsbDevice device) { throw new UnsupportedOperationException("not yet written"); }
    public boolean open() { throw new UnsupportedOperationException("not yet written"); }
    public void write(Vector<Byte> data) throws IOException { throw new UnsupportedOperationException("not yet written"); }
    public boolean isConnected() { throw new UnsupportedOperationException("not yet written"); }
}
