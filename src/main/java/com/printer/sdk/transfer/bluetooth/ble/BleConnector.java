package com.printer.sdk.transfer.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import app.printer.ble.BlePrintThread;
import app.printer.ble.PrintTask;
import app.transfer.Connector;
import printer.model.PrintBean;
import printer.model.PrintListener;
import printer.model.PrintParameters;
import printer.protocol.PrintProtocol;

/**
 * Singleton BLE connector. One GATT connection and one BlePrintThread at a time: connect to
 * another address closes the previous one. Prints asked for while connecting wait in pending
 * until the services are found and the MTU is settled.
 */
public class BleConnector implements Connector {
    /** The MTU asked for; the write chunk is the MTU granted less the 3-byte write header. */
    private static final int MTU = 512;
    private static BleConnector instance;
    private final Context context;

    /**
     * Runs on the main looper: what 7 is a print result (PrintBean), what 3 bytes the printer
     * notified.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (callback == null) return;
            if (msg.what == 7) {
                PrintBean bean = (PrintBean) msg.obj;
                callback.onStatus(bean.state, bean.taskId, bean.message);
            } else if (msg.what == 3) {
                callback.onData(0, (byte[]) msg.obj);
            }
        }
    };

    /** GATT callbacks come on a binder thread; each one works under this connector's lock. */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                fail(gatt, "连接失败");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            servicesFound(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mtuSettled(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Below API 33 the value is only on the characteristic.
            Message.obtain(handler, 3, characteristic.getValue()).sendToTarget();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            Message.obtain(handler, 3, value).sendToTarget();
        }
    };

    private PrintListener callback;
    private BluetoothGatt gatt;
    private String address;
    private BlePrintThread printThread;
    private boolean ready = false;
    private final List<PrintParameters> pending = new ArrayList<>();
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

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

    @Override
    public void setCallback(PrintListener listener) {
        this.callback = listener;
    }

    @Override
    public synchronized boolean connect(PrintParameters params, String address) {
        PrintProtocol.logDebug("ble send: " + params.toString());
        if (address.equals(this.address)) {
            if (ready) {
                printThread.enqueue(newTask(writeCharacteristic, params));
            } else {
                pending.add(params);
            }
            return true;
        }
        disconnect();
        this.address = address;
        pending.add(params);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // A dual-mode printer is reached over LE, not BR/EDR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
        return true;
    }

    @Override
    public synchronized boolean disconnect() {
        // address is cleared first, so the callback of this close is taken as stale.
        address = null;
        ready = false;
        pending.clear();
        if (printThread != null) {
            printThread.cancel();
            printThread = null;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        return true;
    }

    /** Callbacks of a connection other than the current one are ignored. */
    private boolean isCurrent(BluetoothGatt gatt) {
        return gatt.getDevice().getAddress().equals(address);
    }

    private synchronized void servicesFound(BluetoothGatt gatt, int status) {
        if (!isCurrent(gatt)) return;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        // The first characteristic written without response takes the print data, the first
        // that notifies carries the printer's answers.
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if (writeCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    writeCharacteristic = characteristic;
                }
                if (notifyCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    notifyCharacteristic = characteristic;
                }
            }
        }
        if (status != BluetoothGatt.GATT_SUCCESS || writeCharacteristic == null) {
            fail(gatt, "未找到打印服务");
            return;
        }
        printThread = new BlePrintThread(gatt, handler);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !gatt.requestMtu(MTU)) {
            flush();
        }
    }

    private synchronized void mtuSettled(BluetoothGatt gatt, int mtu, int status) {
        if (!isCurrent(gatt) || printThread == null || ready) return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            printThread.setChunkSize(mtu - 3);
        }
        flush();
    }

    /** Enables the printer's notifications, then hands the waiting prints to the thread. */
    private void flush() {
        ready = true;
        if (notifyCharacteristic != null) {
            PrintTask notifyTask = newTask(notifyCharacteristic, new PrintParameters());
            notifyTask.type = 1;
            notifyTask.notify = true;
            printThread.enqueue(notifyTask);
        }
        for (PrintParameters params : pending) {
            printThread.enqueue(newTask(writeCharacteristic, params));
        }
        pending.clear();
    }

    /** Reports every waiting print as failed and closes the connection. */
    private synchronized void fail(BluetoothGatt gatt, String message) {
        if (!isCurrent(gatt)) return;
        PrintProtocol.logError("ble connect failed: " + message);
        for (PrintParameters params : pending) {
            PrintBean bean = new PrintBean();
            bean.state = -1;
            bean.taskId = params.taskId;
            bean.message = message;
            Message.obtain(handler, 7, bean).sendToTarget();
        }
        disconnect();
    }

    private PrintTask newTask(BluetoothGattCharacteristic characteristic, PrintParameters params) {
        return new PrintTask(characteristic.getService().getUuid().toString(),
                characteristic.getUuid().toString(), address, params);
    }
}
