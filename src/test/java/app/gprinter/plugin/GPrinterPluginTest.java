/*
 * Drives the gprinter channel through a PluginHost and compares, byte for byte, the label text
 * each print method sends with text built by small helpers. label wraps a body in the fixed page
 * header and trailer, text, cn and qr each give one TEXT or QRCODE line, and order gives a pick
 * order whose names are long enough to force line splits. printGoods and the test content go to
 * the printer of ids 26728, 1280, the other labels to 1137, 85. Each takeReceived holds only what
 * came after the previous take, as the three asserts in a row in qrLabelsDropTheNamePast17
 * require.
 */
package app.gprinter.plugin;

import static org.junit.Assert.assertEquals;

import host.PluginHost;
import host.UsbPrinters;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPrinterPluginTest {
    private static final String NAME = "一二三四五六七八九十甲乙丙丁戊己庚";
    /**
     * A dashed rule in font "4" at x 20; String.format fills in its y, 124 or 180 below.
     */
    private static final String LINE = "TEXT 20,%d,\"4\",0,1,1,\"------------------------------------\"\r\n";
    private PluginHost host;

    @Before
    public void setUp() {
        host = PluginHost.start();
    }

    private Object call(String method, Map<String, ?> args) {
        return host.call("gprinter", method, args).value;
    }

    private static String label(int height, String body) {
        return "SIZE 58 mm," + height + " mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 0,0\r\nSET TEAR ON\r\nREFERENCE 0,0\r\n"
                + "DENSITY 4\r\nSET PEEL ON\r\nCLS\r\n" + body + "PRINT 1,1\r\nSOUND 2,100\r\nCASHDRAWER 1,255,255\r\n";
    }

    private static String text(int x, int y, String font, int mx, int my, String text) {
        return "TEXT " + x + "," + y + ",\"" + font + "\",0," + mx + "," + my + ",\"" + text + "\"\r\n";
    }

    /**
     * Chinese rows all use font TSS24.BF2 at rotation 0; mx and my are the width and height
     * multipliers that the expected rows vary.
     */
    private static String cn(int x, int y, int mx, int my, String text) {
        return text(x, y, "TSS24.BF2", mx, my, text);
    }

    private static String qr(int x, int y, String code) {
        return "QRCODE " + x + "," + y + ",L,4,A,0,\"" + code + "\"\r\n";
    }

    private static Map<String, String> order(String pickingPositionNo) {
        // The customer is NAME plus 辛, 18 characters, one past the 17 that fit a row in
        // printGoods; the remarks keep their spaces, and the printed row keeps them too.
        return Map.of("customer", NAME + "辛", "goodsName", NAME.substring(0, 16), "quantity", "5",
                "preStockOutQuantity", "6", "unit", "箱", "deliveryDate", "0501", "remarks", " 轻放 ",
                "pickingPositionNo", pickingPositionNo);
    }

    @Test
    public void printGoodsV4SplitsCustomerAndGoodsAfter15() {
        assertEquals("printed", call("printGoodsV4", Map.of("pickData", order("二区"))));
        // Trace: ★ and the customer's first 15 characters at y 20, its last 3 at y 80; rows of
        // height multiplier 2 step 60, the rule sits at 124, the 16-character goods name splits 15
        // and 1, and the picking position prints triple size at y 420.
        assertEquals(label(60, cn(20, 20, 1, 2, "★ " + NAME.substring(0, 15)) + cn(20, 80, 1, 2, NAME.substring(15) + "辛")
                + String.format(LINE, 124) + cn(20, 150, 1, 2, "商品：" + NAME.substring(0, 15)) + cn(20, 210, 1, 2, NAME.substring(15, 16))
                + cn(20, 270, 1, 2, "数量：5 / 6箱") + cn(20, 330, 1, 1, "送货日期：0501") + cn(20, 370, 1, 1, "备注： 轻放 ")
                + cn(20, 420, 3, 3, "二区")), UsbPrinters.takeReceived(1137, 85));
    }

    @Test
    public void printGoodsSplitsCustomerAfter17() {
        assertEquals("printed", call("printGoods", Map.of("pickData", order("A1"))));
        // On the 40 mm label the customer splits after 17, leaving 辛 alone at y 60; rows step 40,
        // the 16-character goods name fits one row, and the picking position uses font "5" at y
        // 270.
        assertEquals(label(40, cn(20, 20, 1, 1, NAME) + cn(20, 60, 1, 1, "辛") + cn(20, 100, 1, 1, "商品：" + NAME.substring(0, 16))
                + cn(20, 140, 1, 1, "数量：5 / 6箱") + cn(20, 180, 1, 1, "送货日期：0501") + cn(20, 220, 1, 1, "备注： 轻放 ")
                + text(20, 270, "5", 1, 1, "A1")), UsbPrinters.takeReceived(26728, 1280));
    }

    @Test
    public void testContentPrintsASampleOrder() {
        // The reply keeps its trailing space.
        assertEquals("test content ", call("getTestContent", null));
        assertEquals(label(40, cn(20, 20, 1, 1, "测试客户") + cn(20, 60, 1, 1, "商品：小黄瓜") + cn(20, 100, 1, 1, "数量：1 / 1件")
                + cn(20, 140, 1, 1, "送货日期：2024-01-01")), UsbPrinters.takeReceived(26728, 1280));
    }

    @Test
    public void qrLabelsDropTheNamePast17() {
        // Rows of 8 and 9 characters at double size, so the 18th character, 辛, is never printed.
        String rows = cn(20, 20, 2, 2, NAME.substring(0, 8)) + cn(20, 100, 2, 2, NAME.substring(8, 17)) + String.format(LINE, 180);
        call("actionYhDPrint", Map.of("pickData", Map.of("materialName", NAME + "辛", "qrcode", "Q")));
        assertEquals(label(60, rows + qr(120, 240, "Q")), UsbPrinters.takeReceived(1137, 85));
        call("actionOnlyEquipmentCode", Map.of("name", NAME + "辛", "qrCode", "Q"));
        assertEquals(label(60, rows + qr(120, 240, "Q")), UsbPrinters.takeReceived(1137, 85));
        // Adding specifications and produceDate moves the QR code from x 120 to 220 and adds
        // weight and batch rows beside it.
        call("actionYhPrint", Map.of("pickData", Map.of("materialName", NAME + "辛", "qrcode", "Q",
                "specifications", "2kg", "produceDate", "0501")));
        assertEquals(label(60, rows + qr(220, 240, "Q") + cn(20, 260, 1, 2, "重量：2kg") + cn(20, 340, 1, 2, "批次：0501")),
                UsbPrinters.takeReceived(1137, 85));
    }

    @Test
    public void companyLabelPutsThePast17OnAThirdRow() {
        assertEquals("printed", call("actionSaleOutMarketPrint", Map.of("name", NAME + "辛", "produceDate", "C")));
        // The name takes rows of 8 and 9, and what is left, here one character, goes on a third
        // row at y 340, between a fixed header at y 80 and the date at y 420.
        assertEquals(label(60, cn(20, 80, 1, 2, "示例商行") + cn(20, 180, 2, 2, NAME.substring(0, 8))
                + cn(20, 260, 2, 2, NAME.substring(8, 17)) + cn(20, 340, 2, 2, "辛") + cn(20, 420, 1, 2, "C")),
                UsbPrinters.takeReceived(1137, 85));
    }

    @Test
    public void sampleLabelSplitsTheCodeAt5And11() {
        assertEquals("printed", call("actionYhSamplePrint", Map.of("name", "ABCDEFGHIJKLM", "produceDate", "青椒",
                "weight", "2kg", "qrcode", "Q")));
        // A 13-character name splits at 5 and 11 into rows of 5, 6 and 2 at triple size, stepping
        // 80; the QR code and the date row share y 280.
        assertEquals(label(60, cn(20, 20, 3, 3, "ABCDE") + cn(20, 100, 3, 3, "FGHIJK") + cn(20, 180, 3, 3, "LM")
                + qr(230, 280, "Q") + cn(40, 280, 1, 2, "青椒") + cn(40, 340, 1, 2, "重量：2kg")),
                UsbPrinters.takeReceived(1137, 85));
    }

    @Test
    public void withNoPrinterAPrintFails() {
        UsbPrinters.detachAll();
        assertEquals("error: 打印失败", host.call("gprinter", "printGoods", Map.of("pickData", order("A1"))).value);
    }

    @Test
    public void aPrintWithoutUsbPermissionFailsAndTheNextAfterTheGrantPrints() {
        Map<String, String> args = Map.of("name", "A", "qrCode", "Q");
        UsbPrinters.attach(1137, 85, false);
        assertEquals("error", host.call("gprinter", "actionOnlyEquipmentCode", args).kind);
        UsbPrinters.attach(1137, 85);
        assertEquals("printed", call("actionOnlyEquipmentCode", args));
        // split drops only trailing empty strings and CASHDRAWER follows PRINT, so one label gives
        // two pieces and a count of 1; here that shows the refused print sent nothing.
        assertEquals(1, UsbPrinters.takeReceived(1137, 85).split("PRINT 1,1").length - 1);
    }

    @Test
    public void eachPrintGoesToThePrinterOfItsIds() {
        call("actionOnlyEquipmentCode", Map.of("name", "A", "qrCode", "Q"));
        call("printGoods", Map.of("pickData", order("A1")));
        assertEquals("printed", call("closePrinterPort", null));
        assertEquals(1, UsbPrinters.takeReceived(26728, 1280).split("PRINT 1,1").length - 1);
        assertEquals(1, UsbPrinters.takeReceived(1137, 85).split("PRINT 1,1").length - 1);
    }
}
