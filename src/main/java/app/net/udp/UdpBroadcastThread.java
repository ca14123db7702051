package app.net.udp;

import android.os.Handler;

import printer.protocol.PrintProtocol;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

// UDP打印机广播发送
public class UdpBroadcastThread extends Thread {

    private boolean stopped = false;
    private DatagramSocket socket;


    public UdpBroadcastThread(Handler handler, DatagramSocket socket) {
        this.socket = socket;
    }


    public void quit() {
        stopped = true;
        // The interrupt breaks the two-second sleep, so the loop rechecks stopped at once.
        interrupt();
    }


    @Override
    public void run() {
        byte[] data_send = PrintProtocol.encodeMessage("{\"tp\":1001}");
        final DatagramPacket dp_send = new DatagramPacket(data_send, data_send.length);

        while (!stopped) {
            try {
                // The address is rebuilt on every pass, so a property change takes effect on the
                // next send.
                final InetSocketAddress addr = new InetSocketAddress(System.getProperty("printer.discovery.host", "255.255.255.255"), Integer.getInteger("printer.discovery.port", 10002));
                dp_send.setSocketAddress(addr);
                socket.send(dp_send);
                PrintProtocol.logError("send broadcast OK");

            } catch (Exception e) {
                // After quit, send failures are expected because UdpDiscovery.stop closes the
                // socket, so they are not logged.
                if (!stopped) {
                    PrintProtocol.logError("send broadcast error: " + e.getMessage());
                }
            }

            try {
                Thread.sleep(2000);
            } catch (InterruptedException ignor) {
            }
        }
    }


}
