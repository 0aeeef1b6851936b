/*
 * Drives a scripted playback run against the live application and writes what happened at each
 * step to report.txt and stderr. It waits for the library, player and queue to come up, then picks
 * playable local zips, turns off two playback settings in memory, and queues one song per plan
 * step under its own singer name. After that it steps through the queue by skipping or by waiting
 * for the song to end, and records the loaded path, length, clock, projector state and
 * screenshots. Every read or write of Swing or player state goes through onEdt, which blocks the
 * harness thread until the event dispatch thread has run the call.
 */
package DrabeRel.Filelist;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Database.SourceSongStore;
import DrabeRel.Main;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Msg;

import java.io.File;
import java.io.PrintWriter;

/**
 * Test harness: enqueues a sequence of local zips and source songs, starts
 * playback and reports at every step what loaded (title, length, path,
 * plugin source yes/no), the clock, whether the projector window is visible
 * or stepped aside, and pictures of the player and the projector. A song
 * ends either by a skip or at its natural end.
 *
 * System properties:
 * qup.sourceRotationTest.plan=L,K12320,L (L = local zip, K&lt;id&gt; = karafun
 * song, an optional ":skipN" suffix = skip after N s)
 * qup.sourceRotationTest.visualization=&lt;id&gt;
 * qup.sourceRotationTest.projector=x,y,w,h (shows the projector window at
 * these bounds).
 */
public final class SourceRotationTest {

    private SourceRotationTest() {
    }

