/*
 * Drives the shprinter channel: the port's open and close replies, and the label text each print
 * method sends to the printer of ids 8401, 28680. Names are prefixes of the 30-character NAME, 9,
 * 18, 28 and 30 characters long, and rows builds their expected name rows from ROW_ENDS, so one
 * loop per test covers every split.
 */
package app.label.printer;

import static org.junit.Assert.assertEquals;

import host.PluginHost;
import host.UsbPrinters;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabelPrinterPluginTest {
    private static final String NAME = "一二三四五六七八九十甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉";
    /** Names of 9, 18, 28 and 30 characters, one per branch, and where their rows end. */
    private static final int[][] ROW_ENDS = {{9}, {9, 18}, {9, 18, 28}, {9, 18, 28}};
    private static final int[] LENGTHS = {9, 18, 28, 30};
    private PluginHost host;

    @Before
    public void setUp() {
        host = PluginHost.start();
    }

    private Object call(String method, Object args) {
        return host.call("shprinter", method, args).value;
    }

    /** A print that replies it printed; what reached the printer. */
    private String print(String method, Object args) {
        assertEquals(true, call(method, args));
        return UsbPrinters.takeReceived(8401, 28680);
    }

    private static String rows(int i, int y) {
        StringBuilder s = new StringBuilder();
        // The update step sets the next row's start to the end just used. Example i = 2: slices
        // 0-9, 9-18 and 18-28 at y, y + 50 and y + 100; a 30-character name prints the same three
        // rows and drops its last 2 characters.
        for (int k = 0, start = 0; k < ROW_ENDS[i].length; start = ROW_ENDS[i][k++]) {
            s.append("TEXT 25,").append(y + 50 * k).append(",\"9\",0,2,2,\"").append(NAME, start, ROW_ENDS[i][k]).append("\"\r\n");
        }
        return s.toString();
    }

    @Test
    public void initOpensTheAttachedPrinterUntilClosed() {
        assertEquals(true, call("initPrinterPort", null));
        assertEquals(true, call("isOpenedPrinter", null));
        assertEquals(true, call("closePrinterPort", null));
        assertEquals(false, call("isOpenedPrinter", null));
    }

    @Test
    public void initWithNoPrinterClosesTheOldConnection() {
        assertEquals(true, call("initPrinterPort", null));
        UsbPrinters.detachAll();
        // After an earlier successful open, a failed init leaves the port closed, and a later
        // print replies false and sends nothing.
        assertEquals(false, call("initPrinterPort", null));
        assertEquals(false, call("isOpenedPrinter", null));
        assertEquals(false, call("printOnlyEquipmentCode", Map.of("name", "A", "qrCode", "Q")));
        assertEquals("", UsbPrinters.takeReceived(8401, 28680));
    }

    @Test
    public void initBeforeAnActivityIsAttachedRepliesFalse() {
        new LabelPrinterPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(host));
        // This plugin is attached to the engine but to no activity, and init replies false.
        assertEquals(false, host.call("shprinter", "initPrinterPort", null, 0).value);
    }

    @Test
    public void printFrozenAndEquipmentCodeSplitTheName() {
        for (int i = 0; i < LENGTHS.length; i++) {
            String name = NAME.substring(0, LENGTHS[i]);
            // The QR code sits 40 below the last name row: y 150 for one row, 250 for three.
            String expected = "SIZE 60mm,60mm\r\nCLS\r\n" + rows(i, 60) + "QRCODE 250," + (100 + 50 * ROW_ENDS[i].length)
                    + ",M,4,A,0,\"Q\"\r\nPRINT 1,1\r\n";
            assertEquals(expected, print("printFrozen", Map.of("pickData", Map.of("materialName", name, "qrcode", "Q"))));
            // Both methods give the same bytes, one reading materialName and qrcode inside
            // pickData, the other name and qrCode at the top level.
            assertEquals(expected, print("printOnlyEquipmentCode", Map.of("name", name, "qrCode", "Q")));
        }
    }

    @Test
    public void printProduceInPutsDateQrAndWeightBelowTheName() {
        for (int i = 0; i < LENGTHS.length; i++) {
            // The date row goes just below the name; example i = 1 puts it at y 160, the QR code
            // at 200 and the weight at 210.
            int y = 60 + 50 * ROW_ENDS[i].length;
            String qr = "QRCODE 250," + (y + 40) + ",M,4,A,0,\"Q\"\r\n";
            String weight = "TEXT 25," + (y + 50) + ",\"9\",0,1,2,\"重量:2kg\"\r\n";
            // For the 9-character name the weight line comes before the QR code, for the longer
            // names after it.
            assertEquals("SIZE 60mm,60mm\r\nCLS\r\n" + rows(i, 60) + "TEXT 25," + y + ",\"9\",0,1,2,\"0501\"\r\n"
                            + (i == 0 ? weight + qr : qr + weight) + "PRINT 1,1\r\n",
                    print("printProduceIn", Map.of("materialName", NAME.substring(0, LENGTHS[i]), "weight", "2kg",
                            "qrcode", "Q", "produceDate", "0501")));
        }
    }

    @Test
    public void printSaleMarketNameFramesTheNameWithHeaderAndDate() {
        for (int i = 0; i < LENGTHS.length; i++) {
            // The header is bold, the name rows start at y 100, and the date stays at y 250
            // whatever the row count, 50 below a third row.
            assertEquals("SIZE 60mm,60mm\r\nCLS\r\nBOLD 1\r\nTEXT 100,25,\"9\",0,1,2,\"样本商贸集团\"\r\nBOLD 0\r\n" + rows(i, 100)
                            + "TEXT 100,250,\"9\",0,1,2,\"0501\"\r\nPRINT 1,1\r\n",
                    print("printSaleMarketName", Map.of("name", NAME.substring(0, LENGTHS[i]), "produceDate", "0501")));
        }
    }
}
