package DrabeRel.Skin;

import DrabeRel.Main;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.json.JSONObject;

/**
 * The single point the UI classes ask for the loaded {@link SkinPack} and its theme.
 * The delegates call in here, and here alone decides whether a pack applies. If it fails to load
 * it leaves {@link #active} null and {@link #tier()} {@code STANDARD}, every accessor returns
 * null/empty, and every delegate then falls through to its own unskinned painting.
 */
public final class SkinEngine {

    public static final String PREF = "skinPack";
    public static final String QUALITY_PREF = "skinQuality";
    public static final String JOIN = "qup.skin.join";

    private SkinEngine() { }

    private static volatile SkinPack active;
    private static volatile SkinLayer.Tier  tier = SkinLayer.Tier.STANDARD;
    private static volatile SkinPackReport   lastReport;
    private static volatile String           lastId;

    public static SkinPack active()               { return active; }
    public static SkinLayer.Tier tier()      { return tier; }
    /** The last load report, or {@code null} if no skin pack was ever loaded. */
    public static SkinPackReport report()    { return lastReport; }

    /**
     * A plain-language description of what is running, for the status line and logs.
     */
    public static String describe()
    {
        SkinPack p = active;
        return p == null ? "default (no skin pack)"
                         : p.id + " (" + p.name + "), " + tier;
    }

    /**
     * Discover and load the selected pack, then install it. A skin failing to load must never
     * stop QUP starting, so every failure is logged and the default look is used.
     */
    public static void init(boolean dj)
    {
        // -Dqup.skin=<id|none> overrides the stored choice.
        String id = System.getProperty("qup.skin");
        // The system property, when set, wins even over a stored choice of a real skin; only an
        // unset property reads the file.
        if (id == null) id = chosen();
        // "none", blank or no choice at all leaves active null and tier STANDARD, and no report is
        // recorded, so noticeIfNeeded stays silent.
        if (id == null || id.isBlank() || id.equals("none")) return;

        try
        {
            SkinPack p = new SkinPackLoader().loadOrDefault(id.trim(), dj);
            // Always log the report so the user can see which skin ran and why parts fell back.
            System.out.println(p.report.toLog(id));

            // Record the outcome, not the request: a pack that fell back installs as "default"
            // with the reason in the report, which noticeIfNeeded then shows.
            lastReport = p.report;
            // Kept trimmed for the notice text; the report itself carries the pack's outcome.
            lastId = id.trim();

            if ("default".equals(p.id)) return;   // fell back: nothing to install

            activate(p);
            // Apply the user's stored quality choice.
            applyQuality(quality());
        }
        catch (Throwable t)
        {
            // Whatever happens inside the skin layer, QUP still starts.
            System.err.println("[Skin] " + id + ": not loaded (" + t
                                    + "), using the default look");
        }
    }

    /**
     * A non-modal pop-up if the applied skin needs the user's attention - broke outright, or some
     * parts had problems or fell back - naming the skin and the parts and pointing back at
     * Preferences. Silent on a clean load.
     */
    public static void noticeIfNeeded(Component parent)
    {
        SkinPackReport r = lastReport;
        // Precedence makes this "clean and not fatal": a fatal report always gets the notice even
        // if it lists no problems.
        if (r == null || r.isClean() && !r.isFatal()) return;

        String nl = "\n";
        StringBuilder b = new StringBuilder();
        if (r.isFatal())
        {
            b.append("The skin '").append(lastId)
                    .append("' could not be used, so QUP is using its default look.")
                    .append(nl).append(nl).append(r.fatal());
        }
        else
        {
            b.append("The skin '").append(active == null ? lastId : active.name)
                    .append("' loaded, but ");
            if (!r.problems().isEmpty())
                    b.append(r.problems().size()).append(" part(s) had problems");
            if (!r.problems().isEmpty() && !r.fallbacks().isEmpty())
                    b.append(" and ");
            if (!r.fallbacks().isEmpty())
                    b.append(r.fallbacks().size())
                        .append(" control(s) use the default look");
            b.append('.').append(nl);
            // One counter spans both lists: at most 6 problem lines, and the fallback lines stop
            // once 10 lines in all have been written.
            int n = 0;
            for (String line : r.problems())
            {
                if (n++ >= 6) break;
                b.append(nl).append("  ").append(line);
            }
            for (java.util.Map.Entry<String, java.util.List<String>> e
                                               : r.fallbacksByReason().entrySet())
            {
                if (n++ >= 10) break;
                b.append(nl).append("  default look, ").append(e.getKey())
                 .append(": ").append(e.getValue().size());
            }
        }
        b.append(nl).append(nl)
         .append("The full report is in QUP's log. Choose the skin in "
               + "Preferences, Skin & Layout.");

        JOptionPane pane = new JOptionPane(b.toString(),
                                           JOptionPane.INFORMATION_MESSAGE);
        JDialog d = pane.createDialog(parent, "Skin");
        d.setModal(false);    // never block the user from getting on with play
        d.setVisible(true);
    }