    /**
     * Entry point; an empty or null dirSpec falls back to "source-rotation-test". Any Throwable is
     * printed instead of propagated, and try-with-resources closes the report on every exit path.
     */
    public static void run(String dirSpec) {
        File out = new File(dirSpec != null && !dirSpec.isEmpty()
                ? dirSpec : "source-rotation-test");
        out.mkdirs();
        try (PrintWriter rep = new PrintWriter(new File(out, "report.txt"),
                java.nio.charset.StandardCharsets.UTF_8.name())) {
            run(out, rep);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void run(File out, PrintWriter rep) throws Exception {
        long t0 = System.currentTimeMillis();
        // Polls once per second for up to 300 s until the file pane, its table panel with at least
        // one source name, and the playlist, enqueue and player objects all exist.
        while (System.currentTimeMillis() - t0 < 300_000
                && (Main.fp == null || Main.fp.karaokeTablePanelForHarness() == null
                || Main.fp.karaokeTablePanelForHarness().sourceNames().isEmpty()
                || Main.pe == null || Main.ee == null || Main.mpg == null)) {
            Thread.sleep(1000);
        }
        if (Main.fp == null || Main.fp.karaokeTablePanelForHarness() == null
                || Main.fp.karaokeTablePanelForHarness().sourceNames().isEmpty()) {
            say(rep, "FAIL: no song source in the library within 300 s");
            return;
        }
        // A further 2 s settle after the sources appear, before the library is read.
        Thread.sleep(2000);

        String planSpec = System.getProperty("qup.sourceRotationTest.plan", "L,K12320,L");
        // Each comma-separated entry is one queue entry and one STEP in the report; for the
        // default plan "L,K12320,L" two local zips are needed.
        String[] steps = planSpec.split(",");
        int localsNeeded = 0;
        for (String st : steps) {
            if (st.startsWith("L")) localsNeeded++;
        }
        java.util.List<Song> locals = new java.util.ArrayList<>();
        // Scans the song database in order and keeps zips that are not marked bad and exist on
        // disk, stopping once there is one per L step.
        for (Song s : Main.fp.dbm.mdb.getSongDatabase()) {
            if (s.getSongFilename() == null || !s.getSongFilename().toLowerCase().endsWith(".zip")
                    || s.getMarkedBad()) {
                continue;
            }
            if (new File(s.getSongPath(), s.getSongFilename()).isFile()) {
                locals.add(s);
            }
            if (locals.size() == localsNeeded) break;
        }
        if (locals.size() < localsNeeded) {
            say(rep, "FAIL: not enough playable local zips");
            return;
        }

        // For this run only, in memory: STOP_BETWEEN_SONGS and
        // START_PLAYLIST_FIRST_ENQUEUE off.
        say(rep, "plan " + planSpec + "; STOP_BETWEEN_SONGS was "
                + KaraokeConfigPane.STOP_BETWEEN_SONGS + ", START_PLAYLIST_FIRST_ENQUEUE was "
                + KaraokeConfigPane.START_PLAYLIST_FIRST_ENQUEUE
                + "; this run (in memory only): false, false");
        KaraokeConfigPane.STOP_BETWEEN_SONGS = false;
        KaraokeConfigPane.START_PLAYLIST_FIRST_ENQUEUE = false;

        String viz = System.getProperty("qup.sourceRotationTest.visualization", "");
        if (!viz.isEmpty()) {
            onEdt(() -> {
                PluginLoader.setActiveVisualization(viz);
                return null;
            });
            say(rep, "background: " + PluginLoader.getActiveVisualizationId());
        }

        // Optionally show the projector window at the given bounds.
        String proj = System.getProperty("qup.sourceRotationTest.projector", "");
        if (!proj.isEmpty()) {
            String[] b = proj.split(",");
            onEdt(() -> {
                java.awt.Window ext = Main.mpg.CDGDisplay1.external;
                ext.setAutoRequestFocus(false);
                ext.setBounds(Integer.parseInt(b[0].trim()), Integer.parseInt(b[1].trim()),
                        Integer.parseInt(b[2].trim()), Integer.parseInt(b[3].trim()));
                ext.setVisible(true);
                return null;
            });
            say(rep, "projector window shown at " + proj);
        }

        // Every queue entry gets its own singer name, so what is played can be
        // traced against what was queued.
        java.util.List<String> singers = new java.util.ArrayList<>();
        java.util.List<String> titles = new java.util.ArrayList<>();
        int li = 0;
        for (int i = 0; i < steps.length; i++) {
            // Any ":skipN" suffix is stripped here. L steps take the next collected local zip in
            // order, and K steps hash the digits after K, so "K12320" is looked up as "12320".
            String st = steps[i].split(":")[0];
            String hash = st.startsWith("L") ? locals.get(li++).getSongHash()
                    : SourceSongStore.hashFor("karafun", st.substring(1));
            // Step 0 becomes "Test Singer A", step 1 "Test Singer B", and so on.
            String singer = "Test Singer " + (char) ('A' + i);
            Msg m = onEdt(() -> Main.ee.enqueueSingerSongByName(singer, hash, 0, 0, "KJ"));
            say(rep, "enqueue " + singer + " <- " + steps[i] + ": " + m.message);
            singers.add(singer);
        }
        // The queue is copied on the EDT. The "singer: artist - title" strings built here use the
        // same format as current(), so the step loop can compare them with equals.
        for (DrabeRel.Playlist.PlaylistEntry e
                : onEdt(() -> new java.util.ArrayList<>(Main.pe.getCurrentPlaylist()))) {
            say(rep, "   " + e.karaokeSingerName + " | " + e.songArtist + " - "
                    + e.songTitle
                    + " | " + e.songFileName);
            titles.add(e.karaokeSingerName + ": " + e.songArtist + " - " + e.songTitle);
        }

        // Starts the first queued song; each later song is reached by playNext on a skip or by the
        // player moving on by itself.
        playNext(rep, "start");
        for (int i = 0; i < steps.length; i++) {
            String want = titles.get(i);
            long w0 = System.currentTimeMillis();
            // Waits up to 30 s, polling every 250 ms, for the last played entry to match this
            // step; if it never does, the STEP line is marked with the expected title.
            while (System.currentTimeMillis() - w0 < 30_000 && !current().equals(want)) {
                Thread.sleep(250);
            }
            boolean karafun = steps[i].startsWith("K");
            say(rep, "");
            say(rep, "STEP " + (i + 1) + " " + steps[i] + ": now " + current()
                    + (current().equals(want) ? "" : "   <-- expected " + want));
            // A K step gets 4 s to load and an L step 2.5 s before path, length and clock are
            // read.
            Thread.sleep(karafun ? 4000 : 2500);
            say(rep, "   path " + loadedPath()
                    + " | plugin source "
                    + onEdt(() -> Main.mpg.playerEngine.bassPlayer.isPluginSourceForHarness())
                    + " | length "
                    + onEdt(() -> Main.mpg.playerEngine.getSongLength())
                    + " s | clock " + fmt(clockMs()) + " ms"
                    + " | projector window visible "
                    + onEdt(() -> Main.mpg.CDGDisplay1.external.isVisible())
                    + ", stepped aside "
                    + onEdt(() -> Main.mpg.CDGDisplay1.isSteppedAside()));
            final int stepNo = i + 1;
            say(rep, "   pictures: "
                    + onEdt(() -> shoot(Main.playerWindow.getContent(),
                    new File(out, "step" + stepNo + "-player.png")))
                    + " | " + onEdt(() -> shoot(Main.mpg.CDGDisplay1.external.getContentPane(),
                    new File(out, "step" + stepNo + "-projector.png")))
                    + " | projector content " + onEdt(() -> Main.mpg.CDGDisplay1.sizesForHarness()));

            // A ":skipN" suffix skips after N s; otherwise local zips skip
            // after 5 s and karafun songs run to their natural end.
            String[] kv = steps[i].split(":");
            // For example "K1:skip30" gives 30, a plain L step gives 5 and a plain K step gives 0,
            // which means waiting for the natural end.
            int skip = kv.length > 1 && kv[1].startsWith("skip") ? Integer.parseInt(kv[1].substring(4))
                    : (karafun ? 0 : 5);
            // The last step never skips: it plays for max(skip, 3) seconds, so a plain K step at
            // the end plays 3 s.
            if (i == steps.length - 1) {
                // Last song: let it play a few seconds, then stop.
                Thread.sleep(Math.max(skip, 3) * 1000L);
                break;
            }
            if (skip > 0) {
                // The time already spent is subtracted: for "K1:skip30" this sleeps 30000 − 4000 −
                // 3000 = 23000 ms, and the 3 s after the late pictures brings the skip to about 30
                // s. A plain L step sleeps 5000 − 2500 = 2500 ms. Max(0, …) keeps very short skips
                // from going negative.
                Thread.sleep(Math.max(0, skip * 1000L - (karafun ? 4000 : 2500)
                        - (karafun ? 3000 : 0)));
                if (karafun) {
                    // Karafun songs get a second set of pictures 3 s before the skip.
                    say(rep, "   late pictures: "
                            + onEdt(() -> shoot(Main.playerWindow.getContent(),
                            new File(out, "step" + stepNo + "-late-player.png")))
                            + " | " + onEdt(() -> shoot(Main.mpg.CDGDisplay1.external.getContentPane(),
                            new File(out, "step" + stepNo + "-late-projector.png")))
                            + " | clock " + fmt(clockMs()) + " ms, length "
                            + onEdt(() -> Main.mpg.playerEngine.getSongLength()) + " s");
                    Thread.sleep(3000);
                }
                say(rep, "   skip at " + fmt(clockMs()) + " ms");
                playNext(rep, "   skip");
            } else {
                long e0 = System.currentTimeMillis();
                int len = onEdt(() -> Main.mpg.playerEngine.getSongLength());
                // Gives the song its length plus 90 s to end by itself, polling every 250 ms until
                // the last played entry changes; the report gives the seconds actually waited.
                while (System.currentTimeMillis() - e0 < (len + 90) * 1000L
                        && current().equals(want)) {
                    Thread.sleep(250);
                }
                say(rep, "   natural end: moved on after "
                        + (System.currentTimeMillis() - e0) / 1000L
                        + " s more (length " + len + " s)");
            }
        }

        // Stop playback and report the projector window state.
        onEdt(() -> {
            // Stops playback so that the report can show how the projector window is left
            // afterwards.
            Main.mpg.externalRequestStopPlay();
            return null;
        });
        Thread.sleep(1500);
        say(rep, "");
        say(rep, "after stop: projector window visible "
                + onEdt(() -> Main.mpg.CDGDisplay1.external.isVisible())
                + ", stepped aside " + onEdt(() -> Main.mpg.CDGDisplay1.isSteppedAside()));
        // The final playlist; entries not queued by this test are flagged.
        say(rep, "playlist at the end:");
        for (DrabeRel.Playlist.PlaylistEntry e
                : onEdt(() -> new java.util.ArrayList<>(Main.pe.getCurrentPlaylist()))) {
            // Entries whose singer is not in the list built while queueing are flagged, so
            // leftovers from earlier queue contents stand out.
            say(rep, "   " + e.karaokeSingerName + " | " + e.songTitle + " | "
                    + e.songFileName + " | played=" + e.played + " | error=" + e.error
                    + (singers.contains(e.karaokeSingerName) ? "" : "   <-- NOT queued by this test"));
        }
        say(rep, "DONE");
    }

    /**
     * Asks the playlist for the next song with -1 and plays it; a null next song reports false.
     * The volume is set to 0 right after each start, so the run stays silent.
     */
    private static void playNext(PrintWriter rep, String what) throws Exception {
        boolean ok = onEdt(() -> {
            DrabeRel.Playlist.SongFile sf = Main.pe.getNextSong(-1);
            if (sf == null) return false;
            boolean r = Main.pe.playSong(sf.file, sf.pitch, sf.tempo, false);
            Main.mpg.playerEngine.setVolume(0);
            return r;
        });
        say(rep, what + ": playSong returned " + ok);
    }

    /** Reports the playback state over the given number of seconds, at volume 0. */
    private static void observe(PrintWriter rep, String what, int seconds) throws Exception {
        onEdt(() -> {
            Main.mpg.playerEngine.setVolume(0);
            return null;
        });
        double a = clockMs();
        Thread.sleep(seconds * 1000L);
        double b = clockMs();
        say(rep, "   " + what + ": " + current() + " | loaded path " + loadedPath()
                + " | plugin source " + onEdt(() -> Main.mpg.playerEngine.bassPlayer.isPluginSourceForHarness())
                + " | length " + onEdt(() -> Main.mpg.playerEngine.getSongLength())
                + " s | clock " + fmt(a) + " -> " + fmt(b) + " ms over " + seconds + " s"
                + " | playing " + onEdt(() -> Main.mpg.isPlaying()));
    }

    /**
     * Formats the playlist's last played entry exactly like the strings in titles, or "(nothing)"
     * when none has played yet.
     */
    private static String current() throws Exception {
        return onEdt(() -> {
            DrabeRel.Playlist.PlaylistEntry e = Main.pe.lastEntryPlayed;
            return e == null ? "(nothing)"
                    : e.karaokeSingerName + ": " + e.songArtist + " - " + e.songTitle;
        });
    }

    private static String loadedPath() throws Exception {
        return onEdt(() -> String.valueOf(
                Main.mpg.playerEngine.bassPlayer.currentPathForHarness()));
    }

    private static double clockMs() throws Exception {
        return onEdt(() -> Main.mpg.playerEngine.bassPlayer.getCurrentTime());
    }

    /**
     * Rounds to whole milliseconds, so a clock of 1234.6 prints as "1235".
     */
    private static String fmt(double ms) {
        return String.valueOf(Math.round(ms));
    }

    /**
     * Returns the written path or a bracketed reason instead of throwing. Components under 8 px in
     * either dimension are skipped, and the projector content pane prefers its own GL grab, marked
     * " (GL)". Otherwise the component is painted with printAll into an RGB image.
     */
    private static String shoot(java.awt.Component c, File png) {
        if (c == null || c.getWidth() < 8 || c.getHeight() < 8) {
            return "(nothing to picture: "
                    + (c == null ? "null" : c.getWidth() + "x" + c.getHeight()) + ")";
        }
        // The projector content is taken from its own GL grab when that succeeds.
        if (Main.mpg != null && Main.mpg.CDGDisplay1 != null
                && c == Main.mpg.CDGDisplay1.external.getContentPane()
                && Main.mpg.CDGDisplay1.glShotForTest(png) != null) {
            return png.getPath() + " (GL)";
        }
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
                c.getWidth(), c.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        try {
            c.printAll(g);
        } finally {
            g.dispose();
        }
        try {
            javax.imageio.ImageIO.write(img, "png", png);
            return png.getPath();
        } catch (Exception e) {
            return "(write failed: " + e + ")";
        }
    }

    /**
     * Each line goes to stderr and to the report, and the report is flushed every time, so it
     * stays readable if the run is cut short.
     */
    private static void say(PrintWriter rep, String s) {
        System.err.println("[sourceRotationTest] " + s);
        rep.println(s);
        rep.flush();
    }

    private interface EdtCall<T> {
        T call() throws Exception;
    }

    /**
     * Runs the call with invokeAndWait and hands back its result. An Exception thrown inside is
     * captured and rethrown on the calling thread. The harness thread must not be the EDT, because
     * invokeAndWait refuses to run from there.
     */
    private static <T> T onEdt(EdtCall<T> c) throws Exception {
        java.util.concurrent.atomic.AtomicReference<T> r = new java.util.concurrent.atomic.AtomicReference<>();
        java.util.concurrent.atomic.AtomicReference<Exception> err = new java.util.concurrent.atomic.AtomicReference<>();
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                err.set(e);
            }
        });
        if (err.get() != null) throw err.get();
        return r.get();
    }
}
