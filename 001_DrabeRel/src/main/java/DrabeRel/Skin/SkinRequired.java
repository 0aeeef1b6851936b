/*
 * Builds the lists of skin ids that each mode, DJ or karaoke, is expected to register, by joining
 * section or deck prefixes with fixed suffixes. components, undockedChrome, dockedTitles and
 * globals each return one group, and all joins them in that order with duplicates dropped. kindOf
 * maps an id to its SkinKind through a table loaded once from a properties resource. Every method
 * except kindOf builds its list anew on each call from the constant arrays, so callers never share
 * or change state through them.
 */
package DrabeRel.Skin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The ids of every surface the skin registers, per mode.
 *
 * <p>The kind of each id is in {@code skin-kinds.properties}. {@link SkinRegistryTest}
 * checks the two agree with the live registry.
 */
public final class SkinRequired {

    private SkinRequired() {}

    /**
     * Band labels, each appended as eq.band.<label> to both karaoke EQs, giving ten band ids per
     * EQ.
     */
    private static final String[] BANDS = { "31", "63", "125", "250", "500", "1k", "2k", "4k", "8k", "16k" };

    /** The steps of each step row. */
    private static final String[] STEPS = { "minus5", "minus4", "minus3", "minus2", "minus1",
                                            "zero", "plus1", "plus2", "plus3", "plus4", "plus5" };

    /** Karaoke's player sections. */
    public static final String[] KARAOKE_PARTS =
            { "karaokeTransport", "fillerTransport", "mix", "karaokeEq", "fillerEq", "cdgPreview", "status" };

    /** DJ's player sections. */
    public static final String[] DJ_PARTS =
            { "deckA", "mixer", "deckB", "deckAStrip", "visuals", "deckBStrip", "waveforms" };

    // ----- components --------------------------------------------------------------

    /** The transport surfaces of one deck. */
    private static List<String> transports(String deck) {
        // Thirteen suffixes per deck, so "dj.a" yields ids such as dj.a.transport.plate and
        // dj.a.play.
        List<String> l = new ArrayList<>();
        for (String s : new String[] { "transport.plate", "timer", "spectrum", "title",
                "volume", "balance", "seek", "eqToggle",
                "restart", "play", "stop", "pause", "next" })
            l.add(deck + "." + s);
        return l;
    }

    /**
     * Four ids under the mixer prefix, for example mix.plate, mix.steps, mix.cut and mix.vu in
     * karaoke mode, or dj.mixer.plate and so on in DJ mode.
     */
    private static List<String> vuMeter(String id) {
        List<String> l = new ArrayList<>();
        l.add(id + ".plate");
        l.add(id + ".steps");
        l.add(id + ".cut");
        l.add(id + ".vu");
        return l;
    }

    public static List<String> components(boolean dj) {
        List<String> l = new ArrayList<>();
        // The mode only changes the prefixes, so the shared helpers produce karaoke.*, filler.*
        // and mix.* ids in karaoke mode and dj.a.*, dj.b.* and dj.mixer.* ids in DJ mode.
        String a = dj ? "dj.a" : "karaoke",
               b = dj ? "dj.b" : "filler",
               mix = dj ? "dj.mixer" : "mix";

        for (String d : new String[] { a, b }) l.addAll(transports(d));
        l.addAll(vuMeter(mix));

        // Karaoke-only ids: the three step rows give 3 × 11 = 33 ids, and each EQ gives 6 fixed
        // ids plus 10 band ids, so 16 per EQ.
        if (!dj) {
            l.add("mix.crossfader");
            l.add("mix.mode.silence");
            l.add("mix.mode.noKaraoke");
            l.add("mix.mode.manual");
            // the step rows
            for (String row : new String[] { "karaoke.pitch", "karaoke.tempo", "karaoke.cdgOffset" })
                for (String s : STEPS) l.add(row + "." + s);
            // the two EQs
            for (String eq : new String[] { "karaoke.eq", "filler.eq" }) {
                l.add(eq + ".plate");
                l.add(eq + ".curve");
                l.add(eq + ".bypass");
                l.add(eq + ".reset");
                l.add(eq + ".add");
                l.add(eq + ".memAuto");
                for (String band : BANDS) l.add(eq + ".band." + band);
            }
            l.add("cdgPreview.well");
            l.add("status.plate");
            l.add("status.text");
            l.add("playlist.table");
            l.add("playlist.filler.table");
            l.add("playlist.search");
            l.add("playlist.tab.playlist");
            l.add("playlist.tab.filler");
            l.add("playlist.tab.history");
        } else {
            l.add("dj.crossfader");
            l.add("dj.auto");
            l.add("dj.waveforms");
            l.add("dj.waveforms.plate");
            l.add("dj.visuals.well");
            // the tempo steps, per deck
            for (String row : new String[] { "dj.a.tempoStep", "dj.b.tempoStep" })
                for (String s : STEPS) l.add(row + "." + s);

            // one of these PER DECK
            for (String d : new String[] { "dj.a", "dj.b" }) {
                for (String s : new String[] { "strip.plate", "eq.hi", "eq.mid", "eq.low",
                        "tempo", "tempo.readout", "range", "keylock", "sync", "cue", "cueLevel",
                        "playlist.plate", "playlist", "playlist.title", "playlist.time",
                        "playlist.load", "playlist.up", "playlist.down", "playlist.remove",
                        "perform.plate", "mode.cue", "mode.loop", "mode.roll", "mode.fx",
                        "loop.slip", "loop.halve", "loop.double", "loop.in", "loop.exit",
                        "loop.moveBack", "loop.moveFwd", "loop.length",
                        "fx1.type", "fx1.amount", "fx2.type", "fx2.amount",
                        "send.type", "send.amount", "fx.stop",
                        "brake", "spinback", "tapestop", "softstart",
                        "quantize", "quantize.resolution" })
                    l.add(d + "." + s);
                // The pads are numbered from 1 to 8 inclusive, giving dj.a.pad.1 to dj.a.pad.8 and
                // the same for dj.b.
                for (int i = 1; i <= 8; i++) l.add(d + ".pad." + i);
            }
            l.add("dj.crate.picker");
            l.add("dj.crate.list");
            l.add("dj.crate.new");
            l.add("dj.crate.delete");
            l.add("dj.crate.up");
            l.add("dj.crate.down");
            l.add("dj.crate.remove");
            l.add("dj.crate.fill");
        }

        // surfaces in both modes
        l.add("library.tree");
        // These library ids are added in both modes, after the mode-specific block.
        l.add("library.karaoke.table");
        l.add("library.filler.table");
        l.add("library.karaoke.search");
        l.add("library.filler.search");
        l.add("library.scope");

        // The list is not checked for duplicates here; all removes duplicates when it joins the
        // groups.
        return Collections.unmodifiableList(l);
    }

