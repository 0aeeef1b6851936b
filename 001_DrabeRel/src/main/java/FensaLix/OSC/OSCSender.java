package FensaLix.OSC;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Sends OSC 1.0 messages over UDP to one controller. Arguments are sent as int32 (Integer),
 * float32 (Float, Double) or string (anything else). A send that fails is logged and dropped:
 * the player never waits on the controller.
 */
public class OSCSender {

    private final String host;
    private final int port;
    private DatagramSocket socket;
    private InetAddress address;

    public OSCSender(String host, int port) {
        this.host = host;
        this.port = port;
        try {
            // If this fails, socket stays null and every later send is silently dropped.
            socket = new DatagramSocket();
        } catch (Exception e) {
            System.err.println("[OSC] cannot open a UDP socket: " + e);
        }
    }

    /**
     * Synchronized because the cached address and the socket are shared by all callers.
     */
    public synchronized void sendOSCMessage(String addr, Object[] args) {
        if (socket == null || addr == null || addr.isEmpty()) return;
        try {
            // The host is resolved on the first send and cached. A failed lookup leaves address
            // null, so the next send tries again.
            if (address == null) address = InetAddress.getByName(host);
            byte[] msg = encode(addr, args);
            socket.send(new DatagramPacket(msg, msg.length, address, port));
        } catch (Exception e) {
            System.err.println("[OSC] send " + addr + " to " + host + ":" + port + " failed: " + e);
        }
    }

    public void sendOSCMessageCDGDownloadUrl(String url) {
        sendOSCMessage("/cdg_download_url", new Object[]{ url });
    }

    public void sendOSCMessageCDGPlaying(String playing) {
        sendOSCMessage("/cdg_playing", new Object[]{ playing });
    }

    /** One OSC message: padded address, type tags, then the big-endian arguments. */
    static byte[] encode(String addr, Object[] args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Tags and argument bytes are collected separately because the tag string comes before the
        // arguments on the wire.
        StringBuilder tags = new StringBuilder(",");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (args != null) {
            for (Object a : args) {
                if (a instanceof Integer) {
                    tags.append('i');
                    // ByteBuffer is big-endian by default, which is what OSC requires.
                    data.writeBytes(ByteBuffer.allocate(4).putInt((Integer) a).array());
                } else if (a instanceof Float || a instanceof Double) {
                    tags.append('f');
                    // A Double is narrowed to float32 and loses precision.
                    data.writeBytes(ByteBuffer.allocate(4).putFloat(((Number) a).floatValue()).array());
                } else {
                    tags.append('s');
                    // A null argument is sent as the string "null".
                    writeString(data, String.valueOf(a));
                }
            }
        }
        writeString(out, addr);
        writeString(out, tags.toString());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    /** An OSC string: the bytes, a terminating zero, and zeros up to a multiple of four. */
    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeBytes(b);
        // pad is 1..4, so there is always at least one zero: "abc" gives 4 bytes, "abcd" gives 8.
        int pad = 4 - (b.length % 4);
        for (int i = 0; i < pad; i++) out.write(0);
    }
}
