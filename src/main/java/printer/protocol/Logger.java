/*
 * Process-wide logger that timestamps messages and hands them to a LogWriter thread writing a
 * fixed file at the external storage root. getInstance creates the singleton lazily. log replaces
 * a missing or closed writer before enqueuing, so logging resumes after close. release closes the
 * writer and drops the singleton, so the next getInstance builds a new Logger.
 */
package printer.protocol;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    private static Logger instance;
    private LogWriter writer;
    private String logDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String fileName = "ttt.log";


    private Logger() {
        String path = logDir + File.separator + fileName;
        writer = new LogWriter(this, path);
    }


    public synchronized static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    private String currentTimestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return formatter.format(new Date());
    }


    public synchronized void log(String msg) {
        if (writer == null || writer.isClosed()) {
            String path = logDir + File.separator + fileName;
            writer = new LogWriter(this, path);
        }
        writer.enqueue(currentTimestamp() + ": " + msg);
    }

    public void close() {
        if (writer != null) {
            writer.closeStreams();
        }
    }

    public void release() {
        close();
        instance = null;
    }
}
