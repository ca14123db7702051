package app.printer.ble;

/**
 * Anything driven through execute has to override it first.
 */
public class BaseThread extends Thread {

    // Stub that always throws a NullPointerException.
    public void execute() {
        throw null;
    }

}
