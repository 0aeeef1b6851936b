package FensaLix.CDG.Analysis;

import DrabeRel.Main;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * The live trap. Samples the frame the player is about to show, at most once
 * every {@code qup.cdg.trapSampleMs}, against the disc's own indexed plane, and
 * writes a dump bundle once the two have disagreed for at least
 * {@code qup.cdg.trapSustainMs}.
 *
 * Off unless {@code -Dqup.cdg.trap=true}.
 *
 * <pre>
 * java -Dqup.cdg.trap=true ...
 * java -Dqup.cdg.trap=true -Dqup.cdg.trapSampleMs=100 \
 *      -Dqup.cdg.trapEverySec=120 ...
 * </pre>
 *
 * While enabled, a background thread logs once a second to stderr: frame phase
 * costs, the trap's own cost per frame, canvas extents, the engine position and
 * the lyric clock offset. With {@code qup.cdg.trapEverySec} set it also dumps
 * periodically.
 *
 * Dump: {@code <qup.cdg.trapDir or plugins/data/com.cyvatix.cdgenhance/trap>/
 * <yyyy-MM-dd>/<song>_<ms>_<reason>/{composite.png, disc-plane.png, README.txt,
 * state.txt, stats.txt}} - one bundle per firing, at most
 * {@code qup.cdg.trapMaxDumps} per song.
 */
public final class CdgLiveTrap
{
    /**
     * Read once when the class loads, so changing the property afterwards has no effect; every
     * feed checks this first and costs almost nothing while it is off.
     */
    private static final boolean ENABLED = Boolean.getBoolean("qup.cdg.trap");
    /**
     * A value that is not a number makes parsing fail while the class loads, which stops the whole
     * class from loading, not just the trap.
     */
    private static final long SAMPLE_EVERY_MS = Long.parseLong(System.getProperty("qup.cdg.trapSampleMs", "250"));
    private static final double THRESHOLD = Double.parseDouble(System.getProperty("qup.cdg.trapThreshold", "0.05"));
    private static final long SUSTAIN_MS = Long.parseLong(System.getProperty("qup.cdg.trapSustainMs", "1000"));
    /**
     * Zero or below turns periodic dumps off; a value of N writes a periodic dump on every Nth
     * reported second of the song.
     */
    private static final int EVERY_SEC = Integer.getInteger("qup.cdg.trapEverySec", 0);
    private static final int MAX_DUMPS = Integer.getInteger("qup.cdg.trapMaxDumps", 10);

    private static final CdgLiveTrap INSTANCE = new CdgLiveTrap();

    public static CdgLiveTrap get() { return INSTANCE; }
    public static boolean enabled() { return ENABLED; }

    // ---- hot-path counters ----
    private final AtomicLong frames = new AtomicLong();
    private final AtomicLong paintNs = new AtomicLong();
    private final AtomicLong compositeNs = new AtomicLong();
    private final AtomicLong convertNs = new AtomicLong();
    private final AtomicLong pushNs = new AtomicLong();
    /** Time the trap itself takes, logged per frame so its cost is measured. */
    private final AtomicLong trapNs = new AtomicLong();

    /**
     * Set on the render thread and read by the 1 Hz log, so they are volatile; the six are not
     * updated together, so one log line can mix two calls.
     */
    private volatile int paintedW, paintedH, expectW, expectH, viewW, viewH;
    /** When the painted and expected extents stopped agreeing; 0 while they agree. */
    private volatile long extentBadSince;

    // ---- context, written by the owners, read once per second ----
    private volatile String song = "(none)";
    private volatile double positionMs;
    private volatile StateSource stateSource;

    /** Rolling last lines of the 1 Hz log, written to stats.txt so a dump stands alone. */
    private final Deque<String> recentStats = new ArrayDeque<String>();

