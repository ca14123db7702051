/*
 * Runs one JUnit test under Robolectric that searches Wi-Fi printers through PrinterApi.printPage
 * and then sends a text job to the first printer found with PrinterApi.printTable. Results arrive
 * only through listener callbacks, which write the fields found, searched and status. Between each
 * request and reading those fields, the test turns the main looper through waitFor so the
 * callbacks get to run. When the search finds nothing, it returns without printing.
 */
package example;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import printer.PrinterApi;
import printer.model.PrintListener;
import printer.model.PrintParameters;
import printer.model.PrintTask;
import printer.model.PrintTaskListener;
import printer.model.TransportType;

import static org.robolectric.Shadows.shadowOf;

/**
 * Searches Wi-Fi printers through PrinterApi and prints a text to the first one found, printing
 * what comes back. It needs Android, so it runs under Robolectric, whose main looper it turns
 * while it waits. The search goes to the Wi-Fi printer stand-in on this machine (127.0.0.1:10003)
 * unless printer.discovery.host and printer.discovery.port are set.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPrintExample {
    /**
     * Printers delivered by onTaskList; only the first one is used for the print job.
     */
    private final List<PrintTask> found = new ArrayList<>();
    /**
     * Set once onTaskList has run; the first wait ends on it.
     */
    private boolean searched;
    /**
     * The last status line of the print job; it stays null if no status arrived before the wait
     * ran out.
     */
    private String status;

    public static void main(String[] args) {
        // Keeps any host and port given on the command line and fills in defaults otherwise, all
        // before the test class starts.
        System.setProperty("printer.discovery.host", System.getProperty("printer.discovery.host", "127.0.0.1"));
        System.setProperty("printer.discovery.port", System.getProperty("printer.discovery.port", "10003"));
        // Runs the test in-process; the first failure prints its trace and exits with status 1,
        // otherwise the exit status is 0.
        for (Failure failure : JUnitCore.runClasses(WifiPrintExample.class).getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void searchAndPrint() {
        Context context = RuntimeEnvironment.getApplication();
        PrinterApi.printPage(context, 3000, TransportType.TRANS_WIFI, new PrintTaskListener() {
            @Override
            public void onTask(PrintTask task) {
                System.out.println("found " + task.getPrinterName() + " (" + task.getTaskId() + ") at " + task.getAddress());
            }

            @Override
            public void onTaskList(List<PrintTask> tasks) {
                found.addAll(tasks);
                searched = true;
            }

            @Override
            public void onCleared() {
                System.out.println("searching Wi-Fi printers for 3 s");
            }
        });
        // Ends when onTaskList has run or after ten seconds; on timeout, found stays empty and the
        // test reports that no printer was found.
        waitFor(() -> searched);
        if (found.isEmpty()) {
            System.out.println("no Wi-Fi printer found");
            return;
        }
        PrintParameters text = PrintParameters.ofText("Hello from the Wi-Fi print example", PrintParameters.TYPE_STREAM,
                found.get(0).getPrinterName());
        PrinterApi.printTable(context, found.get(0), text, new PrintListener() {
            @Override
            public void onData(int code, byte[] data) {
            }

            @Override
            public void onStatus(int code, String taskId, String message) {
                status = "status " + code + " of task " + taskId + ": " + message;
            }
        });
        // status can still be null after ten seconds, which the next line reports instead of
        // failing.
        waitFor(() -> status != null);
        System.out.println(status == null ? "no status from the printer" : status);
    }

    /** Turns the main looper, where PrinterApi reports, until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // Both the condition and the clock are checked every round, and each round idles the
        // looper for 10 ms of its own time, then sleeps 10 ms of real time.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the caller reads whatever state the
                // callbacks have set so far.
                return;
            }
        }
    }
}
