package DrabeRel.Skin;

import DrabeRel.Main;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a skin directory into a {@link SkinPack}: reads skin.json, resolves
 * {@code inherits} down the whole chain, normalises format 1 to format 2,
 * checks every file it names, and collects findings in a report.
 *
 * <h3>Search order</h3>
 * Two roots, asked in order: the bundled {@code skins/} beside the jar and the
 * user dir from {@link Main#DATA_HOME}. A skin in the first root wins an id
 * clash. When both roots are the same directory it is listed only once.
 *
 * <h3>Inheritance</h3>
 * Every layer carries the folder of the skin that defined it, so its images
 * resolve against that folder. Tokens, parts and every other key merge deep:
 * objects merge recursively, anything else is replaced outright. Cycles are
 * detected and reported.
 *
 * <h3>Report</h3>
 * Anomalies are collected in the returned pack's {@link SkinPackReport}:
 * <ul>
 *   <li>FATAL - no skin.json in the chain, the JSON does not parse, the
 *       format is newer than this QUP or invalid, the id is malformed, an
 *       inheritance loop, or an inherited parent is not installed.</li>
 *   <li>PROBLEM - one layer, part, token, font or override entry is
 *       missing or invalid: that piece alone is dropped.</li>
 *   <li>WARN - unknown keys (ignored), non-ASCII text, a 2x twin missing or
 *       not exactly double, a state swap that changes a part's size, and
 *       similar polish issues.</li>
 *   <li>FALLBACK - a required id no part of the loaded pack supplies (computed
 *       from {@link SkinRequired} and {@link SkinKind#partNames}).</li>
 * </ul>
 */
public final class SkinPackLoader {

    /** The manifest every skin folder carries. */
    public static final String MANIFEST = "skin.json";
    /** The newest manifest format this QUP reads. */
    public static final int FORMAT = 2;

    /** Every top-level skin.json key this QUP understands (WARN on the rest). */
    private static final Set<String> TOP_KEYS = Set.of(
            "format", "version", "id", "name", "author", "description",
            "inherits", "tokens", "fonts", "parts", "overrides", "layouts",
            "sources", "license");

    /** The state names QUP knows (WARN on any other; kept either way). */
    private static final Set<String> STATES = Set.of(
            "normal", "hover", "pressed", "active", "focused", "disabled",
            "inactive", "shaded");

    /** Keys valid on one image layer (WARN on the rest; effect mode keeps all). */
    private static final Set<String> LAYER_KEYS = Set.of(
            "image", "mode", "insets", "overflow", "pivot", "effect",
            "opacity", "tint", "blend", "tier", "fallback", "_dir");

    /** Search roots, highest precedence first. */
    private final List<File> roots;

    public SkinPackLoader() {
        this(defaultRoots());
    }

    public SkinPackLoader(List<File> roots) {
        // The roots are copied, so later changes to the caller's list do not change the search.
        this.roots = List.copyOf(roots);
    }

    /** The bundled dir plus the user dir from {@link Main#DATA_HOME} - bundled
     *  entries win id clashes. When the two resolve to the SAME directory the
     *  root is listed ONCE. */
    public static List<File> defaultRoots() {
        List<File> l = new ArrayList<>();
        // The bundled root is added first so it wins id clashes.
        File bundled = Main.appFile("skins");
        l.add(bundled);
        File user = new File(Main.DATA_HOME, "skins");
        try {
            // Canonical, so a symlink or differing spelling of one folder is
            // still recognised as the same place.
            if (!user.getCanonicalFile().equals(bundled.getCanonicalFile())) {
                l.add(user);
            }
        } catch (java.io.IOException e) {
            // When canonical paths cannot be compared, both roots are kept; a duplicate listing is
            // harmless because putIfAbsent keeps the first.
            l.add(user); // cannot tell them apart - keep both, lose nothing
        }
        return l;
    }

    /** One installed skin. */
    public static final class Found {
        public final String id;
        public final String name;
        public final File dir;
        Found(String id, String name, File dir) { this.id = id; this.name = name; this.dir = dir; }
        @Override public String toString() { return id + " (" + name + ") at " + dir; }
    }

    /**
     * Every skin-shaped directory across the roots, in root order. The map key
     * is the skin's {@code "id"}; two directories claiming one id resolve to
     * the first one found. Listing reads one small manifest per directory;
     * images are read only by {@link #load}.
     */
    public Map<String, Found> available() {
        Map<String, Found> m = new LinkedHashMap<>();
        for (File root : roots) {
            File[] dirs = root.listFiles(File::isDirectory);
            if (dirs == null) continue;
            // listFiles returns no particular order, so sorting is what makes the first-found-wins
            // rule repeatable inside one root.
            Arrays.sort(dirs); // deterministic order inside one root
            for (File d : dirs) {
                File mf = new File(d, MANIFEST);
                if (!mf.isFile()) continue;
                String id = d.getName(), name = d.getName();
                try {
                    JSONObject o = new JSONObject(read(mf));
                    id = o.optString("id", id);
                    // The name defaults to the id, which may come from the manifest, not the
                    // folder name.
                    name = o.optString("name", id);
                } catch (Exception ignored) {
                    // Unreadable manifest: list by folder name; load() will
                    // report the real problem on demand.
                }
                // The first root, and within it the first folder in sorted order, keeps a
                // contested id.
                m.putIfAbsent(id, new Found(id, name, d)); // first found wins
            }
        }
        return m;
    }

    /**
     * Load the skin living in {@code dir}. Problems arrive in the returned
     * pack's report.
     *
     * @param requiredIsDj include the DJ-mode required ids in the checked set
     */
    public SkinPack load(File dir, boolean requiredIsDj) {
        SkinPackReport report = new SkinPackReport();
        List<String> ancestry = new ArrayList<>();
        int[] format = {0};
        // The seen set is fresh for each load, so loop detection covers only this chain; format[0]
        // is filled only by the top document, never by an ancestor.
        JSONObject merged = merged(dir, report, new LinkedHashSet<>(), ancestry, format, true);
        String id = dir.getName();
        // A null merge has already put its FATAL in the report, so the failed pack is named after
        // the folder because no id could be read.
        if (merged == null) return failed(id, dir, report);
        id = merged.optString("id", "");
        // The id must start with a lowercase letter or digit and then use only lowercase letters,
        // digits and hyphens: "neon-2" passes, while "Neon", "-neon" and "" fail.
        if (!id.matches("[a-z0-9][a-z0-9-]*")) {
            report.fatal("\"id\" must be lowercase letters, digits and hyphens (got \"" + id + "\")");
            // The failed pack takes the folder name, not the rejected id.
            return failed(dir.getName(), dir, report);
        }
        String name = merged.optString("name", id);

        // Top-level keys: unknown = WARN, ignored.
        for (String k : merged.keySet()) {
            if (!TOP_KEYS.contains(k)) report.warn("unknown top-level key \"" + k + "\" (ignored)");
        }
        if (merged.has("layouts")) {
            report.warn("\"layouts\" is reserved for a later version and is ignored");
        }

        Map<String, String> tokens = tokens(merged.optJSONObject("tokens"), report);
        Map<String, File> fonts = fonts(merged.optJSONObject("fonts"), report);

        // Parts. Every layer already carries _dir (set by the normalisers),
        // so resolution works off each layer alone.
        Map<String, SkinPart> parts = new LinkedHashMap<>();
        // part() reads these tokens for fill and arc checks, so they must be set before the parts
        // loop starts.
        currentTokens = tokens;
        JSONObject jp = merged.optJSONObject("parts");
        if (jp != null) {
            // Keys are sorted so the report and the part order stay the same from one run to the
            // next.
            for (String pn : sortedKeys(jp)) {
                JSONObject po = jp.optJSONObject(pn);
                // A non-object part reaches this point because normalizeV2 copies it through
                // unchanged; it is reported here.
                if (po == null) {
                    report.problem("part " + pn + ": not an object");
                    continue;
                }
                SkinPart p = part(pn, po, report);
                if (p != null) parts.put(pn, p);
            }
        }

        // Overrides are checked after parts, because an override may name a part and must be
        // checked against the parts that survived.
        List<SkinPack.TokenOverride> overrides = overrides(merged.optJSONObject("overrides"),
                tokens, parts, report);

        SkinPack pack = new SkinPack(id, name, format[0], dir, ancestry,
                tokens, fonts, parts, overrides, report);
        // Both checks run on the built pack because they resolve tints and ids through the pack's
        // own lookups.
        checkTints(pack, report);
        checkRequired(pack, requiredIsDj, report);
        return pack;
    }

    /** Load by id over the installed set. */
    public SkinPack load(String id, boolean requiredIsDj) {
        Found f = available().get(id);
        if (f != null) return load(f.dir, requiredIsDj);
        SkinPackReport r = new SkinPackReport();
        r.fatal("no skin \"" + id + "\" is installed");
        return failed(id, null, r);
    }

    /**
     * The pack itself when it loaded without a fatal finding, otherwise the
     * default pack carrying the failed load's report.
     */
    public SkinPack loadOrDefault(String id, boolean requiredIsDj) {
        SkinPack p = load(id, requiredIsDj);
        // Any fatal finding swaps in the default pack, but that pack keeps this report so the
        // findings still reach the user.
        if (!p.report.isFatal()) return p;
        return SkinPackTheme.defaultPack(p.report);
    }

    private static SkinPack failed(String id, File dir, SkinPackReport r) {
        return new SkinPack(id, id, 0, dir, List.of(),
                Map.of(), Map.of(), Map.of(), List.of(), r);
    }

    // == Inheritance & format 1 ==

    /**
     * The skin.json of {@code dir} with its whole {@code inherits} chain merged
     * (ancestors first, descendant on top), normalised to format 2. Every layer
     * gets {@code _dir} = the defining skin's folder, so image resolution never
     * needs to know which document a part came from.
     *
     * @param format [0] receives the format of the TOP document
     * @return the normalised v2 JSONObject, or null on a fatal failure
     */
    private JSONObject merged(File dir, SkinPackReport report, Set<String> seen,
                              List<String> ancestry, int[] format, boolean self) {
        File mf = new File(dir, MANIFEST);
        // The prefix tells the user which skin in the chain a finding belongs to; the top skin
        // gets none.
        String who = self ? "" : "inherited skin " + dir.getName() + ": ";
        if (!mf.isFile()) {
            report.fatal(who + "no " + MANIFEST + " in " + dir);
            return null;
        }
        JSONObject raw;
        try {
            String text = read(mf);
            // QUP's rule is an ASCII-only manifest: at most one WARN.
            for (int i = 0; i < text.length(); i++) {
                // Any character after '~' counts as non-ASCII, DEL included. The loop breaks on
                // the first one, so one manifest gives at most one WARN.
                if (text.charAt(i) > '~') {
                    report.warn(who + MANIFEST + " has non-ASCII text (QUP's rule is ASCII only)");
                    break;
                }
            }
            raw = new JSONObject(text);
        } catch (JSONException e) {
            report.fatal(who + MANIFEST + " is not valid JSON: " + e.getMessage());
            return null;
        } catch (Exception e) {
            report.fatal(who + "could not read " + mf + ": " + e);
            return null;
        }

        // A missing "format" means format 1. A present but non-integer value becomes -1 and fails
        // the check below.
        int f = raw.has("format") ? raw.optInt("format", -1) : 1;
        if (f > FORMAT) {
            report.fatal(who + "format " + f + " is newer than this QUP reads (" + FORMAT + ")");
            return null;
        }
        if (f < 1) {
            report.fatal(who + "\"format\" must be 1 or 2");
            return null;
        }
        // Only the top document sets the pack's format; an ancestor may use a different one.
        if (self) format[0] = f;

        // The loop check keys on the id, with the folder name as fallback, so two folders that
        // claim one id count as the same skin.
        String id = raw.optString("id", dir.getName());
        if (!seen.add(id)) {
            report.fatal("inheritance loops back to \"" + id + "\" ("
                    + String.join(" -> ", seen) + " -> " + id + ")");
            return null;
        }
        // Normalising happens before the merge, so ancestors and descendants always merge in the
        // same v2 shape and each layer keeps its own _dir.
        JSONObject v2 = (f == 1) ? fromV1(raw, dir, report) : normalizeV2(raw, dir, report);

        Object inh = raw.opt("inherits");
        if (inh == null || inh == JSONObject.NULL) return v2;
        // A non-string "inherits" value is turned into text and then looked up like any other id.
        String parentId = String.valueOf(inh);
        // Parents are found through available(), so a parent id resolves across both roots, and
        // the first root wins a clash.
        Found parent = available().get(parentId);
        if (parent == null) {
            report.fatal(who + "inherits \"" + parentId + "\", which is not installed");
            return null;
        }
        // The ancestry list fills nearest parent first: for c inherits b inherits a, it reads [b,
        // a].
        ancestry.add(parentId);
        JSONObject base = merged(parent.dir, report, seen, ancestry, format, false);
        if (base == null) return null;
        // The merged base already contains every ancestor, so its "inherits" is dropped; otherwise
        // the descendant's value, or the base's, would survive in the merged result.
        base.remove("inherits"); // the parent's parent is already merged in
        JSONObject out = deepMerge(base, v2);
        // The merge lets the descendant overwrite keys only where it has them. Setting "id"
        // explicitly makes sure a child without an id takes its folder name and not the parent's
        // id.
        out.put("id", raw.optString("id", dir.getName())); // the descendant's own identity
        return out;
    }

    /** Deep merge: objects merge recursively; anything else replaces outright. */
    static JSONObject deepMerge(JSONObject base, JSONObject over) {
        // The copy through toMap means the merge never changes base, so an ancestor's document is
        // not altered by one child.
        JSONObject out = new JSONObject(base.toMap());
        for (String k : over.keySet()) {
            Object b = out.opt(k), o = over.get(k);
            // Only object-on-object recurses. Arrays such as layer lists are replaced whole; they
            // are never concatenated.
            if (b instanceof JSONObject && o instanceof JSONObject) {
                out.put(k, deepMerge((JSONObject) b, (JSONObject) o));
                continue;
            }
            out.put(k, o);
        }
        return out;
    }

    /**
     * Convert a format 1 document to format 2 SHAPE. No image is decoded here;
     * everything is string-level.
     */
    JSONObject fromV1(JSONObject raw, File dir, SkinPackReport report) {
        JSONObject out = new JSONObject();
        for (String k : raw.keySet()) {
            // Parts and fonts are rebuilt below; every other key, including unknown ones, passes
            // through so the later WARN still sees it.
            if (!k.equals("parts") && !k.equals("fonts")) out.put(k, raw.get(k));
        }
        // The output is v2 shaped, so it is labelled as format 2 even though the pack's format
        // stays 1.
        out.put("format", FORMAT);
        // Font paths are made absolute against this skin's folder here, so that fonts() can use
        // them later without knowing which skin defined them.
        if (raw.has("fonts")) out.put("fonts", fontsWithDir(raw.optJSONObject("fonts"), dir));

        JSONObject parts = new JSONObject();
        JSONObject in = raw.optJSONObject("parts");
        if (in != null) {
            for (String pn : in.keySet()) {
                Object v = in.get(pn);
                // In format 1 a part given as a string is a single fixed image for the normal
                // state.
                if (v instanceof String) {
                    // Format 1 shorthand: a bare normal-state image.
                    JSONObject p = new JSONObject();
                    p.put("states", new JSONObject().put("normal",
                            new JSONObject().put("layers", new JSONArray()
                            .put(imageLayer((String) v, "fixed", null, null, dir)))));
                    parts.put(pn, p);
                    continue;
                }
                if (!(v instanceof JSONObject)) {
                    report.problem("part " + pn + ": not an object");
                    continue;
                }
                JSONObject po = (JSONObject) v, p = new JSONObject();
                JSONArray insets = po.optJSONArray("insets");
                JSONArray pad = po.optJSONArray("shadowPad");
                // Keys listed in "used" are consumed by the conversion; anything not listed is
                // copied onto the v2 part unchanged.
                Set<String> used = new HashSet<>();

                // states {...} -> one layer per state; insets applies to
                // EVERY state.
                JSONObject states = po.optJSONObject("states");
                if (states != null) {
                    used.add("states");
                    used.add("insets");
                    used.add("shadowPad");
                    JSONObject s2 = new JSONObject();
                    for (String st : states.keySet()) {
                        Object f = states.get(st);
                        if (!(f instanceof String)) {
                            report.problem("part " + pn + " state " + st + ": expected an image file name");
                            continue;
                        }
                        s2.put(st, new JSONObject().put("layers", new JSONArray()
                                .put(imageLayer((String) f,
                                        insets != null ? "nine" : "fixed", insets, pad, dir))));
                    }
                    p.put("states", s2);
                }
                // texture / sheen / frame become the normal state's layers.
                if (po.has("texture") || po.has("sheen") || po.has("frame")) {
                    JSONArray layers = new JSONArray();
                    if (po.has("texture")) {
                        layers.put(imageLayer(po.optString("texture"), "tile", null, null, dir));
                        used.add("texture");
                    }
                    if (po.has("sheen")) {
                        layers.put(imageLayer(po.optString("sheen"), "stretch", null, null, dir));
                        used.add("sheen");
                    }
                    if (po.has("frame")) {
                        used.add("frame");
                        Object fr = po.get("frame");
                        if (fr instanceof JSONObject) {
                            JSONObject fo = (JSONObject) fr;
                            // A frame given as an object is nine-sliced with its own insets; a
                            // frame given as a plain name is stretched.
                            layers.put(imageLayer(fo.optString("file"), "nine",
                                    fo.optJSONArray("insets"), null, dir));
                        } else {
                            layers.put(imageLayer(String.valueOf(fr), "stretch", null, null, dir));
                        }
                    }
                    // States take priority: when both are present, the texture, sheen and frame
                    // layers are built but then thrown away.
                    if (states == null) {
                        p.put("states", new JSONObject().put("normal",
                                new JSONObject().put("layers", layers)));
                    } else {
                        report.problem("part " + pn
                                + ": has both states and texture/sheen/frame; texture/sheen/frame ignored");
                    }
                }
                // meter: base (static) + indicator (rotating about the pivot).
                if (po.has("base") || po.has("indicator")) {
                    JSONArray pivot = po.optJSONArray("pivot");
                    if (po.has("base")) {
                        p.put("base", new JSONArray().put(
                                imageLayer(po.optString("base"), "fixed", null, null, dir)));
                        used.add("base");
                    }
                    if (po.has("indicator")) {
                        JSONObject ind = imageLayer(po.optString("indicator"), "rotate", null, null, dir);
                        if (pivot != null) ind.put("pivot", pivot);
                        p.put("indicator", new JSONArray().put(ind));
                        used.add("indicator");
                    }
                    // The pivot is always consumed, even when only base is present, so it never
                    // passes through as a stray key.
                    used.add("pivot");
                    if (po.has("sweepDegrees")) {
                        // The v1 key "sweepDegrees" becomes "sweep" in v2.
                        p.put("sweep", po.get("sweepDegrees")); // renamed to "sweep"
                        used.add("sweepDegrees");
                    }
                }
                // Everything else copies through untouched.
                for (String k : po.keySet()) {
                    if (!used.contains(k)) p.put(k, po.get(k));
                }
                parts.put(pn, p);
            }
        }
        out.put("parts", parts);
        return out;
    }

    /** One image layer object at the v2 shape. Optional keys are added only
     *  when present. */
    private static JSONObject imageLayer(String file, String mode, JSONArray insets,
                                         JSONArray overflow, File dir) {
        // Every generated layer records its defining folder in _dir, so images resolve against the
        // skin that named them.
        JSONObject l = new JSONObject().put("image", file).put("mode", mode)
                .put("_dir", dir.getPath());
        if (insets != null) l.put("insets", insets);
        if (overflow != null) l.put("overflow", overflow);
        return l;
    }

    /**
     * Shape-normalise a format 2 document WITHOUT touching its meaning or its
     * unknown keys: {@code states.X = brush} becomes {@code states.X.layers}
     * in place, a bare layer list becomes {@code states.normal.layers}, and
     * every layer objectifies. Parts without states keep their slot shape.
     */
    JSONObject normalizeV2(JSONObject raw, File dir, SkinPackReport report) {
        // Unknown keys survive the copy on purpose, because load() warns about them afterwards.
        JSONObject out = new JSONObject(raw.toMap());
        if (raw.has("fonts")) out.put("fonts", fontsWithDir(raw.optJSONObject("fonts"), dir));
        JSONObject in = raw.optJSONObject("parts");
        if (in == null) return out;
        JSONObject parts = new JSONObject();
        for (String pn : in.keySet()) {
            Object v = in.get(pn);
            // A part that is not an object is passed through as it is and reported when parts are
            // parsed.
            if (!(v instanceof JSONObject)) { parts.put(pn, v); continue; }
            JSONObject po = (JSONObject) v, p = new JSONObject();
            JSONObject s2 = new JSONObject();
            JSONObject js = po.optJSONObject("states");
            if (js != null) {
                for (String st : js.keySet()) {
                    // Each state value can be any layer-list shape; layerList turns every one into
                    // an array of layer objects.
                    s2.put(st, new JSONObject().put("layers", layerList(js.get(st), dir)));
                }
            }
            // A bare layer list becomes the normal state unless states has one.
            if (po.has("layers") && !s2.has("normal")) {
                s2.put("normal", new JSONObject().put("layers", layerList(po.get("layers"), dir)));
            }
            // A part without states stays without one; slot-only parts, such as meters, rely on
            // this.
            if (!s2.isEmpty()) p.put("states", s2);
            // Layer-list slots objectify individually; everything else copies
            // through (the part parser knows its own record).
            for (String k : po.keySet()) {
                if (k.equals("states") || k.equals("layers")) continue;
                Object x = po.get(k);
                // Only arrays that look like layers gain _dir; other arrays, such as insets, copy
                // through unchanged.
                p.put(k, isLayerList(x) ? layerList(x, dir) : x);
            }
            parts.put(pn, p);
        }
        out.put("parts", parts);
        return out;
    }

    /** True for a non-empty JSON array whose every entry is a layer object
     *  (carries image or effect) - the shape of a decoration slot. */
    private static boolean isLayerList(Object x) {
        // An empty array is not treated as a slot, so it passes through as a property.
        if (!(x instanceof JSONArray) || ((JSONArray) x).isEmpty()) return false;
        for (Object o : (JSONArray) x) {
            if (!(o instanceof JSONObject) || (!((JSONObject) o).has("image")
                    && !((JSONObject) o).has("effect"))) return false;
        }
        return true;
    }

    /** Objectify a layer-list value: {@code {"layers":[...]}}, a bare array,
     *  a single layer object or a single image name. Every layer object
     *  carries {@code _dir}. */
    private static JSONArray layerList(Object x, File dir) {
        if (x instanceof JSONObject && ((JSONObject) x).has("layers")) {
            x = ((JSONObject) x).get("layers");
        }
        JSONArray out = new JSONArray();
        if (x instanceof String) { // a single image name
            out.put(imageLayer((String) x, "fixed", null, null, dir));
            return out;
        }
        // A single layer object is wrapped so it is handled like a one-entry list.
        if (x instanceof JSONObject) x = new JSONArray().put(x);
        if (x instanceof JSONArray) {
            for (Object o : (JSONArray) x) {
                if (o instanceof JSONObject) {
                    // Each layer is copied before _dir is added. An existing _dir is kept, so a
                    // layer from an earlier normalisation or an inherited layer keeps its own
                    // folder.
                    JSONObject l = new JSONObject(((JSONObject) o).toMap());
                    if (!l.has("_dir")) l.put("_dir", dir.getPath());
                    out.put(l);
                } else out.put(o); // malformed entry: reported when parsed
            }
        }
        return out;
    }

    private static JSONObject fontsWithDir(JSONObject fonts, File dir) {
        JSONObject out = new JSONObject();
        if (fonts != null) {
            for (String k : fonts.keySet()) {
                Object v = fonts.get(k);
                out.put(k, v instanceof String
                        ? new File(dir, (String) v).getPath() : v);
            }
        }
        return out;
    }

    // == Tokens & fonts ==

    /** Check every token reaches a concrete colour; one that never does
     *  (dangling alias, alias cycle, bad hex) is dropped with a PROBLEM. */
    private static Map<String, String> tokens(JSONObject jt, SkinPackReport report) {
        Map<String, String> raw = new LinkedHashMap<>();
        if (jt != null) {
            for (String k : sortedKeys(jt)) {
                Object v = jt.get(k);
                if (v instanceof String) raw.put(k, (String) v);
                else report.problem("token " + k + ": not a string (dropped)");
            }
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            // Values are trimmed, so " #fff" counts as a colour; the untrimmed text is never
            // stored.
            String v = e.getValue().trim();
            if (v.startsWith("#")) {
                if (SkinPack.parseColor(v) == null) {
                    report.problem("token " + e.getKey() + ": \"" + v
                            + "\" is not a colour (dropped)");
                } else out.put(e.getKey(), v);
                continue;
            }
            // Follow the alias chain.
            Set<String> seen = new HashSet<>(Set.of(e.getKey()));
            String cur = v;
            boolean ok = true;
            while (raw.containsKey(cur)) {
                if (!seen.add(cur)) { ok = false; break; } // alias cycle
                cur = raw.get(cur).trim();
                if (cur.startsWith("#")) { ok = SkinPack.parseColor(cur) != null; break; }
            }
            // The stored value is the alias itself, not the colour it resolves to, so later
            // lookups follow the chain again.
            if (ok) out.put(e.getKey(), v);
            else report.problem("token " + e.getKey() + ": \"" + v
                    + "\" never reaches a colour (loop or bad colour; dropped)");
        }
        return out;
    }

    private static Map<String, File> fonts(JSONObject jf, SkinPackReport report) {
        Map<String, File> out = new LinkedHashMap<>();
        if (jf != null) {
            for (String k : sortedKeys(jf)) {
                Object v = jf.get(k);
                if (!(v instanceof String)) {
                    report.problem("font " + k + ": not a file name");
                    continue;
                }
                // The path was already resolved against the defining skin by fontsWithDir, so it
                // is used exactly as given.
                File f = new File((String) v);
                if (!f.isFile()) {
                    report.problem("font " + k + ": " + f.getName()
                            + " is missing (the default font is used)");
                    continue;
                }
                out.put(k, f);
            }
        }
        return out;
    }

    // == Parts ==

    // Tokens of the skin being loaded, for fill and arc parsing (set by
    // load() before the parts loop).
    private Map<String, String> currentTokens;

    SkinPart part(String pn, JSONObject po, SkinPackReport report) {
        Map<String, List<SkinLayer>> states = new LinkedHashMap<>();
        Map<String, List<SkinLayer>> slots = new LinkedHashMap<>();
        JSONObject props = new JSONObject();

        JSONObject js = po.optJSONObject("states");
        if (js != null) {
            for (String st : sortedKeys(js)) {
                if (!STATES.contains(st)) {
                    report.warn("part " + pn + ": unknown state \"" + st
                            + "\" (kept; nothing asks for it yet)");
                }
                // getJSONObject is safe to call here because normalizeV2 always wraps every state
                // value in an object with "layers".
                List<SkinLayer> l = layers(pn + " state " + st,
                        js.getJSONObject(st).optJSONArray("layers"), report);
                // A state whose layers fail is left out. If that state is normal, the whole part
                // goes at the next check.
                if (l != null) states.put(st, l);
            }
        }
        for (String k : sortedKeys(po)) {
            if (k.equals("states")) continue;
            Object x = po.get(k);
            // The same slot test that normalizeV2 used decides here between decoration slots and
            // plain properties.
            if (isLayerList(x)) {
                List<SkinLayer> l = layers(pn + " " + k, (JSONArray) x, report);
                if (l != null) slots.put(k, l);
                continue;
            }
            // Everything else is a plain part property, passed through untouched.
            props.put(k, x);
        }

        // When a part defines states, it must keep a usable normal state, because the other states
        // are compared against it and it is what gets drawn by default.
        if (js != null && !js.isEmpty() && !states.containsKey("normal")) {
            report.problem("part " + pn + ": no usable normal state (the part is dropped)");
            return null;
        }
        if (states.isEmpty() && slots.isEmpty()) {
            report.problem("part " + pn + ": no usable layers (the part is dropped)");
            return null;
        }
        checkStateSizes(pn, states, report);

        // fill and arc are parsed here only so their problems reach the
        // report; the part itself still loads.
        if (props.has("fill")) {
            boolean seg = false;
            // Any slot whose name starts with "seg." switches the fill check into segmented mode.
            for (String k : slots.keySet()) if (k.startsWith("seg.")) seg = true;
            SkinMeterFill.parse(props.opt("fill"), seg, currentTokens, report, "part " + pn);
        }
        if (props.has("arc")) {
            SkinMeterFill.parseArc(props.opt("arc"), currentTokens, report, "part " + pn);
        }
        return new SkinPart(pn, states, slots, props);
    }

    /** Parse one layer list; null (reported) when it is absent or empty or
     *  any of its layers fails. */
    private List<SkinLayer> layers(String where, JSONArray ja, SkinPackReport report) {
        // A single bad layer drops the whole list, so the part is never drawn missing a layer.
        if (ja == null || ja.isEmpty()) {
            report.problem(where + ": no layers");
            return null;
        }
        List<SkinLayer> out = new ArrayList<>();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject lo = ja.optJSONObject(i);
            if (lo == null) {
                report.problem(where + ": layer " + i + " is not an object");
                return null;
            }
            SkinLayer l = layer(where + " layer " + i, lo, report);
            if (l == null) return null;
            out.add(l);
        }
        return out;
    }

    /** Parse and CHECK one layer: exactly one of image/effect, files present
     *  and readable, mode known, insets consistent with the image. */
    SkinLayer layer(String where, JSONObject lo, SkinPackReport report) {
        String image = lo.has("image") ? lo.optString("image", null) : null;
        String effect = lo.has("effect") ? lo.optString("effect", null) : null;
        // This comparison is true when both are null or both are set, so it rejects both "neither"
        // and "both".
        if ((image == null) == (effect == null)) {
            report.problem(where + ": needs exactly one of \"image\" or \"effect\"");
            return null;
        }
        // Without _dir the image resolves against the working directory.
        File dir = new File(lo.optString("_dir", "."));

        // Unknown keys: WARN, ignored (an effect layer keeps every key - they
        // ARE the parameters).
        for (String k : lo.keySet()) {
            if (effect == null && !LAYER_KEYS.contains(k)) {
                report.warn(where + ": unknown key \"" + k + "\" (ignored)");
            }
        }

        // Numeric sanity shared by both layer kinds.
        int[] insets = ints(lo.optJSONArray("insets"), 4, where + " insets", report);
        int[] overflow = ints(lo.optJSONArray("overflow"), 4, where + " overflow", report);
        int[] pivot = ints(lo.optJSONArray("pivot"), 2, where + " pivot", report);
        if ((lo.has("insets") && insets == null) || (lo.has("overflow") && overflow == null)
                || (lo.has("pivot") && pivot == null)) return null;

        File f1 = null, f2 = null;
        SkinLayer.Mode mode = null;
        Map<String, Object> params = null;
        if (image != null) {
            // This is only a style check; a name that does not match still loads when the file
            // exists.
            if (!image.matches("[a-z0-9][a-z0-9._/-]*\\.png")) {
                report.warn(where + ": \"" + image + "\" is not a lowercase ASCII .png name");
            }
            // A 1x/ subfolder comes before a file beside skin.json.
            f1 = firstFile(new File(dir, "1x/" + image), new File(dir, image));
            if (f1 == null) {
                report.problem(where + ": " + image + " is missing");
                return null; // the whole layer list is dropped
            }
            f2 = firstFile(new File(dir, "2x/" + image),
                    new File(dir, image.replaceAll("\\.png$", "@2x.png")));
            if (f2 == null) {
                report.warn(where + ": " + image
                        + " has no @2x twin (the @1x is scaled)");
            }
            // With no mode given, the default is nine when insets are present and stretch
            // otherwise.
            String m = lo.optString("mode", insets != null ? "nine" : "stretch");
            try {
                mode = SkinLayer.Mode.valueOf(m.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                report.problem(where + ": unknown mode \"" + m + "\"");
                return null;
            }
            Dimension d = size(f1);
            if (d == null) {
                report.problem(where + ": " + image + " is not a readable PNG");
                return null;
            }
            if (f2 != null) {
                Dimension d2 = size(f2);
                // The @2x image must be exactly double on both sides: a 20x10 image needs a 40x20
                // twin, and 40x21 gives a WARN. An unreadable twin is not checked.
                if (d2 != null && (d2.width != d.width * 2 || d2.height != d.height * 2)) {
                    report.warn(where + ": @2x " + image + " is " + d2.width + "x" + d2.height
                            + ", not double " + d.width + "x" + d.height);
                }
            }
            if (mode == SkinLayer.Mode.NINE) {
                if (insets == null) {
                    report.problem(where + ": nine mode needs insets [top, left, bottom, right]");
                    return null;
                }
                // The insets must leave at least one pixel of centre: in a 10px-high image, top 4
                // plus bottom 6 equals 10 and is refused, while 4 plus 5 passes.
                if (insets[0] + insets[2] >= d.height || insets[1] + insets[3] >= d.width) {
                    report.problem(where + ": insets " + java.util.Arrays.toString(insets)
                            + " leave no centre in a " + d.width + "x" + d.height + " image");
                    return null;
                }
            }
            if (mode == SkinLayer.Mode.ROTATE) {
                // The default pivot is the centre, rounded down: a 31x20 image pivots at 15,10. A
                // pivot lying exactly on the edge is allowed.
                if (pivot == null) pivot = new int[] {d.width / 2, d.height / 2};
                else if (pivot[0] > d.width || pivot[1] > d.height) {
                    report.problem(where + ": pivot " + java.util.Arrays.toString(pivot)
                            + " is outside the " + d.width + "x" + d.height + " image");
                    return null;
                }
            }
        } else {
            if (!SkinLayer.STATIC_EFFECTS.contains(effect)
                    && !SkinLayer.DYNAMIC_EFFECTS.contains(effect)) {
                report.problem(where + ": unknown effect \"" + effect + "\"");
                return null;
            }
            params = new LinkedHashMap<>();
            // For an effect, every key outside the layer keys becomes a parameter.
            for (String k : lo.keySet()) if (!LAYER_KEYS.contains(k)) params.put(k, lo.get(k));
        }

        // Values clamped rather than refused: a slightly-off opacity must not
        // cost the whole part.
        float opacity = (float) lo.optDouble("opacity", 1.0);
        // NaN fails every comparison, so it is tested explicitly. 1.3 clamps to 1, -0.2 clamps to
        // 0, and NaN becomes 1.
        if (opacity < 0f || opacity > 1f || Float.isNaN(opacity)) {
            report.warn(where + ": opacity " + opacity + " is outside 0..1 (clamped)");
            opacity = Float.isNaN(opacity) ? 1f : Math.max(0f, Math.min(1f, opacity));
        }
        // A bad blend costs only a WARN, and normal blending is kept.
        SkinLayer.Blend blend = SkinLayer.Blend.NORMAL;
        if (lo.has("blend")) {
            try {
                blend = SkinLayer.Blend.valueOf(lo.getString("blend").toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                report.warn(where + ": unknown blend \"" + lo.opt("blend") + "\" (normal used)");
            }
        }
        // Tier: explicit wins, except that a dynamic effect always stays Full
        // tier (a lower one is warned about and ignored).
        SkinLayer.Tier tier = image != null ? SkinLayer.Tier.BASIC
                : (SkinLayer.DYNAMIC_EFFECTS.contains(effect)
                        ? SkinLayer.Tier.FULL : SkinLayer.Tier.STANDARD);
        if (lo.has("tier")) {
            try {
                SkinLayer.Tier t = SkinLayer.Tier.valueOf(lo.getString("tier").toUpperCase(Locale.ROOT));
                // An explicit tier below Full on a dynamic effect is ignored, so such an effect
                // never drops below Full.
                if (effect != null && SkinLayer.DYNAMIC_EFFECTS.contains(effect)
                        && t != SkinLayer.Tier.FULL) {
                    report.warn(where + ": " + effect + " moves every frame, so it is Full tier"
                            + " (not " + t + ")");
                } else tier = t;
            } catch (Exception e) {
                report.warn(where + ": unknown tier \"" + lo.opt("tier") + "\" (" + tier + " used)");
            }
        }
        // Fallback: "static" and "omit" are keywords; any other value names an
        // image that must exist (otherwise it becomes "omit").
        String fallback = lo.has("fallback") ? lo.optString("fallback", null) : null;
        // A fallback image is looked up the same way as the main image, 1x/ first. If it is
        // missing, it becomes "omit" instead of dropping the layer.
        if (fallback != null && !fallback.equals("static") && !fallback.equals("omit")
                && firstFile(new File(dir, "1x/" + fallback), new File(dir, fallback)) == null) {
            report.problem(where + ": fallback image " + fallback + " is missing (omitted below its tier)");
            fallback = "omit";
        }
        String tint = lo.has("tint") ? lo.optString("tint", null) : null;
        return new SkinLayer(image, f1, f2, mode, insets, overflow, pivot,
                effect, params, opacity, tint, blend, tier, fallback);
    }

    /** A JSON array as exactly-n non-negative numbers, or null (reported). */
    private static int[] ints(JSONArray a, int n, String what, SkinPackReport report) {
        if (a == null) return null;
        if (a.length() != n) {
            report.problem(what + ": expected " + n + " numbers, got " + a.length());
            return null;
        }
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            if (!(a.opt(i) instanceof Number)) {
                report.problem(what + ": \"" + a.opt(i) + "\" is not a number");
                return null;
            }
            // A fractional number is cut to an int: 2.7 becomes 2.
            v[i] = a.getInt(i);
            if (v[i] < 0) {
                report.problem(what + ": " + v[i] + " is negative");
                return null;
            }
        }
        return v;
    }

    /** A state swap should not change a part's size: compare each image layer
     *  of the normal state with the same-position image layer of every other
     *  state, WARN for each pair that differs. */
    private void checkStateSizes(String pn, Map<String, List<SkinLayer>> states,
                                 SkinPackReport report) {
        List<SkinLayer> normal = images(states.get("normal"));
        if (normal.isEmpty()) return;
        for (Map.Entry<String, List<SkinLayer>> e : states.entrySet()) {
            if (e.getKey().equals("normal")) continue;
            List<SkinLayer> other = images(e.getValue());
            // The check pairs layers by position, so it only makes sense when both states have the
            // same number of image layers.
            if (other.size() != normal.size()) continue; // different layer counts are not compared
            for (int i = 0; i < normal.size(); i++) {
                SkinLayer a = normal.get(i), b = other.get(i);
                // Sizes come from the cache, so images that the layer checks already read are not
                // opened again.
                Dimension da = size(a.file1x), db = size(b.file1x);
                if (da != null && db != null && !da.equals(db)) {
                    report.warn("part " + pn + ": state " + e.getKey() + " image "
                            + b.image + " is " + db.width + "x" + db.height + ", normal's "
                            + a.image + " is " + da.width + "x" + da.height + " (the part will jump)");
                }
            }
        }
    }

    private static List<SkinLayer> images(List<SkinLayer> ls) {
        List<SkinLayer> out = new ArrayList<>();
        if (ls != null) for (SkinLayer l : ls) if (l.isImage()) out.add(l);
        return out;
    }

    // == Overrides ==

    /** Each override keeps the tokens whose values are valid colours or known
     *  token names; a part it names must exist in the skin. */
    private static List<SkinPack.TokenOverride> overrides(JSONObject jo,
            Map<String, String> tokens, Map<String, SkinPart> parts,
            SkinPackReport report) {
        List<SkinPack.TokenOverride> out = new ArrayList<>();
        if (jo == null) return out;
        for (String pat : jo.keySet()) {
            JSONObject o = jo.optJSONObject(pat);
            if (o == null) {
                report.problem("override " + pat + ": not an object");
                continue;
            }
            Map<String, String> t = new LinkedHashMap<>();
            JSONObject ot = o.optJSONObject("tokens");
            if (ot != null) {
                for (String k : ot.keySet()) {
                    String v = ot.optString(k, null);
                    if (v == null) {
                        report.problem("override " + pat + " token " + k + ": not a string");
                        continue;
                    }
                    boolean ok = v.startsWith("#") ? SkinPack.parseColor(v) != null
                            : tokens.containsKey(v);
                    if (ok) t.put(k, v);
                    else report.problem("override " + pat + " token " + k + ": \"" + v
                            + "\" is not a colour or a token (dropped)");
                }
            }
            String part = o.optString("part", null);
            if (part != null && !parts.containsKey(part)) {
                report.problem("override " + pat + ": part \"" + part + "\" is not in the skin");
                part = null;
            }
            for (String k : o.keySet()) {
                if (!k.equals("tokens") && !k.equals("part")) {
                    report.warn("override " + pat + ": unknown key \"" + k + "\" (ignored)");
                }
            }
            out.add(new SkinPack.TokenOverride(pat, t, part));
        }
        return out;
    }

    // == Checks ==

    /** A layer tint that names nothing resolvable simply draws untinted. */
    private static void checkTints(SkinPack pack, SkinPackReport report) {
        for (SkinPart p : pack.parts.values()) {
            List<List<SkinLayer>> all = new ArrayList<>(p.states.values());
            all.addAll(p.slots.values());
            for (List<SkinLayer> ls : all) {
                for (SkinLayer l : ls) {
                    if (l.tint != null && pack.color(l.tint) == null) {
                        report.warn("part " + p.name + ": tint \"" + l.tint
                                + "\" is not a colour or a colour token (no tint)");
                    }
                }
            }
        }
    }

    /**
     * Every required id, checked against the loaded parts: an id whose kind is
     * not drawn from tokens and that no part supplies gets a FALLBACK entry
     * naming the expected part names. Ids without a known kind are collected
     * into one WARN.
     */
    static void checkRequired(SkinPack pack, boolean dj, SkinPackReport report) {
        Set<String> unknown = new TreeSet<>();
        for (String id : SkinRequired.all(dj)) {
            SkinKind k = SkinRequired.kindOf(id);
            if (k == null) { unknown.add(id); continue; }
            // Kinds drawn from tokens need no part, so they never produce a FALLBACK.
            if (k.drawnFromTokens()) continue;
            if (pack.part(id, k) == null) {
                report.fallback(id, "no part for " + k + " ("
                        + String.join(", ", k.partNames()) + ")");
            }
        }
        if (!unknown.isEmpty()) {
            report.warn("QUP knows no kind for " + unknown.size()
                    + " required id(s): " + unknown + " (skin-kinds.properties is stale)");
        }
    }

    // == File & size helpers ==

    private static File firstFile(File... fs) {
        for (File f : fs) if (f.isFile()) return f;
        return null;
    }

    /** Cached image dimensions (header-only read; null when no reader can). */
    private final Map<String, Dimension> sizes = new HashMap<>();

    Dimension size(File f) {
        String key = f.getAbsolutePath();
        // containsKey is used so that a cached null, meaning unreadable, is also a hit and is not
        // read again.
        if (sizes.containsKey(key)) return sizes.get(key);
        Dimension d = null;
        try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
            // Only the header is read, through the first reader that accepts the stream; no pixels
            // are decoded.
            Iterator<ImageReader> it = in == null ? null : ImageIO.getImageReaders(in);
            if (it != null && it.hasNext()) {
                ImageReader r = it.next();
                try {
                    r.setInput(in);
                    d = new Dimension(r.getWidth(0), r.getHeight(0));
                } finally {
                    r.dispose();
                }
            }
        } catch (Exception ignored) {
            // unreadable: cached as null
        }
        // Failures are cached too, so a broken file is probed only once for each loader.
        sizes.put(key, d);
        return d;
    }

    private static String read(File f) throws java.io.IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A JSONObject's keys in sorted order, since the JSONObject map's
     *  iteration order is unspecified. */
    private static List<String> sortedKeys(JSONObject o) {
        List<String> l = new ArrayList<>(o.keySet());
        Collections.sort(l);
        return l;
    }
}
