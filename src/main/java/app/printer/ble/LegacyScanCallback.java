/*
 * Receives results from the older BluetoothAdapter LE scan API and applies the same name and type
 * filters as BleScanCallback. Accepted devices are posted to owner.handler as what 4; rssi and
 * scanRecord are not used.
 */
package app.printer.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Message;
import android.text.TextUtils;

import printer.model.PrintTask;
import printer.model.TransportType;
import printer.protocol.PrintProtocol;

class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {

    final BleManager owner;

    LegacyScanCallback(BleManager owner) {
        this.owner = owner;
    }

    @Override
    public void onLeScan(BluetoothDevice tmpDevice, int rssi, byte[] scanRecord) {
        String name = tmpDevice.getName();
        if (TextUtils.isEmpty(name)) return;
        if (name.length() < 5) return;
        if (!name.contains("-")) return;//名称不包含-的过滤
        //device type
        int type = tmpDevice.getType();
        PrintProtocol.logDebug("ble search device: " + tmpDevice.getName() + "  type:" + type);
        // Devices reporting neither LE nor dual mode are dropped after being logged.
        if (type != BluetoothDevice.DEVICE_TYPE_LE && type != BluetoothDevice.DEVICE_TYPE_DUAL) return;
        PrintTask printerDevice = new PrintTask();
        printerDevice.setTransport(TransportType.TRANS_BLE);
        printerDevice.setAddress(tmpDevice.getAddress());
        printerDevice.setTaskId(tmpDevice.getName());
        Message.obtain(owner.handler, 4, printerDevice).sendToTarget();
    }
}
