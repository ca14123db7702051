/*
 * Calls the device's setPairingConfirmation(boolean) through reflection and returns its boolean
 * result.
 */
package printer.protocol;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothPairUtil {
    public static boolean confirmPairing(Class btClass, BluetoothDevice device, boolean confirm) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getDeclaredMethod finds only methods declared on btClass itself, not inherited ones;
        // lookup and invocation failures propagate as the declared exceptions.
        Method setPairingConfirmationMethod = btClass.getDeclaredMethod("setPairingConfirmation", boolean.class);
        setPairingConfirmationMethod.setAccessible(true);
        return (Boolean) setPairingConfirmationMethod.invoke(device, confirm);
    }
}
