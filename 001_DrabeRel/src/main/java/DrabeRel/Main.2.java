package DrabeRel;
import DrabeRel.Audio.BpmDetector;
import DrabeRel.Audio.MicCapture;
import DrabeRel.Audio.MicPresetManager;
import DrabeRel.Audio.PortAudioOutput;
import DrabeRel.Audio.StripRack;
import DrabeRel.Config.MicStripsConfigPane;
import DrabeRel.Dj.Deck;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Filler.FillerEntry;
import DrabeRel.Filler.FillerPlayer;
import FensaLix.PlayerGUI;
import FensaLix.VFDTimerPanel;
import FensaLix.WaveformPanel;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

public class Main {

  public static JFrame f;
  public static FilelistPane fp;
  public static FillerPlayer fillerPlayer;
  private static JLabel addSongsHintLabel;
  public static PlayerGUI mpg;
  private static int playTestFailures;
  ImageIcon img;

  private static JPopupMenu findVisiblePopup(Container root) {
    for (Component c : root.getComponents()) {
      // Depth-first search that returns the first visible popup found, or null if none.
      if (c instanceof JPopupMenu && c.isVisible()) { return (JPopupMenu) c; }
      if (c instanceof Container) {
        JPopupMenu r = findVisiblePopup((Container) c);
        if (r != null) { return r; }
      }
    }
    return null;
  }

  /**
   * Plays a FLAC/OGG from the filler library through the FillerPlayer and
   * checks that it starts and that its elapsed clock advances.
   *
   * Opt-out: -Dqup.playTest.noFormats=true.
   */
  private static void playTestFillerFormat() {
    if ("true".equalsIgnoreCase(System.getProperty("qup.playTest.noFormats"))) {
      System.err.println("[playTest] filler-format check opted out");
      return;
    }
    String path = null;
    try {
      Connection c = fp.dbm.mdb.getConnection();
      // Only the first FLAC or OGG by path order is used, so repeated runs test the same file
      // while the library is unchanged.
      try (PreparedStatement ps = c.prepareStatement(
               "SELECT PATH FROM FILLER_TRACKS WHERE TYPE = 'FILE' AND (lower(PATH) LIKE '%.flac' OR lower(PATH) LIKE '%.ogg') ORDER BY PATH LIMIT 1");
           ResultSet rs = ps.executeQuery()) {
        if (rs.next()) { path = rs.getString(1); }
      }
    } catch (Throwable t) {
      System.err.println("[playTest] filler lookup failed: " + t);
    }
    // A lookup failure leaves path null and is counted here as one failure, not two.
    if (path == null || !new File(path).isFile()) {
      // No filler file to exercise: flagged as a failure.
      playTestFailures++;
      System.err.println("[playTest] FAIL: no FLAC/OGG in the filler library to verify (-Dqup.playTest.noFormats=true to opt out)");
      return;
    }
    if (fillerPlayer == null) {
      playTestFailures++;
      System.err.println("[playTest] FAIL: no FillerPlayer in karaoke mode");
      return;
    }
    // Canary: if the stock javax.sound SPI can read it, a provider jar is on the
    // classpath and this check no longer exercises the FFmpeg path.
    boolean spiRefuses;
    // Only whether the stream opens matters; try-with-resources closes it at once, and any
    // Throwable, including a missing class or unsupported format, counts as a refusal.
    try (AudioInputStream ais = AudioSystem.getAudioInputStream(new File(path))) {
      spiRefuses = false;
    } catch (Throwable t) {
      spiRefuses = true;
    }
    // A readable stream means javax.sound decoded the file itself, so a passing playback here
    // would prove nothing about the FFmpeg route; the check fails instead of continuing.
    if (!spiRefuses) {
      playTestFailures++;
      System.err.println("[playTest] FAIL: javax.sound CAN read " + path
          + " — a provider jar is on the classpath and this check no longer exercises the FFmpeg path");
      return;
    }

    try {
      try {
        if (mpg != null && mpg.playerEngine != null) {
          mpg.playerEngine.stopPlayer();
        }
      } catch (Throwable ignore) {}
      // The karaoke player is stopped and given half a second to release its output before the
      // filler starts, so the two do not compete for the device.
      Thread.sleep(500l);
      FillerEntry e = new FillerEntry(path, FillerEntry.Type.FILE);
      fillerPlayer.setEnabled(true);
      fillerPlayer.playEntry(e);
      // The first elapsed read comes only after 2.5 s, so startup latency is not mistaken for a
      // stalled clock.
      Thread.sleep(2500l); // let the decode chain spin up
      boolean playing = fillerPlayer.isPlaying();
      int secsBefore = fillerPlayer.getElapsedSeconds();
      Thread.sleep(3000l);
      int secsAfter = fillerPlayer.getElapsedSeconds();
      System.err.println("[playTest] filler FLAC/OGG: " + new File(path).getName() + " playing=" + playing
          + " elapsed " + secsBefore + "s -> " + secsAfter + "s");
      if (!playing) {
        playTestFailures++;
        System.err.println("[playTest] FAIL: filler did not start on a FLAC/OGG");
      }
      // The decode assertion: the clock moved between the two reads.
      if (secsAfter <= secsBefore) {
        playTestFailures++;
        System.err.println("[playTest] FAIL: filler clock did not advance (" + secsBefore + " -> " + secsAfter
            + ") — opened but decoding nothing");
      }
      fillerPlayer.stop();
    } catch (Throwable t) {
      playTestFailures++;
      System.err.println("[playTest] FAIL: filler format check threw " + t);
    }
  }

