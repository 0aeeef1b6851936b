/*
 * Runs a blocking HTTP/1.0 server. The constructor binds the port and starts a listener thread
 * that hands each accepted socket to handle on a new daemon thread. handle parses the request
 * line, the query string, the lower-cased headers and any POST form body into one Properties set.
 * It then calls serve, writes the result with sendResponse and closes the socket, so each
 * connection carries one request. serveFile builds a Response from a file under a root folder,
 * typing it by extension.
 */
package ElnoRa.HTTPS;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * A small HTTP server: one accept thread on the port, one thread per request.
 * Subclasses answer requests in serve(); files are sent with serveFile().
 */
public class NanoHTTPSD {

    public static final String HTTP_OK = "200 OK";
    public static final String HTTP_BADREQUEST = "400 Bad Request";
    public static final String HTTP_FORBIDDEN = "403 Forbidden";
    public static final String HTTP_NOTFOUND = "404 Not Found";
    public static final String HTTP_INTERNALERROR = "500 Internal Server Error";

    public static final String MIME_PLAINTEXT = "text/plain";
    public static final String MIME_HTML = "text/html";
    public static final String MIME_DEFAULT_BINARY = "application/octet-stream";

    /**
     * Maps a lower-case file extension to its mime type; it is filled once from the token pairs
     * below.
     */
    private static final Properties theMimeTypes = new Properties();

    static {
        StringTokenizer st = new StringTokenizer(
                "htm text/html html text/html txt text/plain css text/css js text/javascript "
                + "json application/json xml text/xml jpg image/jpeg jpeg image/jpeg png image/png "
                + "gif image/gif ico image/x-icon svg image/svg+xml zip application/zip");
        // Tokens are read two at a time, extension then type, so the string must hold an even
        // number of tokens.
        while (st.hasMoreTokens()) {
            theMimeTypes.put(st.nextToken(), st.nextToken());
        }
    }

    /** Root folder of the files this server hands out. */
    protected File myFileDir;

    private final ServerSocket myServerSocket;

