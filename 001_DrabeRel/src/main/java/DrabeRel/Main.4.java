package DrabeRel;

import DrabeRel.About.AboutPane;
import DrabeRel.Accounting.Accounting;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.DatabaseConfigPane;
import DrabeRel.Dj.DeckScrollStrip;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Filelist.LibraryLengthBackfiller;
import DrabeRel.Filelist.TricerasoftHandler;
import DrabeRel.Idle.IdleScheduler;
import DrabeRel.License.LicenseManager;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistPane;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Rotation.RotationPane;
import DrabeRel.Simulation.SessionLogger;
import DrabeRel.Skin.SkinTheme;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextPane;

public class Main {
    public static final String DATA_HOME;
    public static JFrame f;
    public static Main instance;
    public static PlaylistPane pp;
    public static PlaylistEngine pe;
    RotationPane rp;
    public static FilelistPane fp;
    TricerasoftHandler th;
    public static ConfigPane cp;
    /** Library length backfiller; stopped in closeDown before the database
     *  closes. */
    private LibraryLengthBackfiller lengthBackfiller;
    //** Filler playlist engine and player
    public static DrabeRel.Filler.FillerPlaylistEngine fillerPlaylist;
    public static DrabeRel.Filler.FillerPlayer fillerPlayer;
    /** Per-session event logger. */
    public static SessionLogger sessionLogger;
    public static FensaLix.PlayerGUI mpg;
    public static Accounting accounting;
    /** Log text pane handed to the About dialog. */
    private static JTextPane errorLog;
    public static DeckScrollStrip deckScrollStrip; // waveform scrolling overview

    private static AboutPane aboutPane;

    JLabel queueCreditsLabel = new JLabel("Queue $ Spent");
    JLabel dbvCreditsLabel = new JLabel("DBV $ Added");
    JLabel barCreditsLabel = new JLabel("Bar $ Added");
    JLabel bribeCreditsLabel = new JLabel("Bribe $ Spent");

    JLabel queueCredits = new JLabel("$0.00");
    JLabel dbvCredits = new JLabel("$0.00");
    JLabel barCredits = new JLabel("$0.00");
    JLabel bribeCredits = new JLabel("$0.00");

    /** Tee for System.out / System.err that writes every byte to BOTH the
     *  original stream AND an output stream we provide. Used by
     *  {@link #installSessionLog()}. Errors on either side propagate to
     *  the caller. */
    private static final class TeeOutputStream extends OutputStream {
        private final OutputStream first, second;
        TeeOutputStream(OutputStream first, OutputStream second) {
            this.first = first;
            this.second = second;
        }
        /**
         * If first throws, second never receives the byte, and the two sides can drift apart.
         */
        @Override public void write(int b) throws IOException { first.write(b); second.write(b); }
        @Override public void write(byte[] buf, int off, int len) throws IOException { first.write(buf, off, len); second.write(buf, off, len); }
        @Override public void flush() throws IOException { first.flush(); second.flush(); }
    }

