/*
 * Bridges a Flutter method channel to the PrinterApi library for Wi‑Fi printer discovery and
 * printing. A search call stores its reply, checks permissions and readiness, and starts discovery
 * with searchListener, which fills devices and answers the stored reply with one map per printer.
 * Print calls queue their reply, look up the requested ip in devices, and hand HTML or a decoded
 * image to PrinterApi.printTable with printListener, whose status callback answers the oldest
 * queued reply. A search has to finish before a print can find its printer, and
 * onAttachedToActivity has to have run first, since searching and printing take their context from
 * the activity.
 */
package app.belnovel.flutter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import printer.PrinterApi;
import printer.model.PrintListener;
import printer.model.PrintParameters;
import printer.model.PrintTask;
import printer.model.PrintTaskListener;
import printer.model.TransportType;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * BelnoVelPlugin
 */
public class BelnoVelPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    /**
     * Set on attach and on reattach and left as it is on detach. Searching and printing take the
     * application context from it, and the permission check and request use it directly.
     */
    private Activity activity;
    /**
     * searchResult holds at most one outstanding reply; a later search replaces it. Print calls
     * wait in pendingResults, oldest first, and each print status answers the oldest.
     */
    private Result searchResult;
    private final Queue<Result> pendingResults = new ArrayDeque<>();
    /**
     * Printers known from the last search; each print call picks the entry whose address equals
     * the requested ip. Before any search it is empty, so every print answers "not connected".
     */
    private List<PrintTask> devices = new ArrayList();

    /**
     * Address from the latest print call, overwritten by each printHtml or printImage call and
     * then passed on as an argument.
     */
    String ip;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The Dart side must open a channel with this exact name.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "ym_print_plugin");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + android.os.Build.VERSION.RELEASE);
                break;
            case "stop":
                // A running search ends with the printers found so far as its reply.
                PrinterApi.setOption(true);
                result.success(null);
                break;
            case "search":
                // The reply waits for onTaskList. If permissions are missing or PrinterApi is not
                // ready, no search starts and the reply is an error.
                this.searchResult = result;
                requestPermissionsAndSearch();
                break;
            case "printHtml":
                final String html = call.argument("html");
                this.ip = call.argument("ip");

                // Queued before printing starts because printHtml can answer at once through
                // printListener when no printer matches, and that answer polls this queue.
                this.pendingResults.add(result);
                printHtml(html, this.ip);
                break;
            case "printImage":
                String imagePath = call.argument("imagePath");
                this.ip = call.argument("ip");
                // Queued first for the same reason as in printHtml: printImage may answer before
                // it returns.
                this.pendingResults.add(result);
                printImage(imagePath, this.ip);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handler is removed; the channel field and any queued replies stay as they are.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {

    }

    /**
     * Answers the oldest pending print call, which each onStatus takes from pendingResults. Status
     * 0 maps to state true and any other value to false.
     */
    PrintListener printListener = new PrintListener() {
        @Override
        public void onData(int status, byte[] bytes) {
        }

        /**
         * 打印进度
         */

        @Override
        public void onStatus(int status, String taskId, String msg) {
            // Each status builds a fresh two-entry map; for example status -1 with a message gives
            // state false with that message.
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("state", (status == 0));
            result.put("msg", msg);
            // poll returns null when no print is waiting, so a status that arrives with no queued
            // call is dropped.
            Result pendingResult = pendingResults.poll();
            if (pendingResult != null) {
                pendingResult.success(result);
            }
        }
    };

    /**
     * Fixed sample markup with no parameters; printHtml prints it when the given html is empty.
     */
    private String buildHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>\n").append("<head>\n").append(
                "    <meta charset=\"utf-8\" />" + "<title>示例服饰-示例服饰-示例服饰配货单-111</title></head>\n").append(
                "<body style=\"width:828px; border: solid 1px #ccc;\">\n")
                .append("<!DOCTYPE html>\n").append("<html>\n").append("<head>\n")
                .append("<meta charset=\"utf-8\">\n").append("<title></title>\n")
                .append("</head>\n").append("<body>\n").append("<p")
                .append(" style=\"text-align:center;font-size:48px;\">")
                .append("分公司送货单").append("</p>\n")
                .append("<table width=\"100%\" border=\"1px\">\n")
                .append("<tr>\n").append("<td colspan=\"3\" align=\"center\" width=\"20%\">送货日期</td>\n")
                .append("<td colspan=\"3\" align=\"center\" width=\"20%\">").append("单号：562589").append("</td>\n")
                .append("<td colspan=\"3\" align=\"center\" width=\"20%\">").append("类别：111").append("</td>\n")
                .append("<td colspan=\"3\" align=\"center\" width=\"20%\">").append("框数:526").append("</td>\n")
                .append("</tr>\n").append("</table>\n").append("</body>\n").append("</html>");
        return sb.toString();
    }

    public static boolean hasPermissions(@NonNull Context context, @NonNull String... permissions) {
        // Below Android 6.0 (API 23) permissions are granted at install, so the loop is skipped
        // and the result is true. From 6.0 on, the first permission not granted returns false, and
        // an empty permission list returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 打印标签
     */
    private void printHtml(String html, String ip) {
        PrintParameters pp;
        // An empty string swaps in buildHtml's sample; any other text is printed as given.
        html = html.length() == 0 ? buildHtml() : html;
        pp = PrintParameters.ofText(html, PrintParameters.TYPE_IMAGE, "CFP-535");
        PrintTask conDev = null;
        // The loop has no break, so if several devices share the address, the last one in the list
        // is used.
        for (PrintTask task : devices) {
            if (task.getAddress().equals(ip)) {
                conDev = task;
            }
        }
        // When no device matches, nothing is printed and the reply is "not connected".
        if (conDev != null) {
            PrinterApi.printTable(activity.getApplicationContext(), conDev, pp, printListener);
        } else {
            // The failure goes through printListener as status -1, so state is false. It answers
            // the oldest queued reply, which is this call's own only when no earlier print is
            // still waiting.
            printListener.onStatus(-1, pp.taskId, "没有连接打印机");
        }
    }

    /**
     * 打印图片
     */
    private void printImage(String imagePath, String currentIp) {
        try {
            InputStream inputStream = null;
            File file = new File(imagePath);
            // A missing or unreadable file throws here as FileNotFoundException, an IOException,
            // and the catch below answers with state false and the exception text.
            inputStream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            PrintParameters pp;
            // The stream is closed right after decoding, because the bitmap no longer needs it.
            inputStream.close();
            pp = PrintParameters.ofBitmap(bitmap, PrintParameters.TYPE_IMAGE);
            pp.paperWidth = 24;
            PrintTask conDev = null;
            // Same last-match lookup as in printHtml, keyed on currentIp.
            for (PrintTask task : devices) {
                if (task.getAddress().equals(currentIp)) {
                    conDev = task;
                }
            }
            if (conDev != null) {
                PrinterApi.printTable(activity.getApplicationContext(), conDev, pp, printListener);
            } else {
                // Builds the not-connected answer directly rather than through printListener; its
                // content is what status -1 would give.
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("state", false);
                result.put("msg", "没有连接打印机");
                Result pendingResult = pendingResults.poll();
                if (pendingResult != null) {
                    pendingResult.success(result);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("state", false);
            result.put("msg", e.toString());
            Result pendingResult = pendingResults.poll();
            if (pendingResult != null) {
                pendingResult.success(result);
            }


        }
    }

    PrintTaskListener searchListener = new PrintTaskListener() {

        @Override
        public void onTask(PrintTask task) {
            Log.d("PrintDebug", "发现设备:" + task.getTaskId());
            // Each printer is appended as it is reported, so a print during the search can already
            // find it before the final list replaces devices.
            devices.add(task);
        }

        @Override
        public void onTaskList(List<PrintTask> taskList) {
            Log.d("PrintDebug", "搜索结束:" + taskList.size());
            // The final list replaces whatever onTask collected, so devices holds exactly the last
            // search's result.
            devices = taskList;
            // Each printer becomes an eight-entry map keyed as the Dart side reads it, and the
            // list keeps the order of taskList.
            List<Map<String, Object>> resultList = new ArrayList();
            for (PrintTask task : taskList) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("tp", task.getState());
                map.put("did", task.getTaskId());
                map.put("mdl", task.getPrinterName());
                map.put("address", task.getAddress());
                map.put("pstatus", task.getPaperWidth());
                map.put("taskid", task.getMessage());
                map.put("progress", task.getCopies());
                map.put("status", task.getProgress());
                resultList.add(map);
            }
            if (searchResult != null) {
                searchResult.success(resultList);
                // Cleared after use, because a Flutter reply may be answered only once and a
                // second onTaskList would otherwise reuse it.
                searchResult = null;
            }
        }

        @Override
        public void onCleared() {
            Log.d("PrintDebug", "开始搜索");
            // Empties the previous results. A print sent after this and before onTaskList finds
            // only printers that onTask has already reported.
            devices.clear();
        }
    };

    /**
     * Request code passed to requestPermissions; nothing in this class reads it back.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both entries are checked and requested together, and a search starts only when both are
     * granted.
     */
    private final static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private void startSearch() {
        PrinterApi.setDebugEnabled(true);
        // If not ready, nothing is started and the search reply is an error.
        if (PrinterApi.isReady(activity.getApplicationContext())) {
            // Starts discovery over Wi‑Fi with 10 * 1000 as the second argument. Results come back
            // through searchListener, not from this call.
            PrinterApi.printPage(
                    activity.getApplicationContext(),
                    10 * 1000,
                    TransportType.TRANS_WIFI,
                    searchListener);
        } else {
            searchFailed("not_ready", "打印机未准备好");
        }
    }

    /**
     * Sends the error to the pending search reply at most once and then clears it, so a later
     * onTaskList finds nothing to answer.
     */
    private void searchFailed(String code, String message) {
        if (searchResult != null) {
            searchResult.error(code, message, null);
            searchResult = null;
        }
    }

    public void requestPermissionsAndSearch() {
        if (BelnoVelPlugin.hasPermissions(this.activity, PERMISSIONS_STORAGE[0], PERMISSIONS_STORAGE[1])) {
            this.startSearch();
        } else {
            // Nothing here handles the grant result, so the reply is an error and search has to
            // be called again once the user grants.
            ActivityCompat.requestPermissions(
                    this.activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
            searchFailed("no_permission", "没有存储或定位权限");
        }
    }
}