  private static void syncClusterLitState(DeckMixer mix) {
    try {
      if (mpg != null) {
        mpg.syncDjStepLights(mix.a().tempoPercent(), mix.b().tempoPercent());
      }
    } catch (Throwable ignore) {}
  }

  private static void applyDeckBalance(Deck.Id id, int percent) {
    try {
      DeckMixer mix = DeckMixer.get();
      if (mix != null) { mix.deck(id).setBalancePercent(percent); }
    } catch (Throwable t) {
      System.err.println("[Main] deck balance route failed: " + t);
    }
  }

  private static void applyDeckVolume(Deck.Id id, int percent) {
    DeckMixer mix = DeckMixer.get();
    if (mix == null) { return; }
    // Percent clamped to 0..100 and mapped to a 0..1 trim.
    mix.deck(id).setTrim(Math.max(0, Math.min(100, percent)) / 100.0f);
  }

  // Reads a boolean field of the CDG display by name; falls back to dflt.
  private static boolean overlayEnabled(String fieldName, boolean dflt) {
    try {
      if (mpg == null || mpg.CDGDisplay1 == null) { return dflt; }
      // The field is looked up only on the runtime class, not its superclasses, so a field
      // declared in a parent class throws and falls back to dflt.
      Field f = mpg.CDGDisplay1.getClass().getDeclaredField(fieldName);
      f.setAccessible(true);
      return f.getBoolean(mpg.CDGDisplay1);
    } catch (Throwable t) {
      System.err.println("[playTest] could not read " + fieldName + " (" + t + "); assuming " + dflt);
      return dflt;
    }
  }

  // True when the CDG display's named component field is attached to a parent and visible.
  private static boolean overlayAttached(String fieldName) {
    try {
      if (mpg == null || mpg.CDGDisplay1 == null) { return false; }
      Field f = mpg.CDGDisplay1.getClass().getDeclaredField(fieldName);
      f.setAccessible(true);
      Object o = f.get(mpg.CDGDisplay1);
      // Only a Component can report a parent; a null or non-component field reads as not attached.
      if (!(o instanceof Component c)) { return false; }
      return c.getParent() != null && c.isVisible();
    } catch (Throwable t) {
      System.err.println("[playTest] overlay lookup failed for " + fieldName + ": " + t);
      return false;
    }
  }

