/*
 * Posted by startScan to end a scan: stops the active transport, then passes the collected results
 * to the listener, each only if set.
 */
package app.transfer;

class TimeoutTask implements Runnable {
    final PrintManager owner;

    TimeoutTask(PrintManager printManager) {
        this.owner = printManager;
    }

    @Override
    public void run() {
        if (this.owner.transport != null) {
            this.owner.transport.stop();
        }
        if (this.owner.listener != null) {
            this.owner.listener.onTaskList(this.owner.pendingResults);
        }
    }
}