    /** Tee every JVM-wide {@code System.out}/{@code System.err} byte to
     *  {@code <data-home>/qup-debug.log} *in addition to* the original console
     *  the JVM was launched with. Also reroute {@link java.util.logging}
     *  through the same destination. A shutdown hook does a final flush.
     *
     *  <p>If anything goes wrong, a warning is printed on {@code stderr}
     *  and startup goes on. */
    private static void installSessionLog() {
        try {
            final java.io.PrintStream origOut = System.out;
            final java.io.PrintStream origErr = System.err;
            final java.io.File logFile = new java.io.File(DATA_HOME, "qup-debug.log");
            // Truncate at startup — one session per file.
            final java.io.OutputStream fileOut = new java.io.BufferedOutputStream(
                    new java.io.FileOutputStream(logFile, /*append*/ false));

            // Both tees share one fileOut, so stdout and stderr lines interleave in the file in
            // the order they were written.
            System.setOut(new java.io.PrintStream(
                    new TeeOutputStream(origOut, fileOut), /*autoFlush*/ true));
            System.setErr(new java.io.PrintStream(
                    new TeeOutputStream(origErr, fileOut), /*autoFlush*/ true));

            // Flush on JVM exit so buffered bytes reach the file.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    System.out.flush();
                    System.err.flush();
                    fileOut.flush();
                } catch (Throwable ignored) {}
            }, "session-log-flush"));

            // JUL: replace the console handlers with one that writes to the
            // teed System.err and flushes after every record.
            java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
            // Only ConsoleHandlers are removed; any other root handler stays attached alongside
            // the new one.
            for (java.util.logging.Handler h : root.getHandlers()) {
                if (h instanceof java.util.logging.ConsoleHandler) root.removeHandler(h);
            }
            // System.err here is already the teed stream, so JUL records reach both the console
            // and the log file.
            java.util.logging.StreamHandler sh = new java.util.logging.StreamHandler(System.err,
                    new java.util.logging.SimpleFormatter()) {
                @Override public synchronized void publish(java.util.logging.LogRecord r) {
                    super.publish(r);
                    // Flushing after every record stops log lines sitting in the handler's buffer,
                    // which StreamHandler does not flush by itself.
                    flush();
                }
            };
            sh.setLevel(java.util.logging.Level.ALL);
            root.addHandler(sh);

            System.out.println("[INIT] Session debug log: " + logFile.getAbsolutePath());
        } catch (Throwable t) {
            System.err.println("[INIT] Could not start session log: " + t);
        }
    }

    /** Dump every live thread's stack to System.out and to
     *  qup-shutdown-threaddump.txt in the data home. Used by the shutdown
     *  watchdog when closeDown takes too long. */
    private static void dumpAllThreads(String reason) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n===== QUP THREAD DUMP: ").append(reason).append(" =====\n");
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e :
                Thread.getAllStackTraces().entrySet()) {
            Thread th = e.getKey();
            sb.append("\n\"").append(th.getName()).append("\"")
              .append(th.isDaemon() ? " daemon" : "")
              .append(" prio=").append(th.getPriority())
              .append(" state=").append(th.getState())
              .append("\n");
            for (StackTraceElement ste : e.getValue()) {
                sb.append("    at ").append(ste).append("\n");
            }
        }
        sb.append("\n===== END QUP THREAD DUMP =====\n");
        String out = sb.toString();
        System.out.print(out);
        System.out.flush();

        // Also write the dump to its own file; losing the file isn't fatal.
        try {
            // The file is overwritten on each dump, so only the latest dump is kept.
            java.nio.file.Files.write(
                new java.io.File(DATA_HOME, "qup-shutdown-threaddump.txt").toPath(),
                out.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Throwable ignored) {}
    }

    /** Run one named cleanup step with a per-step timer so a hung step
     *  is identifiable by its name in the log. Throwables are logged and
     *  swallowed — a failing shutdown step shouldn't keep its peers
     *  from running. */
    private static void shutdownStep(String name, Runnable step) {
        // Elapsed time is shown in whole milliseconds, so 2_500_000 ns prints as 2ms.
        long t0 = System.nanoTime();
        System.err.println("[shutdown] " + name + " ...");
        try {
            step.run();
        } catch (Throwable t) {
            System.err.println("[shutdown] " + name + " FAILED after "
                    + (System.nanoTime() - t0) / 1_000_000 + "ms: " + t);
            t.printStackTrace();
            // Returning here keeps the "done" line from printing for a failed step.
            return;
        }
        System.err.println("[shutdown] " + name + " done ("
                + (System.nanoTime() - t0) / 1_000_000 + "ms)");
    }

    /** Shut the audio components down one step at a time: decks, video
     *  decode check, karaoke player, filler, mic strips and inputs, ASIO
     *  mains bus, then PortAudio. Each step runs on its own, so a failure
     *  in one never keeps the rest from running. */
    private void shutdownAudio() {
        // The mixer (decks + cue bus).
        DrabeRel.Dj.DeckMixer mixer = DrabeRel.Dj.DeckMixer.get();
        // No mixer means no decks step is logged at all, unlike the later steps, which always log.
        if (mixer != null) shutdownStep("audio: decks + cue", mixer::shutdown);

        shutdownStep("audio: video decode threads gone",
                DrabeRel.Audio.ExitPathTest::checkVideoThreadsGone);

        shutdownStep("audio: karaoke player", () -> {
            if (mpg != null && mpg.playerEngine != null && mpg.playerEngine.bassPlayer != null) {
                mpg.playerEngine.bassPlayer.shutdownAndJoin();
            }
        });
        shutdownStep("audio: filler", () -> { if (fillerPlayer != null) fillerPlayer.shutdown(); });
        // Each singleton is fetched inside its own step, so a failure fetching one is caught and
        // logged under that step's name.
        shutdownStep("audio: mic strips", () -> DrabeRel.Audio.StripRack.get().shutdown());
        shutdownStep("audio: mic inputs", () -> DrabeRel.Audio.MicInputBus.get().shutdown());
        shutdownStep("audio: ASIO mains bus", () -> DrabeRel.Audio.MainsAsioBus.get().shutdown());
        // PortAudio is terminated last, after every component above has shut down.
        shutdownStep("audio: Pa_Terminate", DrabeRel.Audio.PortAudioOutput::terminateGlobal);
    }

    /** Runs the full shutdown on the EDT. Without a Main instance the JVM
     *  is halted with status 2. */
    public static void exitThroughRealShutdown() {
        Main inst = instance;
        // Halting skips shutdown hooks, so the session-log flush hook does not run on this path
        // and anything still buffered for qup-debug.log stays unwritten.
        if (inst == null) { Runtime.getRuntime().halt(2); return; }
        // Queued on the EDT rather than run inline, so closeDown runs on the EDT whichever thread
        // asked for the exit.
        javax.swing.SwingUtilities.invokeLater(inst::closeDown);
    }

    private void closeDown() {
        // Self-contained shutdown backstop: if any step below wedges,
        // dump threads ~8s later and force-halt ~12s later.
        Thread watchdog = new Thread(() -> {
            // An interrupt ends the watchdog quietly, with no dump and no halt.
            try { Thread.sleep(8_000); } catch (InterruptedException ie) { return; }
            dumpAllThreads("shutdown still running after 8s — likely hung");
            try { Thread.sleep(4_000); } catch (InterruptedException ie) { return; }
            System.out.println("[shutdown-watchdog] forcing halt after hung shutdown.");
            System.out.flush();
            Runtime.getRuntime().halt(0);
        }, "shutdown-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();

        // These calls are outside any shutdownStep, so an exception here ends closeDown before the
        // steps below run; the watchdog does not react to that.
        LicenseManager.get().recordSessionEnd();
        try {
            WindowLayoutConfig.get().setBool(
                "workspace.minimized", workspaceMinimized());
        } catch (Throwable t) {
            System.err.println("[shutdown] minimized state: " + t);
        }
        // Outside the try above, so a failing flush is not caught here.
        WindowLayoutConfig.get().flush();

        // The waveform strip is stopped before the backfiller and before the database closes.
        shutdownStep("waveform strip", () -> { if (deckScrollStrip != null) deckScrollStrip.stop(); });
        // Stop the backfiller BEFORE the database closes.
        shutdownStep("length backfiller", () -> {
            if (lengthBackfiller != null) lengthBackfiller.stop();
        });

        shutdownStep("idle scheduler", () -> IdleScheduler.get().stop());
        shutdownStep("session logger", () -> {
            if (sessionLogger != null && sessionLogger.isActive()) sessionLogger.endSession();
        });
        // fp, pp, pe and cp are not null-checked; if one is null the step fails with a
        // NullPointerException, which shutdownStep logs before the next step runs.
        shutdownStep("filelist pane", () -> fp.closeDown());
        shutdownStep("rotation pane", () -> { if (rp != null) rp.closeDown(); });
        shutdownStep("playlist pane", () -> pp.closeDown());
        shutdownStep("rotation debug", () -> pe.closeRotationDebugFile());
        shutdownStep("config panes", () -> cp.closeDown());
        shutdownStep("filler playlist", () -> { if (fillerPlaylist != null) fillerPlaylist.save(); });
        shutdownStep("global hotkeys", DrabeRel.Hotkeys.HotkeyService::shutdownGlobals);
        // Check that the global hotkey thread has exited.
        shutdownStep("global hotkeys: thread gone",
                DrabeRel.Audio.ExitPathTest::checkGlobalHotkeyThreadGone);
        shutdownStep("plugins", () -> PluginLoader.shutdownPlugins());

        // The whole audio sequence is also wrapped in one step, so its total time is logged as
        // "audio" around the per-component lines.
        shutdownStep("audio", this::shutdownAudio);
        shutdownStep("CDG preferences", () -> {
            if (mpg != null && mpg.CDGDisplay1 != null) mpg.CDGDisplay1.savePreferences();
        });
        // SAVE_ON_EXIT gates the backup; with it off the backup counts as
        // done. With it on, a backup that isn't written fails the step.
        final boolean[] backedUp = {false};
        shutdownStep("database backup", () -> {
            DatabaseConfigPane dcp = cp.dcp;
            boolean enabled = DatabaseConfigPane.SAVE_ON_EXIT;
            // With SAVE_ON_EXIT off, backupDB is never called and backedUp is true, so the session
            // marker is told a backup exists.
            backedUp[0] = !enabled || backupDB(7_000);
            if (enabled && !backedUp[0]) {
                throw new IllegalStateException(
                        "no verified backup was written");
            }
        });
        // The database closes only after the backup step.
        // closeMediaDatabase() reports whether the WAL was checkpointed.
        shutdownStep("database close", () -> {
            // A null pane or null dbm skips the close without failing the step.
            if (fp != null && fp.dbm != null && !fp.dbm.closeMediaDatabase()) {
                throw new IllegalStateException(
                        "the WAL was not checkpointed; keep the -wal file"
                        + " with the database");
            }
        });
        shutdownStep("song source close", DrabeRel.Plugin.SongSources::close);

        // Session marker last; it is told whether a backup was written.
        shutdownStep("session marker", () -> clearSessionMarker(backedUp[0]));
        System.out.println("System saved & shutdown normally. Exiting.");
        // Runs before System.exit, so if reportAndHalt halts the JVM the exit call below is never
        // reached.
        DrabeRel.Audio.ExitPathTest.reportAndHalt();
        System.exit(0);
    }

    public static final Runnable EXIT_WITH_CONFIRM;

    public void showAbout() {
        // Create the AboutPane on first use and copy the credit totals into it
        if (aboutPane == null) {
            aboutPane = DrabeRel.Skin.SkinTheme.boundary(
                () -> new AboutPane(f, errorLog, null));
            // Sync values from main window
            aboutPane.queueCreditsLabel.setText(queueCreditsLabel.getText());
            aboutPane.dbvCreditsLabel.setText(dbvCreditsLabel.getText());
            aboutPane.barCreditsLabel.setText(barCreditsLabel.getText());
            aboutPane.bribeCreditsLabel.setText(bribeCreditsLabel.getText());
            aboutPane.queueCredits.setText(queueCredits.getText());
            aboutPane.dbvCredits.setText(dbvCredits.getText());
            aboutPane.barCredits.setText(barCredits.getText());
            aboutPane.bribeCredits.setText(bribeCredits.getText());
        }
        aboutPane.setVisible(true);
        aboutPane.toFront();
    }

    private ImageIcon makeAboutIcon(int size) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        // Blue circle
        g.setColor(new java.awt.Color(65, 105, 225));
        g.fillOval(0, 0, size - 1, size - 1);
        // White "i" for info
        g.setColor(java.awt.Color.WHITE);
        int dotR = Math.max(1, size / 8);
        // For size 32: dotR is 4, so the dot is 8x8 and centred at (16, 6).
        g.fillOval(size / 2 - dotR, size / 5 - dotR, dotR * 2, dotR * 2);
        int stemW = Math.max(1, size / 7);
        int stemTop = size * 2 / 5;
        // For size 32: stemW is 4, stemTop is 12, and the height is 32 - 12 - 5 = 15.
        g.fillRect(size / 2 - stemW / 2, stemTop, stemW, size - stemTop - size / 6);
        g.dispose();
        return new ImageIcon(img);
    }

    public ImageIcon scaledImageIcon(URL imgName, int x, int y) {
        ImageIcon ic1 = new ImageIcon(imgName);
        Image img1 = ic1.getImage();
        // Scaling ignores aspect ratio; x and y set the final size directly.
        Image img2 = img1.getScaledInstance(x, y, java.awt.Image.SCALE_SMOOTH);
        ImageIcon ic = new ImageIcon(img2);
        return ic;
    }

    private class updateListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {

            updateDisplay();
        }
    }

    private class updateServerStatsListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Stats are refreshed only while the session end time is the string "0".
            if (accounting.getSessionEndTime().equals("0")) {
                updateServerStats();
            }
        }
    }
    Format formatter = new SimpleDateFormat("HH:mm:ss");
    String patternStr = "\\:";

    // ---- Status capsule / skin helpers ----

    private static JLabel makeStatusCapsule(String topLabel, String initValue, Color valColor) {
        JLabel lbl = new JLabel(formatCapsule(topLabel, initValue, valColor));
        lbl.setOpaque(true);
        lbl.setBackground(SkinTheme.get().panelBgDark);
        lbl.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lbl.setFont(new Font("SansSerif", Font.PLAIN, 9));
        // Kept on the label so updateStatusCapsule can rebuild the text
        lbl.putClientProperty("_topLabel", topLabel);
        return lbl;
    }

    /** Two-line HTML: a small dimmed top label over the value in bold. */
    private static String formatCapsule(String top, String val, Color valColor) {
        // The dim colour is read at each call, so a rebuilt capsule picks up the current skin.
        String tc = String.format("#%02X%02X%02X", SkinTheme.get().textDim.getRed(),
                SkinTheme.get().textDim.getGreen(), SkinTheme.get().textDim.getBlue());
        String vc = String.format("#%02X%02X%02X", valColor.getRed(),
                valColor.getGreen(), valColor.getBlue());
        return "<html><center><font color='" + tc + "' size='1'>" + top
                + "</font><br><font color='" + vc + "'><b>" + val
                + "</b></font></center></html>";
    }

    private static void updateStatusCapsule(JLabel lbl, String val, Color valColor) {
        if (lbl == null) return;
        String top = (String) lbl.getClientProperty("_topLabel");
        if (top == null) top = "";
        lbl.setText(formatCapsule(top, val, valColor));
    }

    /** Raised bevel border in shades derived from the skin's panel colour. */
    public static void applySkinBevel(JComponent c) {
        SkinTheme sk = SkinTheme.get();
        Color bg = sk.panelBg;
        Color highlight = bg.brighter().brighter();
        // Channels are clamped to 0..255; for example a panel red of 240 gives 255 here and 215
        // for shadow.
        Color hiInner = new Color(Math.min(255, bg.getRed() + 30),
                Math.min(255, bg.getGreen() + 30), Math.min(255, bg.getBlue() + 30));
        Color shadow = new Color(Math.max(0, bg.getRed() - 25),
                Math.max(0, bg.getGreen() - 25), Math.max(0, bg.getBlue() - 25));
        Color shInner = new Color(Math.max(0, bg.getRed() - 15),
                Math.max(0, bg.getGreen() - 15), Math.max(0, bg.getBlue() - 15));
        c.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED,
                highlight, hiInner, shInner, shadow));
    }

    /** Fills the application popup menu: Send Message, New Session,
     *  Preferences, Singer Database, About, Help (karaoke mode only),
     *  the Windows submenu and Exit. */
    public static void populateAppMenu(javax.swing.JPopupMenu menu) {
        // Starts with a separator only when the menu already holds items, so an empty menu does
        // not begin with one.
        if (menu.getComponentCount() > 0) menu.addSeparator();

        javax.swing.JMenuItem miSendMessage = new javax.swing.JMenuItem("Send Message");
        miSendMessage.addActionListener(e -> {
            // Hand the CDG display's scroller to the dialog when there is
            // one; otherwise it gets null.
            DrabeRel.Utils.ScrollText st = null;
            if (mpg != null && mpg.CDGDisplay1 != null) st = mpg.CDGDisplay1.getScrollText();
            DrabeRel.Config.SendMessageDialog dlg =
                    new DrabeRel.Config.SendMessageDialog(f, st);
            dlg.setVisible(true);
        });
        menu.add(miSendMessage);

        javax.swing.JMenuItem miNewSession = new javax.swing.JMenuItem("New Session");
        miNewSession.addActionListener(e -> {
            int response = confirmOverCdg(
                "<html>This will reset the current session.<br><br>This CANNOT be undone, " +
                "and all playlist and rotation entries will be cleared.<br><br>Do you want to continue?",
                "New Session", f);
            if (response == javax.swing.JOptionPane.OK_OPTION) {
                if (instance != null) instance.restartSession();
            }
        });
        menu.add(miNewSession);

        menu.addSeparator();

        javax.swing.JMenuItem miPreferences = new javax.swing.JMenuItem("Preferences");
        miPreferences.addActionListener(e -> showPreferences());
        menu.add(miPreferences);

        javax.swing.JMenuItem miSingerDB = new javax.swing.JMenuItem("Singer Database");
        miSingerDB.addActionListener(e -> {
            // The item does nothing unless a database and a Main instance exist.
            if (fp != null && fp.dbm != null && instance != null) {
                DrabeRel.Database.SingerDatabaseFrame sdf =
                    new DrabeRel.Database.SingerDatabaseFrame(
                        f, "Singer Database", fp.dbm, false,
                        false, instance.re);
                sdf.setVisible(true);
            }
        });
        menu.add(miSingerDB);

        menu.addSeparator();

        javax.swing.JMenuItem miAbout = new javax.swing.JMenuItem("About");
        miAbout.addActionListener(e -> {
            // Unlike showAbout, this path does not copy credit texts and does not bring the pane
            // to the front.
            if (aboutPane == null) {
                aboutPane = DrabeRel.Skin.SkinTheme.boundary(
                    () -> new AboutPane(f, errorLog, null));
            }
            aboutPane.setVisible(true);
        });
        menu.add(miAbout);

        // Help submenu with the guided tours; karaoke mode only.
        if (DrabeRel.RunMode.isKaraoke()) {
            javax.swing.JMenu help = new javax.swing.JMenu("Help");

            javax.swing.JMenuItem miImportTour = new javax.swing.JMenuItem(
                    "Show me how to import media");
            miImportTour.addActionListener(e -> DrabeRel.Tour.ImportTour.start());
            help.add(miImportTour);

            javax.swing.JMenuItem miQueueTour = new javax.swing.JMenuItem(
                    "Show me how to queue a song");
            miQueueTour.addActionListener(e -> DrabeRel.Tour.QueueTour.start());
            help.add(miQueueTour);

            menu.add(help);
        }

        // Windows submenu
        menu.add(buildWindowsMenu());

        menu.addSeparator();

        javax.swing.JMenuItem miExit = new javax.swing.JMenuItem("Exit");
        // EXIT_WITH_CONFIRM is read when the item is clicked, not when the menu is built.
        miExit.addActionListener(e -> EXIT_WITH_CONFIRM.run());
        menu.add(miExit);
    }

}
