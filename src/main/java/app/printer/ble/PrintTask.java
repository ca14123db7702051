/*
 * Holds one job for BlePrintThread: type 0, the default, prints content, and type 1 sets
 * notification on the named characteristic to notify.
 */
package app.printer.ble;

import printer.model.PrintParameters;

public class PrintTask {
    public int type = 0;
    public boolean notify;
    public String serviceUuid;
    public String characteristicUuid;
    public String address;
    public PrintParameters content;

    public PrintTask(String serviceUuid, String characteristicUuid, String address, PrintParameters content) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.address = address;
        this.content = content;
    }
}