  private static void updateDeckPlayhead(Deck d, WaveformPanel w) {
    if (d == null || w == null) { return; }
    int len = d.lengthSeconds();
    if (len > 0 && d.player().isLooping()) {
      float sr = d.player().getPlaybackSampleRate();
      long in = d.player().loopInFrames();
      long out = d.player().loopOutFrames();
      // A loop with no sample rate, a negative in point or an out point not after in cannot be
      // drawn, so the region is cleared instead of showing a bogus span.
      if (sr > 0f && in >= 0L && out > in) {
        // Loop points are converted from frames to a 0..1 fraction of track length, e.g. in=441000
        // frames at 44100 Hz on a 200 s track gives 10/200 = 0.05.
        w.setLoopRegion(in / sr / len, out / sr / len);
      } else {
        w.clearLoopRegion();
      }
    } else {
      w.clearLoopRegion();
    }
    boolean idle = !d.player().isPlaying() && !d.player().isPaused();
    // A stopped deck with no pending seek snaps to the start; with a pending seek the stored
    // elapsed time is drawn so the queued position stays visible.
    if (idle && !d.hasPendingPosition()) {
      w.setPosition(0f);
      return;
    }
    // A zero length would divide by zero, so the previous position is left as is.
    if (len > 0) {
      w.setPosition((float) d.elapsedSeconds() / len);
    }
  }

  private static void updateDeckCountdown(Deck d, VFDTimerPanel vfd) {
    if (d == null || vfd == null) { return; }
    int len = d.lengthSeconds();
    if (d.loadedPath() != null && len > 0) {
      boolean elapsed = vfd.isShowingElapsed();
      boolean paused = d.player().isPaused();
      int elapsedSecs = d.elapsedSeconds();
      // Remaining time is floored at 0 so an elapsed count past the end never shows a negative
      // value; e.g. len=185, elapsed=190 shows "-0:00".
      int secs = elapsed ? elapsedSecs : Math.max(0, len - elapsedSecs);
      int m = secs / 60;
      int s = secs % 60;
      // Elapsed shows "+m:ss"; remaining shows "-m:ss", or "[m:ss]" while paused.
      String prefix = elapsed ? "+" : paused ? "[" : "-";
      String suffix = elapsed ? "" : paused ? "]" : "";
      // For example 185 s elapsed becomes "+3:05"; the same 185 s remaining while paused becomes
      // "[3:05]".
      vfd.setTime(String.format("%s%d:%02d%s", prefix, m, s, suffix));
      return;
    }
    vfd.setTime("0:00");
  }

  private static Deck deckB() {
    if (!RunMode.isDj()) { return null; }
    DeckMixer m = DeckMixer.get();
    return m != null ? m.b() : null;
  }

  private static void yieldAutoDj() {
    if (!RunMode.isDj()) { return; }
    DeckMixer m = DeckMixer.get();
    if (m != null) { m.autoDj().onManualTouch(); }
  }

