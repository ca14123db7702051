/*
 * Runs one background worker that takes print and notification tasks from a concurrent queue and
 * sends them to a BLE printer over a single GATT connection. Callers add work with enqueue and
 * stop the worker with cancel. run drains the queue, then sleeps on lock until wakeUp. handleTask
 * turns each print task into bytes according to content type and density. sendToCharacteristic
 * then finds the target on the device, caching the write service and characteristic, and sendData
 * writes the bytes in chunkSize pieces. Print results go back to handler as message what 7
 * carrying a PrintBean.
 */
package app.printer.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.bitmap.codec.BitmapEncoderA;
import app.bitmap.codec.BitmapEncoderB;
import app.bitmap.codec.BitmapEncoderC;
import app.printer.PrintEncoder;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import printer.model.PrintBean;
import printer.model.PrintParameters;
import app.text.layout.LayoutConfig;
import printer.protocol.PrintProtocol;
import printer.protocol.TableRenderer;

/**
 * 接收打印数据以及发送
 */
public class BlePrintThread extends Thread {

    private BluetoothGatt gatt;
    private Handler handler;
    /**
     * Monitor used only for wait/notify between the worker thread and callers of wakeUp, enqueue
     * and cancel.
     */
    private final Object lock;
    private boolean running = false;//运行状态
    private boolean stopped = false;//状态
    /**
     * Concurrent because enqueue and cancel run on caller threads while the worker polls.
     */
    private ConcurrentLinkedQueue<PrintTask> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Bytes per GATT write; setChunkSize keeps it at 20 or more.
     */
    private int chunkSize = 20;
    /**
     * Cache filled by sendToCharacteristic and reused while the next task names the same service
     * and characteristic UUIDs.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattService writeService = null;

    public BlePrintThread(BluetoothGatt gatt, Handler handler) {
        this.gatt = gatt;
        this.handler = handler;
        // lock is created before start() because the new thread may reach waitForTask as soon as
        // it runs.
        this.lock = new Object();
        start();
    }


    /**
     * Returns null, which callers treat as failure, when there is no connection or the connected
     * device's address differs from address.
     */
    private List<BluetoothGattService> findServices(BluetoothGatt gatt, String address) {
        if (null == gatt) return null;
        if (!gatt.getDevice().getAddress().equals(address)) return null;
        return gatt.getServices();
    }

    /**
     * Retries setCharacteristicNotification up to five more times, sleeping 10, 20, 30, 40 and 50
     * ms. The result is count != 5, so it is false once the retry counter reaches five.
     */
    private boolean setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        int count = 0;
        while (!gatt.setCharacteristicNotification(characteristic, enable) && count < 5) {
            count++;
            try {
                Thread.sleep(10 * count);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            PrintProtocol.logDebug("setNotification: " + count);
        }
        return count != 5;
    }

