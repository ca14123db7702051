package app.printer.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Build;
import android.os.Handler;

import app.transfer.Transport;

/**
 * BLE scan. Each printer found is posted to handler by the scan callback (what 4, a PrintTask);
 * the timeout is not used here, the caller stops the scan.
 */
public class BleManager implements Transport {
    final Handler handler;
    private BleScanCallback scanCallback;
    private LegacyScanCallback legacyCallback;

    public BleManager(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void stop() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // The scanner is null while Bluetooth is off, and then no scan runs.
            if (scanner != null && scanCallback != null) {
                scanner.stopScan(scanCallback);
            }
        } else if (legacyCallback != null) {
            adapter.stopLeScan(legacyCallback);
        }
    }

    @Override
    public boolean start(int timeoutMillis) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) return false;
            if (scanCallback == null) {
                scanCallback = new BleScanCallback(this);
            }
            scanner.startScan(scanCallback);
            return true;
        }
        if (legacyCallback == null) {
            legacyCallback = new LegacyScanCallback(this);
        }
        return adapter.startLeScan(legacyCallback);
    }
}
