/*
 * Handles results from the android.bluetooth.le scanner for BleManager and keeps only likely
 * printers. A device must have a name of at least five characters containing a hyphen, and an LE
 * or dual-mode device type. Each kept device becomes a printer.model.PrintTask, not the PrintTask
 * in this package, posted to owner.handler with what 4.
 */
package app.printer.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Message;
import android.text.TextUtils;

import java.util.List;
import printer.model.PrintTask;
import printer.model.TransportType;
import printer.protocol.PrintProtocol;

/**
 * Turns each scan hit into a PrintTask message on owner.handler. Single results and batches
 * are filtered the same way.
 */
class BleScanCallback extends ScanCallback {

    final BleManager owner;

    BleScanCallback(BleManager owner) {
        this.owner = owner;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
        for (ScanResult result : results) {
            BluetoothDevice tmpDevice = result.getDevice();
            String name = tmpDevice.getName();
            // Name filters run before the type check, so nameless devices are never logged; "AB-1"
            // is dropped for length, "AB-12" passes.
            if (TextUtils.isEmpty(name)) continue;
            if (name.length() < 5) continue;
            if (!name.contains("-")) continue;//名称不包含-的过滤
            //device type
            int type = tmpDevice.getType();
            PrintProtocol.logDebug("ble search device: " + tmpDevice.getName() + "  type:" + type);
            // Classic-only and unknown-type devices are skipped after logging.
            if (type != BluetoothDevice.DEVICE_TYPE_LE && type != BluetoothDevice.DEVICE_TYPE_DUAL) continue;
            PrintTask printerDevice = new PrintTask();
            printerDevice.setTransport(TransportType.TRANS_BLE);
            printerDevice.setAddress(tmpDevice.getAddress());
            // The device name, not a numeric id, is stored as the task id.
            printerDevice.setTaskId(tmpDevice.getName());
            Message.obtain(owner.handler, 4, printerDevice).sendToTarget();
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Same filters as onBatchScanResults, with return in place of continue.
        super.onScanResult(callbackType, result);
        BluetoothDevice tmpDevice = result.getDevice();
        String name = tmpDevice.getName();
        if (TextUtils.isEmpty(name)) return;
        if (name.length() < 5) return;
        if (!name.contains("-")) return;//名称不包含-的过滤
        //device type
        int type = tmpDevice.getType();
        PrintProtocol.logDebug("ble search device: " + tmpDevice.getName() + "  type:" + type);
        if (type != BluetoothDevice.DEVICE_TYPE_LE && type != BluetoothDevice.DEVICE_TYPE_DUAL) return;
        PrintTask printerDevice = new PrintTask();
        printerDevice.setTransport(TransportType.TRANS_BLE);
        printerDevice.setAddress(tmpDevice.getAddress());
        printerDevice.setTaskId(tmpDevice.getName());
        Message.obtain(owner.handler, 4, printerDevice).sendToTarget();
    }
}
