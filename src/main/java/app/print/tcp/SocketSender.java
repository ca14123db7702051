/*
 * Worker thread that owns one TCP socket to a printer host and sends queued print jobs over it.
 * Callers add PrintParameters through addTask, which wakes the thread; processQueue drains the
 * queue, turns each job into bytes according to its contentType, and sends them through sendData,
 * which opens the socket lazily. Each outcome is posted to the handler as a numbered message
 * carrying a PrintTask. A failed send calls shutdown, which clears the queue, closes the socket
 * and posts message 2 with this sender.
 */
package app.print.tcp;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import app.bitmap.codec.BitmapEncoderA;
import app.bitmap.codec.BitmapEncoderB;
import app.bitmap.codec.BitmapEncoderC;
import app.text.layout.LayoutConfig;
import app.printer.PrintEncoder;
import printer.model.PrintParameters;
import printer.model.PrintTask;
import printer.protocol.PrintProtocol;
import printer.protocol.TableRenderer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SocketSender extends Thread {
    /**
     * Every instance dials this port; connect waits at most 5000 ms.
     */
    private static int port = 10001;
    private String host = "";
    private Socket socket;
    public boolean stopped;
    /**
     * A concurrent queue, as addTask offers from the caller's thread while processQueue polls on
     * this one.
     */
    private ConcurrentLinkedQueue<PrintParameters> taskQueue = new ConcurrentLinkedQueue();
    private Handler handler;

    public SocketSender(String host, Handler handler) {
        this.host = host;
        this.handler = handler;
        taskQueue.clear();
        stopped = false;
    }

    /**
     * Reuses the open socket or dials a new one, then writes the data in the pieces splitBytes
     * returns, flushing each and pausing 500 ms after it, so send time grows with the piece count.
     */
    private boolean sendData(byte[] data, PrintTask task) {
        boolean write = false;
        try {
            PrintProtocol.logDebug("data len: " + data.length);
            // A local copy, as shutdown on another thread nulls the field.
            Socket s = socket;
            if (s == null || s.isClosed()) {
                s = socket = connect();
            }

            // This early return skips the shared failure path below, so the sender keeps running
            // and the next task tries to connect again.
            if(s == null) {
                task.setPrinterName("连接失败:" + host);
                Message.obtain(handler,-1,task).sendToTarget();
                return false;
            }

            if(s.isConnected()) {
                OutputStream outputStream = s.getOutputStream();
                List<byte[]> pieces = PrintProtocol.splitBytes(data, 512 * 1000);
                for (byte[] piece : pieces) {
                    outputStream.write(piece);
                    outputStream.flush();
                    PrintProtocol.logDebug("send len= " + piece.length);
                    try {
                        // An addTask interrupt during this pause ends it early; the new task is
                        // still taken, as processQueue polls until the queue is empty.
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                    }
                }

                write = true;
            } else {
                PrintProtocol.logDebug("socket disconnected, not write");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // A write failure posts -1 for this task and then shuts the sender down, which also
        // discards every task still queued without a message for them.
        if (!write) {
            PrintProtocol.logError("数据发送异常");
            task.setPrinterName("数据发送异常");
            Message.obtain(handler,-1,task).sendToTarget();
            shutdown();
        }

        return write;
    }

    /**
     * SO_LINGER with a timeout of 0 makes close reset the connection at once instead of draining
     * unsent data.
     */
    private Socket connect() {
        try {
            Socket s = new Socket();
            s.setReuseAddress(true);
            s.setSoLinger(true, 0);
            PrintProtocol.logDebug("start connect: " + host+ "  port:" + port);
            s.connect(new InetSocketAddress(host, port), 5000);
            // Message 7 is posted before the caller stores the returned socket in the field.
            handler.sendEmptyMessage(7);
            return s;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void closeSocket() {
        // Message 2, carrying this sender, is posted even when no socket is open.
        Message.obtain(handler, 2, this).sendToTarget();
        if (socket != null) {
            PrintProtocol.logDebug("close socket: " + host + "  :port" + port);
            try {
                socket.close();
                // The field is cleared only when close succeeds.
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls until the queue is empty, posting one message per task. contentType 100 only ensures a
     * connection and reports 0 or 1; for other types a null payload or wrong payload class reports
     * -1, a failed send has already been reported by sendData, and a sent job reports 7.
     */
    private void processQueue() {
        while (true) {
            PrintParameters param = taskQueue.poll();
            if (param == null) {
                return;
            }

            PrintProtocol.logDebug("打印任务: " + param.toString());
            PrintTask task = new PrintTask();
            task.setMessage(param.taskId);

            boolean write = false;
            if (param.contentType == 100) { //连接
                if (socket == null || socket.isClosed()) {
                    socket = connect();
                }
                if (socket != null) {
                    task.setPrinterName("连接成功");
                    Message.obtain(handler, 0, task).sendToTarget();
                } else {
                    task.setPrinterName("连接失败:" + host);
                    Message.obtain(handler,1,task).sendToTarget();
                }
                continue;
            }

            Object data = param.payload;
            if (data == null) {
                PrintProtocol.logError("WIFI: data为空");
                task.setPrinterName("data为空");
                Message.obtain(handler,-1,task).sendToTarget();
                continue;
            }

            if (param.contentType == 0) {
                if (data instanceof byte[]) {
                    // Type 0 sends the caller's raw bytes wrapped by encodeSettings.
                    byte[] byteData = PrintProtocol.encodeSettings((byte[]) data);
                    write = sendData(byteData, task);
                    if(!write) {
                        continue;
                    }
                    task.setPrinterName("发送成功");
                    Message.obtain(handler,7,task).sendToTarget();
                }else{
                    task.setPrinterName("数据类型错误");
                    Message.obtain(handler,-1,task).sendToTarget();
                }
            } else if (param.contentType == 1) {//文本类型
                if (data instanceof String) {
                    // Type 1 requires a String payload but sends the whole parameter set as raw
                    // JSON, not the string alone.
                    write = sendData(PrintProtocol.encodeData(PrintProtocol.taskToJsonRaw(param)), task);
                    if(!write) {
                        continue;
                    }
                    task.setPrinterName("发送成功");
                    Message.obtain(handler,7,task).sendToTarget();
                }else{
                    task.setPrinterName("数据类型错误");
                    Message.obtain(handler,-1,task).sendToTarget();
                }
            } else if (param.contentType == 2) {
                // Type 2 has no payload class check; any non-null payload is sent as JSON built
                // from the parameters.
                String json = PrintProtocol.taskToJson(param);
                PrintProtocol.logDebug("send json= " + json);
                write = sendData(PrintProtocol.encodeText(json), task);
                if(!write) {
                    continue;
                }
                task.setPrinterName("发送成功");
                Message.obtain(handler,7,task).sendToTarget();
            } else if (param.contentType == 3) {

                if (data instanceof LayoutConfig) {
                    // Each page is framed by pageStart(paperHeight) and pageEnd and appended, so
                    // three pages give start, p1, end, start, p2, end, start, p3, end, which is
                    // then wrapped once by encodeSettings.
                    List<byte[]> pages = TableRenderer.toPageBytes((LayoutConfig) data, param.paperWidth, param.paperHeight);
                    byte[] content = new byte[0];
                    for (byte[] page : pages) {
                        PrintProtocol.logDebug("bytes: " + page.length);
                        content = PrintProtocol.mergeBytes(content,
                                PrintProtocol.mergeBytes(PrintProtocol.concatBytes(PrintEncoder.pageStart(param.paperHeight), page), PrintEncoder.pageEnd()));
                    }
                    write = sendData(PrintProtocol.encodeSettings(content), task);
                    if(!write) {
                        continue;
                    }
                    task.setPrinterName("发送成功");
                    Message.obtain(handler,7,task).sendToTarget();
                }else{
                    task.setPrinterName("数据类型错误");
                    Message.obtain(handler,-1,task).sendToTarget();
                }

            } else if (param.contentType == 4) { //图片
                if (data instanceof Bitmap) {
                    Bitmap bmp = (Bitmap) data;
                    byte[] imgBytes;
                    // printType picks the encoder; the stream type prepares the bitmap first, and
                    // any type other than command or stream uses the third encoder.
                    if(param.printType == PrintParameters.TYPE_COMMAND){
                        imgBytes = new BitmapEncoderB().encode(bmp);
                    } else if(param.printType == PrintParameters.TYPE_STREAM){
                        imgBytes = new BitmapEncoderA().encode(PrintEncoder.prepareBitmap(bmp));
                    } else {
                        imgBytes = new BitmapEncoderC().encode(bmp);
                    }
                    // Page start and end markers are added only for a positive paperHeight; 0 or
                    // less sends the encoded image alone.
                    if(param.paperHeight > 0){
                        imgBytes = PrintProtocol.mergeBytes(PrintProtocol.concatBytes(PrintEncoder.pageStart(param.paperHeight),imgBytes),PrintEncoder.pageEnd());
                    }

                    write = sendData(PrintProtocol.encodeSettings(imgBytes), task);
                    if(!write) {
                        continue;
                    }
                    task.setPrinterName("发送成功");
                    Message.obtain(handler,7,task).sendToTarget();
                }else{
                    task.setPrinterName("数据类型错误");
                    Message.obtain(handler,-1,task).sendToTarget();
                }

            } else if (param.contentType == 5) { //图片
                if (data instanceof Bitmap) {
                    Bitmap bmp = (Bitmap) data;

                    // Type 5 sends encodeImage's output as it is, with no encodeSettings wrapping.
                    write = sendData(PrintProtocol.encodeImage(bmp), task);
                    if(!write) {
                        continue;
                    }
                    task.setPrinterName("发送成功");
                    Message.obtain(handler,7,task).sendToTarget();
                }else{
                    task.setPrinterName("数据类型错误");
                    Message.obtain(handler,-1,task).sendToTarget();
                }

            } else {
                task.setPrinterName("不支持的打印类型");
                Message.obtain(handler,-1,task).sendToTarget();
            }
        }
    }

    /**
     * Called on this thread from sendData and on the main thread from TcpPrinter.disconnect; the
     * interrupt ends the idle sleep so run can see stopped.
     */
    public void shutdown() {
        PrintProtocol.logError("stop Tcp Send");
        stopped = true;
        taskQueue.clear();
        closeSocket();
        this.interrupt();
    }

    /**
     * Tasks offered after shutdown are dropped silently; the interrupt ends the 10-second wait so
     * the task is sent without delay.
     */
    public synchronized void addTask(PrintParameters param) {
        if (stopped)
            return;
        taskQueue.offer(param);
        this.interrupt();
    }

    public boolean isConnected(){
        // Socket.isConnected stays true once a connection was made, even after close, so this
        // mostly reflects whether a socket is still held.
        return socket != null && socket.isConnected();
    }

    public Socket getSocket(){
        return socket;
    }

    @Override
    public void run() {
        // Between drains the thread sleeps up to 10 seconds; interrupts from addTask and shutdown
        // cut that short.
        while (!stopped) {
            processQueue();
            try {
                sleep(10000);
            } catch (Exception e) {
            }
        }

        stopped = true;
    }
}
