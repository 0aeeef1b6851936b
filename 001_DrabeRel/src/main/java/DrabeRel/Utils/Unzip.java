package DrabeRel.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a karaoke zip into a folder and reports the audio + .cdg pair in a ZipMessage. A zip
 * that is missing or unreadable is only logged; the message then names no files, so the caller's
 * own "file missing" check takes over.
 */
public class Unzip {

    private final ZipMessage zm = new ZipMessage();

    /**
     * @param keepFolders false unpacks every entry flat into destDir by its file name
     * @param deleteZip   true deletes the zip once it has been unpacked
     */
    public Unzip(String zip, String destDir, boolean keepFolders, boolean deleteZip) {
        // Set before the null check so the message names the folder even when nothing is unpacked.
        zm.unzipToFolder = destDir;
        if (zip == null || destDir == null) return;
        List<String> names = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zip)) {
            File dest = new File(destDir);
            dest.mkdirs();
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                if (e.isDirectory()) continue;
                // Flat mode keeps only the last path part, so two entries with the same file name
                // in different folders overwrite each other on disk and both names are listed.
                String name = keepFolders ? e.getName() : new File(e.getName()).getName();
                File out = new File(dest, name);
                // An entry may not climb out of the destination folder ("../x").
                if (!out.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) continue;
                // The parent is never null here because out lies under dest.
                out.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(e)) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                names.add(name);
            }
        } catch (IOException ex) {
            System.err.println("[Unzip] could not unpack " + zip + ": " + ex);
            // Returning here also skips pickPair and the delete, so a zip that fails partway
            // leaves its partial files behind and is kept.
            return;
        }
        pickPair(names, zm);
        // The result of delete is not checked; a zip that cannot be deleted simply stays.
        if (deleteZip) new File(zip).delete();
    }

    public ZipMessage getZipMessage() {
        return zm;
    }

    /** Empties dir (the song queue folder), keeping the folder itself. */
    public void cleanUp(String dir) {
        // listFiles gives null when dir is missing or not a folder; nothing is then deleted.
        File[] kids = new File(dir).listFiles();
        if (kids == null) return;
        for (File k : kids) delete(k);
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        // Children go first because File.delete removes a folder only when it is empty.
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }

    static boolean isAudio(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".mp3") || n.endsWith(".wav") || n.endsWith(".ogg");
    }

    /** The audio file whose base name matches a .cdg wins; otherwise the first audio and the first .cdg. */
    static void pickPair(List<String> names, ZipMessage zm) {
        for (String a : names) {
            if (!isAudio(a)) continue;
            // All three audio extensions are four characters: "a/Song.mp3" gives "a/Song", which
            // matches "a/song.CDG".
            String base = a.substring(0, a.length() - 4);
            for (String c : names) {
                if (c.equalsIgnoreCase(base + ".cdg")) {
                    zm.mp3Name = a;
                    zm.cdgName = c;
                    return;
                }
            }
        }
        // Fallback: each field takes the first name of its kind in entry order, and stays null
        // when the zip has none.
        for (String n : names) {
            if (zm.mp3Name == null && isAudio(n)) zm.mp3Name = n;
            if (zm.cdgName == null && n.toLowerCase().endsWith(".cdg")) zm.cdgName = n;
        }
    }
}
