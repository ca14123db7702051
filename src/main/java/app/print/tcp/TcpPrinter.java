/*
 * Single shared printer connection that queues print jobs for one TCP host at a time. connect
 * counts a pending task, makes sure a running SocketSender exists for the requested host, and
 * hands it the job; replies come back on a PrinterHandler bound to the main looper, which reads
 * and changes the package fields here (callback, lastResult, printing, taskCount) and calls
 * startReader and disconnect. disconnect stops the reader, zeroes the count and shuts down the
 * sender.
 */
package app.print.tcp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.transfer.Connector;
import printer.model.PrintListener;
import printer.model.PrintParameters;
import printer.model.PrintTask;
import printer.protocol.PrintProtocol;

public class TcpPrinter implements Connector {
    private static TcpPrinter instance;
    private String host = "";
    /**
     * Static and created once, so every sender and reader posts to the same main-looper handler
     * bound to the first instance.
     */
    private static PrinterHandler mainHandler;

    SocketReader receiver;
    SocketSender sender;

    PrintListener callback;
    PrintTask lastResult;
    boolean printing = false;
    /**
     * Raised by connect for each job, lowered by PrinterHandler for each reply, and reset to 0 by
     * disconnect.
     */
    volatile int taskCount = 0;

    private TcpPrinter(Context context) {
        context.getApplicationContext();
    }

    public static TcpPrinter getInstance(Context context) {
        if(instance == null){
            instance = new TcpPrinter(context);
        }

        return instance;
    }

    private boolean connectTo(String host) {
        // A sender stopped after a failed send is replaced rather than reused.
        if(sender == null || sender.stopped) {
            sender = new SocketSender(host,createHandler());
            sender.start();
        }
        return true;
    }

    private Handler createHandler() {
        synchronized (TcpPrinter.class) {
            if (mainHandler == null) {
                mainHandler = new PrinterHandler(this, Looper.getMainLooper());
            }
        }

        return mainHandler;
    }

    @Override
    public void setCallback(PrintListener listener) {
        this.callback = listener;
    }

    @Override
    public boolean connect(PrintParameters param, String host) {
        PrintProtocol.logDebug("send: " + param.toString());
        // After a failure the handler leaves the count at -1, so the next job starts from 1
        // instead of 0.
        if(taskCount < 0){
            taskCount = 1;
        }else{
            taskCount++;
        }

        // A different host tears down the current sender and reader before a new sender is started
        // for it.
        if(host.equals(this.host)){
            if(!isConnected()){
                connectTo(this.host);
            }
        } else {
            disconnect();
            this.host = host;
            connectTo(host);
        }

        sender.addTask(param);
        PrintProtocol.logError("task count: " + taskCount);
        // The result is always false; outcomes arrive only through the callback.
        return false;
    }

    @Override
    public boolean disconnect() {
        PrintProtocol.logDebug("tcp close connect " + taskCount);
        // Stopping the reader first clears its running flag, so its exit posts no -1 message.
        stopReader();
        taskCount = 0;
        if(sender != null){
            sender.shutdown();
        }
        // Clearing the field makes the close message from this shutdown fail PrinterHandler's
        // sender match.
        sender = null;
        return true;
    }

    public void startReader(boolean stop){
        if (isConnected()) {
            // Only one live reader exists; it reads from the sender's socket as held at this
            // moment.
            if (receiver == null || receiver.stopped) {
                receiver = new SocketReader(sender.getSocket(), createHandler());
                receiver.start();
            }
        }
    }

    /** A new host drops the connection to the old one, so the next connect dials the new host. */
    public void setHost(String host) {
        if(!host.equals(this.host)) {
            disconnect();
        }
        this.host = host;
    }

    public void onStatus(String obj) {

    }

    public boolean isConnected() {
        return sender != null && sender.isConnected();
    }

    public void stopReader() {
        if (receiver != null) {
            receiver.shutdown();
            receiver = null;
        }
    }
}
