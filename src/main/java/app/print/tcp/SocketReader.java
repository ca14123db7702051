package app.print.tcp;

import android.os.Handler;
import android.os.Message;

import printer.protocol.PrintProtocol;
import printer.model.PrintTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads length-prefixed frames from the printer socket on its own thread and posts each decoded
 * JSON frame to the handler as message 3.
 */
public class SocketReader extends Thread {
    private Socket socket;
    private Handler handler;
    private boolean running = true;

    public boolean stopped = false;

    public SocketReader(Socket socket, Handler handler) {
        this.socket = socket;
        this.handler = handler;
    }

    private void handleJson(String data){
        try {
            PrintProtocol.logDebug("read= " + data);
            PrintTask task = new PrintTask();
            JSONObject param = new JSONObject(data);
            task.setState(param.optInt("tp"));
            task.setTaskId(param.optString("did"));
            task.setMessage(param.optString("taskid"));
            task.setCopies(param.optInt("progress"));
            task.setProgress(param.optInt("status"));
            task.setPaperWidth(param.optInt("pstatus"));
            Message.obtain(handler,3,task).sendToTarget();
        } catch (JSONException e) {
            e.printStackTrace();
            PrintProtocol.logDebug("json 解析异常:" + e.getMessage());
        }
    }

    /**
     * Frame layout is a 6-byte header followed by dataLen bytes of UTF-8 JSON. Bytes pile up in os
     * until a whole frame is buffered, so dataLen 40 needs 46 bytes. A frame that ends exactly at
     * the end of the buffer finishes this call. Throws when the peer closes the stream.
     */
    private void readFrames() throws IOException{
        InputStream in = socket.getInputStream();
        byte[] data ;
        int count = 0;
        int dataLen = 0;
        ByteArrayOutputStream os = new ByteArrayOutputStream(100*1024);
        byte [] buf = new byte[1024];
        // Set when the bytes kept after a frame may hold the next one, which is then taken
        // before reading again.
        boolean kept = false;
        // read returns -1 only when the peer closes the stream.
        while((count = kept ? 0 : in.read(buf)) != -1){
            kept = false;
            os.write(buf,0,count);
            data = os.toByteArray();
            if(dataLen == 0) {
                dataLen = PrintProtocol.readLength(data);
                PrintProtocol.logDebug("dataLen= " + dataLen);
                // A length of 0 is treated as not known yet, so reading goes on until readLength
                // reports one.
                if(dataLen == 0){
                    continue;
                }
                // data=header(6)+content
                if (dataLen == data.length - 6) {
                    byte[] content = new byte[dataLen];
                    System.arraycopy(data, 6, content, 0, dataLen);
                    String json = new String(content, "UTF-8");
                    handleJson(json);

                    os.close();
                    break;
                } else if (dataLen < data.length - 6) {
                    byte[] content = new byte[dataLen];
                    System.arraycopy(data, 6, content, 0, dataLen);
                    String json = new String(content, "UTF-8");
                    handleJson(json);

                    // Keep only the bytes after this frame, so the next header starts at offset 0
                    // of the buffer, and read its length afresh.
                    os.reset();
                    os.write(data, dataLen + 6, data.length - dataLen - 6);
                    dataLen = 0;
                    kept = true;
                }
            } else {
                if(dataLen == data.length - 6){
                    byte[] content = new byte[dataLen];
                    System.arraycopy(data,6,content,0,dataLen);
                    String json = new String(content, "UTF-8");
                    handleJson(json);
                    os.close();
                    break;
                } else if(dataLen < data.length - 6){
                    byte[] content = new byte[dataLen];
                    System.arraycopy(data,6,content,0,dataLen);
                    String json = new String(content, "UTF-8");
                    handleJson(json);

                    os.reset();
                    os.write(data, dataLen + 6, data.length - dataLen - 6);
                    dataLen = 0;
                    kept = true;
                }
            }
        }
        if (count == -1) {
            throw new IOException("closed by the printer");
        }
    }

    public void shutdown() {
        stopped = true;
        running = false;
        this.interrupt();
    }

    @Override
    public void run() {
        // readFrames returns after each frame that ends the buffer exactly, so the loop reads
        // again until a stop or an exception, which a close by the printer also raises.
        while (!stopped) {
            try {
                readFrames();
                PrintProtocol.logError("read done");
            } catch (Exception e) {
                PrintProtocol.logError("read error: " + e.getMessage());
                break;
            }
        }

        // running turns false only in shutdown, so the -1 connection-error message is posted only
        // when reading ended without a requested stop.
        if(running) {
            PrintTask task = new PrintTask();
            task.setPrinterName("连接异常");
            Message.obtain(handler,-1,task).sendToTarget();
        }
        stopped = true;
    }
}