    public NanoHTTPSD(int port) throws IOException {
        // Binding happens here, so a port already in use fails the constructor with IOException
        // before any thread is started.
        myServerSocket = new ServerSocket(port);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket s = myServerSocket.accept();
                        Thread h = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(s);
                            }
                        }, "HTTP-Session");
                        h.setDaemon(true);
                        h.start();
                    }
                } catch (IOException ioe) {
                    // the server socket was closed
                }
            }
        }, "HTTP-Listener-" + port);
        t.setDaemon(true);
        t.start();
    }

    /** Answers one request. The default hands out files from myFileDir. */
    public Response serve(String uri, String method, Properties header, Properties parms, Socket socket) {
        return serveFile(uri, header, myFileDir, false);
    }

    /** The answer to a request: status line, mime type, extra headers and a body. */
    public static class Response {

        public String status;
        public String mimeType;
        public InputStream data;
        public Properties header = new Properties();

        public Response(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public Response(String status, String mimeType, String txt) {
            this(status, mimeType, new ByteArrayInputStream(txt == null ? new byte[0] : txt.getBytes(StandardCharsets.UTF_8)));
        }

        public void addHeader(String name, String value) {
            header.put(name, value);
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream is = socket.getInputStream();
            // ISO-8859-1 maps each byte to one char, so the char counts read for a POST body below
            // match the Content-Length bytes.
            BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null) {
                return;
            }
            StringTokenizer st = new StringTokenizer(line);
            // A line such as "GET" alone has too few tokens and gets 400. Any token after the uri,
            // such as the protocol version, is ignored.
            if (st.countTokens() < 2) {
                sendResponse(socket, new Response(HTTP_BADREQUEST, MIME_PLAINTEXT, "BAD REQUEST: Syntax error."));
                return;
            }
            String method = st.nextToken();
            String uri = st.nextToken();

            Properties parms = new Properties();
            // Query parameters are split off before the path is percent-decoded, so an encoded %3F
            // in the path stays part of the path.
            int qmi = uri.indexOf('?');
            if (qmi >= 0) {
                decodeParms(uri.substring(qmi + 1), parms);
                uri = uri.substring(0, qmi);
            }
            uri = decodePercent(uri);

            // header names are kept in lower case
            Properties header = new Properties();
            while ((line = in.readLine()) != null && line.trim().length() > 0) {
                int p = line.indexOf(':');
                // p > 0 skips lines without a colon or with an empty name. A repeated header keeps
                // its last value.
                if (p > 0) {
                    header.put(line.substring(0, p).trim().toLowerCase(Locale.ROOT), line.substring(p + 1).trim());
                }
            }

            // a form POST carries its parameters in the body
            if (method.equalsIgnoreCase("POST")) {
                int size = 0;
                try {
                    size = Integer.parseInt(header.getProperty("content-length", "0"));
                } catch (NumberFormatException e) {
                    size = 0;
                }
                StringBuilder body = new StringBuilder();
                char[] buf = new char[512];
                int read = 0;
                while (read < size) {
                    // Never asks for more than the remaining length, so the reader is not left
                    // waiting for bytes past the body.
                    int n = in.read(buf, 0, Math.min(buf.length, size - read));
                    if (n < 0) {
                        break;
                    }
                    body.append(buf, 0, n);
                    read += n;
                }
                // Body parameters go into the same set after the query ones, so a name sent in
                // both takes the body value.
                decodeParms(body.toString(), parms);
            }

            Response r = serve(uri, method, header, parms, socket);
            // A null from serve still produces a 500 reply rather than a closed socket with no
            // answer.
            if (r == null) {
                r = new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: Serve() returned a null response.");
            }
            sendResponse(socket, r);
        } catch (Exception e) {
            try {
                sendResponse(socket, new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: " + e.getMessage()));
            } catch (Exception ignored) {
            }
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Splits on & and then on the first =. For example, a=1&b=x+y%21&c gives a=1, b="x y!" and c
     * with an empty value. Names are trimmed, values are not.
     */
    private static void decodeParms(String parms, Properties p) {
        StringTokenizer st = new StringTokenizer(parms, "&");
        while (st.hasMoreTokens()) {
            String e = st.nextToken();
            int sep = e.indexOf('=');
            if (sep >= 0) {
                p.put(decodePercent(e.substring(0, sep)).trim(), decodePercent(e.substring(sep + 1)));
            } else {
                p.put(decodePercent(e).trim(), "");
            }
        }
    }

    private static String decodePercent(String str) {
        try {
            // URLDecoder also turns + into a space, as form encoding does.
            return URLDecoder.decode(str, "UTF-8");
        } catch (Exception e) {
            // a malformed escape is kept as sent
            return str;
        }
    }

    private void sendResponse(Socket socket, Response r) throws IOException {
        OutputStream out = socket.getOutputStream();
        // Built on each call because SimpleDateFormat is not thread-safe and each session runs on
        // its own thread.
        SimpleDateFormat gmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.0 ").append(r.status).append("\r\n");
        if (r.mimeType != null) {
            sb.append("Content-Type: ").append(r.mimeType).append("\r\n");
        }
        // Properties lookup is case-sensitive, so a supplied Date header counts only when it was
        // added under exactly that name.
        if (r.header.getProperty("Date") == null) {
            sb.append("Date: ").append(gmt.format(new Date())).append("\r\n");
        }
        for (String key : r.header.stringPropertyNames()) {
            sb.append(key).append(": ").append(r.header.getProperty(key)).append("\r\n");
        }
        // The blank line after this header ends the header block, and the body bytes follow
        // unchanged.
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (r.data != null) {
            // try-with-resources closes the body stream once it is sent, including a file opened
            // by serveFile.
            try (InputStream data = r.data) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = data.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        }
        out.flush();
    }

    /** Sends the file the uri names under homeDir. Directories give their index.html. */
    public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing) {
        if (homeDir == null || !homeDir.isDirectory()) {
            return new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "INTERNAL ERRROR: serveFile(): given homeDir is not a directory.");
        }
        // no way out of the served folder
        uri = uri.trim().replace(File.separatorChar, '/');
        // Separators are turned to / first, so these checks also see paths written with the
        // platform separator. A match gives 403.
        if (uri.startsWith("..") || uri.endsWith("..") || uri.contains("../")) {
            return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Won't serve ../ for security reasons.");
        }
        File f = new File(homeDir, uri);
        // A folder uri such as / maps to that folder's index.html. A folder without one gives 404.
        if (f.isDirectory()) {
            f = new File(f, "index.html");
        }
        if (!f.isFile()) {
            return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        }
        String mime = null;
        // The type comes from the last extension in lower case. Index.HTML gives text/html, while
        // song.mp3 is not in the table and gets application/octet-stream.
        int dot = f.getName().lastIndexOf('.');
        if (dot >= 0) {
            mime = theMimeTypes.getProperty(f.getName().substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        if (mime == null) {
            mime = MIME_DEFAULT_BINARY;
        }
        try {
            Response r = new Response(HTTP_OK, mime, new FileInputStream(f));
            r.addHeader("Content-Length", String.valueOf(f.length()));
            return r;
        } catch (IOException ioe) {
            // Reached when the file exists but cannot be opened, for example for lack of read
            // permission.
            return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
        }
    }
}