    /**
     * Used only from sample() on the calling thread, so these are not volatile; dumpsThisSong and
     * secondsThisSong are also reset by song() and changed inside dump().
     */
    private long lastSampleMs;
    private long badSince;
    private int dumpsThisSong;
    private int secondsThisSong;

    // the frame the most recent sample judged, kept for the dump the sustained verdict writes
    private volatile BufferedImage lastComposite;
    private volatile byte[] lastPlane;
    private volatile int lastBg;
    private volatile String lastVerdict = "";
    private volatile long lastBright, lastInk, lastProbes;

    private CdgLiveTrap()
    {
        // When the trap is off no thread starts at all, so a disabled trap costs nothing in the
        // background.
        if (!ENABLED) return;
        Thread t = new Thread(this::reportLoop, "CDG-LiveTrap");
        // A daemon thread, so the loop that never ends cannot keep the JVM running at exit.
        t.setDaemon(true);
        t.start();
    }

    // ---------- feeds ----------

    public void song(String name)   { song = name == null ? "(none)" : name; dumpsThisSong = 0; secondsThisSong = 0; synchronized (recentStats) { recentStats.clear(); } }
    public void position(double ms) { positionMs = ms; }
    /** The lyric clock, logged beside the engine position together with their offset. */
    public void lyricClock(double ms) { lyricMs = ms; }
    /**
     * NaN means no lyric clock has been fed yet, and the log then prints "(none)" in place of an
     * offset.
     */
    private volatile double lyricMs = Double.NaN;
    /** Trap cost of the last reported second, in nanoseconds. */
    private long COST_NS;

    /** Wired by the engine once the renderer exists. Null = state.txt records that no renderer was attached. */
    public void stateSource(StateSource s) { stateSource = s; }

    /** Phase costs of one frame, in nanoseconds, summed for the 1 Hz log. */
    public void frame(long paintNs, long compositeNs, long convertNs, long pushNs)
    {
        if (!ENABLED) return;
        frames.incrementAndGet();
        this.paintNs.addAndGet(paintNs);
        this.compositeNs.addAndGet(compositeNs);
        this.convertNs.addAndGet(convertNs);
        this.pushNs.addAndGet(pushNs);
    }

    /**
     * The extents the canvas actually got against the extents this disc and layout
     * say it should have, plus the view size. A painted extent that differs from
     * the expected one puts the disc's text plane in different cells than the disc
     * intended, which correct-looking pixels alone cannot show - so the extents are
     * logged rather than trusted.
     */
    public void extents(int painted_w, int painted_h, int expect_w, int expect_h, int view_w, int view_h)
    {
        if (!ENABLED) return;
        paintedW = painted_w; paintedH = painted_h; expectW = expect_w; expectH = expect_h; viewW = view_w; viewH = view_h;
        // Timed rather than flagged at once: a mismatch on the first frame or on a
        // resize is expected; what is not expected is for it to stay wrong.
        boolean bad = painted_w > 0 && expect_w > 0 && (Math.abs(painted_w - expect_w) > 6 || Math.abs(painted_h - expect_h) > 12);
        if (!bad) extentBadSince = 0L;
        else if (extentBadSince == 0L) extentBadSince = System.currentTimeMillis();
    }

    // ---------- sampling ----------

