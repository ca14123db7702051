/*
 * Two-call contract PrintManager uses to start and stop a scan.
 */
package app.transfer;

public interface Transport {
    void stop();

    boolean start(int timeoutMillis);
}
