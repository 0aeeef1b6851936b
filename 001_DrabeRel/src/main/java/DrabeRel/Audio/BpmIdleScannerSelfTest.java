package DrabeRel.Audio;

import DrabeRel.Idle.IdleScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test for {@link BpmIdleScanner}.
 * <p>Detection is exercised against a deterministic click track: a known
 * tempo must come back within 2.5 BPM.</p>
 */
public final class BpmIdleScannerSelfTest {

  private static int pass = 0, fail = 0;

  private static void check(String name, boolean ok, String detail) {
    if (ok) pass++; else fail++;
    System.out.println((ok ? "PASS  " : "FAIL  ") + "bpm: " + name
        + (detail == null ? "" : "  (" + detail + ")"));
  }


  private static final IdleScheduler.Context NEVER = () -> false;

  /** Runs every check; returns {pass, fail}. */
  public static int[] run() throws Exception {
    // Loads the SQLite JDBC driver so DriverManager can open the in-memory URL below; without it
    // getConnection fails with no suitable driver.
    Class.forName("org.sqlite.JDBC");

    // --- 1. Scanner over an in-memory db, detection stubbed per path -----
    try (java.sql.Connection c = java.sql.DriverManager
        .getConnection("jdbc:sqlite::memory:")) {
      try (java.sql.Statement st = c.createStatement()) {
        st.execute("CREATE TABLE mediadb (HASH TEXT, FILEPATH TEXT,"
            + " FILENAME TEXT, BPM REAL, BPM_MANUAL INTEGER DEFAULT 0)");
        st.execute("INSERT INTO mediadb VALUES ('h1','D:\\k','one.zip',0,0)");
        st.execute("INSERT INTO mediadb VALUES ('h2','D:/k/','two.zip',NULL,0)");
        // Already has a BPM -> never analysed.
        st.execute("INSERT INTO mediadb VALUES ('h3','D:\\k','three.zip',101,0)");
        // No usable filename -> skipped for the session.
        st.execute("INSERT INTO mediadb VALUES ('h4','D:\\k','',0,0)");
        // Filepath NULL but filename present: the path is just the filename.
        st.execute("INSERT INTO mediadb VALUES ('h5',NULL,'five.mp3',0,0)");
      }
      List<String> detected = new ArrayList<>();
      Map<String, Double> stored = new java.util.LinkedHashMap<>();
      // Keys are the exact strings the scanner is expected to pass to detect: a stored folder with
      // a trailing slash gets no extra separator, and a NULL folder leaves the bare filename.
      Map<String, Double> answers = Map.of(
          "D:\\k/one.zip", 120.0, "D:/k/two.zip", 0.0, "five.mp3", 95.5);
      BpmIdleScanner sc = new BpmIdleScanner(() -> c,
          (path, cancel) -> {
            detected.add(path);
            return answers.getOrDefault(path, 0.0);
          },
          (hash, v) -> {
            stored.put(hash, v);
            update(c, hash, v);
          });
      List<IdleScheduler.Outcome> outs = new ArrayList<>();
      // Six passes over rows that can need work: three rows store a BPM or get skipped, after
      // which every pass must report NOTHING_TO_DO rather than retrying.
      for (int i = 0; i < 6; i++) outs.add(sc.runOnce(NEVER));
      check("detect called once per unanalysed row, paths built as before",
          detected.equals(List.of("D:\\k/one.zip", "D:/k/two.zip", "five.mp3")),
          detected.toString());
      check("detected BPMs stored, BPM 0 not stored",
          stored.equals(Map.of("h1", 120.0, "h5", 95.5)), stored.toString());
      check("undetectable and filename-less rows skipped for the session",
          sc.skippedThisSession("h2") && sc.skippedThisSession("h4")
              && !sc.skippedThisSession("h1"), null);
      check("row with a BPM never touched",
          !detected.contains("D:\\k/three.zip"), null);
      check("outcomes: worked x3, then nothing to do",
          outs.equals(java.util.List.of(IdleScheduler.Outcome.WORKED,
              IdleScheduler.Outcome.WORKED, IdleScheduler.Outcome.WORKED,
              IdleScheduler.Outcome.NOTHING_TO_DO,
              IdleScheduler.Outcome.NOTHING_TO_DO,
              IdleScheduler.Outcome.NOTHING_TO_DO)), outs.toString());

      // Fresh song appears later -> picked up, cancelled once -> yield
      // WITHOUT recording the song as permanently skipped.
      try (java.sql.Statement st = c.createStatement()) {
        st.execute("INSERT INTO mediadb VALUES ('h6','D:\\k','six.zip',0,0)");
      }
      java.util.concurrent.atomic.AtomicInteger calls =
          new java.util.concurrent.atomic.AtomicInteger();
      BpmIdleScanner cancelling = new BpmIdleScanner(() -> c,
          (path, cancel) -> {
            calls.incrementAndGet();
            // Throwing Cancelled here, rather than returning 0, is what lets the scanner tell a
            // cancel apart from an undetectable song.
            if (cancel.getAsBoolean()) throw new BpmDetector.Cancelled();
            return 128.0;
          },
          (hash, v) -> update(c, hash, v));
      // Remove the other rows so h6 is definitely next.
      try (java.sql.Statement st = c.createStatement()) {
        // Removes the earlier rows so h6 is definitely next; h3 already has a BPM and stays out of
        // the queue.
        st.execute("DELETE FROM mediadb WHERE HASH IN ('h2','h4')");
      }
      // Context asks to stop at once -> yields before touching anything heavy.
      IdleScheduler.Outcome o = cancelling.runOnce(() -> true);
      check("yield before heavy work: YIELDED without calling detect",
          o == IdleScheduler.Outcome.YIELDED && calls.get() == 0,
          o + " calls=" + calls.get());
      // Now cancel AFTER the first poll -> yields and does NOT skip.
      java.util.concurrent.atomic.AtomicInteger polls =
          new java.util.concurrent.atomic.AtomicInteger();
      // The first poll answers false and every later poll answers true, so the cancel lands after
      // the scanner has started the song rather than before.
      o = cancelling.runOnce(() -> polls.incrementAndGet() > 1);
      check("cancel mid-detect: YIELDED", o == IdleScheduler.Outcome.YIELDED,
          String.valueOf(o));
      check("cancelled song NOT skipped for the session",
          !cancelling.skippedThisSession("h6"), null);
      // And it is retried with a context that never cancels.
      o = cancelling.runOnce(NEVER);
      check("cancelled song retried and stored next time",
          o == IdleScheduler.Outcome.WORKED && bpmOf(c, "h6") == 128.0,
          "bpm=" + bpmOf(c, "h6"));
    }

    // --- 2. Real detection + cancellation on an actual audio file --------
    java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("qup-bpmcancel-");
    java.io.File wav = dir.resolve("clicks-120.wav").toFile();
    // A 120 BPM track gives a beat period of 44100 * 60 / 120 = 22050 samples, 30 seconds gives 60
    // clicks.
    writeClickTrack(wav, 120, 30);
    // Cancellable detection must produce identical numbers to the plain one.
    double plain = BpmDetector.detect(wav.getPath());
    double withNeverCancel = BpmDetector.detect(wav.getPath(), () -> false);
    check("real detector finds the click tempo", Math.abs(plain - 120) < 2.5,
        "bpm=" + plain);
    check("cancellable detect returns the identical number",
        Double.compare(plain, withNeverCancel) == 0,
        plain + " vs " + withNeverCancel);
    // Cancellation after a bounded number of polls must stop the decode.
    java.util.concurrent.atomic.AtomicInteger hops = new java.util.concurrent.atomic.AtomicInteger();
    boolean threw = false;
    try {
      // The 201st poll is the first to answer true, so a detector that polls once per step must
      // throw exactly there; hops == 201 shows it stopped at once and polled no further.
      BpmDetector.detect(wav.getPath(), () -> hops.incrementAndGet() > 200);
    } catch (BpmDetector.Cancelled c) {
      threw = true;
    }
    check("real detector stops mid-decode on cancel",
        threw && hops.get() == 201, "hops=" + hops.get());
    // The stream it opened must have been closed (file deletable at once).
    boolean deleted = wav.delete();
    check("the audio file is closed after a cancel (deletable at once)",
        deleted, null);
    java.nio.file.Files.deleteIfExists(dir);

    return new int[] {pass, fail};
  }

