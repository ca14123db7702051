package com.printer.sdk.transfer.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import app.transfer.Connector;
import printer.model.PrintListener;
import printer.model.PrintParameters;

public class BleConnector implements Connector {
    private static BleConnector instance;
    private final Context context;

    private BleConnector(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BleConnector getInstance(Context context) {
        if (instance == null) {
            instance = new BleConnector(context);
        }
        return instance;
    }

    /** Whether the phone has Bluetooth and it is on. */
    public boolean isConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void setCallback(PrintListener listener) { throw new UnsupportedOperationException("not yet written"); }
    public boolean connect(PrintParameters params, String address) { throw new UnsupportedOperationException("not yet written"); }
    public boolean disconnect() { throw new UnsupportedOperationException("not yet written"); }
}
