package printer;

import android.content.Context;

import printer.model.PrintListener;
import printer.model.PrintParameters;
import printer.model.PrintTask;
import printer.model.PrintTaskListener;
import printer.model.TransportType;
import printer.protocol.PrintProtocol;
import app.transfer.PrintManager;

/**
 * Static facade over the PrintManager singleton and the global PrintProtocol debug flag.
 */
public class PrinterApi {

    /**
     * 判断打印机是否准备好
     *
     * @param context
     * @return
     */
    public static boolean isReady(Context context) {
        return PrintManager.getInstance().isAvailable(context);
    }

    /**
     * 打印文本
     *
     * @param context
     * @param transportType
     * @param listener
     */
    public static void printPage(Context context, int connectTimeOutMill, TransportType transportType, PrintTaskListener listener) {
        // Only calls startScan on the chosen transport, with connectTimeOutMill passed through as
        // the timeout in milliseconds.
        PrintManager.getInstance().startScan(context, connectTimeOutMill, transportType, listener);
    }

    /**
     * 打印表格
     *
     * @param context
     * @param printTask
     * @param parameters
     * @param printListener
     */
    public static void printTable(Context context, PrintTask printTask, PrintParameters parameters, PrintListener printListener) {
        PrintManager.getInstance().print(context, printTask, parameters, printListener);
    }

    /**
     * 开启打印日志
     * @param enable true 开启  false 关闭
     */
    public static void setDebugEnabled(boolean enable){
        // Process-wide static flag that affects all PrintProtocol logging.
        PrintProtocol.debug = enable;
    }

    /**
     * 取消打印
     */
    public static void setOption(boolean  cancel){
        // The flag goes straight to PrintManager.cancel.
        PrintManager.getInstance().cancel(cancel);
    }
}