  private static void update(java.sql.Connection c, String hash, double v) {
    try (java.sql.PreparedStatement ps = c.prepareStatement(
        "UPDATE mediadb SET BPM = ? WHERE HASH = ?")) {
      ps.setDouble(1, v);
      ps.setString(2, hash);
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static double bpmOf(java.sql.Connection c, String hash)
      throws Exception {
    try (java.sql.PreparedStatement ps = c.prepareStatement(
        "SELECT BPM FROM mediadb WHERE HASH = ?")) {
      ps.setString(1, hash);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getDouble(1) : -1;
      }
    }
  }

  /** Writes a mono 44.1 kHz 16-bit click track at {@code bpm} for
   *  {@code seconds}. Clicks are short decaying blips at each beat. */
  private static void writeClickTrack(java.io.File f, int bpm, int seconds)
      throws Exception {
    // period is whole samples per beat; integer division truncates, so tempos that don't divide
    // 2646000 evenly drift slightly per beat.
    int rate = 44100, n = rate * seconds, period = rate * 60 / bpm;
    byte[] pcm = new byte[n * 2];
    for (int i = 0; i < n; i++) {
      int ph = i % period;
      // Each click is a 1 kHz sine decaying with a 300-sample time constant, cut off after 2000
      // samples (about 45 ms), well under any beat period here.
      double v = ph < 2000 ? Math.sin(ph * 2 * Math.PI * 1000.0 / rate)
          * Math.exp(-ph / 300.0) * 0.8 : 0;
      short sv = (short) (v * 32767);
      // Little-endian 16-bit: low byte first, matching the bigEndian=false format below.
      pcm[2 * i] = (byte) sv;
      pcm[2 * i + 1] = (byte) (sv >> 8);
    }
    javax.sound.sampled.AudioFormat fmt =
        new javax.sound.sampled.AudioFormat(rate, 16, 1, true, false);
    try (javax.sound.sampled.AudioInputStream in =
        new javax.sound.sampled.AudioInputStream(
            new java.io.ByteArrayInputStream(pcm), fmt, n)) {
      javax.sound.sampled.AudioSystem.write(in,
          javax.sound.sampled.AudioFileFormat.Type.WAVE, f);
    }
  }

}
