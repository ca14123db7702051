/*
 * Writes a byte array to a file on external storage, either appended with an optional trailing
 * newline or replacing the file's contents. Nothing is written when storage is not mounted or the
 * directory cannot be created. I/O errors are printed rather than thrown, so callers get no sign
 * of failure.
 */
package printer2;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileLogger {
    public static void writeLog(byte[] data, String logDirName, String fileName, boolean append, boolean addNewLineFlag) {
        String state = Environment.getExternalStorageState();
        if (state.equals("mounted")) {
            String logDir;
            // An empty or null directory name writes straight into the storage root; otherwise the
            // named subdirectory is used.
            if (TextUtils.isEmpty(logDirName)) {
                logDir = Environment.getExternalStorageDirectory() + File.separator;
            } else {
                String sdCardDir = String.valueOf(Environment.getExternalStorageDirectory());
                String separator = File.separator;
                logDir = sdCardDir + separator + logDirName + separator;
            }
            File dir = new File(logDir);
            if (dir.exists() || dir.mkdirs()) {
                String filePath;
                // Falls back to SDK_log.txt when no file name is given.
                if (TextUtils.isEmpty(fileName)) {
                    filePath = logDir + "SDK_log.txt";
                } else {
                    filePath = logDir + fileName;
                }
                File file = new File(filePath);
                RandomAccessFile raf = null;
                FileOutputStream fos = null;
                try {
                    if (append) {
                        raf = new RandomAccessFile(file, "rw");
                        // Seeking to the current length places the write at the end, keeping
                        // earlier content.
                        raf.seek(file.length());
                        raf.write(data);
                        if (addNewLineFlag) {
                            raf.write("\n".getBytes());
                        }
                    } else {
                        // Opening a FileOutputStream without append truncates an existing file.
                        fos = new FileOutputStream(file);
                        fos.write(data);
                        fos.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Both streams are closed here so the file handle is released even after a
                    // failed write.
                    try {
                        if (raf != null) {
                            raf.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