    // ════════════ stored choices ════════════

    private static File choiceFile()
    {
        return Main.appFile("data/config/skin.properties");
    }

    private static Properties readChoices()
    {
        Properties p = new Properties();
        File f = choiceFile();
        if (f.isFile())
                try (java.io.Reader r = new java.io.InputStreamReader(
                        new java.io.FileInputStream(f), java.nio.charset.StandardCharsets.UTF_8))
                { p.load(r); } catch (Exception e) { System.err.println("[Skin] could not read " + f + ": " + e); }
        return p;
    }

    /** Writes via a temporary file and a replacing move, so a failed write never leaves a half file. */
    private static synchronized void writeChoice(String key, String value)
    {
        File f = choiceFile();
        try
        {
            f.getParentFile().mkdirs();
            // Re-reads the file so a write of one key keeps the other key stored by the other
            // mode.
            Properties p = readChoices();
            p.setProperty(key, value);
            File tmp = new File(f.getPath() + ".tmp");
            try (java.io.Writer w = new java.io.OutputStreamWriter(
                    new java.io.FileOutputStream(tmp), java.nio.charset.StandardCharsets.UTF_8))
            { p.store(w, "QUP bitmap skin choices (both modes)"); }
            // REPLACE_EXISTING lets the move overwrite the previous file; if anything earlier
            // throws, the old file stays as it was.
            java.nio.file.Files.move(tmp.toPath(), f.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception e) { System.err.println("[Skin] could not save the skin choice: " + e); }
    }

    // ════════════ skin choice (persisted) ════════════

    /** The chosen skin id, or null = default look. Shared by both modes. */
    public static String chosen()
    {
        String v = readChoices().getProperty(PREF);
        return v == null ? null : v.trim();
    }

    public static void choose(String id) { writeChoice(PREF, id); }

    // ════════════ quality ════════════
    // The user's quality setting. Default STANDARD, no watchdog. FULL, no watchdog.
    // AUTO starts at STANDARD and the watchdog adjusts.

    public enum Quality { BASIC, STANDARD, FULL, AUTO }

    /** The stored quality choice (default STANDARD). */
    public static Quality quality()
    {
        String v = System.getProperty("qup.skinQuality");
        if (v == null) v = readChoices().getProperty(QUALITY_PREF);
        // Case-insensitive on input; an unknown word falls back to STANDARD instead of failing
        // startup.
        try { return v == null ? Quality.STANDARD : Quality.valueOf(v.trim().toUpperCase(java.util.Locale.ROOT)); }
        catch (IllegalArgumentException e) { return Quality.STANDARD; }
    }

    /** Store the quality choice and apply it immediately (start/stop the auto watchdog, set the tier). */
    public static void chooseQuality(Quality q)
    {
        // Stored in lower case; quality() upper-cases it again before valueOf.
        writeChoice(QUALITY_PREF, q.name().toLowerCase(java.util.Locale.ROOT));
        applyQuality(q);
    }

    /** Apply a quality choice: set the effect tier and (re)start/stop the auto watchdog accordingly. */
    static void applyQuality(Quality q)
    {
        // Any non-AUTO choice stops the watchdog first so it cannot later override the tier just
        // chosen.
        if (q != Quality.AUTO) SkinWatchdog.stopAuto();
        switch (q)
        {
            case BASIC    -> applyTier(SkinLayer.Tier.BASIC);
            case FULL     -> applyTier(SkinLayer.Tier.FULL);
            case AUTO     -> { applyTier(SkinLayer.Tier.STANDARD); SkinWatchdog.startAuto(); }
            default       -> applyTier(SkinLayer.Tier.STANDARD);   // STANDARD: no watchdog
        }
    }

    /** Set the effect tier. Clears the painter's and animator's caches together with the tier
     *  change so two tiers' pixels never mix, then repaints every showing window that is not a
     *  skin boundary. Runs on the EDT. */
    public static void applyTier(SkinLayer.Tier t)
    {
        // Same tier is a no-op, so caches are not flushed and windows not repainted needlessly.
        if (t == tier) return;
        tier = t;
        // Cache clearing and repaint run on the EDT, so the painter never sees a half-cleared
        // cache mid-paint.
        Runnable r = () ->
        {
            SkinPainter.clear();
            SkinAnimator.clear();
            for (Window w : Window.getWindows())
                if (w.isShowing() && !SkinTheme.isBoundary(w)) w.repaint();
        };
        if (javax.swing.SwingUtilities.isEventDispatchThread()) r.run();
        else javax.swing.SwingUtilities.invokeLater(r);

        System.out.println("[Skin] quality tier now " + t);
    }


    static synchronized void activate(SkinPack p)
    {
        active = p;
        // Per-id tokens were computed from the previous pack and must not survive a pack change.
        TOKENS.clear();
        SkinPainter.clear();
        if (p == null) return;

        SkinTheme t = new SkinTheme();
        java.util.List<String> changed = SkinPackTheme.apply(p, t);
        SkinTheme.setPackTheme(t);
        System.out.println("[Skin] active: " + describe() + "; "
                           + changed.size() + " theme colours from the pack");

        // Nimbus install touches Swing state, so it is deferred to the EDT whatever thread
        // activates.
        javax.swing.SwingUtilities.invokeLater(SkinNimbus::install);
    }

    // ════════════ delegate queries (every one null-safe) ════════════

    /** The pack's id for a control, or {@code null}. */
    public static String idOf(JComponent c)
    {
        Object v = c.getClientProperty("qup.skin.id");
        return v instanceof String s ? s : null;
    }

    /** The kind registered for a control id, else derived from the id. */
    public static SkinKind kindOf(String id)
    {
        SkinRegistry.Entry e = SkinRegistry.get(id);
        return e != null ? e.kind : SkinRequired.kindOf(id);
    }

    /** The part painted for this component, resolving a meter's flavour, or {@code null}. */
    public static SkinPart partFor(JComponent c)
    {
        SkinPack p = active;
        if (p == null) return null;
        String id = idOf(c);
        if (id == null) return null;
        SkinKind k = kindOf(id);
        Object flavour = k == SkinKind.METER
                ? c.getClientProperty("qup.skin.meterFlavour") : null;
        // A meter with a String flavour gets its flavoured part; any other value of the property
        // is ignored.
        return flavour instanceof String f ? p.meterPart(id, f) : p.part(id, k);
    }

    /**
     * A child part belonging to the control's part, looked up as {@code <part>.<piece>},
     * or {@code null}.
     */
    public static SkinPart subPart(JComponent c, String piece)
    {
        SkinPart part = partFor(c);
        SkinPack p = active;
        // Example: part "play" with piece "glow" looks up "play.glow".
        return part == null || p == null ? null : p.parts.get(part.name + "." + piece);
    }

    /** A part by name, or {@code null} - the non-component form of {@link #subPart}. */
    public static SkinPart part(String name)
    {
        SkinPack p = active;
        return p == null ? null : p.parts.get(name);
    }

    private static final Map<String, Map<String, String>> TOKENS = new HashMap<>();

    /** The effective tokens for a control, memoised per skin id; empty when no skin. */
    public static Map<String, String> tokens(JComponent c)
    {
        SkinPack p = active;
        if (p == null) return Map.of();
        String id = idOf(c);
        // Controls without an id share the pack-wide tokens and are not memoised.
        if (id == null) return p.tokens;
        synchronized (TOKENS)
        {
            // Memoised by id, not by component, so all controls with one id share one map until
            // the next activate.
            return TOKENS.computeIfAbsent(id, p::tokensFor);
        }
    }

    /** Resolve a colour token for a component, or {@code null} if no skin / no such token. */
    public static Color color(JComponent c, String token)
    {
        SkinPack p = active;
        return p == null ? null : p.color(token, tokens(c));
    }

    // ════════════ painting ════════════

    /** Paint a control's part into the full-fill region. Returns {@code true} if drawn. */
    public static boolean paint(JComponent c, Graphics g, String state)
    {
        SkinPart part = partFor(c);
        if (part == null) return false;
        return paint(c, g, part, state, joined(c, part, c.getWidth(), c.getHeight()));
    }

    /**
     * The rectangle a part paints across a {@code w x h} region, extended upward and/or downward
     * where the part has been asked to join its neighbour ({@code qup.skin.join} = top, bottom, or
     * both). The extension is the largest top/bottom inset of the part's normal layers.
     */
    public static Rectangle joined(JComponent c, SkinPart part, int w, int h)
    {
        Object j = c.getClientProperty("qup.skin.join");
        // A join value that is not a String, or no part, gives the plain w x h box.
        if (!(j instanceof String) || part == null)
                return new java.awt.Rectangle(0, 0, w, h);

        boolean top    = "top".equals(j) || "both".equals(j);
        boolean bottom = "bottom".equals(j) || "both".equals(j);
        int t = 0, b = 0;
        for (SkinLayer l : part.layers("normal"))
            if (l.insets != null) { t = Math.max(t, l.insets[0]); b = Math.max(b, l.insets[2]); }
        int up   = top    ? t : 0;
        int down = bottom ? b : 0;
        // Example: w=80, h=30, top inset 4, bottom 6, "both" gives (0, -4, 80, 40).
        return new java.awt.Rectangle(0, -up, w, h + up + down);
    }

    /** Paint a specific (sub-)part - lets a composite paint its sub-pieces. */
    public static boolean paint(JComponent c, Graphics g, SkinPart part, String state,
                                java.awt.Rectangle r)
    {
        SkinPack p = active;
        if (p == null || part == null || !(g instanceof Graphics2D g2)) return false;

        // Below FULL: no transitions, no continuous ticking - instant swap, the animator is not touched.
        if (tier != SkinLayer.Tier.FULL)
                return SkinPainter.paint(g2, p, part, state, r, tokens(c), tier);

        // FULL tier: cross-fade by alpha. Track each part's last painted state per component; on a
        // change, paint the previous state fading out and the new one fading in. Time-based.
        long now = System.nanoTime();
        // Keyed weakly by component, each holding one slot per part name, so sub-parts of a
        // composite fade independently.
        Map<String, Object[]> mine = LAST.computeIfAbsent(c, k1 -> new HashMap<>());
        Object[] last = mine.get(part.name);   // [0] curState, [1] prevState, [2] transitionStartNanos

        if (last == null)
        {
            // First paint of a part: no previous state and start 0, so no fade runs.
            mine.put(part.name, last = new Object[]{state, null, 0L});
        }
        else if (!state.equals(last[0]))
        {
            last[1] = last[0];   // previous becomes the fading-out state
            last[0] = state;     // new current
            last[2] = now;       // restart the transition
        }

        // Duration is taken from the incoming state's layers, not the outgoing one's.
        long dur   = transitionNanos(part, state);
        long since = now - (long) last[2];
        boolean painted;
        // A fade needs a previous state, a positive duration and time still left; otherwise the
        // current state is painted fully opaque.
        if (last[1] != null && dur > 0 && since < dur)
        {
            // Example: 50 ms into a 150 ms fade gives k = 0.33, old state at 0.67 alpha, new at
            // 0.33.
            float k = (float) since / (float) dur;
            // the outgoing state at falling alpha, then the incoming state at rising alpha
            SkinPainter.paint(g2, p, part, (String) last[1], r, tokens(c), tier, 1f - k, now);
            painted = SkinPainter.paint(g2, p, part, state, r, tokens(c), tier, k, now);
            // keep repainting for the rest of the fade so it completes
            SkinAnimator.register(c, now + (dur - since));
        }
        else
        {
            painted = SkinPainter.paint(g2, p, part, state, r, tokens(c), tier, 1f, now);
        }

        // Keep a moving part registered with the animator so it keeps animating.
        if (SkinPainter.moves(part, state))
                SkinAnimator.register(c, Long.MAX_VALUE);

        return painted;
    }

    /** Per (component, part) the last painted state + when its transition began. Weak keys so a
     *  removed component is never pinned by this map. */
    private static final Map<JComponent, Map<String, Object[]>> LAST
            = new java.util.WeakHashMap<>();

    /** The cross-fade length for a part's state: a transition effect's duration (default 0.15 s),
     *  else the part's 'transition' property in seconds, else none. */
    static long transitionNanos(SkinPart part, String state)
    {
        for (SkinLayer l : part.layers(state))
                if (l.isEffect() && "transition".equals(l.effect))
                    return (long) (num(l.params.get("duration"), 0.15) * 1_000_000_000d);
        // A missing, zero or negative transition property means an instant swap.
        double d = part.props.optDouble("transition", 0);
        return d > 0 ? (long) (d * 1_000_000_000d) : 0L;
    }

    private static double num(Object v, double dflt)
    {
        if (v instanceof Number n) return n.doubleValue();
        // Strings such as "0.3" are parsed; anything unparsable uses the default.
        try { return v == null ? dflt : Double.parseDouble(String.valueOf(v)); }
        catch (NumberFormatException e) { return dflt; }
    }

    /**
     * Paint a button's state art and, if {@code drawText}, its label centred in the part's
     * declared text colour, or else a colour token chosen by state and plate brightness.
     *
     * @return {@code true} if the art was painted and {@code super.paintComponent} should be
     *         skipped; {@code false} to let Nimbus paint the button as usual.
     */
    public static boolean paintButton(javax.swing.AbstractButton b, Graphics graphics, boolean drawText)
    {
        SkinPart part = partFor(b);
        if (part == null) return false;

        String state = stateOf(b);
        // If the art did not paint, false is returned before any text is drawn, so Nimbus paints
        // both.
        if (!paint(b, graphics, part, state, new Rectangle(0, 0,
                   b.getWidth(), b.getHeight())))
                return false;

        if (drawText && b.getText() != null && !b.getText().isEmpty())
        {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                               RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // The declared colour wins; otherwise the skin's own colour for the state - darker
            // text on a light plate, brighter text on a dark one.
            Color fg = textColor(b, part, state);
            if (fg == null)
                    fg = color(b, !b.isEnabled() ? "text.disabled"
                                   : "active".equals(state) ? "text.active"
                                   : SkinText.artLuma(part) > 0.45 ? "text.plate" : "text.well");
            // With no declared colour and no token, the button's own foreground is used.
            g.setColor(fg != null ? fg : b.getForeground());

            g.setFont(b.getFont());
            FontMetrics fm = g.getFontMetrics();
            String t = b.getText();
            g.drawString(t, (b.getWidth() - fm.stringWidth(t)) / 2,
                            (b.getHeight() + fm.getAscent()) / 2 - 2);
            g.dispose();
        }
        return true;
    }

    /**
     * The pack's declared label colour ({@code text.color}, a token or a per-state object with a
     * {@code normal} fallback) for a part in the given state, or {@code null} when none is declared.
     */
    public static Color textColor(JComponent c, SkinPart part, String state)
    {
        if (part == null) return null;
        JSONObject text = part.props.optJSONObject("text");
        if (text == null || !text.has("color")) return null;

        Object v = text.get("color");
        String ref = null;
        if (v instanceof String s) ref = s;
        else if (v instanceof JSONObject by)
        {
            // A state missing from the per-state object falls back to "normal", then to no colour.
            ref = by.optString(state, null);
            if (ref == null) ref = by.optString("normal", null);
        }
        return ref == null ? null : color(c, ref);
    }

    /** A component's live state, mapped to the part's state vocabulary. */
    public static String stateOf(javax.swing.AbstractButton b)
    {
        javax.swing.ButtonModel m = b.getModel();
        if (!b.isEnabled())                          return "disabled";
        // Pressed needs armed too, so dragging off a held button shows it unpressed.
        if (m.isPressed() && m.isArmed())            return "pressed";
        // Disabled outranks pressed, and pressed outranks selected and rollover.
        if (m.isSelected())                          return "active";
        if (m.isRollover())                          return "hover";
        return "normal";
    }

}
