package DrabeRel.Audio;

import DrabeRel.Main;

public final class BpmStore {

  /**
   * Volatile so a connection set by one thread is seen by scanner threads without further locking.
   */
  private volatile static java.sql.Connection override = null;

  private BpmStore() {
  }

  /** Point BpmStore at a connection directly (alternate entry points / tests). */
  public static void setConnectionForTest(final java.sql.Connection c) {
    override = c;
  }

  /**
   * The override wins over the app's database; returns null when neither is available, and every
   * caller treats null as unknown.
   */
  private static java.sql.Connection conn() {
    java.sql.Connection o = override;
    if (o != null) return o;
    if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return null;
    try {
      return Main.fp.dbm.mdb.getConnection();
    } catch (Throwable t) {
      return null;
    }
  }

  /** Get the stored BPM for a track file path.
   *  Matches by filename and verifies the folder portion so same-named files elsewhere
   *  are not misattributed; returns 0.0 when the track is unknown or has no BPM.
   *  <p>The filepath comparison is normalised: the engine path may use forward
   *  slashes while the stored FILEPATH may use back-slashes.</p> */
  public static double getBpmByPath(final String path) {
    double[] p = gridByPath(path);
    return p == null ? 0.0 : p[0];
  }

  /** Get the stored beat-grid offset (seconds for beat index 0) for a track
   *  file path, matched exactly like {@link #getBpmByPath}. Returns {@code -1}
   *  when the track is unknown. */
  public static double getGridOffsetByPath(final String path) {
    double[] p = gridByPath(path);
    return p == null ? -1 : p[1];
  }

  /** Resolve a track file path to its stored [BPM, gridOffset] pair, matched by
   *  filename and verified by folder exactly as {@link #getBpmByPath} documents.
   *  Returns {@code null} when the track is unknown. */
  public static double[] gridByPath(final String path) {
    double[] a = analysisByPath(path);
    // Copies only the first two fields, dropping the manual flag.
    return a == null ? null : new double[] {a[0], a[1]};
  }

