package com.printer.sdk.transfer.bluetooth.classic;

import android.content.Context;
import android.os.Handler;

import app.transfer.Transport;

public class ClassicTransport implements Transport {
    public ClassicTransport(Context context, Handler handler) { throw new UnsupportedOperationException("not yet written"); }
    public void stop() { throw new UnsupportedOperationException("not yet written"); }
    public boolean start(int timeoutMillis) { throw new UnsupportedOperationException("not yet written"); }
}
