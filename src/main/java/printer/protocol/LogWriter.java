/*
 * Background thread that appends queued text lines to a single log file. Producers call enqueue,
 * which adds to a concurrent queue and wakes the thread through the locker monitor. run drains the
 * queue, writing and flushing each line, then waits on locker until more messages arrive or
 * closeStreams sets closed. The file is opened lazily on the first write, and a write failure
 * makes the owning Logger release itself.
 */
package printer.protocol;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.ConcurrentLinkedQueue;

class LogWriter extends Thread {
    final Logger owner;
    private boolean busy = false, closed = false;
    /**
     * Shared between producer threads and the writer thread, so it needs no extra lock for offer
     * and poll.
     */
    private ConcurrentLinkedQueue<String> buffer = new ConcurrentLinkedQueue<>();
    private FileOutputStream stream = null;
    private BufferedWriter bufferedWriter = null;
    private String path;
    /**
     * Monitor for waiting and waking only; writeLine and closeStreams lock this object instead, so
     * waiting never holds the writer lock.
     */
    private final Object locker;


    public LogWriter(Logger owner, String path) {
        super();
        this.owner = owner;
        this.path = path;
        this.locker = new Object();
        // With no path the thread is not started, so enqueued messages stay in the queue
        // unwritten.
        if (path == null) {
            return;
        }
        File file = new File(path);
        // Missing parent directories are created up front because FileOutputStream does not create
        // them.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        this.start();
    }


    /**
     * Synchronized on this object so that writing a line and closeStreams never overlap on the
     * same stream.
     */
    private synchronized void writeLine(String msg) {
        msg += "\n";
        try {
            if (this.stream == null) {
                // Opened in append mode, so lines from earlier runs are kept and new ones go after
                // them.
                this.stream = new FileOutputStream(this.path, true);
                this.bufferedWriter = new BufferedWriter(new OutputStreamWriter(this.stream));
            }
            this.bufferedWriter.write(msg);
            this.bufferedWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // The owner then closes this writer and drops its singleton, so a later Logger call
            // starts over with a fresh writer.
            this.owner.release();
        }
    }


    private void waitFor() {
        synchronized (this.locker) {
            try {
                // Checked under the lock, so a message or close that came after the drain is not
                // missed.
                if (this.buffer.isEmpty() && !this.closed) {
                    this.locker.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }


    private void doWrite() {
        String msg;
        // poll returns null once the queue is empty, which ends the drain.
        while ((msg = this.buffer.poll()) != null) {
            this.writeLine(msg);
        }
        this.busy = false;
        if (!this.closed) {
            waitFor();
        }
    }


    public void wakeUp() {
        synchronized (locker) {
            // notifyAll under locker wakes the writer thread if it is blocked in waitFor.
            locker.notifyAll();
        }
    }


    public void enqueue(String msg) {
        this.buffer.offer(msg);
        if (!this.busy) {
            wakeUp();
        }
    }


    public boolean isClosed() {
        return closed;
    }

    public synchronized void closeStreams() {
        // Pending messages are discarded, not written. Setting closed and waking the thread ends
        // the run loop after the current pass; a line being written is finished first.
        this.buffer.clear();
        this.closed = true;
        wakeUp();
        try {
            if (this.bufferedWriter != null) {
                this.bufferedWriter.close();
                this.bufferedWriter = null;
            }
            if (this.stream != null) {
                this.stream.close();
                this.stream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Each pass drains the queue and then waits; the loop ends on the first pass that starts
        // after closed is set.
        while (!this.closed) {
            this.doWrite();
        }
    }
}