  /** Full analysis state for a track path: {@code {bpm, gridOffset, bpmManual}}
   *  where {@code bpmManual} is 1.0 when the BPM was hand-set (protected from
   *  auto-writes) and 0.0 otherwise. Same lookup contract as
   *  {@link #gridByPath}. */
  public static double[] analysisByPath(final String path) {
    final java.sql.Connection c = conn();
    if (c == null || path == null || path.trim().isEmpty()) return null;
    // Normalise separators so Unix-style engine paths match Windows-style
    // stored paths (and vice versa); compare both filename and folder in the
    // same separator space.
    String p = path.replace('/', '\\');
    int sep = p.lastIndexOf('\\');
    // A path without a separator has an empty folder, which only matches a stored FILEPATH that is
    // empty or only separators.
    String dir = sep >= 0 ? p.substring(0, sep) : "";
    String name = sep >= 0 ? p.substring(sep + 1) : p;
    try (java.sql.PreparedStatement ps = c.prepareStatement(
        "SELECT BPM, GRID_OFFSET, FILEPATH, BPM_MANUAL FROM mediadb WHERE FILENAME = ?")) {
      ps.setString(1, name);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String d = rs.getString(3);
          // Rows with a NULL folder never match a path lookup, even when the filename is equal.
          if (d == null) continue;
          d = d.replace('/', '\\');
          while (d.endsWith("\\")) d = d.substring(0, d.length() - 1);
          if (d.equalsIgnoreCase(dir)) {
            // First matching row wins when several rows share filename and folder.
            return new double[] {rs.getDouble(1), rs.getDouble(2), rs.getInt(4)};
          }
        }
      }
    } catch (Throwable t) {
      // missing column / connection issue -> caller treats as "unknown"
    }
    return null;
  }

  /** Resolve a file path to the registry HASH, matching exactly like
   *  {@link #getBpmByPath} (filename + normalised folder). Returns {@code null}
   *  when the track isn't in the registry. */
  public static String hashByPath(final String path) {
    final java.sql.Connection c = conn();
    if (c == null || path == null || path.trim().isEmpty()) return null;
    // Same filename-plus-folder matching as analysisByPath; keep the two in step or hashes and
    // BPMs could resolve to different rows.
    String p = path.replace('/', '\\');
    int sep = p.lastIndexOf('\\');
    String dir = sep >= 0 ? p.substring(0, sep) : "";
    String name = sep >= 0 ? p.substring(sep + 1) : p;
    try (java.sql.PreparedStatement ps = c.prepareStatement(
        "SELECT HASH, FILEPATH FROM mediadb WHERE FILENAME = ?")) {
      ps.setString(1, name);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String d = rs.getString(2);
          if (d == null) continue;
          d = d.replace('/', '\\');
          while (d.endsWith("\\")) d = d.substring(0, d.length() - 1);
          if (d.equalsIgnoreCase(dir)) return rs.getString(1);
        }
      }
    } catch (Throwable t) {
      // unknown
    }
    return null;
  }

  /** 0.0 means "unknown / must detect". */
  public static double getBpm(final String hash) {
    final java.sql.Connection c = conn();
    if (c == null || hash == null) return 0.0;
    try (java.sql.PreparedStatement ps = c.prepareStatement(
        "SELECT BPM FROM mediadb WHERE HASH = ?")) {
      ps.setString(1, hash);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        if (rs.next()) return rs.getDouble(1);
      }
    } catch (Throwable t) {
      // missing column / connection issue -> treat as unknown
    }
    return 0.0;
  }

  /** True when this track's BPM was set by hand ({@code bpmManual}); auto-analysis
   *  must leave such a track's numbers untouched. */
  public static boolean isManual(final String hash) {
    final java.sql.Connection c = conn();
    if (c == null || hash == null) return false;
    try (java.sql.PreparedStatement ps = c.prepareStatement(
        "SELECT BPM_MANUAL FROM mediadb WHERE HASH = ?")) {
      ps.setString(1, hash);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        if (rs.next()) return rs.getInt(1) != 0;
      }
    } catch (Throwable t) {
      // column missing (older db) or connection issue -> treat as not manual
    }
    return false;
  }

  /** Auto-set a track's BPM; never overwrites a hand-entered BPM and ignores
   *  non-positive values. */
  public static void setBpmAuto(final String hash, final double bpm) {
    final java.sql.Connection c = conn();
    // Zero and negative values are dropped, so 0.0 keeps meaning "must detect" in the table.
    if (c == null || hash == null || bpm <= 0.0) return;
    try (java.sql.PreparedStatement ps = c.prepareStatement(
        "UPDATE mediadb SET BPM = ? WHERE HASH = ? AND BPM_MANUAL = 0")) {
      ps.setDouble(1, bpm);
      ps.setString(2, hash);
      ps.executeUpdate();
    } catch (Throwable t) {
      // ignore
    }
  }

  /** Store a hand-entered BPM: sets the value AND flags {@code bpmManual} so
   *  auto-writes leave it alone. */
  public static void setBpmManual(final String hash, final double bpm) {
    final java.sql.Connection c = conn();
    // Manual BPMs also reject non-positive values, so a hand entry cannot clear a BPM to 0.
    if (c == null || hash == null || bpm <= 0.0) return;
    try (java.sql.PreparedStatement ps = c.prepareStatement(
        "UPDATE mediadb SET BPM = ?, BPM_MANUAL = 1 WHERE HASH = ?")) {
      ps.setDouble(1, bpm);
      ps.setString(2, hash);
      ps.executeUpdate();
    } catch (Throwable t) {
      // ignore
    }
  }

  /** Beat-grid offset for a registered track, or -1 when unknown. */
  public static double getGridOffset(final String hash) {
    final java.sql.Connection c = conn();
    if (c == null || hash == null) return -1;
    try (java.sql.PreparedStatement ps = c.prepareStatement(
        "SELECT GRID_OFFSET FROM mediadb WHERE HASH = ?")) {
      ps.setString(1, hash);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        if (rs.next()) return rs.getDouble(1);
      }
    } catch (Throwable t) {
      // missing column / connection issue -> treat as unknown
    }
    return -1;
  }

  /** Persist a computed beat grid for a registered track: writes GRID_OFFSET,
   *  and the BPM only when the track was never hand-tuned. Returns true when
   *  a row matched. */
  public static boolean setGridAuto(final String hash, final double bpm,
      final double gridOffset) {
    final java.sql.Connection c = conn();
    if (c == null || hash == null || bpm <= 0.0 || gridOffset < 0.0) return false;
    try (java.sql.PreparedStatement ps = c.prepareStatement(
        "UPDATE mediadb SET BPM = CASE WHEN BPM_MANUAL = 0 THEN ? ELSE BPM END,"
            + " GRID_OFFSET = ? WHERE HASH = ?")) {
      ps.setDouble(1, bpm);
      ps.setDouble(2, gridOffset);
      ps.setString(3, hash);
      // False means no row had this hash, or the update failed.
      return ps.executeUpdate() > 0;
    } catch (Throwable t) {
      System.err.println("[BpmStore] setGridAuto failed for hash " + hash + " -- " + t);
      return false;
    }
  }

  public static final double NO_GRID = -1;

}
