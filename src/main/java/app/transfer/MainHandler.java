/*
 * Receives scan results on the looper it was built with and, while PrintManager has a listener,
 * adds each new address and transport pair to the shared list and reports it.
 */
package app.transfer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import printer.model.PrintTask;

class MainHandler extends Handler {
    final PrintManager owner;

    public MainHandler(PrintManager printManager, Looper looper) {
        super(looper);
        this.owner = printManager;
    }

    @Override
    public void handleMessage(Message msg) {
        // Other message codes are ignored; obj must be a PrintTask.
        if (msg.what == 4) {
            PrintTask result = (PrintTask) msg.obj;
            if (this.owner.listener != null && !this.owner.isDuplicate(result)) {
                synchronized (this.owner.pendingResults) {
                    this.owner.pendingResults.add(result);
                    this.owner.listener.onTask(result);
                }
            }
        }
    }
}
