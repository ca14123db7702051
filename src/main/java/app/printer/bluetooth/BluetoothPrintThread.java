/*
 * Sends print jobs over a Bluetooth socket from a single worker thread. Callers enqueue
 * PrintParameters from any thread; run repeatedly drains the queue and waits on lock when it is
 * empty. Each task is turned into bytes according to its content type. Density decides the last
 * steps: encrypted when 1 or below, also wrapped at exactly 1. The bytes are split into packets,
 * written once per copy, and the outcome is posted to the handler as message 7. cancel clears the
 * queue and wakes the worker so it exits; an exception ends the thread and posts message 2.
 */
package app.printer.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import app.bitmap.codec.BitmapEncoderA;
import app.bitmap.codec.BitmapEncoderB;
import app.bitmap.codec.BitmapEncoderC;
import app.text.layout.LayoutConfig;
import app.printer.PrintEncoder;
import printer.model.PrintBean;
import printer.model.PrintParameters;
import printer.protocol.PrintProtocol;
import printer.protocol.TableRenderer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

// 蓝牙打印线程
public class BluetoothPrintThread extends Thread {
    /** 打印任务队列 **/
    private ConcurrentLinkedQueue<PrintParameters> printQueue = new ConcurrentLinkedQueue<>();

    /** 蓝牙连接 **/
    private BluetoothSocket socket;

    /** Handler 用于回调 **/
    private Handler handler;

    /** 是否正在打印 **/
    private volatile boolean isPrinting = false;

    /** 线程是否被停止 **/
    public boolean stopped;

    /** 线程是否正常运行 **/
    public boolean running = true;

    /** 用于线程唤醒   -  线程暂停 的控制 **/
    private final Object lock;

    /**
     * 构造函数
     * @param socket 蓝牙读写句柄
     * @param handler 打印结果回调
     */
    public BluetoothPrintThread(BluetoothSocket socket, Handler handler) {
        this.handler = handler;
        this.socket = socket;
        printQueue.clear();
        stopped = false;
        // The lock pairs awaitWork's wait with notifyWorker's notifyAll.
        lock = new Object();
    }