    /**
     * Judge the frame we are about to show, against the index image we are
     * painting it from.
     *
     * The two directions must be read differently:
     * <ul>
     *   <li><b>Ink that should be drawn and is not</b> (lost) is the flicker: a
     *       glyph the disc has that the frame does not show.</li>
     *   <li><b>Ink that is drawn and should not be</b> (invented) is either a
     *       phantom or an animation that legitimately clears the band - so it is
     *       not a verdict on its own, it has to be read next to the other one.</li>
     * </ul>
     * Probed on a 2px grid inside the disc's border.
     */
    public void sample(BufferedImage composite, byte[] plane, int bg)
    {
        if (!ENABLED || composite == null) return;
        // The plane is optional: a path that only has RGB cannot supply the disc's
        // indices. Without it, only what is visible at all is counted.
        boolean noPlane = (plane == null);
        long now = System.currentTimeMillis();
        // This throttle runs before the timed block, so frames it skips add nothing to trapNs.
        if (now - lastSampleMs < SAMPLE_EVERY_MS) return;
        lastSampleMs = now;

        long t0 = System.nanoTime();
        try
        {
            int cw = composite.getWidth(), ch = composite.getHeight();
            if (cw <= 0 || ch <= 0) return;
            boolean hasAlpha = composite.getColorModel().hasAlpha();

            long bright = 0, invented = 0, ink = 0, lost = 0, probes = 0;
            // Covers rows 12 to 203 and columns 6 to 293 of the 300x216 disc, which leaves out the
            // border; with a step of 2 that makes at most 96x144 = 13824 probes.
            for (int y = 12; y < 204; y += 2)
            {
                // The plane is read as row-major 300 bytes per row with the index in the low
                // nibble, so it has to hold at least 300*216 entries.
                int row = y * 300;
                for (int x = 6; x < 294; x += 2)
                {
                    boolean discInk = !noPlane && (plane[row + x] & 0x0F) != bg;
                    // Disc coordinates are mapped to the centre of the matching composite pixel;
                    // for example, x=6 on a 1200 px wide canvas gives (6.5*1200/300) = 26.
                    int cx = (int) ((x + 0.5) * cw / 300.0);
                    int cy = (int) ((y + 0.5) * ch / 216.0);
                    if (cx < 0 || cy < 0 || cx >= cw || cy >= ch) continue;
                    probes++;

                    int argb = composite.getRGB(cx, cy);
                    boolean shown;
                    // With alpha, a pixel counts as shown only if its alpha is over 24; without
                    // alpha, the sum of R+G+B has to be over 60, so a nearly black surround reads
                    // as empty.
                    if (hasAlpha) shown = ((argb >>> 24) & 0xFF) > 24;
                    else shown = ((argb >> 16) & 0xFF) + ((argb >> 8) & 0xFF) + (argb & 0xFF) > 60;

                    if (discInk) { ink++; if (!shown) lost++; }
                    if (shown) { bright++; if (!discInk) invented++; }
                }
            }

            // An empty denominator gives 0%, so a frame with no ink on either side can never fire;
            // the BLIND tag in the log reports that case.
            double invPct = bright == 0 ? 0.0 : invented / (double) bright;
            double lostPct = ink == 0 ? 0.0 : lost / (double) ink;
            boolean bad = invPct > THRESHOLD || lostPct > THRESHOLD;
            lastBright = bright; lastInk = ink; lastProbes = probes;
            String blind = (bright == 0 || ink == 0) ? "   << TRAP BLIND" : "";

            if (noPlane)
            {
                lastVerdict = String.format("bright=%d of %d probes | no disc plane on this path, ink comparison skipped%s",
                        bright, probes, blind);
                // The composite is all the evidence this path has, so a dump must
                // not write a plane it does not have - an earlier plane beside this
                // composite would be a stale pairing.
                lastComposite = composite; lastPlane = null;
                return;
            }
            lastVerdict = String.format("bright=%d ink=%d of %d probes | invented %.1f%% of %d painted, lost %.1f%% of %d ink%s",
                    bright, ink, probes, invPct * 100, bright, lostPct * 100, ink, blind);
            lastComposite = composite;
            // The plane itself is kept, not a drawn image of it, so the dump shows
            // the disc's own indices beside what was composited.
            lastPlane = plane;
            lastBg = bg;

            if (!bad) { badSince = 0; return; }
            // The first bad sample only starts the clock, so a dump needs at least two bad samples
            // spread over SUSTAIN_MS or more.
            if (badSince == 0) { badSince = now; return; }   // a single bad sample is not enough
            if (now - badSince < SUSTAIN_MS) return;
            // Restarting the clock after a dump means a defect that lasts writes one bundle per
            // SUSTAIN_MS, until MAX_DUMPS is reached.
            badSince = now;

            // The name comes from whichever ratio is higher; if the two are equal, it is reported
            // as missing ink.
            dump(invPct > lostPct ? "invented-ink" : "missing-ink");
        } catch (Exception e)
        {
            // The trap must never be the thing that breaks the show.
        } finally
        {
            trapNs.addAndGet(System.nanoTime() - t0);
        }
    }

