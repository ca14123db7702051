/*
 * Single entry point for device discovery and printing over BLE, classic Bluetooth or Wi-Fi.
 * startScan picks or builds a Transport, resets the shared result list and arms a timeout on a
 * main-looper handler; each transport gets that handler, whose MainHandler dedupes PrintTask
 * messages into pendingResults, and the timeout or cancel(true) hands the list to the listener.
 * print picks a Connector by transport type, disconnects one of another kind and connects.
 * Connectors and transports are created on first use and then reused.
 */
package app.transfer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import printer.model.PrintListener;
import printer.model.PrintParameters;
import printer.model.PrintTask;
import printer.model.PrintTaskListener;
import printer.model.TransportType;
import com.printer.sdk.transfer.bluetooth.ble.BleConnector;
import app.printer.ble.BleManager;
import com.printer.sdk.transfer.bluetooth.classic.ClassicConnector;
import com.printer.sdk.transfer.bluetooth.classic.ClassicTransport;
import app.net.udp.UdpDiscovery;
import app.print.tcp.TcpPrinter;

import java.util.ArrayList;
import java.util.List;

public class PrintManager {
    private static PrintManager instance;
    /**
     * Static and made once, so it keeps the PrintManager passed on first creation as its owner.
     */
    private static MainHandler handler;
    private BleManager bleTransport;
    private CompositeTransport compositeTransport;
    private Connector connector;
    private BleConnector bleConnector;
    private ClassicConnector classicConnector;
    private ClassicTransport classicTransport;
    private TcpPrinter wifiConnector;
    private UdpDiscovery wifiTransport;
    /**
     * Package-private so MainHandler and TimeoutTask can read the listener, active transport and
     * results directly.
     */
    PrintTaskListener listener;
    Transport transport;
    /**
     * Holds one entry per address and transport pair during a scan; cleared by each startScan and
     * passed as this same list to onTaskList.
     */
    List<PrintTask> pendingResults = new ArrayList();
    Runnable timeoutTask = new TimeoutTask(this);

    private PrintManager() {
    }

    public static PrintManager getInstance() {
        if (instance == null) {
            synchronized (PrintManager.class) {
                if (instance == null) {
                    instance = new PrintManager();
                }
            }
        }
        return instance;
    }

