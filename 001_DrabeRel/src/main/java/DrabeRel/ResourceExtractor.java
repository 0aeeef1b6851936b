/*
 * Copies bundled files out of the running jar into the application directory at startup.
 * extractResources walks a fixed list of names and places each by suffix: .css and .js go to www,
 * .m3u to fillerTracks, .dll to the working directory, and everything else to lib. It then calls
 * extractBundledDir for www and skins, which copies jar entries under those prefixes that are not
 * yet on disk. The boolean result is true when any listed non-stylesheet target was missing before
 * extraction.
 */
package DrabeRel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ResourceExtractor {
    public static boolean extractResources() {
        boolean firstrun = false;
        ArrayList<String> resources = new ArrayList<>();
        resources.add("AbsoluteLayout.jar");
        resources.add("jl1.0.jar");
        resources.add("miglayout-3.7.1.jar");
        resources.add("mp3spi1.9.4.jar");
        resources.add("commons-compress-1.5.jar");
        resources.add("commons-io-2.4.jar");
        resources.add("mail.jar");
        resources.add("tritonus_share.jar");
        resources.add("qupkaraokeks");
        resources.add("playlist_style.css");
        resources.add("frame_style.css");
        resources.add("rotation.css");
        resources.add("update.js");
        resources.add("javaosc.jar");
        resources.add("javaoscfull.jar");
        resources.add("gson-2.2.1.jar");
        resources.add("playlist.m3u");
        resources.add("salade.ttf");
        Main.appFile("lib").mkdir();
        Main.appFile("www").mkdir();
        Main.appFile("fillerTracks").mkdir();

        for (int i = 0; i < resources.size(); ++i) {
            try {
                InputStream is = Main.class.getResourceAsStream("res/" + resources.get(i));
                if (is != null) {
                    File f;
                    if (resources.get(i).endsWith(".dll")) {
                        f = new File(resources.get(i));
                    } else if (resources.get(i).endsWith(".css") || resources.get(i).endsWith(".js")) {
                        f = Main.appFile("www/" + resources.get(i));
                    } else if (resources.get(i).endsWith(".m3u")) {
                        f = Main.appFile("fillerTracks/" + resources.get(i));
                    } else {
                        f = Main.appFile("lib/" + resources.get(i));
                    }
                    // Stylesheets are left out of this test, so a missing .css alone does not make
                    // the result true; a missing .js still does.
                    if (!f.toString().endsWith(".css") && !f.exists()) {
                        firstrun = true;
                    }
                    boolean alwaysOverwrite = resources.get(i).endsWith(".css") || resources.get(i).endsWith(".js");
                    // Other files are skipped only when they already exist and are non-empty, so a
                    // zero-length file left by an earlier failed write is extracted again.
                    if (!(alwaysOverwrite || !f.exists() || f.length() <= 0)) {
                        // already extracted; keep the existing file
                        is.close();
                    } else {
                        // The bundled bytes are read in full to compare with the file on disk, and
                        // identical content skips the write. That read drains the resource stream,
                        // so it is replaced with an in-memory stream of the same bytes for the
                        // copy below.
                        if (alwaysOverwrite && f.isFile()) {
                            byte[] bundled = is.readAllBytes();
                            if (Arrays.equals(bundled, Files.readAllBytes(f.toPath()))) {
                                is.close();
                                continue;
                            }
                            is = new ByteArrayInputStream(bundled);
                        }
                        // The target here is chosen by the same suffix rules as f above; the two
                        // chains must pick the same path or the existence checks and the write
                        // would disagree.
                        OutputStream osTmp;
                        if (resources.get(i).endsWith(".dll")) {
                            osTmp = new FileOutputStream(resources.get(i));
                        } else if (resources.get(i).endsWith(".css") || resources.get(i).endsWith(".js")) {
                            osTmp = new FileOutputStream(Main.appFile("www/" + resources.get(i)));
                        } else if (resources.get(i).endsWith(".m3u")) {
                            osTmp = new FileOutputStream(Main.appFile("fillerTracks/" + resources.get(i)));
                        } else {
                            osTmp = new FileOutputStream(Main.appFile("lib/" + resources.get(i)));
                        }
                        // Closing isClose also closes the in-memory replacement when one was
                        // swapped in.
                        try (OutputStream os = osTmp; InputStream isClose = is) {
                            byte[] buffer = new byte[4096];
                            int length;
                            while ((length = is.read(buffer)) > 0)
                                os.write(buffer, 0, length);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one resource is printed and the loop moves on to the next name.
                e.printStackTrace(System.err);
            }
        }

        // Runs after the list, so www files written above already exist and are not copied again
        // here.
        extractBundledDir("www");
        extractBundledDir("skins");

        return firstrun;
    }

    public static void extractBundledDir(String dirName) {
        try {
            // When the code runs from a class directory rather than a jar, this is not a regular
            // file and nothing is copied.
            File jarFile = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!jarFile.isFile()) return;
            try (JarFile jar = new JarFile(jarFile)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // The trailing slash keeps a prefix such as "www" from matching an entry under
                    // a longer name like "wwwx/".
                    if (!name.startsWith(dirName + "/") || entry.isDirectory()) continue;
                    File outFile = Main.appFile(name);
                    // Existing files are kept even if the jar holds a newer copy.
                    if (outFile.exists()) continue;
                    outFile.getParentFile().mkdirs();
                    try (InputStream is = jar.getInputStream(entry);
                         FileOutputStream os = new FileOutputStream(outFile)) {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = is.read(buf)) > 0) os.write(buf, 0, len);
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is reported; files already copied before the error stay on disk.
            System.err.println("extractBundledDir(" + dirName + "): " + e.getMessage());
        }
    }
}
