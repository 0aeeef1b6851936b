/*
 * Opens the UDP socket on the given port and starts one daemon thread that blocks in receive,
 * decodes each datagram into an address and argument array, and passes both to the listener on
 * that thread. A message that fails to decode is logged and dropped, and the loop goes on; close()
 * stops the thread by closing the socket it waits on.
 */
package FensaLix.OSC;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Listens for OSC 1.0 messages on a UDP port and hands each one (address and int32, float32
 * and string arguments) to a listener, on the receiver's own daemon thread.
 */
public class OSCReceiver {

    private final DatagramSocket socket;

    public OSCReceiver(int port, BiConsumer<String, Object[]> listener) throws SocketException {
        socket = new DatagramSocket(port);
        Thread t = new Thread(() -> {
            // One buffer serves every datagram, because each is fully decoded before the next
            // receive overwrites it.
            byte[] buf = new byte[65507];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
                    String addr = readString(b);
                    String tags = b.hasRemaining() ? readString(b) : ",";
                    List<Object> args = new ArrayList<>();
                    for (int i = 1; i < tags.length(); i++) {
                        char c = tags.charAt(i);
                        // ByteBuffer reads big-endian by default, which is OSC's byte order; data
                        // running out throws, so the listener is not called.
                        if (c == 'i') args.add(b.getInt());
                        else if (c == 'f') args.add(b.getFloat());
                        else if (c == 's') args.add(readString(b));
                    }
                    listener.accept(addr, args.toArray());
                } catch (Exception e) {
                    // After close() the blocked receive throws, and this check keeps that shutdown
                    // out of the log.
                    if (!socket.isClosed()) System.err.println("[OSC] bad message: " + e);
                }
            }
        }, "OSCReceiver-" + port);
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        socket.close();
    }

    private static String readString(ByteBuffer b) {
        int start = b.position();
        int end = start;
        while (b.get(end) != 0) end++;
        String s = new String(b.array(), b.arrayOffset() + start, end - start, StandardCharsets.UTF_8);
        // Skips the string, its zero and padding to a multiple of four: "/ab" (3 bytes) advances
        // 4, "/abc" (4 bytes) advances 8.
        b.position(start + ((end - start) / 4 + 1) * 4);
        return s;
    }
}