    /**
     * Linear search matching on an equal address and the identical transport type.
     */
    final boolean isDuplicate(PrintTask printTask) {
        for (PrintTask item : this.pendingResults) {
            if (item.getAddress().equals(printTask.getAddress()) && item.getTransport() == printTask.getTransport()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creation is guarded by a lock on the ClassicConnector class object, and the handler always
     * runs on the main looper.
     */
    private Handler getHandler() {
        synchronized (ClassicConnector.class) {
            if (handler == null) {
                handler = new MainHandler(this, Looper.getMainLooper());
            }
        }
        return handler;
    }

    /**
     * @param connectParameters 打印参数
     * @param printListener     打印回调
     */
    public synchronized void print(Context context, PrintTask task, PrintParameters connectParameters, PrintListener printListener) {
        // Reported with an empty task id, since the id comes from the missing parameters.
        if (connectParameters == null) {
            printListener.onStatus(-1, "", "打印参数不能为空");
            return;
        }

        if (task == null || TextUtils.isEmpty(task.getAddress())) {
            printListener.onStatus(-1, connectParameters.taskId, "设备地址不正确");
            return;
        }

        // Stops any scan in progress and its timeout without notifying the listener.
        cancel(false);
        if (task.getTransport() == TransportType.TRANS_WIFI) {
            if (this.wifiConnector == null) {
                this.wifiConnector = TcpPrinter.getInstance(context);
            }
            // A previous connector of another kind is disconnected before switching; one of the
            // same kind is the object held in this field and is reused as is.
            if (!(this.connector == null || (this.connector instanceof TcpPrinter))) {
                this.connector.disconnect();
            }
            this.wifiConnector.setHost(task.getAddress());
            this.wifiConnector.onStatus(task.getTaskId());
            this.connector = this.wifiConnector;
        } else if (task.getTransport() == TransportType.TRANS_BLE) {
            if (this.bleConnector == null) {
                this.bleConnector = BleConnector.getInstance(context);
            }
            if (!(this.connector == null || (this.connector instanceof BleConnector))) {
                this.connector.disconnect();
            }
            this.connector = this.bleConnector;
        } else if (task.getTransport() == TransportType.TRANS_CLASSIC) {
            if (this.classicConnector == null) {
                this.classicConnector = ClassicConnector.getInstance(context);
            }
            if (!(this.connector == null || (this.connector instanceof ClassicConnector))) {
                this.connector.disconnect();
            }
            this.connector = this.classicConnector;
        }
        // For a transport type outside these three, the connector chosen by an earlier call is
        // reused.
        this.connector.setCallback(printListener);
        // The boolean from connect is not used.
        this.connector.connect(connectParameters, task.getAddress());
    }

    /**
     * Removes a pending timeout and stops the active transport; with notifyListener true the
     * listener gets the results gathered so far.
     */
    public synchronized void cancel(boolean notifyListener) {
        getHandler().removeCallbacks(this.timeoutTask);
        if (this.transport != null) {
            this.transport.stop();
        }
        if (notifyListener && this.listener != null) {
            this.listener.onTaskList(this.pendingResults);
        }
    }

    /**
     * Reports only the BLE connector's state, creating it if needed.
     */
    public boolean isAvailable(Context context) {
        if (this.bleConnector == null) {
            this.bleConnector = BleConnector.getInstance(context);
        }
        return this.bleConnector.isConnected();
    }

    public synchronized boolean startScan(Context context, int timeout, TransportType transportType, PrintTaskListener printTaskListener) {
        // Timeouts under 2000 ms become 4000: 1500 gives 4000, while 2000 is kept.
        if (timeout < 2000) {
            timeout = 4000;
        }
        if (this.transport != null) {
            this.transport.stop();
        }
        this.listener = printTaskListener;
        cancel(false);
        // Clearing here keeps results of an earlier scan out of the new scan's duplicate check.
        this.pendingResults.clear();
        // Armed before the transport starts, so the scan ends after timeout ms unless cancel or a
        // new scan removes it, even if start fails.
        getHandler().postDelayed(this.timeoutTask, (long) timeout);
        this.listener.onCleared();
        if (transportType == TransportType.TRANS_BLE) {
            if (this.bleTransport == null) {
                this.bleTransport = new BleManager(getHandler());
            }
            this.transport = this.bleTransport;
        } else if (transportType == TransportType.TRANS_CLASSIC) {
            if (this.classicTransport == null) {
                this.classicTransport = new ClassicTransport(context, getHandler());
            }
            this.transport = this.classicTransport;
        } else if (transportType == TransportType.TRANS_WIFI) {
            if (this.wifiTransport == null) {
                this.wifiTransport = new UdpDiscovery(getHandler());
            }
            this.transport = this.wifiTransport;
        } else {
            // Any other type, including null, scans all three; the composite is built once and
            // shares the instances used by single-type scans.
            if (this.compositeTransport == null) {
                if (this.bleTransport == null) {
                    this.bleTransport = new BleManager(getHandler());
                }
                if (this.wifiTransport == null) {
                    this.wifiTransport = new UdpDiscovery(getHandler());
                }
                if (this.classicTransport == null) {
                    this.classicTransport = new ClassicTransport(context, getHandler());
                }
                this.compositeTransport = new CompositeTransport(this.bleTransport, this.wifiTransport, this.classicTransport);
            }
            this.transport = this.compositeTransport;
        }
        // Returns what the chosen transport's start reports; the composite always reports true.
        return this.transport.start(timeout);
    }
}
