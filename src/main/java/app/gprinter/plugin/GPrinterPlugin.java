/*
 * Serves a Flutter method channel that prints labels on a USB label printer. Each print call first
 * makes sure a port is open to the device with the vendor and product ids it needs, 1137/85 for
 * most labels and 26728/1280 for the simple order label and the test print. It then writes the
 * bytes built by LabelTemplates and answers through reply with success or an error. The one
 * printer field is shared by all calls, so switching between label kinds closes and reopens the
 * port, and closePrinterPort releases it.
 */
package app.gprinter.plugin;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import app.gprinter.driver.PrinterPort;
import app.gprinter.driver.UsbPrinterPort;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GPrinterPlugin implements MethodCallHandler {

    // The Flutter activity we're attached to.
    private final Activity activity;
    /**
     * Ids from the last port request; initPrinterPort compares against them to decide whether the
     * open port can be reused.
     */
    private int vendorId;
    private int productId;
    /**
     * Set by initPrinterPort; closed and reset when the ids change, when it did not open, and by
     * closePrinterPort.
     */
    private PrinterPort printer;

    public GPrinterPlugin(Activity activity) {
        this.activity = activity;
    }

    /**
     * Plugin registration.
     */
    public static void registerWith(Registrar registrar) {
        // Registers through the Registrar API; the activity it supplies is kept for the USB
        // service and the application context.
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "gprinter");
        final Activity activity = registrar.activity();
        channel.setMethodCallHandler(new GPrinterPlugin(activity));
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("getTestContent")) {
            reply(result, printTestContent(), "test content " );
        }else if (call.method.equals("printGoods")) {
             // The whole pickData map goes to the label template; goodsName is only logged here.
             Map<String, String> map = call.argument("pickData");
            Log.d("goodsName", map.get("goodsName"));
            reply(result, printGoods(map), "printed");

        }else if (call.method.equals("printGoodsV4")) {
             Map<String, String> map = call.argument("pickData");
            Log.d("goodsName", map.get("goodsName"));
            reply(result, printGoodsV4(map), "printed");

        }else if (call.method.equals("actionYhPrint")) {
             // Same shape as printGoods, but logged by materialName and routed to printMaterial,
             // which builds the batch label.
             Map<String, String> map = call.argument("pickData");
             Log.d("materialName", map.get("materialName"));
            reply(result, printMaterial(map), "printed");

        }else if (call.method.equals("actionYhDPrint")) {
             // Routed to printMaterialD, which builds the material label.
             Map<String, String> map = call.argument("pickData");
             Log.d("materialName", map.get("materialName"));
            reply(result, printMaterialD(map), "printed");

        }else if (call.method.equals("actionYhSamplePrint")) {
            String name = call.argument("name");
            String produceDate = call.argument("produceDate");
            String weight = call.argument("weight");
            String qrcode = call.argument("qrcode");
            // The arguments are passed as name, weight, produceDate, qrcode, which is not the
            // order in which they are read.
            reply(result, printSample(name, weight, produceDate, qrcode), "printed");

        }else if (call.method.equals("actionSaleOutMarketPrint")) {
            String name = call.argument("name");
            String produceDate = call.argument("produceDate");
            // produceDate goes in as the second parameter of printSaleOutMarket, which names it
            // qrcode and hands it to buildCompanyLabel.
            reply(result, printSaleOutMarket(name, produceDate), "printed");
        }else if (call.method.equals("actionOnlyEquipmentCode")) {
            String name = call.argument("name");
            // Reads the key qrCode, unlike actionYhSamplePrint, which reads qrcode.
            String qrcode = call.argument("qrCode");
            reply(result, printEquipmentCode(name, qrcode), "printed");
        } else if (call.method.equals("closePrinterPort")) {
            // Logs the connection state, then closes the port; the next print opens one again.
            logPrinterStatus();
            if (printer != null) {
                printer.close();
                printer = null;
            }
             // Answers success even when no port was open.
             result.success("printed");
         } else {
            result.notImplemented();
        }
    }

    /**
     * Answers a print call: the value when the label reached the printer, else an error.
     */
    private void reply(Result result, boolean printed, String value) {
        // printed is false when no port could be found or the write threw IOException.
        if (printed) {
            result.success(value);
        } else {
            result.error("error", "打印失败", null);
        }
    }

    /**
     * 仅打印二维的码
     */
    public boolean printEquipmentCode(String name, String qrcode){
        // Returns false before the label is built when no USB device with these ids is attached.
        if (!initPrinterPort(1137, 85)) {
            return false;
        }
        try {

            printer.write(LabelTemplates.buildQrLabel(name, qrcode));
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 批发打印
     */
    public boolean printGoods(Map<String, String>map) {
        if (!initPrinterPort(26728, 1280)) {
            return false;
        }
        try {

            // Uses the 26728/1280 device, so calling it after a 1137/85 label closes that port and
            // opens a new one.
            printer.write(LabelTemplates.buildSimpleOrderLabel(map));
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean printGoodsV4(Map<String, String> map){
        if (!initPrinterPort(1137, 85)) {
            return false;
        }
        try {

            printer.write(LabelTemplates.buildOrderLabel(map));
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }




    /**
     * 出库打印二维码
     */
    public boolean printSaleOutMarket(String name, String qrcode){
        if (!initPrinterPort(1137, 85)) {
            return false;
        }
        try {
            printer.write(LabelTemplates.buildCompanyLabel(name, qrcode));
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 仓库标签打印
      */
    public boolean printMaterialD(Map<String, String>map){
        if (!initPrinterPort(1137, 85)) {
            return false;
        }
        try {
            printer.write(LabelTemplates.buildMaterialLabel(map));
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * 样本窗口
     */
    public boolean printMaterial(Map<String, String>map){
        if (!initPrinterPort(1137, 85)) {
            return false;
        }
        try {
            printer.write(LabelTemplates.buildBatchLabel(map));
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 样本窗口
     */
    public boolean printSample(String materialName, String weight, String produceDate, String qrcode){
        if (!initPrinterPort(1137, 85)) {
            return false;
        }
        try {
            printer.write(LabelTemplates.buildProductLabel(materialName, weight, produceDate, qrcode));
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Logs nothing when no port is held.
     */
    public void logPrinterStatus() {
        if (printer != null) {
            Log.d("isSuccess", String.valueOf(printer.isConnected()));
        }
    }

    /**
     * Keeps the open port while the ids stay the same. A port to other ids, or one that did not
     * open, is closed and the device looked up again. Returns whether there is a port to write to.
     */
    public boolean initPrinterPort(int vendorId, int productId) {
        // Reuse needs all three: a port, the same ids and isConnected. Any mismatch closes the
        // port so that a fresh lookup follows. For example, a port open on 1137/85 followed by a
        // call for 26728/1280 is closed and the device list searched again.
        if (printer != null && (vendorId != this.vendorId || productId != this.productId || !printer.isConnected())) {
            printer.close();
            printer = null;
        }
        // The ids are stored before the lookup, so the matching loop and the next call's reuse
        // check both see the requested pair, even when no device is found.
        this.vendorId = vendorId;
        this.productId = productId;
        if (printer == null) {

            Log.i("info", "start initPrinterPort");

            UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

            List<UsbDevice> usbDevices = new ArrayList(deviceList.values());
            Log.d("count ", String.valueOf(usbDevices.size()));
            // With no USB devices attached at all, it returns false and printer stays null.
            if (usbDevices.size() <= 0) {
                Log.d("UsbDevice count", "到不到usb设备列表");
                return false;
            }

            UsbDevice printerDevice = null;

            Iterator<UsbDevice> iterator = usbDevices.iterator();
            while (iterator.hasNext()) {
                UsbDevice usbDevice = iterator.next();
                Log.w("比较usb设备", "【" + usbDevice.getVendorId() + "-" + this.vendorId + "=》"
                        + (usbDevice.getVendorId() - this.vendorId == 0) + "】【" + usbDevice.getProductId()
                        + "-" + this.productId + "=>" + (usbDevice.getProductId() - this.productId == 0) + "】");
                // Each subtraction compared with zero is an equality test, and the first device
                // matching both ids is taken.
                if (usbDevice.getVendorId() - this.vendorId == 0 && usbDevice.getProductId() - this.productId == 0) {
                    printerDevice = usbDevice;
                    break;
                }
            }

            if (printerDevice != null) {
                printer = new UsbPrinterPort(activity.getApplicationContext(), printerDevice);

                // The result of open() is only logged. A port that failed to open is kept until the
                // next call, so the print that opened it fails on write.
                Log.d("isOpen", String.valueOf(printer.open()));
            } else {
                // Without a match, printer stays null and the method returns false.
                Log.w("printerUsbDevice", "找不到佳博打印机");
            }

        } else {
            Log.i("info", "initPrinterPort is ok");
        }
        return printer != null;
    }

    /**
     * 测试打印功能正常否
     */
    public boolean printTestContent() {

        // Uses the same device ids and template as printGoods, so it exercises that whole path
        // with fixed values.
        if (!initPrinterPort(26728, 1280)) {
            return false;
        }
        try {
            // Sample values for the fields buildSimpleOrderLabel prints.
            Map<String,String> work = new HashMap<>();
            work.put("customer", "测试客户");
            work.put("goodsName", "小黄瓜");
            work.put("quantity", "1");
            work.put("preStockOutQuantity", "1");
            work.put("unit", "件");
            work.put("deliveryDate", "2024-01-01");
            printer.write(LabelTemplates.buildSimpleOrderLabel(work));
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }


}
