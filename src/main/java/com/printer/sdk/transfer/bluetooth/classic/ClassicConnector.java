package com.printer.sdk.transfer.bluetooth.classic;

import android.content.Context;

import app.transfer.Connector;
import printer.model.PrintListener;
import printer.model.PrintParameters;

public class ClassicConnector implements Connector {
    public static ClassicConnector getInstance(Context context) { throw new UnsupportedOperationException("not yet written"); }
    public void setCallback(PrintListener listener) { throw new UnsupportedOperationException("not yet written"); }
    public boolean connect(PrintParameters params, String address) { throw new UnsupportedOperationException("not yet written"); }
    public boolean disconnect() { throw new UnsupportedOperationException("not yet written"); }
}
