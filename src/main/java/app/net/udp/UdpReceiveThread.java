/*
 * Listens on the socket shared with the broadcast sender and turns each reply into a PrintTask.
 * The 6-byte header's length field must match the payload size before the JSON after it is parsed.
 * A task whose tp is 9001 is posted to the handler as message 4. The loop runs until quit;
 * UdpDiscovery.stop then closes the socket so the blocking receive ends.
 */
package app.net.udp;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import printer.model.PrintTask;
import printer.model.TransportType;
import printer.protocol.PrintProtocol;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

// UDP打印机广播接收
public class UdpReceiveThread extends Thread {

    private Handler handler;
    private boolean stopped = false;
    private DatagramSocket socket;


    public UdpReceiveThread(Handler handler, DatagramSocket socket) {
        this.handler = handler;
        this.socket = socket;
    }


    /**
     * Absent keys become 0 or "" through optInt and optString. Invalid JSON is logged and dropped.
     */
    private void parseResponse(String result, String hostAddress) {
        try {
            PrintTask unit = new PrintTask();
            JSONObject obj = new JSONObject(result);
            unit.setState(obj.optInt("tp"));
            unit.setTaskId(obj.optString("did"));
            unit.setPrinterName(obj.optString("mdl"));
            unit.setAddress(hostAddress);
            unit.setPaperWidth(obj.optInt("pstatus"));

            // Replies with any other tp are parsed but silently discarded.
            if (unit.getState() == 9001) {
                unit.setTransport(TransportType.TRANS_WIFI);
                Message.obtain(handler, 4, unit).sendToTarget();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            PrintProtocol.logError("json 解析异常:" + e.getMessage());
        }

    }


    public void quit() {
        stopped = true;
        interrupt();
    }


    @Override
    public void run() {
        final int buffLen = 1024;
        byte[] byteData = new byte[buffLen];
        DatagramPacket dp_receive = new DatagramPacket(byteData, buffLen);

        while (!stopped) {
            try {
                socket.receive(dp_receive);
                // Copies just the received bytes out of the reused receive buffer, so the next
                // receive cannot overwrite what is parsed below.
                byteData = Arrays.copyOfRange(dp_receive.getData(), dp_receive.getOffset(), dp_receive.getLength());
                PrintProtocol.logDebug("byteData:" + byteData.length + " - " + dp_receive.getAddress().getHostName());

                // 解析数据，前 6 字节为包头
                int result_length = PrintProtocol.readLength(byteData);

                // For example, a 26-byte datagram passes only if readLength reports 20; those 20
                // bytes after the header are the JSON text.
                if (result_length == byteData.length - 6) {
                    byte[] result = new byte[result_length];
                    System.arraycopy(byteData, 6, result, 0, result_length);

                    // Decodes with the platform default charset.
                    String result_jsonstr = new String(result);
                    PrintProtocol.logDebug("收到数据:" + result_jsonstr);
                    if (!TextUtils.isEmpty(result_jsonstr)) {
                        parseResponse(result_jsonstr, dp_receive.getAddress().getHostName());
                    }

                } else {
                    PrintProtocol.logError("数据校验出错");
                }

            } catch (Exception e) {
                // Errors caused by the socket being closed during quit are not logged.
                if (!stopped) {
                    PrintProtocol.logError("receive broadcast error:" + e.getMessage());
                }
            }
        }
    }


}
