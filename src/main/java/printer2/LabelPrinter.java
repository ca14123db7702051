/*
 * Holds one static printer connection and builds text label commands, each ending in CRLF, that
 * are sent through it. connect must succeed before any command method is called, since only
 * connect assigns printer. The command methods return whatever the connection's write returns.
 */
package printer2;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class LabelPrinter implements Serializable {
    public static String charsetName = "GBK";
    private static boolean connected = false;
    public static boolean logging = false;
    private static String printerName;
    private static PrinterConnection printer = null;
    public static boolean verbose = false;

    /**
     * Each byte becomes two uppercase hex digits and a space, so {0x1B, -1} gives "1B FF ".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            hex.append(String.format("%02X ", b));
        }
        return hex.toString();
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean disconnect() {
        boolean closed = true;
        if (printer != null) {
            closed = printer.close();
        }
        // With no printer, closed stays true and the state becomes disconnected.
        connected = !closed;
        return closed;
    }

    public static int connect(Context context, UsbDevice usbDevice) {
        if (usbDevice == null) {
            return -1;
        }
        // An earlier connection is closed before it is replaced.
        disconnect();
        printer = new UsbPrinter(context, printerName);
        connected = printer.open(usbDevice);
        // Returns 0 when open succeeds and -1 for a null device or a failed open.
        return connected ? 0 : -1;
    }

    public static int setLabelSize(String labelWidth, String labelHeight) throws UnsupportedEncodingException {
        // Sizes are in millimetres, so "50" and "30" give SIZE 50mm,30mm.
        String command = "SIZE " + labelWidth + "mm," + labelHeight + "mm\r\n";
        return printer.write(command.getBytes(charsetName));
    }

    public static int setBold(int bold) {
        String command = "BOLD " + bold + "\r\n";
        // Encoded with the platform default charset, unlike the other commands, which use
        // charsetName.
        return printer.write(command.getBytes());
    }

    public static int printQrCode(String x, String y, String ecc, String cellWidth, String mode, String rotation, String strQrCode) throws UnsupportedEncodingException {
        // Arguments are joined with commas in the given order, and the content is wrapped in
        // double quotes without escaping.
        String command = "QRCODE " + x + "," + y + "," + ecc + "," + cellWidth + "," + mode + "," + rotation + ",\"" + strQrCode + "\"\r\n";
        return printer.write(command.getBytes(charsetName));
    }

    public static int printText(String x, String y, String fontName, String rotation, String xMultiplication, String yMultiplication, String strText) throws UnsupportedEncodingException {
        // The font name and text are quoted; the other fields are inserted as given.
        String command = "TEXT " + x + "," + y + ",\"" + fontName + "\"," + rotation + "," + xMultiplication + "," + yMultiplication + ",\"" + strText + "\"\r\n";
        return printer.write(command.getBytes(charsetName));
    }

    public static int printLabel(String labelQuantity, String copies) throws UnsupportedEncodingException {
        String command = "PRINT " + labelQuantity + "," + copies + "\r\n";
        return printer.write(command.getBytes(charsetName));
    }

    public static int clearLabel() throws UnsupportedEncodingException {
        String command = "CLS\r\n";
        return printer.write(command.getBytes(charsetName));
    }
}
