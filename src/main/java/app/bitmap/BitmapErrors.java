package app.bitmap;

import printer.protocol.PrintProtocol;

/**
 * Where the bitmap encoders report a failure: the last code stays readable here, and it is logged.
 */
public class BitmapErrors {
    public static volatile int lastCode;

    public static void report(int code) {
        lastCode = code;
        PrintProtocol.logError("bitmap error: " + code);
    }
}