    /**
     * Retries a rejected write up to 30 times with quadratic back-off of 10 * count² ms: 10, 40,
     * 90 ms and so on, up to 9000 ms. If every retry fails, that adds up to about 94.5 s.
     * Synchronized on this thread object.
     */
    private synchronized boolean writeWithRetry(BluetoothGattCharacteristic characteristic) {
        if (gatt == null) return false;
        int count = 0;
        while (!gatt.writeCharacteristic(characteristic) && count < 30) {
            count++;
            try {
                Thread.sleep(10 * count * count);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            PrintProtocol.logDebug("重新发送: " + count);
        }
        return count != 30;
    }

    /**
     * Raises connection priority for the transfer, then writes every chunk once per copy without
     * waiting for a response, pausing 2 ms between chunks. The first failed write ends the whole
     * send and returns false. With copies 0 no write happens and ret stays false.
     */
    private boolean sendData(byte[] bytes, int copies, int printType) {
        int total = 0;
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        // The payload is split once, so all copies reuse the same chunk list; a setChunkSize call
        // takes effect on the next send.
        List<byte[]> arrays = PrintProtocol.splitBytes(bytes, chunkSize);

        for (int loop = 0; loop < copies; loop++) {
            for (byte[] array : arrays) {
                // total numbers chunks across all copies and is used only in the log line.
                total++;
                writeCharacteristic.setValue(array);
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                ret = writeWithRetry(writeCharacteristic);
                PrintProtocol.logDebug("send " + "第" + total + "包：" + array.length + "  " + ret);
                if (!ret) return ret;
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            PrintProtocol.logError("BLE>>>>" + "第" + (loop + 1) + "份发送完成");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
        return ret;
    }

    /**
     * Builds the bytes for one task and sends them. It returns false on a null or wrong-typed
     * payload, an unknown content type or a failed send, and true for task types other than 0 and
     * 1. Across branches, density 1 or lower applies the PrintEncoder transform, density exactly 1
     * also wraps the result, and density above 1 skips both.
     */
    private boolean handleTask(PrintTask task) {
        if (task.type == 0) {//打印
            PrintParameters parameters = task.content;
            byte[] ret;
            if (parameters.payload == null) {
                PrintProtocol.logError("BLE: data为空");
                return false;
            }
            if (parameters.contentType == 0) {// byte array
                if (!(parameters.payload instanceof byte[])) {
                    PrintProtocol.logError("BLE: data数据类型错误");
                    return false;
                }
                // Raw bytes: density 1 sends wrap(encrypt(KEY, payload)), density 0 sends
                // encrypt(KEY, payload), density 2 sends the payload as is.
                ret = (byte[]) parameters.payload;
                int density = parameters.density;
                if (density <= 1) {
                    ret = PrintEncoder.encrypt(PrintEncoder.KEY, ret);
                    if (density == 1) {
                        ret = PrintEncoder.wrap(ret);
                    }
                }
                return sendToCharacteristic(task.serviceUuid, task.characteristicUuid, task.address, ret, parameters.copies, parameters.printType);

            } else if (parameters.contentType == 1) {// text
                if (!(parameters.payload instanceof String)) {
                    PrintProtocol.logError("BLE: data数据类型错误");
                    return false;
                }
                String data = (String) parameters.payload;
                int density = parameters.density;
                // Each text type uses its own charset (CHARSET_TEXT here, CHARSET_COMMAND for type
                // 2); density above 1 sends the plain bytes.
                if (density <= 1) {
                    ret = PrintEncoder.encodeString(PrintEncoder.CHARSET_TEXT, data);
                    if (density == 1) {
                        ret = PrintEncoder.wrap(ret);
                    }
                } else {
                    ret = PrintEncoder.toBytes(data);
                }
                return sendToCharacteristic(task.serviceUuid, task.characteristicUuid, task.address, ret, parameters.copies, parameters.printType);

            } else if (parameters.contentType == 2) {// text
                if (!(parameters.payload instanceof String)) {
                    PrintProtocol.logError("BLE: data数据类型错误");
                    return false;
                }
                String data = (String) parameters.payload;
                int density = parameters.density;
                if (density <= 1) {
                    ret = PrintEncoder.encodeString(PrintEncoder.CHARSET_COMMAND, data);
                    if (density == 1) {
                        ret = PrintEncoder.wrap(ret);
                    }
                } else {
                    ret = PrintEncoder.toBytes(data);
                }
                return sendToCharacteristic(task.serviceUuid, task.characteristicUuid, task.address, ret, parameters.copies, parameters.printType);

            } else if (parameters.contentType == 3) {// layout

                if (!(parameters.payload instanceof LayoutConfig)) {
                    PrintProtocol.logError("BLE: data数据类型错误");
                    return false;
                }

                // One byte array per page, laid out by TableRenderer for the given paper width and
                // height.
                List<byte[]> bytesList = TableRenderer.toPageBytes(
                        (LayoutConfig) parameters.payload,
                        parameters.paperWidth,
                        parameters.paperHeight);
                boolean sent = true;
                // Each page is framed as pageStart(paperHeight) + body + pageEnd and transformed
                // by density. It is then sent with all its copies before the next page, so two
                // pages A and B with copies 2 reach the printer as A, A, B, B. The loop stops at
                // the first failed page; an empty page list returns true.
                for (byte[] body : bytesList) {
                    // head + body
                    byte[] packet = PrintProtocol.concatBytes(PrintEncoder.pageStart(parameters.paperHeight), body);
                    // header + body
                    packet = PrintProtocol.mergeBytes(packet, PrintEncoder.pageEnd());
                    // encrypt
                    int density = parameters.density;
                    if (density <= 1) {
                        packet = PrintEncoder.encrypt(PrintEncoder.KEY, packet);
                        if (density == 1) {
                            packet = PrintEncoder.wrap(packet);
                        }
                    }
                    //sendData
                    sent = sendToCharacteristic(task.serviceUuid, task.characteristicUuid, task.address, packet, parameters.copies, parameters.printType);
                    if (!sent) {
                        PrintProtocol.logError("BLE: 发送失败");
                        break;
                    }
                }
                return sent;

            } else if (parameters.contentType == 4 || parameters.contentType == 5) {//Bitmap
                byte[] content;
                // Type 4 converts the bitmap to grayscale and encodes it by printType:
                // TYPE_COMMAND uses BitmapEncoderB, TYPE_STREAM BitmapEncoderA, anything else
                // BitmapEncoderC. The result is framed with page start and end only when
                // paperHeight is above 0, then the density rule applies. A type 4 task whose
                // payload is not a Bitmap falls through to the last else and fails.
                if (parameters.contentType == 4 && parameters.payload instanceof Bitmap) {
                    Bitmap bitmap = PrintProtocol.toGrayscale((Bitmap) parameters.payload);
                    int printType = parameters.printType;
                    if (printType == PrintParameters.TYPE_COMMAND) {
                        content = new BitmapEncoderB().encode(bitmap);
                    } else if (printType == PrintParameters.TYPE_STREAM) {
                        content = new BitmapEncoderA().encode(bitmap);
                    } else {
                        content = new BitmapEncoderC().encode(bitmap);
                    }

                    double height = parameters.paperHeight;
                    if (height > 0) {
                        // head + body
                        content = PrintProtocol.concatBytes(PrintEncoder.pageStart(height), content);
                        // header + body
                        content = PrintProtocol.mergeBytes(content, PrintEncoder.pageEnd());
                    }
                    int density = parameters.density;
                    if (density <= 1) {
                        content = PrintEncoder.encrypt(PrintEncoder.KEY, content);
                        if (density == 1) {
                            content = PrintEncoder.wrap(content);
                        }
                    }
                    //sendData
                    return sendToCharacteristic(task.serviceUuid, task.characteristicUuid, task.address, content, parameters.copies, parameters.printType);

                } else if (parameters.contentType == 5) {
                    if (!(parameters.payload instanceof Bitmap)) {
                        PrintProtocol.logError("BLE: data数据类型错误");
                        return false;
                    }
                    Bitmap bitmap = (Bitmap) parameters.payload;

                    int density = parameters.density;
                    if (density <= 1) {
                        content = PrintEncoder.encodeBitmap(PrintEncoder.BITMAP_MODE, bitmap);
                        if (density == 1) {
                            content = PrintEncoder.wrap(content);
                        }
                    } else {

                        Bitmap processedBitmap = PrintProtocol.toGrayscale(bitmap);
                        int printType = parameters.printType;
                        if (printType == PrintParameters.TYPE_COMMAND) {
                            content = new BitmapEncoderB().encode(processedBitmap);
                        } else if (printType == PrintParameters.TYPE_STREAM) {
                            content = new BitmapEncoderA().encode(processedBitmap);
                        } else {
                            content = new BitmapEncoderC().encode(processedBitmap);
                        }
                        double height = parameters.paperHeight;
                        if (height > 0) {
                            // head + body
                            content = PrintProtocol.concatBytes(PrintEncoder.pageStart(height), content);
                            // header + body
                            content = PrintProtocol.mergeBytes(content, PrintEncoder.pageEnd());
                        }
                    }
                    //sendData
                    return sendToCharacteristic(task.serviceUuid, task.characteristicUuid, task.address, content, parameters.copies, parameters.printType);

                } else {
                    PrintProtocol.logError("BLE: data数据类型错误");
                    return false;
                }
            } else {
                PrintProtocol.logError("BLE: 不支持的打印类型");
                return false;
            }
        } else if (task.type == 1) {//通知
            return setNotifyEnabled(task.serviceUuid, task.characteristicUuid, task.notify);
        }
        // Task types other than 0 and 1 do nothing and count as success.
        return true;
    }

    private void waitForTask() {
        synchronized (lock) {//要想使用wait(),获取锁是前提
            try {
                // Interrupts are swallowed; after any wake-up, run re-checks stopped. The queue and
                // stopped are checked under the lock, so an enqueue or cancel just before the wait
                // is not lost.
                if (taskQueue.isEmpty() && !stopped) lock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Handles queued tasks one by one on this thread until poll returns null, then marks the
     * worker idle and waits unless cancelled. run calls it again after each wake-up.
     */
    private void processQueue() {
        PrintTask task;
        while ((task = taskQueue.poll()) != null) {
            boolean result = handleTask(task);
            PrintParameters parameters = task.content;
            // Only print tasks (type 0) report back: state 0 on success, -1 on failure, sent to
            // handler as what 7 with the taskId from the task's PrintParameters.
            PrintBean printBean = new PrintBean();
            printBean.taskId = parameters.taskId;
            if (task.type == 0) {
                if (result) {
                    printBean.state = 0;
                    printBean.message = "打印成功";
                } else {
                    printBean.state = -1;
                    printBean.message = "打印失败";
                }
                Message.obtain(handler, 7, printBean).sendToTarget();
            }
            try {
                // 200 ms pause after every task, whether it printed or not.
                sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        running = false;
        if (!stopped) {
            waitForTask();
        }
    }

    /**
     * 唤醒线程
     */
    public void wakeUp() {
        // notifyAll under lock releases the worker from waitForTask; cancel uses the same path to
        // let run see stopped.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * 设置分包大小
     */
    public void setChunkSize(int chunkSize) {
        // Clamp to the minimum: 10 becomes 20, 180 stays 180.
        if (chunkSize < 20) chunkSize = 20;
        this.chunkSize = chunkSize;
    }

    /**
     * 加入打印任务
     */
    public boolean enqueue(PrintTask task) {
        // offer on an unbounded ConcurrentLinkedQueue does not return false, so ret is true for
        // any non-null task; a null task makes offer throw NullPointerException.
        boolean ret = taskQueue.offer(task);
        // If the worker is busy rather than waiting, the notify has no effect, and the new task is
        // picked up by the running poll loop.
        if (!running) {
            wakeUp();
        }
        return ret;
    }

    /**
     * Fast path: when the cached service and characteristic UUID strings both match, it sends at
     * once without checking address or the service list. Otherwise it searches the connected
     * device's services, failing if address does not match, caches the matching service and
     * characteristic, and sends. UUIDs are compared via toString(), which java.util.UUID renders
     * in lowercase, so callers must pass lowercase strings. If no characteristic matches,
     * writeService can be replaced while writeCharacteristic keeps its old value.
     */
    public boolean sendToCharacteristic(String service, String characteristic, String address, byte[] bytes, int copies, int printType) {
        PrintProtocol.logError("total size " + bytes.length);
        //已查找并使用
        if (null != writeService) {
            if (writeService.getUuid().toString().equals(service)) {
                if (null != writeCharacteristic) {
                    if (writeCharacteristic.getUuid().toString().equals(characteristic)) {
                        return sendData(bytes, copies, printType);
                    }
                }
            }
        }
        List<BluetoothGattService> services = findServices(gatt, address);
        if (null == services) return false;
        for (BluetoothGattService gattService : services) {
            if (gattService.getUuid().toString().equals(service)) {
                //找到服务,保存服务
                writeService = gattService;
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().toString().equals(characteristic)) {
                        //找到特征值
                        writeCharacteristic = gattCharacteristic;
                        //发送数据
                        return sendData(bytes, copies, printType);
                    }
                }
            }
        }
        return false;
    }

    /**
     * 开启通知
     *
     * @param enabled        使能
     */
    public boolean setNotifyEnabled(String service, String characteristic, boolean enabled) {
        if (null != gatt) {
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService gattService : services) {
                if (gattService.getUuid().toString().equals(service)) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if (gattCharacteristic.getUuid().toString().equals(characteristic)) {
                            boolean ret = setNotification(gatt, gattCharacteristic, enabled);
                            PrintProtocol.logDebug("setNotification:" + ret);
                            return ret;
                        }
                    }
                }

            }
        }
        return false;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * 线程退出
     */
    public void cancel() {
        // The queue is cleared first so the woken worker finds nothing; a task already inside
        // handleTask still runs to its end.
        taskQueue.clear();
        stopped = true;
        wakeUp();
    }

    /**
     * 线程循环
     */
    public void run() {
        // Each pass drains the queue and then blocks in waitForTask; stopped is checked between
        // passes, so cancel ends the loop after the current pass.
        for (; ; ) {
            if (stopped)
                break;
            processQueue();
        }
    }

}
