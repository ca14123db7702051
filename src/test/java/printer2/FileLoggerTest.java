/*
 * Checks FileLogger.writeLog, which writes bytes to a named directory and file under external
 * storage. Its fourth argument chooses between appending and overwriting.
 */
package printer2;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    @Test
    public void appendsWithNewLinesOrOverwrites() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), "printer/label.log");
        FileLogger.writeLog("SIZE 60mm".getBytes(), "printer", "label.log", true, true);
        FileLogger.writeLog("CLS".getBytes(), "printer", "label.log", true, false);
        assertEquals("SIZE 60mm\nCLS", new String(Files.readAllBytes(file.toPath())));

        // With append false, the earlier two records are replaced by this one.
        FileLogger.writeLog("PRINT 1,1".getBytes(), "printer", "label.log", false, true);
        assertEquals("PRINT 1,1", new String(Files.readAllBytes(file.toPath())));

        // Empty directory and file names fall back to SDK_log.txt at the storage root.
        FileLogger.writeLog("root".getBytes(), "", "", true, false);
        assertEquals("root", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "SDK_log.txt").toPath())));
    }

    @Test
    public void nothingIsWrittenWithoutStorage() {
        // With storage unmounted, writeLog writes nothing and creates no directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        FileLogger.writeLog("lost".getBytes(), "gone", "x.log", true, true);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "gone").exists());
    }
}
