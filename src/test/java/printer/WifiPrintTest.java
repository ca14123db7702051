package printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.print.tcp.SocketReader;
import app.print.tcp.TcpPrinter;
import app.text.layout.LayoutConfig;
import app.text.layout.TextItem;
import printer.model.PrintListener;
import printer.model.PrintParameters;
import printer.model.PrintTask;
import printer.model.PrintTaskListener;
import printer.model.TransportType;
import printer.protocol.PrintProtocol;
import wifiprinter.WifiPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PrinterApi's Wi-Fi search and printing, as BelnoVelPlugin joins them, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiPrintTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Search callbacks in arrival order, as "cleared", "task" and "list"; the tests compare this
     * order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every task the list callbacks reported; the search test reads the first one.
     */
    private final List<PrintTask> found = new ArrayList<>();
    /**
     * Status lines of the current print call, each as "code taskId message".
     */
    private final List<String> statuses = new ArrayList<>();
    private final PrintTaskListener search = new PrintTaskListener() {
        public void onTask(PrintTask task) {
            events.add("task");
        }

        public void onTaskList(List<PrintTask> tasks) {
            events.add("list");
            found.addAll(tasks);
        }

        public void onCleared() {
            events.add("cleared");
        }
    };
    private WifiPrinter printer;

    @Before
    public void setUp() throws Exception {
        // Sends the search to the local printer's port 10003, the first port WifiPrinter is built
        // with below.
        System.setProperty("printer.discovery.host", "127.0.0.1");
        System.setProperty("printer.discovery.port", "10003");
        // The third argument is false for normal replies; outOfPaperIsAFailedJob builds the
        // printer with true and gets a failed job.
        printer = new WifiPrinter(10003, 10001, false);
        printer.start();
    }

    @After
    public void tearDown() {
        // Stops any search a test left running before the connection and the printer go.
        PrinterApi.setOption(false);
        TcpPrinter.getInstance(context).disconnect();
        // Runs tasks still queued on the main looper so none carries into the next test.
        shadowOf(Looper.getMainLooper()).idle();
        printer.stop();
    }

    /**
     * Callbacks posted to the main looper run only when the test advances it. Each of at most 500
     * rounds advances it 10 ms and sleeps 10 ms for the socket threads, about 5 s in all. The
     * final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static PrintParameters job(int contentType, Object payload) {
        PrintParameters job = new PrintParameters();
        job.contentType = contentType;
        job.payload = payload;
        // Only the table job, type 3, gets a paper height of 40. The task id follows the type, so
        // job(1, ...) has the id job1.
        job.paperHeight = contentType == 3 ? 40 : 0;
        job.taskId = "job" + contentType;
        return job;
    }

    private String print(int contentType, Object payload) throws InterruptedException {
        return print("127.0.0.1", contentType, payload);
    }

    /** Prints a job to the address and returns its first status: code, task id, message. */
    private String print(String address, int contentType, Object payload) throws InterruptedException {
        PrintTask target = new PrintTask();
        target.setAddress(address);
        // Cleared first, so statuses.get(0) below is this job's first status and not an earlier
        // job's.
        statuses.clear();
        PrinterApi.printTable(context, target, job(contentType, payload), new PrintListener() {
            public void onData(int code, byte[] data) {
            }

            public void onStatus(int code, String taskId, String message) {
                statuses.add(code + " " + taskId + " " + message);
            }
        });
        await(() -> !statuses.isEmpty());
        return statuses.get(0);
    }

    /** The search's socket is closed once its port can be bound again. */
    private static boolean searchPortFree() {
        // Port 10002 is the one the search binds. Try-with-resources frees the probe socket at
        // once.
        try (DatagramSocket socket = new DatagramSocket(10002)) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    private String lastJob() {
        // Jobs in the order the printer got them, each as "type N, M bytes: ..."; the list must
        // not be empty here.
        List<String> jobs = printer.received();
        return jobs.get(jobs.size() - 1);
    }

    private static TextItem item(String text, boolean fillWidth) {
        TextItem item = new TextItem();
        item.setText(text);
        item.setTextSize(24);
        item.setFillWidth(fillWidth);
        return item;
    }

    @Test
    public void searchClearsThenReportsThePrinterAndTheList() throws Exception {
        PrinterApi.printPage(context, 10_000, TransportType.TRANS_WIFI, search);
        await(() -> events.contains("task"));
        // The list is expected only after the main looper has been advanced by the same 10 s
        // passed to printPage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("cleared", "task", "list"), events);
        PrintTask task = found.get(0);
        // The task carries the printer's device id as its task id and its model as its name, with
        // state 9001, paper width 0 and the Wi-Fi transport.
        assertEquals(List.of(WifiPrinter.DEVICE_ID, WifiPrinter.MODEL, 9001, 0, TransportType.TRANS_WIFI),
                List.of(task.getTaskId(), task.getPrinterName(), task.getState(), task.getPaperWidth(), task.getTransport()));
        assertTrue(InetAddress.getByName(task.getAddress()).isLoopbackAddress());
    }

    @Test
    public void setOptionStopsTheSearchWithOrWithoutTheList() throws Exception {
        PrinterApi.printPage(context, 10_000, TransportType.TRANS_WIFI, search);
        await(() -> events.contains("task"));
        // Stopping with true reports the list at once; the assert right after runs with no looper
        // advance.
        PrinterApi.setOption(true);
        assertEquals(List.of("cleared", "task", "list"), events);
        await(WifiPrintTest::searchPortFree);

        events.clear();
        PrinterApi.printPage(context, 10_000, TransportType.TRANS_WIFI, search);
        // Stopping with false ends the search with no list, even after its 10 s have run out
        // below.
        PrinterApi.setOption(false);
        await(WifiPrintTest::searchPortFree);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("cleared", events.get(0));
        assertFalse(events.contains("list"));
    }

    @Test
    public void textAndCommandJobsComeBackWithTheirTaskId() throws Exception {
        assertEquals("0 job1 打印成功", print(1, "hello"));
        // A text job (type 1) goes out as a type 1 frame whose JSON has tp 1002 and the text as
        // pdata.
        assertTrue(lastJob().matches("type 1, \\d+ bytes: \\{\"tp\":1002,\"taskid\":\"job1\",.*\"ptype\":1,.*\"pdata\":\"hello\"}"));
        assertEquals("0 job2 打印成功", print(2, "{\"cut\":1}"));
        // A command job (type 2) goes out as a type 0 frame that carries its payload as a JSON
        // object, not as a quoted string.
        assertTrue(lastJob().matches("type 0, .*\"ptype\":2,.*\"pdata\":\\{\"cut\":1}}"));
    }

    @Test
    public void byteTableAndImageJobsReachThePrinter() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        // Byte jobs report an empty task id, hence the two spaces. The printer records 4 bytes of
        // 01 before the 2 sent bytes, 6 in all.
        assertEquals("0  打印成功", print(0, new byte[]{0x1B, 0x40}));
        assertEquals("type 2, 6 bytes: 01 01 01 01 1b 40", lastJob());
        LayoutConfig table = new LayoutConfig();
        table.getItemRows().add(List.of(item("Tea", false), item("2", false)));
        table.getFooterItems().add(item("Total 2", true));
        assertEquals("0  打印成功", print(3, table));
        // A page: ESC @, ESC L, ESC W ... then the GS v 0 image.
        assertTrue(lastJob().startsWith("type 2, ") && lastJob().contains(": 01 01 01 01 1b 40 1b 4c 1b 57"));
        assertEquals("0  打印成功", print(4, bitmap));
        // A 16-pixel width packs into 2 bytes per row. Four 01 bytes, the 8-byte GS v 0 header
        // with width 2 and height 8, then 2 × 8 = 16 image bytes make 28.
        assertTrue(lastJob().matches("type 2, 28 bytes: 01 01 01 01 1d 76 30 00 02 00 08 00 .*"));
        assertEquals("0  打印成功", print(5, bitmap));
        // Type 5 sends the same bitmap as a JPEG, which the printer records with its size.
        assertTrue(lastJob().matches("type 3, \\d+ bytes: JPEG 16x8"));
        // A payload of the wrong kind is refused with -1, and unlike the accepted jobs the status
        // carries the task id.
        assertEquals("-1 job4 数据类型错误", print(4, "not a bitmap"));
    }

    @Test
    public void outOfPaperIsAFailedJob() throws Exception {
        printer.stop();
        printer = new WifiPrinter(10003, 10001, true);
        printer.start();
        assertEquals("1 job1 打印失败", print(1, "hello"));
    }

    @Test
    public void connectJobReportsWhetherThePrinterAnswers() throws Exception {
        printer.stop();
        // With nothing listening, both a connect job (type 100) and a text job fail with -1 and
        // the address.
        assertEquals("-1 job100 连接失败:127.0.0.1", print(100, null));
        assertEquals("-1 job1 连接失败:127.0.0.1", print(1, "hello"));
        printer = new WifiPrinter(10003, 10001, false);
        printer.start();
        assertEquals("100 job100 连接成功", print(100, null));
        // The connect job reaches the printer but is not recorded as a job.
        assertTrue(printer.received().isEmpty());
    }

    @Test
    public void jobsGoToTheRequestedPrinter() throws Exception {
        assertEquals("100 job100 连接成功", print(100, null));
        // A job for another address fails rather than using the open connection to 127.0.0.1.
        assertEquals("-1 job1 连接失败:127.0.0.2", print("127.0.0.2", 1, "hello"));
        statuses.clear();
        // The job prints once connected, and its status reaches statuses through the listener from
        // the earlier print call.
        TcpPrinter.getInstance(context).connect(job(1, "hello"), "127.0.0.1");
        await(() -> !statuses.isEmpty());
        assertEquals("0 job1 打印成功", statuses.get(0));
    }

    @Test
    public void printerClosingTheConnectionIsAnError() throws Exception {
        assertEquals("100 job100 连接成功", print(100, null));
        // When the printer closes the connection, a second status arrives: -1 with a null task id.
        printer.stop();
        await(() -> statuses.size() == 2);
        assertEquals("-1 null 连接异常", statuses.get(1));
    }

    @Test
    public void framesArrivingTogetherAreEachRead() throws Exception {
        List<String> ids = new ArrayList<>();
        try (ServerSocket server = new ServerSocket(0);
             Socket socket = new Socket("127.0.0.1", server.getLocalPort());
             Socket peer = server.accept()) {
            // Each frame reaches the handler as a PrintTask whose message is that frame's task id.
            new SocketReader(socket, new Handler(Looper.getMainLooper(), m -> ids.add(((PrintTask) m.obj).getMessage()))).start();
            // Both frames go out in one write, and their ids differ in length, so getting a and
            // then abc needs each frame's end found correctly.
            peer.getOutputStream().write(PrintProtocol.mergeBytes(PrintProtocol.encodeText("{\"taskid\":\"a\"}"),
                    PrintProtocol.encodeText("{\"taskid\":\"abc\"}")));
            await(() -> ids.size() == 2);
        }
        assertEquals(List.of("a", "abc"), ids);
    }
}
