/*
 * Checks that PrintProtocol's log lines reach ttt.log on external storage only while PrinterApi's
 * debug switch is on. Also checks that BluetoothPairUtil confirms pairing on a device.
 */
package printer.protocol;

import android.bluetooth.BluetoothDevice;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.file.Files;

import printer.PrinterApi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @After
    public void debugOff() {
        // Turns debug off and releases the logger so the next test starts without either.
        PrinterApi.setDebugEnabled(false);
        Logger.getInstance().release();
    }

    @Test
    public void debugLinesGoToTheLogFileOnlyWhileEnabled() throws Exception {
        Logger.getInstance().release();
        File log = new File(Environment.getExternalStorageDirectory(), "ttt.log");
        // Logged while debug is still off, so it must not reach the file.
        PrintProtocol.logError("before");
        PrinterApi.setDebugEnabled(true);
        PrintProtocol.logDebug("searching printers");
        PrintProtocol.logError("send broadcast OK");
        // Polls up to 200 × 10 ms until the file holds the second line.
        for (int i = 0; i < 200 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("OK")); i++) {
            Thread.sleep(10);
        }
        String text = new String(Files.readAllBytes(log.toPath()));
        // Each line starts with a yyyy-MM-dd HH:mm:ss stamp and a colon, and lines from earlier
        // may come before them.
        assertTrue(text.matches("(?s)(.*\n)?\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: searching printers\n.*: send broadcast OK\n.*"));
        assertFalse(text.contains("before"));
    }

    @Test
    public void pairingIsConfirmedOnTheDevice() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        assertTrue(BluetoothPairUtil.confirmPairing(BluetoothDevice.class, device, true));
        assertTrue(shadowOf(device).getPairingConfirmation());
    }
}
