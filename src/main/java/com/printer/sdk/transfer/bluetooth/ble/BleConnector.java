package com.printer.sdk.transfer.bluetooth.ble;

import android.content.Context;

import app.transfer.Connector;
import printer.model.PrintListener;
import printer.model.PrintParameters;

public class BleConnector implements Connector {
    public static BleConnector getInstance(Context context) { throw new UnsupportedOperationException("not yet written"); }
    public boolean isConnected() { throw new UnsupportedOperationException("not yet written"); }
    public void setCallback(PrintListener listener) { throw new UnsupportedOperationException("not yet written"); }
    public boolean connect(PrintParameters params, String address) { throw new UnsupportedOperationException("not yet written"); }
    public boolean disconnect() { throw new UnsupportedOperationException("not yet written"); }
}
