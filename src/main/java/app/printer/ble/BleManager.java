package app.printer.ble;

import android.os.Handler;

import app.transfer.Transport;

public class BleManager implements Transport {
    final Handler handler;

    public BleManager(Handler handler) { throw new UnsupportedOperationException("not yet written"); }
    public void stop() { throw new UnsupportedOperationException("not yet written"); }
    public boolean start(int timeoutMillis) { throw new UnsupportedOperationException("not yet written"); }
}
