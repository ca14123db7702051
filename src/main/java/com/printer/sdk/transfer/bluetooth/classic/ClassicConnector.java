package com.printer.sdk.transfer.bluetooth.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.UUID;

import app.printer.bluetooth.BluetoothPrintThread;
import app.transfer.Connector;
import printer.model.PrintBean;
import printer.model.PrintListener;
import printer.model.PrintParameters;
import printer.protocol.PrintProtocol;

/**
 * Singleton classic Bluetooth connector. One RFCOMM socket and one BluetoothPrintThread at a time:
 * connect to another address closes the previous one. Prints are queued on the thread at once and
 * run when the socket has connected.
 */
public class ClassicConnector implements Connector {
    /** Serial port profile. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static ClassicConnector instance;

    /**
     * Runs on the main looper: what 7 is a print result (PrintBean), what 2 a socket that failed
     * to connect or a thread that ended on an error.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 7) {
                PrintBean bean = (PrintBean) msg.obj;
                if (callback != null) {
                    callback.onStatus(bean.state, bean.taskId, bean.message);
                }
            } else if (msg.what == 2) {
                PrintProtocol.logError("classic dis connected");
                disconnect();
                if (callback != null) {
                    callback.onStatus(-1, taskId, "连接失败");
                }
            }
        }
    };

    private PrintListener callback;
    private BluetoothSocket socket;
    private BluetoothPrintThread printThread;
    private String address;
    /** The last print asked for; a what 2 is reported against it. */
    private String taskId;

    private ClassicConnector() {
    }

    public static synchronized ClassicConnector getInstance(Context context) {
        if (instance == null) {
            instance = new ClassicConnector();
        }
        return instance;
    }

    @Override
    public void setCallback(PrintListener listener) {
        this.callback = listener;
    }

    @Override
    public synchronized boolean connect(PrintParameters params, String address) {
        PrintProtocol.logDebug("classic send: " + params.toString());
        taskId = params.taskId;
        if (printThread == null || printThread.stopped || !address.equals(this.address)) {
            disconnect();
            this.address = address;
            try {
                socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                        .createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(2);
                return false;
            }
            printThread = new BluetoothPrintThread(socket, handler);
            open(socket, printThread);
        }
        // The thread takes tasks before it starts.
        printThread.enqueue(params);
        return true;
    }

    /** Connects off the main thread, since connect blocks until the printer answers. */
    private void open(final BluetoothSocket socket, final BluetoothPrintThread thread) {
        new Thread() {
            @Override
            public void run() {
                try {
                    socket.connect();
                    thread.start();
                } catch (IOException e) {
                    PrintProtocol.logError("classic connect failed: " + e.getMessage());
                    // A thread cancelled by disconnect meanwhile has nothing to report.
                    if (!thread.stopped) {
                        handler.sendEmptyMessage(2);
                    }
                }
            }
        }.start();
    }

    @Override
    public synchronized boolean disconnect() {
        address = null;
        if (printThread != null) {
            printThread.cancel();
            printThread = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        return true;
    }
}
