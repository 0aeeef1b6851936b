/*
 * Each state type has a write and load pair bound to a fixed file name, and both go through
 * file(), which resolves data/xml/<name> with Main.appFile. write creates the folder, encodes the
 * object with XMLEncoder and logs any failure to stderr instead of throwing. load decodes the
 * first object and returns it only when it is of the requested class.
 */
package DrabeRel.XML;

import DrabeRel.Accounting.AccountingState;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngineState;
import DrabeRel.Rotation.RotationEngineState;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Saves and loads the engine state holders as java.beans XML under data/xml, so the rotation,
 * the playlist and the accounting totals survive a restart. A load returns null when there is no
 * saved state or it cannot be read.
 */
public class XMLParser {

    public static void writeRotationEngineState(RotationEngineState res) {
        write(res, "RotationEngineState.xml");
    }

    public static RotationEngineState loadRotationEngineState() {
        return load(RotationEngineState.class, "RotationEngineState.xml");
    }

    public static void writePlaylistEngineState(PlaylistEngineState pes) {
        write(pes, "PlaylistEngineState.xml");
    }

    public static PlaylistEngineState loadPlaylistEngineState() {
        return load(PlaylistEngineState.class, "PlaylistEngineState.xml");
    }

    public static void writeAccountingState(AccountingState s) {
        write(s, "AccountingState.xml");
    }

    public static AccountingState loadAccountingState() {
        return load(AccountingState.class, "AccountingState.xml");
    }

    private static File file(String name) {
        return Main.appFile("data/xml/" + name);
    }

    private static void write(Object state, String name) {
        File f = file(name);
        // Creates data/xml on the first save; without the folder the FileOutputStream would fail.
        f.getParentFile().mkdirs();
        try (XMLEncoder enc = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(f)))) {
            // Problems while encoding are reported through this listener rather than thrown to the
            // caller.
            enc.setExceptionListener(e -> System.err.println("[XMLParser] " + name + ": " + e));
            enc.writeObject(state);
        } catch (Exception e) {
            System.err.println("[XMLParser] could not write " + f + ": " + e);
        }
    }

    private static <T> T load(Class<T> type, String name) {
        File f = file(name);
        if (!f.isFile()) return null;
        // The decoder resolves the saved classes through this class's loader, and reports element
        // errors on stderr. An empty file makes readObject throw, which is caught below.
        try (XMLDecoder dec = new XMLDecoder(new BufferedInputStream(new FileInputStream(f)),
                null, e -> System.err.println("[XMLParser] " + name + ": " + e), XMLParser.class.getClassLoader())) {
            Object o = dec.readObject();
            // A file holding another type, for example an AccountingState saved under the rotation
            // name, yields null rather than a ClassCastException.
            return type.isInstance(o) ? type.cast(o) : null;
        } catch (Exception e) {
            System.err.println("[XMLParser] could not read " + f + ": " + e);
            return null;
        }
    }
}