    // ----- windows -----------------------------------------------------------------

    /** The key of every section of this mode that can float in its own window. */
    public static List<String> floatingKeys(boolean dj) {
        // Each of the seven player sections of the mode, plus medialibrary, plus the keys only
        // that mode floats. That gives 9 keys for karaoke and 13 for DJ. The returned list is a
        // plain ArrayList, so callers can change it.
        List<String> l = new ArrayList<>();
        Collections.addAll(l, dj ? DJ_PARTS : KARAOKE_PARTS);
        l.add("medialibrary");
        if (dj) {
            l.add("djDeckA");
            l.add("djDeckB");
            l.add("autodj_crate");
            l.add("performA");
            l.add("performB");
        } else {
            l.add("playlist");
        }
        return l;
    }

    /**
     * What undocking must add: every floating window's FRAME, its TITLE BAR and its CLOSE button.
     */
    public static List<String> undockedChrome(boolean dj) {
        List<String> l = new ArrayList<>();
        for (String key : floatingKeys(dj)) {
            // Each key is passed through SkinIds.keyId before it becomes part of the id, and it
            // yields three ids. That gives 27 chrome ids for karaoke and 39 for DJ.
            String base = "window." + SkinIds.keyId(key);
            l.add(base + ".frame");
            l.add(base + ".titlebar");
            l.add(base + ".close");
        }
        return l;
    }

    /**
     * What docking must put back: a named title strip per player section.
     */
    public static List<String> dockedTitles(boolean dj) {
        List<String> l = new ArrayList<>();
        // Unlike undockedChrome, this uses the raw section key and covers only the seven player
        // sections. Keys such as medialibrary or playlist get no docked title.
        for (String key : dj ? DJ_PARTS : KARAOKE_PARTS)
            l.add("window." + key + ".dockedTitle");
        return l;
    }

    // ----- globals and the whole set -----------------------------------------------

    /** The four globals. */
    public static List<String> globals() {
        // An immutable list, always the same four ids.
        return List.of("ui.contextMenu", "ui.tooltip", "ui.dialog", "ui.scrollbar");
    }

    public static List<String> all(boolean dj) {
        // LinkedHashSet keeps the order in which ids first appear and drops any id listed in more
        // than one group. List.copyOf then makes the result immutable.
        LinkedHashSet<String> s = new LinkedHashSet<>(components(dj));
        s.addAll(globals());
        s.addAll(undockedChrome(dj));
        s.addAll(dockedTitles(dj));
        return List.copyOf(s);
    }

    // ----- kinds -------------------------------------------------------------------

    private static volatile Map<String, SkinKind> kinds;

    /** The {@link SkinKind} listed for an id, or null if the table does not know it. */
    public static SkinKind kindOf(String id) {
        // The volatile field is read once into a local variable. If two threads both find it null,
        // each builds its own complete map and the last write wins, which gives the same contents.
        Map<String, SkinKind> m = kinds;
        if (m == null) {
            m = new HashMap<>();
            Properties p = new Properties();
            // The resource name is resolved relative to this class's package. If the resource is
            // absent or cannot be read, the table stays empty and every id maps to null.
            try (InputStream in = SkinRequired.class.getResourceAsStream("skin-kinds.properties")) {
                if (in != null) p.load(in);
            } catch (IOException ignore) {
            }
            // Each value is trimmed and must name a SkinKind constant exactly. A line with an
            // unknown kind is skipped, so its id reads as absent rather than failing.
            for (String k : p.stringPropertyNames())
                try { m.put(k, SkinKind.valueOf(p.getProperty(k).trim())); }
                catch (IllegalArgumentException ignore) {}
            // The map is published only after it has been filled, so a reader that finds it
            // non-null never sees a partly loaded table.
            kinds = m;
        }
        return m.get(id);
    }
}
