/*
 * A printer connection that is opened, written with byte vectors, then closed.
 */
package app.gprinter.driver;

import java.io.IOException;
import java.util.Vector;

public interface PrinterPort {
    boolean open();

    void write(Vector<Byte> data) throws IOException;

    boolean isConnected();

    void close();
}