    /** A manual dump of the most recently sampled frame. */
    public void dumpNow() { dump("manual"); }

    /**
     * Synchronized because dumps can come from sample(), dumpNow() and the report thread.
     */
    private synchronized void dump(String reason)
    {
        if (!ENABLED) return;
        // The per-song cap is reached before anything is written, so periodic and manual dumps
        // count against it too.
        if (dumpsThisSong >= MAX_DUMPS) return;

        BufferedImage comp = lastComposite;
        // The composite and plane are copied into locals so the pair that gets written cannot
        // change partway through, even while sampling goes on.
        byte[] plane = lastPlane;
        if (comp == null) return;
        // The count goes up before the write, so a dump that fails still uses up one of the song's
        // slots.
        dumpsThisSong++;

        try
        {
            File dir = new File(dumpDir(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            if (!dir.isDirectory() && !dir.mkdirs()) return;

            // The position is zero-padded to six digits of milliseconds; two dumps at the same
            // position and for the same reason go into the same folder and overwrite it.
            String stem = String.format("%s_%06dms_%s", safe(song), (long) positionMs, reason);
            File bundle = new File(dir, stem);
            if (!bundle.mkdirs() && !bundle.isDirectory()) return;

            ImageIO.write(comp, "png", new File(bundle, "composite.png"));
            if (plane != null)
                ImageIO.write(planeImage(plane, lastBg), "png", new File(bundle, "disc-plane.png"));

            try (PrintWriter w = new PrintWriter(new File(bundle, "README.txt"), "UTF-8"))
            {
                w.println("CDG live trap dump");
                w.println("==================");
                w.println();
                w.println("why      : " + reason + " - " + lastVerdict);
                w.println("song     : " + song);
                w.println("position : " + String.format("%.3f s", positionMs / 1000));
                w.println("when     : " + new Date());
                w.println("build    : " + BuildProvenance.describe(new File("."), new File("plugins"), new File("plugins/data/com.cyvatix.cdgenhance/templates")));
                w.println();
                w.println("composite.png  what the audience saw, text layer included.");
                if (plane != null)
                {
                    w.println("disc-plane.png the disc's own indexed plane at the same moment,");
                    w.println("               background rendered transparent. Anything present in");
                    w.println("               one and absent from the other is the defect.");
                }
                else
                {
                    w.println("disc-plane.png ABSENT ON PURPOSE. This path does not expose the");
                    w.println("               disc plane to the engine, so there is no model to");
                    w.println("               compare against at this moment. Do NOT read a plane");
                    w.println("               from another bundle as if it were this one.");
                }
                w.println("state.txt      what the renderer believed: which lines it considered");
                w.println("               live, and what it had cached.");
                w.println("stats.txt      the last few seconds of the 1 Hz log.");
                w.println();
                w.println("To reproduce: play this song to the position above with");
                w.println("-Dqup.cdg.trap=true. The harness equivalent is");
                w.println("  gradlew cdgStage0 -Dqup.cdg.mode=livegate -Dqup.cdg.moments=<seconds>");
                w.println("which runs the same comparison against the same renderer, off the");
                w.println("live path - if the harness disagrees with this bundle, the defect is");
                w.println("in the live path and not in the model.");
            }

            StateSource src = stateSource;
            try (PrintWriter w = new PrintWriter(new File(bundle, "state.txt"), "UTF-8"))
            {
                w.println(src == null ? "(no renderer attached)" : src.describe(positionMs));
            }

            try (PrintWriter w = new PrintWriter(new File(bundle, "stats.txt"), "UTF-8"))
            {
                synchronized (recentStats)
                {
                    for (String line : recentStats) w.println(line);
                }
            }

            System.err.println("[TRAP] " + reason + " at " + String.format("%.2f s", positionMs / 1000)
                    + " (" + lastVerdict + ") -> " + bundle.getAbsolutePath());
        } catch (Exception e)
        {
            System.err.println("[TRAP] could not write dump: " + e);
        }
    }

    /**
     * Render the disc's own indexed plane as grey levels with the disc's
     * background transparent, so an invented glyph on a dark surround stays
     * visible.
     */
    private static BufferedImage planeImage(byte[] plane, int bg)
    {
        BufferedImage img = new BufferedImage(300, 216, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 216; y++)
        {
            for (int x = 0; x < 300; x++)
            {
                int c = plane[y * 300 + x] & 0x0F;
                // Index c is spread to grey by c*0x111111, so index 15 becomes 0xFFFFFF and index
                // 1 becomes 0x111111.
                int argb = c == bg ? 0 : (0xFF000000 | (c * 0x111111));
                img.setRGB(x, y, argb);
            }
        }
        return img;
    }

    private static File dumpDir()
    {
        String d = System.getProperty("qup.cdg.trapDir");
        if (d != null) return new File(d);
        return Main.appFile("plugins/data/com.cyvatix.cdgenhance/trap");
    }

    /**
     * Every character outside A-Z, a-z, 0-9 and ._- becomes an underscore, which keeps the song
     * name usable as a single path segment.
     */
    private static String safe(String s) { return s.replaceAll("[^A-Za-z0-9._-]", "_"); }

    // ---------- the 1 Hz log ----------

    private void reportLoop()
    {
        while (true)
        {
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }

            // getAndSet empties each counter, so every log line covers only the second that just
            // ended.
            long f = frames.getAndSet(0);
            long p = paintNs.getAndSet(0), c = compositeNs.getAndSet(0);
            long cv = convertNs.getAndSet(0), pu = pushNs.getAndSet(0);
            COST_NS = trapNs.getAndSet(0);

            // Counted even in seconds with no frames, so the periodic schedule follows wall time
            // and not frames drawn.
            if (EVERY_SEC > 0 && ++secondsThisSong % EVERY_SEC == 0) dump("periodic");
            // With no frames there is nothing to divide by, so neither a log line nor a stats
            // entry is written.
            if (f == 0) continue;

            String line = String.format(
                    "[CDGFPS] %2d fps  paint %.2f  composite %.2f  convert %.2f  push %.2f  trap %.2f ms/frame   painted %dx%d expect %dx%d view %dx%d%s   engine %.2fs lyric %s   %s",
                    f, p / 1e6 / f, c / 1e6 / f, cv / 1e6 / f, pu / 1e6 / f, COST_NS / 1e6 / f,
                    paintedW, paintedH, expectW, expectH, viewW, viewH,
                    // Only a mismatch that has lasted over a second is flagged;
                    // startup and resize transients settle on their own and would
                    // otherwise make the warning look like noise.
                    (extentBadSince != 0 && System.currentTimeMillis() - extentBadSince > 1000) ? "  << SIZE MISMATCH" : "",
                    positionMs / 1000,
                    // The lyric clock and its offset from the engine position.
                    Double.isNaN(lyricMs) ? "(none)" : String.format("%.2fs  OFFSET %+.2fs", lyricMs / 1000, (lyricMs - positionMs) / 1000),
                    lastVerdict);
            System.err.println(line);

            synchronized (recentStats)
            {
                recentStats.addLast(line);
                while (recentStats.size() > 10) recentStats.removeFirst();
            }
        }
    }

    /** What the renderer believed, rendered to text - supplied by the engine, so the trap stays generic. */
    public interface StateSource
    {
        String describe(double positionMs);
    }
}
