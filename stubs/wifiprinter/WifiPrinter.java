// Stand-in for a Wi-Fi printer (a device these machines lack), on this machine only: it answers
// the search probe over UDP and takes print jobs over TCP, answering each with its status.
package wifiprinter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for a Wi-Fi printer on this machine (127.0.0.1). Frames are 0xBC, a type byte, the
 * payload length in 4 bytes lowest first, then the payload. It answers the search probe
 * {"tp":1001} on its UDP port with a 9001 frame (did, mdl, pstatus) sent back to the prober, and on
 * its TCP port it reads print jobs, prints what each held and answers each with a 9002 status frame
 * (taskid when the job had one, progress 100, status 0 printed or 1 failed, pstatus 0 ready or 1
 * out of paper).
 * Run: java -cp target/classes wifiprinter.WifiPrinter [--udp 10003] [--tcp 10001] [--paper-out]
 */
public class WifiPrinter {
    public static final String DEVICE_ID = "WP-0001";
    public static final String MODEL = "WP-80";
    private static final Pattern TP = Pattern.compile("\"tp\"\\s*:\\s*(\\d+)");
    private static final Pattern TASK_ID = Pattern.compile("\"taskid\"\\s*:\\s*\"([^\"]*)\"");

    private final int udpPort;
    private final int tcpPort;
    private final boolean paperOut;
    private final List<String> received = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private DatagramSocket udp;
    private ServerSocket tcp;
    private Thread probes;
    private Thread jobs;

    public WifiPrinter(int udpPort, int tcpPort, boolean paperOut) {
        this.udpPort = udpPort;
        this.tcpPort = tcpPort;
        this.paperOut = paperOut;
    }

    public static void main(String[] args) throws Exception {
        int udpPort = 10003;
        int tcpPort = 10001;
        boolean paperOut = false;
        // exec:exec hands all arguments over as one, so they are split here.
        String[] words = String.join(" ", args).trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            if (words[i].equals("--udp") && i + 1 < words.length) {
                udpPort = Integer.parseInt(words[++i]);
            } else if (words[i].equals("--tcp") && i + 1 < words.length) {
                tcpPort = Integer.parseInt(words[++i]);
            } else if (words[i].equals("--paper-out")) {
                paperOut = true;
            } else if (!words[i].isEmpty()) {
                System.err.println("usage: WifiPrinter [--udp PORT] [--tcp PORT] [--paper-out]");
                System.exit(2);
            }
        }
        WifiPrinter printer = new WifiPrinter(udpPort, tcpPort, paperOut);
        printer.start();
        System.out.println("Wi-Fi printer " + DEVICE_ID + " on 127.0.0.1: probes on UDP " + udpPort
                + ", jobs on TCP " + tcpPort + (paperOut ? ", out of paper" : ""));
        printer.jobs.join();
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(loopback, tcpPort));
        probes = new Thread(this::answerProbes, "wifi-printer-udp");
        probes.start();
        jobs = new Thread(this::acceptJobs, "wifi-printer-tcp");
        jobs.start();
    }

    /** Closes both ports and waits for their threads, so the ports are free again on return. */
    public void stop() {
        udp.close();
        try {
            tcp.close();
            synchronized (clients) {
                for (Socket client : clients) {
                    client.close();
                }
            }
            probes.join();
            jobs.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** What each job held, in the order received. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private int pstatus() {
        return paperOut ? 1 : 0;
    }

    private static byte[] frame(String json) {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) 0xBC;
        frame[1] = 0x01;
        for (int i = 0; i < 4; i++) {
            frame[2 + i] = (byte) (payload.length >> (8 * i));
        }
        System.arraycopy(payload, 0, frame, 6, payload.length);
        return frame;
    }

    private void answerProbes() {
        byte[] buffer = new byte[1024];
        while (!udp.isClosed()) {
            DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(probe);
                String json = new String(buffer, 6, Math.max(0, probe.getLength() - 6), StandardCharsets.UTF_8);
                Matcher tp = TP.matcher(json);
                if (buffer[0] != (byte) 0xBC || !tp.find() || !tp.group(1).equals("1001")) {
                    continue;
                }
                byte[] answer = frame("{\"tp\":9001,\"did\":\"" + DEVICE_ID + "\",\"mdl\":\"" + MODEL
                        + "\",\"pstatus\":" + pstatus() + "}");
                udp.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
                System.out.println("probe from " + probe.getSocketAddress() + " answered");
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    private void acceptJobs() {
        while (!tcp.isClosed()) {
            try {
                Socket client = tcp.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                new Thread(() -> readJobs(client), "wifi-printer-job").start();
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    private void readJobs(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[6];
            while (true) {
                in.readFully(header);
                if (header[0] != (byte) 0xBC) {
                    System.out.println("not a frame, connection dropped");
                    return;
                }
                int length = (header[2] & 0xff) | (header[3] & 0xff) << 8 | (header[4] & 0xff) << 16
                        | (header[5] & 0xff) << 24;
                byte[] payload = new byte[length];
                in.readFully(payload);
                String job = "type " + header[1] + ", " + length + " bytes: " + describe(header[1], payload);
                System.out.println("job " + job);
                synchronized (received) {
                    received.add(job);
                }
                StringBuilder status = new StringBuilder("{\"tp\":9002");
                Matcher taskId = TASK_ID.matcher(header[1] <= 1 ? new String(payload, StandardCharsets.UTF_8) : "");
                if (taskId.find()) {
                    status.append(",\"taskid\":\"").append(taskId.group(1)).append('"');
                }
                status.append(",\"progress\":100,\"status\":").append(pstatus()).append(",\"pstatus\":")
                        .append(pstatus()).append('}');
                out.write(frame(status.toString()));
                out.flush();
            }
        } catch (EOFException e) {
            // the sender closed the connection
        } catch (IOException e) {
            // reset by the sender, or closed by stop
        } finally {
            synchronized (clients) {
                clients.remove(client);
            }
        }
    }

    /** Types 0 and 1 hold JSON, type 3 a JPEG, type 2 printer bytes (shown as their first 16). */
    private static String describe(int type, byte[] payload) {
        if (type == 0 || type == 1) {
            return new String(payload, StandardCharsets.UTF_8);
        }
        if (type == 3) {
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(payload));
                if (image != null) {
                    return "JPEG " + image.getWidth() + "x" + image.getHeight();
                }
            } catch (IOException ignored) {
            }
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < Math.min(16, payload.length); i++) {
            hex.append(String.format("%02x ", payload[i]));
        }
        return hex.append(payload.length > 16 ? "..." : "").toString().trim();
    }
}
