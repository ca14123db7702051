/*
 * Discovery runs through a broadcast receiver: start registers it once for ACTION_FOUND and then
 * starts the adapter's discovery, the receiver filters each found device by name and posts it, and
 * stop cancels the discovery and unregisters the receiver. Calls come from any thread, so start
 * and stop are synchronized on the transport.
 */
package com.printer.sdk.transfer.bluetooth.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.transfer.Transport;
import printer.model.PrintTask;
import printer.model.TransportType;
import printer.protocol.PrintProtocol;

/**
 * Classic Bluetooth discovery. Each device found whose name passes the same filter as the BLE
 * scan is posted to handler as a what 4 PrintTask; the timeout is not used here.
 */
public class ClassicTransport implements Transport {
    private final Context context;
    private final Handler handler;
    /**
     * Keeps the receiver from being registered twice or unregistered while not registered, which
     * Android rejects with an exception.
     */
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) return;
            String name = device.getName();
            if (TextUtils.isEmpty(name)) return;
            // Names shorter than five characters are dropped even when they hold a dash: "A-12"
            // fails here, while "AB-12" passes both checks.
            if (name.length() < 5) return;
            if (!name.contains("-")) return;//名称不包含-的过滤
            PrintProtocol.logDebug("classic search device: " + name);
            PrintTask printerDevice = new PrintTask();
            printerDevice.setTransport(TransportType.TRANS_CLASSIC);
            printerDevice.setAddress(device.getAddress());
            // The device name travels in the task id field, with the address kept separately for
            // connecting.
            printerDevice.setTaskId(name);
            Message.obtain(handler, 4, printerDevice).sendToTarget();
        }
    };

    public ClassicTransport(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public synchronized void stop() {
        // A stop before any start, or a second stop, returns here and does nothing.
        if (!registered) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        context.unregisterReceiver(receiver);
        registered = false;
    }

    @Override
    public synchronized boolean start(int timeoutMillis) {
        // With no adapter, or Bluetooth off, start returns false before any receiver is
        // registered.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return false;
        // A later start reuses the registered receiver and only restarts discovery.
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            registered = true;
        }
        // The result is the adapter's own answer on whether discovery began.
        return adapter.startDiscovery();
    }
}
