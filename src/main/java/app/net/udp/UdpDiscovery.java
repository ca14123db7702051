package app.net.udp;

import android.os.Handler;

import app.transfer.Transport;
import printer.protocol.PrintProtocol;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * udp 广播线程管理器
 * 由 UDP 广播线程以及 接收线程构成
 * 对外暴露 启动、停止、初始化3个方法
 */
public class UdpDiscovery implements Transport {

    /** Handler 用于线程回调发送 **/
    private Handler handler;

    /** Udp发送 广播包 线程 **/
    private UdpBroadcastThread sender;

    /** Udp 接收 广播反馈 线程 **/
    private UdpReceiveThread receiver;

    /** UDP套接口 **/
    private DatagramSocket socket;


    /**
     * 构造函数
     * @param handler 广播反馈回调Handler
     */
    public UdpDiscovery(Handler handler) {
        this.handler = handler;
    }


    /**
     * The threads are flagged to stop before the shared socket is closed, so the errors that
     * closing triggers in them stay unlogged.
     */
    @Override
    public void stop() {
        if (null != sender) {
            sender.quit();
            sender = null;
        }
        if (null != receiver) {
            receiver.quit();
            receiver = null;
        }

        if (null != socket) {
            socket.close();
            socket = null;
        }

    }

    @Override
    public boolean start(int timeout) {
        try {
            // The previous threads and socket are released first, so port 10002 can be bound
            // again.
            stop();
            socket = new DatagramSocket(10002);
            socket.setBroadcast(true);

            sender = new UdpBroadcastThread(handler, socket);
            sender.start();

            receiver = new UdpReceiveThread(handler, socket);
            receiver.start();

        } catch (SocketException e) {
            e.printStackTrace();
            PrintProtocol.logError("UDP INIT ERROR : " + e.getMessage());
            return false;
        }

        // Returns false when the socket cannot be opened or set to broadcast. The timeout is not
        // used.
        return true;
    }



}
