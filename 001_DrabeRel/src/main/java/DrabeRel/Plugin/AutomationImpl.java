package DrabeRel.Plugin;

import DrabeRel.Dj.DjVideoWindow;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Main;

import FensaLix.EQProcessor;
import FensaLix.PlayerEngine;
import FensaLix.SoundTouchProcessor;

import com.cyvatix.plugin.Automation;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/** Concrete {@link Automation} -- test signals, screen capture, etc. */
public class AutomationImpl implements Automation {

    private static final Logger LOG = Logger.getLogger("DrabeRel.Plugin.Automation");

    /* One self-signal at a time; a new one stops the previous. */
    private volatile Thread testThread;
    private volatile boolean testStop;

    /* ── Screen capture ─────────────────────────────────────────────────── */

    @Override public java.io.File captureScreen(java.io.File pngOut) {
        return grab(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()), pngOut);
    }

    @Override public java.io.File captureWindow(String window, java.io.File pngOut) {
        java.awt.Window w = resolveWindow(window);
        if (w == null) {
            LOG.warning("[Automation] captureWindow(" + window + "): no such window; nothing captured");
            System.err.println("[Automation] captureWindow(" + window + "): unknown window name");
            return null;
        }
        if (!w.isShowing()) {
            /* A LOUD NAMED NO-OP: a hidden/closed window would capture to a stale or blank
             * image, which a caller verifying through it silently reads as success. */
            LOG.warning("[Automation] captureWindow(" + window + "): window is not showing; nothing captured");
            System.err.println("[Automation] captureWindow(" + window + "): \"" + window + "\" is not on screen; nothing captured");
            return null;
        }
        /* Window.printAll renders the AWT tree offscreen on the EDT, capturing ONLY this
         * window -- unlike the full-screen grab(), which picks up whatever is stacked on
         * top. */
        final BufferedImage[] holder = new BufferedImage[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                // Clamped to at least 1x1 because BufferedImage throws on a zero width or height.
                int ww = Math.max(1, w.getWidth()), hh = Math.max(1, w.getHeight());
                BufferedImage img = new BufferedImage(ww, hh, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                try { w.printAll(g); } finally { g.dispose(); }
                holder[0] = img;
            });
            // Defensive: invokeAndWait either runs the lambda to completion or throws, so holder
            // is normally set here.
            if (holder[0] == null) return null;
            // Creates any missing parent directories so ImageIO.write can open the file; a bare
            // file name has no parent and is written as given.
            if (pngOut.getParentFile() != null) pngOut.getParentFile().mkdirs();
            ImageIO.write(holder[0], "png", pngOut);
            return pngOut;
        } catch (Throwable t) {
            LOG.warning("[Automation] captureWindow(" + window + "): " + t);
            return null;
        }
    }

    /**
     * Capture a single {@link DockablePane} region by logical name, rendered on
     * the EDT via {@code Component.printAll}. {@code null} + loud stderr line when no
     * such pane exists / it isn't on screen / the render fails, instead of a silent blank.
     */
    public java.io.File capturePane(String pane, java.io.File pngOut) {
        java.awt.Component c = resolvePane(pane);
        if (c == null) {
            System.err.println("[Automation] capturePane(" + pane + "): no such pane; nothing captured");
            return null;
        }
        /* Only render a component that is actually on screen: an off-screen (hidden/clipped)
         * component 0-sizes and captures to a BLANK image we'd PASS with no idea it's wrong. */
        if (!c.isShowing() || c.getWidth() < 8 || c.getHeight() < 8) {
            System.err.println("[Automation] capturePane(" + pane + "): not on screen ("
                    + c.getWidth() + "x" + c.getHeight() + ", showing=" + c.isShowing()
                    + "); nothing captured");
            return null;
        }
        final java.awt.image.BufferedImage[] holder = new java.awt.image.BufferedImage[1];
        try {
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                // No clamp is needed here, unlike captureWindow, because the check above
                // guarantees at least 8x8.
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
                        c.getWidth(), c.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = img.createGraphics();
                try { c.printAll(g); } finally { g.dispose(); }
                holder[0] = img;
            });
            if (holder[0] == null) return null;
            if (pngOut.getParentFile() != null) pngOut.getParentFile().mkdirs();
            javax.imageio.ImageIO.write(holder[0], "png", pngOut);
            return pngOut;
        } catch (Throwable t) {
            System.err.println("[Automation] capturePane(" + pane + "): " + t);
            return null;
        }
    }

    /** Resolve a pane logical name to its content {@link java.awt.Component}
     *  (null when unknown or the pane/window isn't built). */
    private java.awt.Component resolvePane(String name) {
        if (name == null) return null;
        DockablePane p;
        // Names are trimmed and compared case-insensitively; "decks" and "perform" are aliases for
        // deck A and perform pane A.
        switch (name.trim().toLowerCase()) {
            // When the player is split it has no docked content of its own, so the main frame's
            // content pane is captured in its place.
            case "player":     if (Main.playerWindow != null && Main.playerWindow.isSplit()) return Main.f == null ? null : Main.f.getContentPane(); p = Main.playerWindow; break; /* split player: the main window's content */
            case "decks": case "decka": p = Main.djDeckA;      break;
            case "deckb":      p = Main.djDeckB;      break;
            case "library":    p = Main.mediaLibrary; break;
            case "crate":      p = Main.autoDjCratePane; break;
            case "perform": case "performa": p = Main.performPane != null ? Main.performPane.pane('A') : null; break;
            case "performb":   p = Main.performPane != null ? Main.performPane.pane('B') : null; break;
            default: return null;
        }
        // getContent is guarded so that a pane that is not yet built reads as "unknown" and never
        // as an error.
        try { return p != null ? p.getContent() : null; } catch (Throwable t) { return null; }
    }

    /** Resolve a window logical name to its live AWT {@link java.awt.Window},
     *  or {@code null} when there's no such window (or it isn't built). All lookups are
     *  guarded so an unbuilt window is simply "not found", never an error. */
    private java.awt.Window resolveWindow(String name) {
        if (name == null) return null;
        switch (name.trim().toLowerCase()) {
            case "main":      return Main.f;
            case "config":    return Main.cp;
            case "cdg":       try { return (Main.mpg != null && Main.mpg.CDGDisplay1 != null) ? Main.mpg.CDGDisplay1.external : null; } catch (Throwable e){ return null; }
            case "djvisuals":    try { DjVideoWindow v = DjVideoWindow.peek(); return v == null ? null : v.windowFrame(); } catch (Throwable e){ return null; }
            case "djworkspace":  /* the window that hosts deck A's content */
                                 try { if (Main.djDeckA == null) return null; java.awt.Component c = Main.djDeckA.getContent(); return javax.swing.SwingUtilities.getWindowAncestor(c); } catch (Throwable e){ return null; }
            default:          return null;
        }
    }

    /** Robot-grab an on-screen rectangle to a PNG. {@code null} on any failure, logged
     *  loudly rather than silently skipped. */
    private java.io.File grab(Rectangle r, java.io.File out) {
        try {
            if (out.getParentFile() != null) out.getParentFile().mkdirs();
            // Robot captures whatever is on screen inside r, including any windows overlapping the
            // app.
            BufferedImage img = new Robot().createScreenCapture(r);
            ImageIO.write(img, "png", out);
            return out;
        } catch (Throwable t) {
            LOG.warning("[Automation] screenshot failed: " + t);
            return null;   /* an honest named failure for the caller to report */
        }
    }

    /* ── Config-window panes ────────────────────────────────────────────── */

    @Override public java.util.List<String> configPaneNames() {
        try { return Main.cp != null ? Main.cp.paneNames() : java.util.Collections.emptyList(); }
        catch (Throwable t) { LOG.warning("[Automation] configPaneNames: " + t); return java.util.Collections.emptyList(); }
    }

    @Override public void showConfigPane(String name) {
        // The switch is queued on the EDT and this method returns before it happens, so a capture
        // taken straight after may still show the old pane.
        try { if (Main.cp != null) javax.swing.SwingUtilities.invokeLater(() -> Main.cp.showPane(name)); }
        catch (Throwable t) { LOG.warning("[Automation] showConfigPane: " + t); }
    }

    @Override public void captureConfigPanes(java.io.File dir) {
        try { if (Main.cp != null) Main.cp.captureAllPanes(dir); }
        catch (Throwable t) { LOG.warning("[Automation] captureConfigPanes: " + t); }
    }

    /* ── Diagnostics ────────────────────────────────────────────────────── */

    /** A structured JSON snapshot of the environment essentials for triaging a user's
     *  installation. NEVER throws: a failing fact is left out or reported as
     *  "absent"/"missing", so a partial environment still yields a usable report. */
    @Override public String diagnostics() {
        org.json.JSONObject o = new org.json.JSONObject();
        // A single failure here ends the remaining puts, but the keys already added are still
        // returned.
        try {
            o.put("os", System.getProperty("os.name"));
            o.put("osVersion", System.getProperty("os.version"));
            o.put("arch", System.getProperty("os.arch"));
            o.put("java", System.getProperty("java.version"));
            o.put("javafx", classPresent("javafx.scene.media.MediaPlayer"));
            o.put("appHome", Main.APP_HOME);
            o.put("dataHome", Main.DATA_HOME);
            o.put("packaged", Main.IS_PACKAGED);

            /* Platform-varying natives, each reported as loaded / missing so a user's
             * broken platform is named. */
            org.json.JSONObject natives = new org.json.JSONObject();
            natives.put("soundtouch", nativeStatus("FensaLix.jna.SoundTouchLib"));
            natives.put("ysfx", nativeStatus("DrabeRel.Jsfx.NativeJsfxChain"));
            natives.put("portaudio", portaudioStatus());
            o.put("natives", natives);

            /* Audio mixers by name — so a reported "silent player"
             * can be triaged by whether a usable device exists at all. */
            o.put("audioDevices", audioDevices());

            /* Loaded plugins as "name vVersion". */
            org.json.JSONArray plugins = new org.json.JSONArray();
            try {
                for (com.cyvatix.plugin.QUPPlugin p : PluginLoader.getLoadedPlugins())
                    plugins.put(p.getName() + " v" + p.getVersion());
            } catch (Throwable ignored) { }
            o.put("plugins", plugins);
        } catch (Throwable t) {
            LOG.warning("[Automation] diagnostics: " + t);
        }
        // An indent of 2 makes the report readable when pasted into a bug report.
        return o.toString(2);
    }

    /** "present" when {@code cn} is on the classpath, else "absent" — never throws. */
    private static String classPresent(String cn) {
        try { Class.forName(cn); return "present"; } catch (Throwable t) { return "absent"; }
    }

    /** Report whether a native-library holder class initialized ("loaded") or failed to
     *  load / initialize ("missing (SimpleNameOfError)"). Resolving the holder runs its
     *  static loader, so a linkage or UnsatisfiedLinkError surfaces here as a named fact. */
    private static String nativeStatus(String holderClass) {
        try { Class.forName(holderClass); return "loaded"; }
        catch (Throwable t) { return "missing (" + t.getClass().getSimpleName() + ")"; }
    }

    /** Report PortAudio availability — the same contract as {@link #nativeStatus}. */
    private static String portaudioStatus() {
        // Constructing an instance is the probe here, so anything thrown while it is built,
        // including a link failure, is reported as missing.
        try { new DrabeRel.Audio.PortAudioOutput(); return "loaded"; }
        catch (Throwable t) { return "missing (" + t.getClass().getSimpleName() + ")"; }
    }

    /** The names of all audio mixers the system reports. */
    private static org.json.JSONArray audioDevices() {
        org.json.JSONArray a = new org.json.JSONArray();
        try {
            for (javax.sound.sampled.Mixer.Info mi : javax.sound.sampled.AudioSystem.getMixerInfo())
                a.put(mi.getName());
        } catch (Throwable ignored) { }
        return a;
    }

    /* ── Self-test signals ──────────────────────────────────────────────── */

    @Override public void playTestTone(double freqHz, final double seconds) {
        final double f = freqHz;
        play(seconds, (i, sampleRate) -> Math.sin(2 * Math.PI * f * i / sampleRate));
    }

    @Override public void playTestSweep(final double startHz, final double endHz, final double seconds) {
        // k is the log-frequency growth rate per second. For example, 20 Hz to 20000 Hz over 10 s
        // gives k = ln(1000)/10, about 0.69. Both ends are clamped to 1 Hz and the duration to 1
        // ms, so the logarithm and the division stay finite.
        final double k = Math.log(Math.max(1.0, endHz) / Math.max(1.0, startHz)) / Math.max(0.001, seconds);
        play(seconds, (i, sr) -> {
            double t = (double) i / sr;
            // Phase is the integral of f0·e^(kt), so the instantaneous frequency runs from startHz
            // at t=0 to endHz at t=seconds. If startHz equals endHz, k is 0 and this divides 0 by
            // 0, giving NaN.
            double phase = 2 * Math.PI * Math.max(1.0, startHz) * (Math.exp(k * t) - 1) / k; /* phase of an exponential chirp */
            return Math.sin(phase);
        });
    }

    @Override public void playTestNoise(final double seconds) {
        // The generator is created once per call and is used only on the signal thread.
        final java.util.Random rnd = new java.util.Random(12345L); /* seeded so runs repeat */
        play(seconds, (i, sr) -> rnd.nextDouble() * 2.0 - 1.0);
    }

    @Override public void stopTestSignal() {
        testStop = true;
        Thread t = testThread;
        // Waits at most 500 ms, so a thread stuck in a blocking write cannot hang the caller; a
        // new signal may then briefly overlap the old one.
        if (t != null) { t.interrupt(); try { t.join(500); } catch (InterruptedException ignored) { } }
    }

    /** Sample generator: the signal value (nominally in [-1, 1]) at a frame index. */
    private interface SignalGen { double sample(long frame, int sampleRate); }

    /* Synthesizes {@code seconds} of the generator as 44.1 kHz 16-bit stereo and writes it
     * to an audio line on a daemon thread. */
    private void play(final double seconds, final SignalGen gen) {
        // The previous thread must be stopped before the flag is reset; clearing testStop first
        // would let the old thread keep running.
        stopTestSignal();          /* stop any previous self-test first */
        testStop = false;
        final int SR = 44100, CH = 2;
        testThread = new Thread(() -> {
            javax.sound.sampled.SourceDataLine line = null;
            try {
                javax.sound.sampled.AudioFormat fmt = new javax.sound.sampled.AudioFormat(SR, 16, CH, true, false);
                line = javax.sound.sampled.AudioSystem.getSourceDataLine(fmt);
                // 35280 bytes of buffer hold 0.2 s at 44100 Hz × 2 channels × 2 bytes.
                line.open(fmt, 35280);
                line.start();
                /* Route the self-signal through a karaoke-style chain (SoundTouch ->
                 * 10-band EQ) configured with the current karaoke pitch and saved EQ bands;
                 * either stage is skipped if it can't be created. */
                SoundTouchProcessor st = null;
                try { st = new SoundTouchProcessor(SR, CH); st.setPitchSemitones(currentKaraokePitch()); }
                catch (Throwable t) { LOG.info("[Automation] no SoundTouch on test signal: " + t); }
                EQProcessor eq = null;
                try {
                    eq = new EQProcessor(SR, CH);
                    int[] bands = currentKaraokeEqBands();
                    for (int b = 0; b < bands.length; b++) eq.setGain(b, bands[b]);
                } catch (Throwable t) { LOG.info("[Automation] no EQ on test signal: " + t); }
                // Durations are floored at 50 ms. For example, 1.5 s gives 66150 frames.
                final long totalFrames = (long) (SR * Math.max(0.05, seconds));
                final int BLK = 2048;                      /* frames per block */
                // Each block is 2048 frames × 2 channels × 2 bytes, or 8192 bytes.
                byte[] pcm = new byte[BLK * CH * 2];
                long done = 0;
                while (done < totalFrames && !testStop && !Thread.currentThread().isInterrupted()) {
                    int n = (int) Math.min(BLK, totalFrames - done);
                    for (int i = 0; i < n; i++) {
                        // A gain of 0.6 is 20·log10(0.6), about -4.4 dB. Noise and sine both peak
                        // near ±0.6 before scaling.
                        double s = gen.sample(done + i, SR) * 0.6;         /* -4.4 dB headroom */
                        // The clamp keeps the short cast in range even if a generator exceeds ±1.
                        s = Math.max(-32768.0, Math.min(32767.0, s * Short.MAX_VALUE));
                        short v = (short) s;
                        int off = (i * CH) * 2;
                        // Little-endian, to match bigEndian=false above. The same mono sample is
                        // written to both the left and right channels.
                        pcm[off]     = (byte) (v & 0xFF);  pcm[off + 1] = (byte) ((v >> 8) & 0xFF);
                        pcm[off + 2] = (byte) (v & 0xFF);  pcm[off + 3] = (byte) ((v >> 8) & 0xFF);
                    }
                    // Copied to the exact block length, because the last block may be shorter than
                    // BLK.
                    byte[] out = java.util.Arrays.copyOf(pcm, n * CH * 2);
                    // SoundTouch may hold input back and return empty or shorter output, so every
                    // later stage checks for null and for zero length.
                    if (st != null) out = st.process(out, 0, out.length);   /* pitch */
                    if (eq != null && out != null && out.length > 0)
                        out = eq.process(out, 0, out.length);               /* EQ last */
                    if (out != null && out.length > 0) line.write(out, 0, out.length);
                    done += n;
                }
                /* Drain SoundTouch's held-back tail so the test signal plays out through
                 * the chain and the line ends cleanly. */
                if (st != null) {
                    byte[] tail = st.flush();
                    if (tail != null && tail.length > 0) {
                        if (eq != null) tail = eq.process(tail, 0, tail.length);
                        if (tail != null && tail.length > 0) line.write(tail, 0, tail.length);
                    }
                }
                // Blocks until the buffered audio has played, so closing the line does not cut off
                // the tail.
                line.drain();
            } catch (Throwable t) {
                LOG.warning("[Automation] test signal failed: " + t);   /* no audio device / interrupted */
            } finally {
                if (line != null) { try { line.stop(); line.close(); } catch (Throwable ignored) { } }
            }
        }, "qup-test-signal");
        testThread.setDaemon(true);
        testThread.start();
    }

    /** The karaoke settings the live player uses right now, so a self-test reuses them. */
    private static float currentKaraokePitch() {
        try {
            PlayerEngine pe = Main.mpg != null ? Main.mpg.playerEngine : null;
            // 0 semitones, meaning no pitch shift, is used when there is no player or it cannot be
            // read.
            return (pe == null || pe.bassPlayer == null) ? 0f : pe.bassPlayer.getPitchSemitones();
        } catch (Throwable t) { return 0f; }
    }
    private static int[] currentKaraokeEqBands() {
        int[] bands = new int[10];
        try {
            WindowLayoutConfig cfg = WindowLayoutConfig.get();
            // Ten bands, one per EQProcessor band, with a missing key defaulting to a gain of 0.
            for (int i = 0; i < 10; i++) bands[i] = cfg.getInt("eq.karaoke.band." + i, 0);
        } catch (Throwable t) { /* flat bands when the settings can't be read */ }
        return bands;
    }
}
