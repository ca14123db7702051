/*
 * Runs on the main looper and turns numbered messages from the sender and reader threads into
 * callback reports on the shared TcpPrinter, adjusting its pending-task count and connection
 * state. Codes 0, 1 and -1 carry a PrintTask from a connect result or a failure, 3 a status frame
 * parsed by SocketReader, 7 a connect or send after which reading should start, and 2 the sender
 * whose socket was closed.
 */
package app.print.tcp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import printer.model.PrintTask;
import printer.protocol.PrintProtocol;

class PrinterHandler extends Handler {
    final TcpPrinter printer;
    public PrinterHandler(TcpPrinter printer,Looper looper){
        super(looper);
        this.printer = printer;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case 0: /*连接成功*/
                printer.taskCount--;
                printer.lastResult = (PrintTask) msg.obj;

                if(printer.callback != null){
                    printer.callback.onStatus(100, printer.lastResult.getMessage(), printer.lastResult.getPrinterName());
                }
                break;

            case 1: /*连接失败，写入失败*/
            case -1:
                // disconnect resets taskCount to 0 before this decrement, so the count ends at -1,
                // which TcpPrinter.connect treats as a fresh start at 1.
                printer.disconnect();
                printer.taskCount--;

                printer.lastResult = (PrintTask) msg.obj;
                if(printer.callback != null){
                    printer.callback.onStatus(-1,printer.lastResult.getMessage(), printer.lastResult.getPrinterName());
                }
                break;
            case 3: /*读数据*/
                PrintProtocol.logError("READ_DATA: " + printer.taskCount);
                if(printer.printing) {
                    printer.printing = false;
                } if(printer.callback == null) {
                    break;
                }

                PrintTask task = (PrintTask) msg.obj;
                // Fields follow SocketReader's mapping: copies holds the JSON progress value,
                // progress holds status, and paperWidth holds pstatus; only frames whose tp is
                // 9002 report anything.
                if(task.getState() != 9002) {
                    break;
                }

                if(task.getCopies() == 1) {
                    if(task.getProgress() != 0){ /*打印异常*/
                        printer.taskCount--;

                        printer.callback.onStatus(-1,task.getMessage(),"打印异常");
                    }
                    break;
                }

                printer.taskCount--;
                // The pstatus value becomes the status code and picks the label, 0 choosing the
                // first; once no pending tasks remain the link is dropped.
                printer.callback.onStatus(task.getPaperWidth(), task.getMessage(), task.getPaperWidth() == 0 ? "打印成功":"打印失败");

                // 没有剩余任务时断开连接
                if(printer.taskCount <= 0) {
                    printer.disconnect();
                }
                break;
            case 7: /*已连接或发送成功，开始读取*/
                printer.startReader(false);
                break;
            // Only the current sender's close disconnects; a sender already replaced is done.
            case 2: /*连接关闭*/
                PrintProtocol.logError("tcp dis connected: " + printer.taskCount);
                // disconnect nulls printer.sender before this message is handled, so the close
                // posted by that very shutdown no longer matches and cannot trigger a second
                // disconnect.
                if(msg.obj == printer.sender) {
                    printer.disconnect();
                }
                break;

        }
    }
}
