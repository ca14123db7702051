/*
 * Presents BLE, UDP and classic discovery as one Transport by forwarding each start and stop to
 * all three, in that order, with the same timeout.
 */
package app.transfer;

import app.printer.ble.BleManager;
import com.printer.sdk.transfer.bluetooth.classic.ClassicTransport;
import app.net.udp.UdpDiscovery;

public class CompositeTransport implements Transport {
    private BleManager bleTransport;
    private UdpDiscovery wifiTransport;
    private ClassicTransport classicTransport;

    public CompositeTransport(BleManager ble, UdpDiscovery udp, ClassicTransport classic) {
        this.bleTransport = ble;
        this.wifiTransport = udp;
        this.classicTransport = classic;
    }

    @Override
    public void stop() {
        this.bleTransport.stop();
        this.wifiTransport.stop();
        this.classicTransport.stop();
    }

    @Override
    public boolean start(int timeoutMillis) {
        this.bleTransport.start(timeoutMillis);
        this.wifiTransport.start(timeoutMillis);
        this.classicTransport.start(timeoutMillis);
        // The three start results are not checked, so this always reports true.
        return true;
    }
}
