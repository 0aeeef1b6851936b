// Stand-in for the maker's photo-upload host, which the program reaches through PHOTO_UPLOAD_URL in
// data/config/cloud.properties (set it to http://localhost:<port>/srvc/uploadphoto.php): the kiosk
// server posts each singer photo there. The stand-in writes each upload into a folder.
// Run: java -cp <classes> stubs.web.PhotoHostStub [port] [folder]
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PhotoHostStub {

    private final HttpServer server;
    private final File folder;

    public PhotoHostStub(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/srvc/uploadphoto.php", this::upload);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange ex) throws IOException {
        String name = CloudServerStub.query(ex, "filename");
        if (!"POST".equals(ex.getRequestMethod()) || !name.matches("[A-Za-z0-9_-]+\\.jpg")) {
            CloudServerStub.send(ex, 400, "text/plain", "FAIL");
            return;
        }
        Files.write(new File(folder, name).toPath(), ex.getRequestBody().readAllBytes());
        CloudServerStub.send(ex, 200, "text/plain", "OK");
    }

    public static void main(String[] args) throws IOException {
        PhotoHostStub s = new PhotoHostStub(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "photo-uploads"));
        System.out.println("photo upload host stand-in on http://localhost:" + s.port() + "/srvc/uploadphoto.php");
    }
}
