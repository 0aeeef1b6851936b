package DrabeRel.Skin;

import DrabeRel.ResourceExtractor;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Loads the colour skins ("WinAMP" skins): each is a folder under
 * {@code <user.dir>/skins/} holding a {@code skin.properties} whose keys are the
 * names of {@link SkinTheme}'s public fields (colours as #RRGGBB).
 */
public final class SkinLoader {

    public static final String FILE = "skin.properties";

    private SkinLoader() {}

    /** One colour skin on disk. */
    public static final class SkinEntry {
        public final String name;
        public final File dir;
        public final String dirName;

        SkinEntry(String name, File dir) {
            this.name = name;
            this.dir = dir;
            this.dirName = dir.getName();
        }

        @Override public String toString() { return name; }
    }

    private static File skinsDir() {
        // The path is resolved against the working directory, so the folder depends on where the
        // program is started.
        return new File(System.getProperty("user.dir"), "skins");
    }

    /** Copies the skins bundled in the jar into the skins folder; existing files are kept. */
    public static void installBundledSkins() {
        ResourceExtractor.extractBundledDir("skins");
    }

    /** Every folder under skins/ that has a skin.properties, by folder name. */
    public static List<SkinEntry> listSkins() {
        List<SkinEntry> out = new ArrayList<>();
        // The filter keeps only folders that hold skin.properties. listFiles returns null when
        // skins/ is missing or unreadable, and then the list is empty.
        File[] dirs = skinsDir().listFiles(d -> new File(d, FILE).isFile());
        if (dirs == null) return out;
        // File sorts by path, so the order is by folder name, not by display name.
        Arrays.sort(dirs);
        // The "name" key gives the display name; without it the folder name is used.
        for (File d : dirs) out.add(new SkinEntry(read(d).getProperty("name", d.getName()), d));
        return out;
    }

    /** The skin in skins/<dirName>; the default theme when it is missing. */
    public static SkinTheme loadByDirName(String dirName) {
        File dir = new File(skinsDir(), dirName);
        if (!new File(dir, FILE).isFile()) {
            System.err.println("[Skin] no colour skin \"" + dirName + "\" in " + skinsDir() + ", using the default");
            // A missing skin gives the default theme, never null.
            return new SkinTheme();
        }
        return load(dir);
    }

    /** A theme from a skin folder: every key naming a public field sets it; the rest keep their defaults. */
    public static SkinTheme load(File dir) {
        SkinTheme t = new SkinTheme();
        Properties p = read(dir);
        for (Field f : SkinTheme.class.getFields()) {
            // Static fields are never set from a skin.
            if (Modifier.isStatic(f.getModifiers())) continue;
            String v = p.getProperty(f.getName());
            if (v == null) continue;
            try {
                // The field's current default is passed on as the fallback colour. Fields that are
                // not Color, String or int are ignored, and an unparsable int keeps its default
                // and is logged.
                if (f.getType() == Color.class) f.set(t, SkinTheme.parseColor(v, (Color) f.get(t)));
                else if (f.getType() == String.class) f.set(t, v.trim());
                else if (f.getType() == int.class) f.setInt(t, Integer.parseInt(v.trim()));
            } catch (Exception e) {
                System.err.println("[Skin] " + dir.getName() + ": bad value for " + f.getName() + ": " + v);
            }
        }
        return t;
    }

    private static Properties read(File dir) {
        Properties p = new Properties();
        File f = new File(dir, FILE);
        // The file is read as UTF-8 rather than the ISO-8859-1 that Properties uses for streams.
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (Exception e) {
            // An unreadable file yields empty properties, so the skin loads with all defaults.
            System.err.println("[Skin] could not read " + f + ": " + e);
        }
        return p;
    }
}
