// Stand-in for the maker's remote-access relay (the Yaler relay), which the program reaches through
// RELAY_HOST / RELAY_PORT / RELAY_DOMAIN in data/config/cloud.properties. The program waits on the
// relay with "POST /<domain>" + "Upgrade: PTTH/1.0"; an outside browser asks for
// http://localhost:<port>/<domain>/<path>. The relay answers the waiting program with
// "101 Switching Protocols", passes it the browser's request (as /<path>) and pipes the answer back.
// Run: java -cp <classes> stubs.web.YalerRelayStub [port]
package stubs.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class YalerRelayStub {

    private final ServerSocket server;
    /** domain -> program connections waiting for a request. */
    private final Map<String, BlockingQueue<Socket>> waiting = new ConcurrentHashMap<>();

    public YalerRelayStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> handle(s), "relay-conn").start();
                }
            } catch (IOException closed) {
            }
        }, "relay-accept");
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private BlockingQueue<Socket> queue(String domain) {
        return waiting.computeIfAbsent(domain, d -> new LinkedBlockingQueue<>());
    }

    private void handle(Socket s) {
        try {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            StringBuilder headers = new StringBuilder();
            boolean upgrade = false;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("upgrade:") && line.contains("PTTH")) upgrade = true;
                headers.append(line).append("\r\n");
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 3) { s.close(); return; }
            String path = parts[1].startsWith("/") ? parts[1].substring(1) : parts[1];
            int slash = path.indexOf('/');
            String domain = slash < 0 ? path : path.substring(0, slash);
            if (upgrade && "POST".equals(parts[0])) {
                queue(domain).add(s); // the program waits here for a request
                return;
            }
            Socket program;
            while ((program = queue(domain).poll(10, TimeUnit.SECONDS)) != null && closed(program)) {
                program.close(); // that program has gone (e.g. restarted); try the next one
            }
            OutputStream out = s.getOutputStream();
            if (program == null) {
                out.write("HTTP/1.1 504 Gateway Timeout\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                s.close();
                return;
            }
            program.setSoTimeout(0);
            OutputStream po = program.getOutputStream();
            po.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: PTTH/1.0\r\nConnection: Upgrade\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            String rest = slash < 0 ? "/" : path.substring(slash);
            po.write((parts[0] + " " + rest + " " + parts[2] + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            po.flush();
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(po);
                } catch (IOException ignored) {
                }
            }, "relay-up");
            up.setDaemon(true);
            up.start();
            try (Socket a = s; Socket b = program) {
                b.getInputStream().transferTo(out);
            }
        } catch (Exception e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** True when the program has closed its waiting connection (it sends nothing while it waits). */
    private static boolean closed(Socket program) {
        try {
            program.setSoTimeout(1);
            return program.getInputStream().read() == -1;
        } catch (SocketTimeoutException open) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        return (c == -1 && b.size() == 0) ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] args) throws IOException {
        YalerRelayStub r = new YalerRelayStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("relay stand-in on localhost:" + r.port());
    }
}