    /**
     * 蓝牙socket读写
     * @param data 待写入的数据
     * @return boolean 操作是否成功
     * @throws IOException 当读写异常时，抛到上一级处理
     */
    private boolean writeBytes(byte[] data) throws IOException {
        // A failure to get the stream becomes a false return. A failure in write or flush
        // propagates and ends the thread through run's catch.
        OutputStream os = null;

        try {
            os = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (os == null) {
            return false;
        }

        os.write(data);
        os.flush();

        PrintProtocol.logDebug("bt socket write " + data.length + " bytes");

        return true;
    }



    /**
     * 将字节数据分包发送
     * @param data 字节数据
     * @param printType 打印类型，为 2 时使用较大的分包
     * @param copies 发送份数
     * @return boolean 操作是否成功
     * @throws IOException 当读写异常时，抛到上一级处理
     */
    private boolean sendPackets(byte[] data, int printType,int copies) throws IOException {
        data = null == data ? new byte[0] : data;
        // The split size is 512000 bytes (500 * 1024) for image jobs and 102400 (100 * 1024) for
        // all others.
        List<byte[]> packets = PrintProtocol.splitBytes(data, printType == PrintParameters.TYPE_IMAGE ? 500 * 1024 : 100 * 1024);

        // Each copy resends every packet; a copies value of 0 or less sends nothing and still
        // returns true.
        for (int i = 0; i < copies/*复印份数 */; ++i) {
            for (byte[] packet : packets) {
                if (writeBytes(packet)) {
                    try {
                        // Pauses 50 ms after each packet; for example, 3 packets and 2 copies give
                        // 6 writes and 300 ms of sleep.
                        Thread.sleep(50);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Stops at the first failed write, leaving the current copy partly sent.
                    return false;
                }
            }
            PrintProtocol.logError("CLASSIC>>>>第" + (i + 1) + "份发送完成");
        }

        return true;
    }


    /**
     * 唤醒线程
     */
    private void notifyWorker() {
        // notifyAll must be called while holding the lock; this wakes a worker blocked in
        // awaitWork.
        synchronized (lock) {
            lock.notifyAll();
        }
    }


    /**
     * 打印任务执行
     * @param task 打印任务
     * @throws IOException 当读写异常时，抛到上一级处理
     */
    private void executePrint(PrintParameters task) throws IOException {
        PrintProtocol.logDebug("蓝牙打印任务: " + task.toString());
        boolean res = false;
        PrintBean retUnit = new PrintBean();
        String errMsg;
        // The result carries the task id so the receiver of message 7 can match it to its request.
        retUnit.taskId = task.taskId;


        // 数据为空，不打印，
        if (null == task.payload) {
            // A null payload sends nothing and leaves isPrinting unchanged.
            retUnit.state = -1;
            errMsg = "打印失败：data为空";

        }else {
            // Once set, enqueue skips its notify because drainQueue will still poll new tasks; it
            // is reset only after the queue is empty.
            isPrinting = true;
            int contentType = task.contentType;

            if (contentType == 0) { // 字节数组
                if (task.payload instanceof byte[]) {
                    byte[] data = (byte[]) task.payload;
                    // Density 0 gives encrypted bytes, density 1 gives encrypted then wrapped
                    // bytes, and density 2 or more sends the array unchanged.
                    if (task.density <= 1) {
                        // density 不大于 1 时加密，等于 1 时再包装
                        data = PrintEncoder.encrypt(PrintEncoder.KEY, data);

                        if (task.density == 1){

                            data = PrintEncoder.wrap(data);
                        }

                    }

                    res = sendPackets(data, task.printType, task.copies);

                } else {
                    // A wrong payload type leaves res false, so a failure result is still posted.
                    PrintProtocol.logError("CLASSIC: data数据类型错误");
                }




            } else if (contentType == 1) { // 输出流
                if (task.payload instanceof String) {
                    String stream = (String) task.payload;
                    byte[] data;

                    // Density 1 or below encodes with CHARSET_TEXT; higher densities use toBytes.
                    if (task.density <= 1) {
                        // Density 1 or below uses CHARSET_TEXT encoding here instead of encryption.
                        data = PrintEncoder.encodeString(PrintEncoder.CHARSET_TEXT, stream);
                        if (task.density == 1){

                            data = PrintEncoder.wrap(data);
                        }

                    } else {
                        data = PrintEncoder.toBytes(stream);
                    }

                    res = sendPackets(data, task.printType, task.copies);


                } else {
                    PrintProtocol.logError("CLASSIC: data数据类型错误");
                }





            } else if (contentType == 3) { // 表格模式
                if (task.payload instanceof LayoutConfig) {
                    LayoutConfig table = (LayoutConfig) task.payload;
                    // Each rendered page is framed by pageStart(paperHeight) and pageEnd and sent
                    // on its own, with all copies of a page sent before the next page. For
                    // example, 3 pages with 2 copies send page 1 twice, then page 2 twice, then
                    // page 3 twice.
                    List<byte[]> dataList = TableRenderer.toPageBytes(table, task.paperWidth, task.paperHeight);

                    for (byte[] data : dataList) {
                        byte[] measureBytes = PrintProtocol.concatBytes(PrintEncoder.pageStart(task.paperHeight), data);
                        measureBytes = PrintProtocol.mergeBytes(measureBytes, PrintEncoder.pageEnd());

                        if (task.density <= 1) {
                            // 表格打印
                            measureBytes = PrintEncoder.encrypt(PrintEncoder.KEY, measureBytes);
                            if (task.density == 1){

                                measureBytes = PrintEncoder.wrap(measureBytes);
                            }

                        }

                        res = sendPackets(measureBytes, task.printType, task.copies);


                        // A failed page stops the remaining pages; res therefore reflects the last
                        // page attempted.
                        if (!res) {
                            PrintProtocol.logError("CLASSIC: 发送失败");
                            break;
                        }
                    }
                } else {
                    PrintProtocol.logError("CLASSIC: data数据类型错误");
                }





            } else if (contentType == 2) { // 字符串, 指令模式
                if (task.payload instanceof String) {
                    String com = (String) task.payload;
                    byte[] data;
                    // Uses CHARSET_COMMAND, whereas the stream branch uses CHARSET_TEXT.
                    if (task.density <= 1) {
                        // 指令模式打印B模式汉字编码
                        data = PrintEncoder.encodeString(PrintEncoder.CHARSET_COMMAND, com);
                        if (task.density == 1){

                            data = PrintEncoder.wrap(data);
                        }

                    } else {
                        data = PrintEncoder.toBytes(com);
                    }

                    res = sendPackets(data, task.printType, task.copies);

                } else {
                    PrintProtocol.logError("CLASSIC: data数据类型错误");
                }




            } else if (contentType != 4 && contentType != 5) { // 其它类型
                // Only types 4 and 5 get past this branch.
                PrintProtocol.logError("CLASSIC: 不支持的打印类型");
                res = false;

            } else if (contentType == 4 && task.payload instanceof Bitmap) { // 图片
                // 预处理
                Bitmap src = (Bitmap) task.payload;
                Bitmap gray = PrintProtocol.toGrayscale(src);
                byte[] data;

                // 图片编码
                int printType = task.printType;
                if (printType == PrintParameters.TYPE_COMMAND) {
                    data = new BitmapEncoderB().encode(gray);
                } else if (printType == PrintParameters.TYPE_STREAM) {
                    data = new BitmapEncoderA().encode(PrintEncoder.prepareBitmap(gray));
                } else {
                    data = new BitmapEncoderC().encode(gray);
                }

                // 添加指令
                if (task.paperHeight > 0) {
                    // Page framing is added only when a positive paper height is given.
                    byte[] measureBytes = PrintProtocol.concatBytes(PrintEncoder.pageStart(task.paperHeight), data);
                    data = PrintProtocol.mergeBytes(measureBytes, PrintEncoder.pageEnd());
                }

                if (task.density <= 1) {
                    // Encryption is applied after framing, so the page commands are encrypted too.
                    data = PrintEncoder.encrypt(PrintEncoder.KEY, data);

                    if (task.density == 1){

                        data = PrintEncoder.wrap(data);
                    }

                }

                res = sendPackets(data, task.printType, task.copies);


            } else if (contentType == 5) { // 图片
                if (task.payload instanceof Bitmap) {
                    // 预处理
                    Bitmap src = (Bitmap) task.payload;

                    byte[] data;
                    // At density 1 or below, type 5 encodes the original bitmap with encodeBitmap,
                    // with no grayscale step and no page framing. Above 1 it uses the type 4
                    // pipeline without encryption.
                    if (task.density <= 1){
                        data = PrintEncoder.encodeBitmap(PrintEncoder.BITMAP_MODE, src);
                        if (task.density == 1){

                            data = PrintEncoder.wrap(data);
                        }


                    }else {

                        Bitmap gray = PrintProtocol.toGrayscale(src);
                        // 图片编码
                        int printType = task.printType;
                        if (printType == PrintParameters.TYPE_COMMAND) {
                            data = new BitmapEncoderB().encode(gray);
                        } else if (printType == PrintParameters.TYPE_STREAM) {
                            data = new BitmapEncoderA().encode(PrintEncoder.prepareBitmap(gray));
                        } else {
                            data = new BitmapEncoderC().encode(gray);
                        }

                        // 添加指令
                        if (task.paperHeight > 0) {
                            byte[] measureBytes = PrintProtocol.concatBytes(PrintEncoder.pageStart(task.paperHeight), data);
                            data = PrintProtocol.mergeBytes(measureBytes, PrintEncoder.pageEnd());
                        }
                    }

                    res = sendPackets(data, task.printType, task.copies);

                } else {
                    // A non-Bitmap payload here fails without a log entry.
                    res = false;
                }


            } else {
                // This branch is reached by type 4 with a non-Bitmap payload.
                PrintProtocol.logError("CLASSIC: data数据类型错误");
                res = false;
            }

            if (res) {
                retUnit.state = 0;
                errMsg = "打印成功";

            } else {
                retUnit.state = -1;
                errMsg = "打印失败";
            }

        }

        // 回调 Handler
        retUnit.message = errMsg;
        // Posted for every task that finishes without an exception, including failures. A task
        // whose write threw gets no message 7.
        Message.obtain(handler, 7, retUnit).sendToTarget();
    }


    /**
     * 暂停线程
     */
    private void awaitWork() {
        synchronized (lock) {
            try {
                PrintProtocol.logDebug("pauseThread");
                // Returns on notifyWorker or on an interrupt, which is swallowed. Either way the
                // run loop drains the queue again. The queue and stopped are checked under the
                // lock, so an enqueue or cancel just before the wait is not lost.
                if (printQueue.isEmpty() && !stopped) lock.wait();
            } catch (InterruptedException e) {
            }
        }
    }



    /**
     * 获取缓存队列中的打印任务
     * @throws IOException 当读写异常时，抛到上一级处理
     */
    private void drainQueue() throws IOException {
        PrintParameters task;
        // If executePrint throws, the remaining tasks stay queued and isPrinting stays true.
        while ((task = printQueue.poll()) != null){
            executePrint(task);
        }
        // Set only after poll returns null, so tasks added during printing are handled in this
        // same pass; one added after that poll keeps awaitWork from waiting.
        isPrinting = false;

        // After cancel, the worker skips waiting so run's loop can exit.
        if (!stopped){
            awaitWork();
        }

    }

    /**
     * 向打印队列中添加打印任务
     * @param task 打印任务
     */
    public void enqueue(PrintParameters task) {
        // Tasks offered after cancel or after the thread ends are dropped without any result
        // message.
        if (stopped) {
            return;
        }

        printQueue.offer(task);
        // While printing, the drain loop will still poll this task, so no wake-up is needed.
        if (!isPrinting) {
            notifyWorker();
        }
    }


    /**
     * 取消当前任务, 并退出线程
     */
    public void cancel() {
        // Clearing running suppresses message 2 in run. Cleared tasks never get message 7, and a
        // task already being sent runs to completion.
        stopped = true;
        running = false;
        printQueue.clear();
        notifyWorker();
    }


    @Override
    public void run() {
        // Each drainQueue call returns after awaitWork wakes, or at once after cancel.
        while (!stopped) {
            try {
                drainQueue();

            } catch (Exception e) {
                e.printStackTrace();
                PrintProtocol.logDebug("打印异常: " + e.getMessage());
                // Any exception ends the worker; the socket is left open.
                break;
            }
        }

        // cancel clears running, so message 2 is sent when the loop ended through an exception
        // rather than a cancel.
        if (running) {
            handler.sendEmptyMessage(2);
        }

        // Marks the thread stopped, so later enqueue calls are ignored.
        stopped = true;

    }
}
