package DrabeRel.PluginBrowser;

import DrabeRel.Components.ComponentFetch;
import DrabeRel.Components.Unpack;
import DrabeRel.Main;
import DrabeRel.Skin.SkinEngine;
import DrabeRel.Skin.SkinPackLoader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Skins from the catalog: a pack is a zip holding {@code skin.json} and its art. It is
 * unpacked into {@code DATA_HOME/skins.tmp/<id>} and then moved to {@code DATA_HOME/skins/<id>},
 * where the skin loader finds it at once; no restart is needed.
 */
final class SkinInstall {

    private SkinInstall() {}

    /** Where catalog skins live. */
    static File userRoot() {
        return new File(Main.DATA_HOME, "skins");
    }

    /** Was this skin carried by the installer (in the bundled skins folder)? */
    static boolean isBundled(String id) {
        return new File(Main.appFile("skins"), id + "/" + SkinPackLoader.MANIFEST).isFile();
    }

    /** The chosen skin pack id, or null for the default look. */
    static String chosen() {
        return SkinEngine.chosen();
    }

    /** Every installed skin, bundled or downloaded: id to version. */
    static Map<String, String> installed() {
        // A LinkedHashMap keeps the order in which the pack loader lists the available packs.
        Map<String, String> out = new LinkedHashMap<>();
        for (SkinPackLoader.Found f : new SkinPackLoader().available().values()) {
            // An empty version means the manifest could not be read or has no "version" key.
            String version = "";
            try {
                JSONObject o = new JSONObject(Files.readString(
                        new File(f.dir, SkinPackLoader.MANIFEST).toPath(), StandardCharsets.UTF_8));
                version = o.optString("version", "");
            } catch (Exception ignored) {
                // an unreadable manifest still counts as installed
            }
            out.put(f.id, version);
        }
        return out;
    }

    /** Download the entry's pack zip, unpack it beside the skins folder, then move it in. */
    static void install(RepoIndex.Entry entry, ComponentFetch fetch) throws Exception {
        File tmpRoot = new File(Main.DATA_HOME, "skins.tmp");
        File tmp = new File(tmpRoot, entry.id);
        // A folder left by an earlier failed install is cleared, so the unpack starts from an
        // empty folder.
        deleteTree(tmp);
        if (!tmp.mkdirs()) throw new IOException("cannot create " + tmp);
        // The zip sits beside the unpack folder, not inside it, so it never counts as one of the
        // unpacked entries checked below.
        File zip = new File(tmpRoot, entry.id + ".zip");
        try {
            fetch.fetch(entry.packageUrl, zip, entry.sha256);
            Unpack.into(zip, tmp, "zip");
            // A zip may hold the pack inside one top folder.
            File pack = tmp;
            File[] kids = tmp.listFiles();
            // A manifest at the top of the zip takes precedence. The pack is only stepped into
            // when the zip holds exactly one entry and that entry has its own manifest.
            if (!new File(tmp, SkinPackLoader.MANIFEST).isFile() && kids != null && kids.length == 1
                    && new File(kids[0], SkinPackLoader.MANIFEST).isFile()) pack = kids[0];
            if (!new File(pack, SkinPackLoader.MANIFEST).isFile())
                throw new IOException(entry.name + ": the download holds no " + SkinPackLoader.MANIFEST);
            File dest = new File(userRoot(), entry.id);
            // An older copy with the same id is removed before the move.
            deleteTree(dest);
            dest.getParentFile().mkdirs();
            Files.move(pack.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // This runs after success as well as failure. The zip is always removed, and whatever
            // was unpacked beside the moved pack is dropped with the temporary folder.
            zip.delete();
            deleteTree(tmp);
        }
    }

    /** Remove a downloaded skin. */
    static void uninstall(String id) throws IOException {
        File dir = new File(userRoot(), id);
        // deleteTree reports success when the folder was already absent, so uninstalling an id
        // that is not on disk does not throw.
        if (!deleteTree(dir)) throw new IOException("could not remove " + dir);
    }

    /** A pack's own preview for a mode ("karaoke" or "dj"): {@code preview-<mode>.png} in its folder, or null. */
    static File localPreview(String id, String mode) {
        SkinPackLoader.Found f = new SkinPackLoader().available().get(id);
        if (f == null) return null;
        File p = new File(f.dir, "preview-" + mode + ".png");
        return p.isFile() ? p : null;
    }

    /** True when the tree is gone afterwards (or never existed). */
    private static boolean deleteTree(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        return f.delete() || !f.exists();
    }
}