  public static void showAddSongsLibraryHint(String msg) {
    if (addSongsHintLabel == null) { return; }
    String display = msg;
    // A null or blank message shows the default two-line hint.
    if (display == null || display.trim().length() == 0) {
      display = "Add songs to library\nDrag karaoke files here or click blank space";
    }
    // CRLF and lone CR are normalised first so every platform's line breaks split the same way.
    display = display.replace("\r\n", "\n").replace("\r", "\n");
    String[] lines = display.split("\n");
    StringBuilder sb = new StringBuilder("<html><div style='text-align:right;'>");
    for (int i = 0; i < lines.length; i++) {
      if (i > 0) { sb.append("<br>"); }
      // Each line is HTML-escaped, ampersand first so the entities added for < and > are not
      // escaped again.
      sb.append(lines[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }
    sb.append("</div></html>");
    addSongsHintLabel.setText(sb.toString());
    addSongsHintLabel.setVisible(true);
    addSongsHintLabel.revalidate();
    addSongsHintLabel.repaint();
  }

  public static void hideAddSongsLibraryHint() {
    if (addSongsHintLabel != null) {
      addSongsHintLabel.setVisible(false);
    }
  }

  int lastAutoRestartSessionTime = -1;

  // Single instance guard: only one QUP karaoke process may run at a time.
  // A file lock is held for the process lifetime and released by a shutdown hook.
  private static FileLock singleInstanceLock;
  private static RandomAccessFile singleInstanceFile;
  public static volatile boolean uiConstructionComplete;
  public static volatile String uiBuildThread;
  public static volatile Throwable startupFailure;

  private static boolean acquireSingleInstanceLock() {
    try {
      File lockFile = new File(System.getProperty("java.io.tmpdir"), "cyvatix.lock");
      singleInstanceFile = new RandomAccessFile(lockFile, "rw");
      // tryLock returns null without blocking when another process holds the lock, which is the
      // second-instance case.
      singleInstanceLock = singleInstanceFile.getChannel().tryLock();
      if (singleInstanceLock == null) {
        // Another process holds it.
        singleInstanceFile.close();
        return false;
      }
      // The hook releases the lock and then closes the file; closing the channel also frees the
      // lock, so either step alone lets a later process start.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try { if (singleInstanceLock != null) { singleInstanceLock.release(); } } catch (Exception ignored) {}
        try { if (singleInstanceFile != null) { singleInstanceFile.close(); } } catch (Exception ignored) {}
      }));
      return true;
    } catch (java.nio.channels.OverlappingFileLockException already) {
      // The lock is already held within this JVM: treated as a second instance.
      return false;
    } catch (Exception e) {
      // If the lock file cannot be used, single instancing cannot be enforced;
      // startup is allowed in that case.
      System.err.println("[INIT] single-instance lock unavailable: " + e.getMessage());
      // Any other failure, such as an unwritable temp directory, still lets this instance run.
      return true;
    }
  }

  /**
   * Enumerate every capture device through PortAudio, attempt a real open on
   * each, and report per-driver results. Optionally writes the report to
   * {@code out}.
   */
  private static void runMicMatrix(String out) {
    StringBuilder sb = new StringBuilder();
    sb.append("=== QUP mic input matrix ===\n");
    sb.append("os=").append(System.getProperty("os.name"))
      .append("  arch=").append(System.getProperty("os.arch")).append("\n");
    java.util.List<PortAudioOutput.DeviceInfo> inputs = PortAudioOutput.listInputDevices();
    sb.append("PortAudio available: ").append(PortAudioOutput.isAvailable())
      .append("  status=").append(PortAudioOutput.getStatusMessage()).append("\n");
    sb.append("input-capable devices: ").append(inputs.size()).append("\n\n");

    // Group by host API so the report reads per driver.
    java.util.LinkedHashMap<String, java.util.List<PortAudioOutput.DeviceInfo>> byApi = new java.util.LinkedHashMap<>();
    for (PortAudioOutput.DeviceInfo d : inputs) {
      byApi.computeIfAbsent(d.hostApiName, k -> new java.util.ArrayList<>()).add(d);
    }
    int total = 0, opened = 0, gotAudio = 0;
    for (java.util.Map.Entry<String, java.util.List<PortAudioOutput.DeviceInfo>> e : byApi.entrySet()) {
      sb.append("-- driver: ").append(e.getKey())
        .append(" (").append(e.getValue().size()).append(" inputs)\n");
      for (PortAudioOutput.DeviceInfo d : e.getValue()) {
        total++;
        // A device that reports no default rate is opened at 44100 Hz so that the open is still
        // attempted.
        double sr = d.defaultSampleRate > 0 ? d.defaultSampleRate : 44100.0;
        String status; float peak = -1;
        try {
          MicCapture cap = MicCapture.forDevice(d.index, sr);
          if (cap.start()) {
            opened++;
            // The capture runs for 0.7 s before the peak is read; a peak above 0 counts the device
            // as producing audio, and exactly 0 counts as silent.
            try { Thread.sleep(700); } catch (InterruptedException ignored) {}
            peak = cap.getPeak();
            // A capture that started but is no longer running counts as opened but is reported as
            // a fault and never as audio.
            boolean run = cap.isRunning();
            status = run ? "OPEN ok, peak=" + String.format("%.4f", peak)
                            + (peak > 0f ? " (audio)" : " (silent)")
                         : "OPENED then STOPPED (fault)";
            if (peak > 0f) { gotAudio++; }
            cap.stop();
          } else {
            status = "FAILED to open";
          }
        } catch (Throwable t) {
          status = "EXC: " + t.getClass().getSimpleName() + " " + t.getMessage();
        }
        sb.append(String.format("    [idx %3d] %-42s ch=%d sr=%.0f  -> %s%n",
            d.index, d.name, d.maxInputChannels, sr, status));
      }
      sb.append("\n");
    }
    sb.append(String.format("SUMMARY: %d input devices across %d drivers, %d opened, %d produced audio.%n",
        total, byApi.size(), opened, gotAudio));
    String report = sb.toString();
    System.out.println(report);
    // A null or empty path prints the report only.
    if (out != null && !out.isEmpty()) {
      try { java.nio.file.Files.writeString(new File(out).toPath(), report); }
      catch (Throwable t) { System.err.println("micMatrix: write failed: " + t); }
    }
  }

  /**
   * BPM test utility: runs {@link BpmDetector#detect} on one file, or on each
   * mp3/wav/m4a/flac/ogg/zip/cdg file of a directory (non-recursive), sorted by
   * filename, and prints the BPM and the time taken.
   */
  private static void runBpmTest(String pathOrDir) {
    java.util.List<File> files = new java.util.ArrayList<>();
    File p = new File(pathOrDir);
    if (p.isDirectory()) {
      File[] fs = p.listFiles();
      if (fs != null) {
        for (File f : fs) {
          String n = f.getName().toLowerCase();
          if (f.isFile() && (n.endsWith(".mp3") || n.endsWith(".wav") || n.endsWith(".m4a")
              || n.endsWith(".flac") || n.endsWith(".ogg") || n.endsWith(".zip") || n.endsWith(".cdg"))) {
            files.add(f);
          }
        }
      }
    } else if (p.isFile()) {
      files.add(p);
    }
    // Sorting makes the output order the same from run to run, since listFiles order is
    // unspecified.
    files.sort(java.util.Comparator.comparing(File::getName));

    System.out.println("=== BPM detection test: " + files.size() + " file(s) ===");
    for (File f : files) {
      long t0 = System.nanoTime();
      double bpm = BpmDetector.detect(f.getAbsolutePath());
      long ms = (System.nanoTime() - t0) / 1_000_000L;
      String name = f.getName();
      // Long names are cut to 51 characters plus "~" so the 52-wide column stays aligned.
      if (name.length() > 52) { name = name.substring(0, 51) + "~"; }
      System.out.println(String.format("%-52s -> %6.1f BPM  (%d ms)", name, bpm, ms));
    }
    System.out.flush();
  }

  /**
   * Renders the MicStripsConfigPane, hosted in an off-screen frame, to a PNG
   * at {@code out}, then disposes the frame.
   */
  private static void runMicEffectsShot(String out) {
    final JFrame[] frH = new JFrame[1];
    final javax.swing.JComponent[] paneH = new javax.swing.JComponent[1];
    try {
      // A failed rack or preset init is ignored so the pane is still rendered, possibly with empty
      // state.
      try { StripRack.get().init(); } catch (Throwable ignored) {}
      try { MicPresetManager.get().init(); } catch (Throwable ignored) {}
      javax.swing.SwingUtilities.invokeAndWait(() -> {
        MicStripsConfigPane pane = new MicStripsConfigPane();
        JFrame fr = new JFrame();
        fr.setUndecorated(true);
        fr.getContentPane().add(pane);
        fr.setSize(1040, 560);
        // The frame is shown far off-screen so the pane is laid out and sized without appearing to
        // the user.
        fr.setLocation(-4000, -4000);
        fr.setVisible(true);
        frH[0] = fr; paneH[0] = pane;
      });
      Thread.sleep(1500); // give the pane time to render
      final java.awt.image.BufferedImage[] imgH = new java.awt.image.BufferedImage[1];
      javax.swing.SwingUtilities.invokeAndWait(() -> {
        javax.swing.JComponent pane = paneH[0];
        // Width and height are at least 1 because BufferedImage rejects zero dimensions when
        // layout has not happened.
        int w = Math.max(1, pane.getWidth()), h = Math.max(1, pane.getHeight());
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        pane.paint(g);
        g.dispose();
        imgH[0] = img;
        // The frame is disposed on the EDT right after painting; the PNG is written afterwards off
        // the EDT.
        frH[0].dispose();
      });
      javax.imageio.ImageIO.write(imgH[0], "png", new java.io.File(out));
      System.out.println("[micEffectsShot] wrote " + out);
    } catch (Throwable t) { t.printStackTrace(); }
  }
}
