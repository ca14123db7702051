/*
 * Bridges a Flutter method channel named "shprinter" to a USB label printer driven through the
 * static LabelPrinter methods. onMethodCall dispatches each method name to a Java method and
 * replies with its boolean or string result. Every print method first reopens the port through
 * initPrinterPort, which disconnects, scans the USB devices for the fixed ids 8401 and 28680,
 * requests permission when needed and connects. It then sets the label size, clears it, places
 * text and, in three of the four methods, a QR code, and sends the label. The Activity captured on
 * attach is shared state that initPrinterPort reads, so attaching must happen before any printer
 * call.
 */
package app.label.printer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.annotation.NonNull;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import printer2.LabelPrinter;

/**
 * The connection state lives in the static LabelPrinter methods, not in this object; the instance
 * keeps only the channel, the Activity, the last ids and the permission intent between calls.
 */
public class LabelPrinterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    /**
     * Set on attach and reattach; initPrinterPort reads it for the application context and the USB
     * service, so it must be non-null before any init or print call.
     */
    private Activity activity;
    /**
     * Both ids are overwritten on each initPrinterPort call and read back by its device loop;
     * nothing else reads them.
     */
    private int productId;
    private int vendorId;
    /**
     * Rebuilt on every initPrinterPort call and handed to requestPermission; it wraps an Intent
     * carrying the ACTION_USB_PERMISSION action string.
     */
    private PendingIntent permissionIntent;

    /**
     * Used by the closePrinterPort channel call, which turns an exception here into a false reply.
     */
    public boolean closePort() {
        return LabelPrinter.disconnect();
    }

    /**
     * Needs activity to be set by onAttachedToActivity first. Returns true only when a device
     * matches both ids and LabelPrinter.connect returns 0; with no devices, no match or no USB
     * permission yet it returns false without trying to connect.
     */
    public boolean initPrinterPort(int vendorId, int productId) {
       
        this.vendorId = vendorId;
        this.productId = productId;
  
        // Starts true but is reassigned from the connect result before it is returned, so this
        // initial value never reaches the caller.
        boolean isConnected = true;

        // The disconnect call sits inside this log argument, so deleting or disabling
        // this log line also drops that call before the port scan.
        Log.i("标签机断开",LabelPrinter.disconnect()+"");
        Log.i("info", "start initPrinterPort");
        // Only used to build permissionIntent below.
        final String ACTION_USB_PERMISSION = "com.HPRTSDKSample";
        boolean haveUsbDevice = false;             // 是否有USB设备

        Context mContext = activity.getApplicationContext();
        // Request code 0 and flags 0; the intent is created before the scan, even when no device
        // will match.
        permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);

        UsbManager mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        // Copies the map values so the devices can be walked as a list; the map keys are not used.
        List<UsbDevice> usbDeviceList = new ArrayList<UsbDevice>(deviceList.values());
        UsbDevice usbDevice = null;
        Log.d("count ", String.valueOf(usbDeviceList.size()));
        if (usbDeviceList.size() > 0) {
            usbDevice = null;
            for (UsbDevice device : usbDeviceList) {
                Log.w("比较usb设备", "【" + device.getVendorId()+"-"+this.vendorId+"=》"+((device.getVendorId()-this.vendorId)==0) + "】【" +device.getProductId()+"-"+this.productId+"=>"+ ((device.getProductId()-this.productId)==0) + "】");
                // A difference of zero is plain int equality; the first device matching both ids
                // is taken and the loop stops.
                if ((device.getVendorId()-this.vendorId)==0 && (device.getProductId()-this.productId)==0) {
                    usbDevice = device;
                    // 申请USB权限: asked only while not given; the port opens on a call after the grant.
                    if (!mUsbManager.hasPermission(usbDevice)) {
                        mUsbManager.requestPermission(usbDevice, permissionIntent);
                    }
                    break;

                }
            }
            // Because the loop breaks on the first match, usbDevice is non-null here exactly when
            // a matching device was found.
            if (usbDevice != null) {
                haveUsbDevice = true;
            } else {
                haveUsbDevice = false;

                if(usbDevice ==null){
                    Log.w("printerUsbDevice","找不到示例标签打印机");
                }
              
            }
        }else{
            // With no USB devices at all, haveUsbDevice stays false and the method returns false
            // below.
            Log.d("UsbDevice count","找不到usb设备列表");
        }
         //OPEN_LABEL_PRINTER
         if (haveUsbDevice && mUsbManager.hasPermission(usbDevice)) {
            //打开打印机
              if( LabelPrinter.connect(activity.getApplicationContext(), usbDevice) == 0){
                // Only a connect result of 0 counts as success; any other value reports not
                // connected.
                isConnected = true;
              }else{
                isConnected = false;
              }
         

            Log.d("isOpen" ,String.valueOf(isConnected));
        

            return isConnected;
        } else {

           

            // Reached when no device matched or permission is still pending; LabelPrinter was
            // already disconnected above, so the port stays closed.
            return false;
        }
    

        }

    /**
     * 打印机是否打开连接
     */
    public boolean isPrinterOpened() {
        // Reports the state held by LabelPrinter, so it reflects the last connect or disconnect
        // made by any method here.
        return LabelPrinter.isConnected();
    }




    /**
     * 通用规格标签打印
     */
    public boolean printFrozen(Map<String, String> pickData) {
   

        String materialName = pickData.get("materialName");
         String specifications = pickData.get("specifications");
          String qrcode = pickData.get("qrcode");
        // Missing map keys give null; a null materialName throws here, before the try, so the
        // exception leaves the method instead of yielding false.
        int materialNameLen = materialName.length();
        try {
            //初始化
            int initPrinter = initPrinterPort(8401, 28680) ? 0 : -1;
            if (initPrinter == -1) {
                Log.w("标签机初始化", "执行失败");
                return false;
            } else {
                Log.w("标签机初始化", "执行成功");
            }

            Log.i("标签机连接状态",LabelPrinter.isConnected()+"");

            //数据缓存开始
            int setPageBegin = LabelPrinter.setLabelSize("60", "60");
            // Only -1 is treated as failure; any other return value continues to the drawing
            // steps.
            boolean page_isError = setPageBegin == -1;//true 失败  false 成功
            if (page_isError) {
                Log.w("页标签开始指令", "执行失败");
                return false;
            }

            LabelPrinter.clearLabel();

            // The name is split into lines of 9 characters, 50 apart in y from 60, at most three
            // lines; the QR code moves down 50 per extra line. For example a 20 character name
            // prints characters 0-8, 9-17 and 18-19 at y 60, 110 and 160, with the QR code at y
            // 250.
            if (materialNameLen <= 9) {
                LabelPrinter.printText("25", "60", "9", "0", "2", "2", materialName);
                //二维码
                LabelPrinter.printQrCode("250", "150", "M", "4", "A", "0", qrcode);
            } else if (materialNameLen > 9 && materialNameLen <= 18) {
                LabelPrinter.printText("25", "60", "9", "0", "2", "2", materialName.substring(0, 9));
                LabelPrinter.printText("25", "110", "9", "0", "2", "2", materialName.substring(9, materialNameLen));
                //二维码
                LabelPrinter.printQrCode("250", "200", "M", "4", "A", "0", qrcode);
            } else if (materialNameLen > 18 && materialNameLen <= 28) {
                LabelPrinter.printText("25", "60", "9", "0", "2", "2", materialName.substring(0, 9));
                LabelPrinter.printText("25", "110", "9", "0", "2", "2", materialName.substring(9, 18));
                LabelPrinter.printText("25", "160", "9", "0", "2", "2", materialName.substring(18, materialNameLen));
                //二维码
                LabelPrinter.printQrCode("250", "250", "M", "4", "A", "0", qrcode);
            } else if (materialNameLen > 28) {
                // Beyond 28 characters only the first 28 print; the third line here takes 10
                // characters (18 to 27), and the QR code stays at y 250 as in the three-line case.
                LabelPrinter.printText("25", "60", "9", "0", "2", "2", materialName.substring(0, 9));
                LabelPrinter.printText("25", "110", "9", "0", "2", "2", materialName.substring(9, 18));
                LabelPrinter.printText("25", "160", "9", "0", "2", "2", materialName.substring(18, 28));
                //二维码
                LabelPrinter.printQrCode("250", "250", "M", "4", "A", "0", qrcode);
            }
            // Sends the buffered label; true when it was written.
            return LabelPrinter.printLabel("1", "1") != -1;
            //数据缓存结束
        } catch (Exception e) {
            // Any exception from the printer calls is logged and the method falls through to
            // return false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 只打印设备编号二维码标签
     */
    public boolean printOnlyEquipmentCode(String name, String qrCode) {

        String materialName = name;
        // length() runs before the try, so a null name throws out of the method rather than
        // returning false.
        int materialNameLen = name.length();
        try {
            int initPrinter = initPrinterPort(8401, 28680) ? 0 : -1;
            if (initPrinter == -1) {
                Log.w("标签机初始化", "执行失败");
                return false;
            } else {
                Log.w("标签机初始化", "执行成功");
            }

            Log.i("标签机连接状态",LabelPrinter.isConnected()+"");


            //数据缓存开始
            int setPageBegin = LabelPrinter.setLabelSize("60", "60");
            boolean page_isError = setPageBegin == -1;//true 失败  false 成功
            if (page_isError) {
                Log.w("页标签开始指令", "执行失败");
                return false;
            }
            LabelPrinter.clearLabel();
            // Same breaks and positions as printFrozen; a 12 character name prints 9 then 3
            // characters at y 60 and 110, with the QR code at y 200.
            if (materialNameLen <= 9) {
                LabelPrinter.printText("25", "60", "9", "0", "2", "2", materialName);
                //二维码
                LabelPrinter.printQrCode("250", "150", "M", "4", "A", "0", qrCode);
            } else if (materialNameLen > 9 && materialNameLen <= 18) {
                LabelPrinter.printText("25", "60", "9", "0", "2", "2", materialName.substring(0, 9));
                LabelPrinter.printText("25", "110", "9", "0", "2", "2", materialName.substring(9, materialNameLen));
                //二维码
                LabelPrinter.printQrCode("250", "200", "M", "4", "A", "0", qrCode);
            } else if (materialNameLen > 18 && materialNameLen <= 28) {
                LabelPrinter.printText("25", "60", "9", "0", "2", "2", materialName.substring(0, 9));
                LabelPrinter.printText("25", "110", "9", "0", "2", "2", materialName.substring(9, 18));
                LabelPrinter.printText("25", "160", "9", "0", "2", "2", materialName.substring(18, materialNameLen));
                //二维码
                LabelPrinter.printQrCode("250", "250", "M", "4", "A", "0", qrCode);
            } else if (materialNameLen > 28) {
                LabelPrinter.printText("25", "60", "9", "0", "2", "2", materialName.substring(0, 9));
                LabelPrinter.printText("25", "110", "9", "0", "2", "2", materialName.substring(9, 18));
                LabelPrinter.printText("25", "160", "9", "0", "2", "2", materialName.substring(18, 28));
                //二维码
                LabelPrinter.printQrCode("250", "250", "M", "4", "A", "0", qrCode);
            }
            return LabelPrinter.printLabel("1", "1") != -1;
            //数据缓存结束
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 生产入库打印
     */
    public boolean printProduceIn(String materialName, String weight, String qrcode, String produceDate) {

        // A null materialName throws here, outside the try, as in the other QR label methods.
        int materialNameLen = materialName.length();
        try {
            int initPrinter = initPrinterPort(8401,28680)? 0 : -1;
            if (initPrinter == -1) {
                Log.w("标签机初始化", "执行失败");
                return false;
            } else {
                Log.w("标签机初始化", "执行成功");
            }

            Log.i("标签机连接状态",LabelPrinter.isConnected()+"");

            //数据缓存开始
            int setPageBegin = LabelPrinter.setLabelSize("60", "60");
            boolean page_isError = setPageBegin == -1;//true 失败  false 成功
            if (page_isError) {
                Log.w("页标签开始指令", "执行失败");
                return false;
            }
            LabelPrinter.clearLabel();
            // The date and weight lines follow the name lines in steps of 50; with one name line
            // they sit at y 110 and 160, and the QR code at x 250, y 150.
            if (materialNameLen <= 9) {
                LabelPrinter.printText("25", "60", "9", "0", "2", "2", materialName);
                LabelPrinter.printText("25", "110", "9", "0", "1", "2", produceDate);//生产时间||包装时间
                //重量
                LabelPrinter.printText("25", "160", "9", "0", "1", "2", "重量:" + weight);
                //二维码
                LabelPrinter.printQrCode("250", "150", "M", "4", "A", "0", qrcode);
            } else if (materialNameLen > 9 && materialNameLen <= 18) {
                // With two name lines the date and weight move down to y 160 and 210 and the QR
                // code to y 200.
                LabelPrinter.printText("25", "60", "9", "0", "2", "2", materialName.substring(0, 9));
                LabelPrinter.printText("25", "110", "9", "0", "2", "2", materialName.substring(9, materialNameLen));
                //生产时间||包装时间
                LabelPrinter.printText("25", "160", "9", "0", "1", "2", produceDate);
                //二维码
                LabelPrinter.printQrCode("250", "200", "M", "4", "A", "0", qrcode);
                //重量
                LabelPrinter.printText("25", "210", "9", "0", "1", "2", "重量:" + weight);
            } else if (materialNameLen > 18 && materialNameLen <= 28) {
                LabelPrinter.printText("25", "60", "9", "0", "2", "2", materialName.substring(0, 9));
                LabelPrinter.printText("25", "110", "9", "0", "2", "2", materialName.substring(9, 18));
                LabelPrinter.printText("25", "160", "9", "0", "2", "2", materialName.substring(18, materialNameLen));
                //生产时间||包装时间
                LabelPrinter.printText("25", "210", "9", "0", "1", "2", produceDate);
                //二维码
                LabelPrinter.printQrCode("250", "250", "M", "4", "A", "0", qrcode);
                //重量
                LabelPrinter.printText("25", "260", "9", "0", "1", "2", "重量:" + weight);
            } else if (materialNameLen > 28) {
                // Names past 28 characters are cut to 28, and the date, weight and QR code keep
                // the three-line positions.
                LabelPrinter.printText("25", "60", "9", "0", "2", "2", materialName.substring(0, 9));
                LabelPrinter.printText("25", "110", "9", "0", "2", "2", materialName.substring(9, 18));
                LabelPrinter.printText("25", "160", "9", "0", "2", "2", materialName.substring(18, 28));
                //生产时间||包装时间
                LabelPrinter.printText("25", "210", "9", "0", "1", "2", produceDate);
                //二维码
                LabelPrinter.printQrCode("250", "250", "M", "4", "A", "0", qrcode);
                //重量
                LabelPrinter.printText("25", "260", "9", "0", "1", "2", "重量:" + weight);
            }

            return LabelPrinter.printLabel("1", "1") != -1;
            //数据缓存结束
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 商品标签铭牌打印
     */
    public boolean printSaleMarketName(String goodsName, String produceDate) {

        String materialName = goodsName;

        try {
            int initPrinter = initPrinterPort(8401,28680)? 0 : -1;
            if (initPrinter == -1) {
                Log.w("标签机初始化", "执行失败");
                return false;
            } else {
                Log.w("标签机初始化", "执行成功");
            }

            Log.i("标签机连接状态",LabelPrinter.isConnected() + "");
            //数据缓存开始
            int setPageBegin = LabelPrinter.setLabelSize("60", "60");
            boolean page_isError = setPageBegin == -1;//true 失败  false 成功
            if (page_isError) {
                Log.w("页标签开始指令", "执行失败");
                return false;
            }

            LabelPrinter.clearLabel();

            //公司商标
            LabelPrinter.setBold(1);//设置字体加粗
            // Bold is switched on for this single text item and set back with 0 right after, so
            // later text prints without it.
            LabelPrinter.printText("100", "25", "9", "0", "1", "2", "样本商贸集团");
            LabelPrinter.setBold(0);

            // The length is read inside the try here, so a null goodsName is caught and the method
            // returns false.
            int materialNameLen = materialName.length();
            // Name lines start at y 100, below the heading at y 25, and no QR code is placed; the
            // date sits at y 250 whatever the name length.
            if (materialNameLen <= 9) {
                LabelPrinter.printText("25", "100", "9", "0", "2", "2", materialName);
            } else if (materialNameLen > 9 && materialNameLen <= 18) {
                LabelPrinter.printText("25", "100", "9", "0", "2", "2", materialName.substring(0, 9));
                LabelPrinter.printText("25", "150", "9", "0", "2", "2", materialName.substring(9, materialNameLen));
            }
            else if (materialNameLen > 18 && materialNameLen <= 28) {
                LabelPrinter.printText("25", "100", "9", "0", "2", "2", materialName.substring(0, 9));
                LabelPrinter.printText("25", "150", "9", "0", "2", "2", materialName.substring(9, 18));
                LabelPrinter.printText("25", "200", "9", "0", "2", "2", materialName.substring(18, materialNameLen));
            }
            else if (materialNameLen > 28) {
                LabelPrinter.printText("25", "100", "9", "0", "2", "2", materialName.substring(0, 9));
                LabelPrinter.printText("25", "150", "9", "0", "2", "2", materialName.substring(9, 18));
                LabelPrinter.printText("25", "200", "9", "0", "2", "2", materialName.substring(18, 28));
            }
            //生产日期
            LabelPrinter.printText("100", "250", "9", "0", "1", "2", produceDate);

            // Sent only after the date is placed, so the label goes out as one buffered page.
            return LabelPrinter.printLabel("1", "1") != -1;
            //数据缓存结束
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Assigned here and on reattach after a configuration change; the detach callbacks leave it
        // as it is.
        activity = binding.getActivity();
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one used on the Dart side, or calls never reach this
        // handler.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "shprinter");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Unhooks the handler so later calls no longer reach this instance; the channel field
        // itself is kept.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // Refreshes the Activity after a configuration change so initPrinterPort uses the new one.
        activity = binding.getActivity();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Dispatches on the method name; any name without a branch gets notImplemented.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("initPrinterPort")) {
            boolean initPrinterStatus = false;
            try {
                // The channel passes no ids; the fixed pair is always used.
                initPrinterStatus = initPrinterPort(8401,28680);
                result.success(initPrinterStatus);
            } catch (Exception e) {
                e.printStackTrace();
                // Replies even when opening threw, and then with false.
                result.success(false);
            }
        } else if (call.method.equals("isOpenedPrinter")) {
            result.success(isPrinterOpened());
        } else if (call.method.equals("printSaleMarketName")) {
            // Argument keys differ per method, "name" here but "materialName" for printProduceIn;
            // a missing argument arrives as null.
            String goodsName = call.argument("name");
            String produceDate = call.argument("produceDate");
            // The print method's boolean is the reply; unlike the initPrinterPort branch, an
            // exception it lets out is not turned into false here.
            result.success(printSaleMarketName(goodsName, produceDate));
        } else if (call.method.equals("printProduceIn")) {
            String goodsName = call.argument("materialName");
            String weight = call.argument("weight");
            String qrcode = call.argument("qrcode");
            String produceDate = call.argument("produceDate");
            result.success(printProduceIn(goodsName, weight, qrcode, produceDate));
        } else if (call.method.equals("printFrozen")) {
           // A missing pickData arrives as null and makes printFrozen throw on its first get,
           // before its try.
           Map<String, String> pickInfo = call.argument("pickData");
            result.success(printFrozen(pickInfo));
        } else if (call.method.equals("printOnlyEquipmentCode")) {
            String name = call.argument("name");
            String qrCode = call.argument("qrCode");
            result.success(printOnlyEquipmentCode(name, qrCode));
        } else if (call.method.equals("closePrinterPort")) {
            boolean closePort = false;
            try {
                // Disconnect errors are caught so the channel still gets a reply.
                closePort = closePort();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Replies false when disconnect threw, otherwise with its result.
            result.success(closePort);
        } else {
            result.notImplemented();
        }
    }

}
