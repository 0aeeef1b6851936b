package DrabeRel.Database;

import DrabeRel.Utils.Hash;

import com.cyvatix.plugin.SongSource;
import com.cyvatix.plugin.SourceSong;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The catalog of source-backed songs — the basic data the plugin API supplies,
 * stored locally in an SQLite file.
 *
 * <h2>Hashes</h2>
 * A source song's hash is {@code SHA1("scheme:source-id")} — deterministic, so the same
 * track id under two different schemes never collides, and it is computable without the
 * audio.
 *
 * <h2>Syncing is a diff</h2>
 * Each row stores a signature over its inventory fields; a sync writes only rows whose
 * signature changed (or that come back after removal), inserts new ones and
 * soft-removes ({@code REMOVED=1}, kept for history) rows the source no longer lists.
 * Re-enumerating with no source changes writes nothing.
 *
 * <h2>Claims</h2>
 * Every scheme is claimed by the plugin that first wrote it
 * ({@code songsource.PLUGIN_ID}); a claimed scheme refuses other plugins.
 * All use of the connection is under the instance lock.
 */
public final class SourceSongStore
{
  /** One logical catalog row. */
  public static final class Row
  {
    public final String scheme, sourceId, hash, title, artist, styles, languages,
                        displayName;
    public final int  year, lengthSeconds;
    public final boolean duo, explicit, removed;

    Row(String scheme, String sourceId, String hash, String title, String artist,
            int year, int lengthSeconds, boolean duo, boolean explicit, String styles,
            String languages, boolean removed, String displayName)
    {
      this.scheme = scheme;
      this.sourceId = sourceId;
      this.hash = hash;
      this.title = title;
      this.artist = artist;
      this.year = year;
      this.lengthSeconds = lengthSeconds;
      this.duo = duo;
      this.explicit = explicit;
      this.styles = styles;
      this.languages = languages;
      this.removed = removed;
      this.displayName = displayName;
    }
    /** {@code scheme:source-id} — the stable external identity. */
    public String uri() { return scheme + ":" + sourceId; }
  }

  /** Rows written per batch before an intermediate commit during a sync. */
  private static final int CHUNK = 5000;

  private static final String DDL_SOURCE
      = "create table if not exists songsource ("
      + " SCHEME        TEXT PRIMARY KEY,"
      + " PLUGIN_ID     TEXT NOT NULL,"
      + " DISPLAY_NAME  TEXT,"
      + " LAST_SYNC     INTEGER DEFAULT 0,"
      + " TOTAL         INTEGER DEFAULT 0)";

  private static final String DDL_SONG
      = "create table if not exists sourcesong ("
      + " ID             INTEGER PRIMARY KEY AUTOINCREMENT,"
      + " SCHEME         TEXT NOT NULL,"
      + " SOURCE_ID      TEXT NOT NULL,"
      + " HASH           VARCHAR(40) NOT NULL UNIQUE,"
      + " TITLE          TEXT,"
      + " ARTIST         TEXT,"
      + " SONGYEAR       INTEGER DEFAULT 0,"
      + " SONGLENGTH     INTEGER DEFAULT 0,"
      + " DUO            SMALLINT DEFAULT 0,"
      + " EXPLICIT       SMALLINT DEFAULT 0,"
      + " STYLES         TEXT,"
      + " LANGUAGES      TEXT,"
      + " SRC_DATE_ADDED TEXT,"
      + " EXTRA          TEXT,"
      + " SIG            TEXT,"
      + " FIRST_SEEN     INTEGER,"
      + " LAST_SEEN      INTEGER,"
      + " REMOVED        SMALLINT DEFAULT 0,"
      + " UNIQUE (SCHEME, SOURCE_ID))";

  private final File       dbFile;
  private       Connection conn;

  public SourceSongStore(File dbFile) { this.dbFile = dbFile; }

  // -------------------------------------------------- connection --------------

  private synchronized Connection conn() throws SQLException
  {
    // The connection is reopened lazily after close(). The tables are created on every open, so a
    // new file gets its schema.
    if (conn == null || conn.isClosed())
    {
      conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
      try (Statement st = conn.createStatement())
      {
        // The busy timeout makes SQLite wait up to 5 s for a lock before failing. WAL lets readers
        // from other connections proceed during a sync.
        st.execute("PRAGMA busy_timeout=5000");
        st.execute("PRAGMA journal_mode=WAL");
        st.execute(DDL_SOURCE);
        st.execute(DDL_SONG);
      }
      conn.setAutoCommit(true);
    }
    return conn;
  }

  public synchronized void close()
  {
    if (conn != null)
    {
      try { conn.close(); } catch (SQLException ignore) {}
      conn = null;
    }
  }

  // -------------------------------------------------- claims ------------------

  /**
   * Claims {@code scheme} for {@code pluginId}, or verifies an existing claim belongs
   * to it and refreshes the display name. A claim held by another plugin is rejected
   * before any row is touched.
   */
  public synchronized void claim(String scheme, String pluginId, String displayName)
          throws SQLException
  {
    Connection c = conn();
    String owner = null;
    try (PreparedStatement ps = c.prepareStatement(
            "select PLUGIN_ID from songsource where SCHEME=?"))
    {
      ps.setString(1, scheme);
      try (ResultSet rs = ps.executeQuery())
      {
        if (rs.next()) owner = rs.getString(1);
      }
    }
    // The claim check runs before any write, so a foreign plugin never modifies the songsource
    // row. The check and the insert are not one transaction, so separate connections could both
    // see no owner. Within this instance, the lock serialises them.
    if (owner != null && !owner.equals(pluginId))
    {
      throw new IllegalStateException("song source '" + scheme + "' belongs to plugin "
              + owner);
    }
    if (owner == null)
    {
      try (PreparedStatement ps = c.prepareStatement(
              "insert into songsource (SCHEME, PLUGIN_ID, DISPLAY_NAME) values (?,?,?)"))
      {
        ps.setString(1, scheme);
        ps.setString(2, pluginId);
        ps.setString(3, displayName);
        ps.executeUpdate();
      }
    }
    else
    {
      try (PreparedStatement ps = c.prepareStatement(
              "update songsource set DISPLAY_NAME=? where SCHEME=?"))
      {
        ps.setString(1, displayName);
        ps.setString(2, scheme);
        ps.executeUpdate();
      }
    }
  }

  // -------------------------------------------------- the diff ----------------

  /**
   * Applies one full enumeration under {@code scheme} (already {@link #claim}ed):
   * upserts changed rows, soft-removes rows the source no longer lists, adds new ones.
   *
   * @param firstImportGate consulted only when the scheme has no rows yet and the
   *        enumeration is not empty; it must return whether a verified database
   *        backup exists, otherwise the sync is refused. {@code null} skips the check.
   * @return the counts, the active total and the elapsed time in ms (the gate's own
   *         time excluded).
   */
  public synchronized SongSource.SyncResult sync(String scheme,
          Collection<SourceSong> songs, BooleanSupplier firstImportGate)
          throws SQLException
  {
    long t0 = System.nanoTime();
    Connection c = conn();

    // Entries are keyed by the trimmed source id, so a duplicate id keeps the last song listed.
    // Null songs and blank ids are dropped. LinkedHashMap keeps the writes in enumeration order.
    Map<String, SourceSong> incoming = new LinkedHashMap<>();
    for (SourceSong s : songs)
    {
      if (s != null && s.getSourceId() != null && !s.getSourceId().trim().isEmpty())
        incoming.put(s.getSourceId().trim(), s);
    }

    /* Current state of the scheme: sourceId → {signature, removed}. */
    Map<String, String>  sigs    = new HashMap<>();
    Map<String, Boolean> removedNow = new HashMap<>();
    try (PreparedStatement ps = c.prepareStatement(
            "select SOURCE_ID, SIG, REMOVED from sourcesong where SCHEME=?"))
    {
      ps.setString(1, scheme);
      try (ResultSet rs = ps.executeQuery())
      {
        while (rs.next())
        {
          sigs.put(rs.getString(1), rs.getString(2));
          removedNow.put(rs.getString(1), rs.getInt(3) != 0);
        }
      }
    }
    /* The first import into a scheme requires a verified backup. */
    if (sigs.isEmpty() && !incoming.isEmpty() && firstImportGate != null)
    {
      long g0 = System.nanoTime();
      boolean backedUp = firstImportGate.getAsBoolean();
      /* The gate's own time is not counted as sync time. */
      t0 += System.nanoTime() - g0;
      if (!backedUp)
        throw new IllegalStateException("no verified database backup, so the first"
                + " import of '" + scheme + "' was not started");
    }

    // One timestamp is shared by every row written in this sync, so FIRST_SEEN and LAST_SEEN are
    // equal for rows added together.
    long now = System.currentTimeMillis();
    int added = 0, updated = 0, removed = 0, restored = 0;

    String ins = "insert into sourcesong (SCHEME, SOURCE_ID, HASH, TITLE, ARTIST,"
               + " SONGYEAR, SONGLENGTH, DUO, EXPLICIT, STYLES, LANGUAGES,"
               + " SRC_DATE_ADDED, EXTRA, SIG, FIRST_SEEN, LAST_SEEN, REMOVED)"
               + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)";
    String upd = "update sourcesong set TITLE=?, ARTIST=?, SONGYEAR=?,"
               + " SONGLENGTH=coalesce(nullif(?,0), SONGLENGTH),"
               + " DUO=?, EXPLICIT=?,"
               + " STYLES=?, LANGUAGES=?, SRC_DATE_ADDED=?, EXTRA=?, SIG=?,"
               + " LAST_SEEN=?, REMOVED=0 where SCHEME=? and SOURCE_ID=?";
    String rem = "update sourcesong set REMOVED=1 where SCHEME=? and SOURCE_ID=?";

    c.setAutoCommit(false);
    try (PreparedStatement psIns = c.prepareStatement(ins);
         PreparedStatement psUpd = c.prepareStatement(upd);
         PreparedStatement psRem = c.prepareStatement(rem))
    {
      int inChunk = 0;
      for (SourceSong s : incoming.values())
      {
        String id  = s.getSourceId().trim();
        String sig = signature(s);
        String old = sigs.get(id);

        // The check is presence in the scheme's rows, not the signature, so a row whose stored SIG
        // is null still takes the update branch rather than causing a duplicate insert. That
        // insert would be rejected by UNIQUE (SCHEME, SOURCE_ID).
        if (!sigs.containsKey(id))
        {
          psIns.setString(1, scheme);
          psIns.setString(2, id);
          psIns.setString(3, hashFor(scheme, id));
          // Content occupies parameters 4 to 14 here, and 1 to 11 in the update. The indices
          // hard-coded after each call depend on bindContent binding exactly 11 values.
          bindContent(psIns, 4, s, sig);
          psIns.setLong(15, now);   // FIRST_SEEN
          psIns.setLong(16, now);   // LAST_SEEN
          psIns.addBatch();
          added++;
        }
        else if (!sig.equals(old) || Boolean.TRUE.equals(removedNow.get(id)))
        {
          bindContent(psUpd, 1, s, sig);
          psUpd.setLong(12, now);
          psUpd.setString(13, scheme);
          psUpd.setString(14, id);
          psUpd.addBatch();
          if (Boolean.TRUE.equals(removedNow.get(id))) restored++; else updated++;
        }
        else
        {
          /* UNCHANGED → no write at all. THIS is the incremental property. */
          continue;
        }

        // Committing every 5000 writes bounds the size of one transaction. A failure after an
        // intermediate commit rolls back only the current chunk, so a sync can be left partly
        // applied. Running the same enumeration again finishes it, because rows already written
        // now match their signature.
        if (++inChunk >= CHUNK) { psIns.executeBatch(); psUpd.executeBatch();
                                  c.commit(); inChunk = 0; }
      }
      // This loop runs after the incoming loop and only over rows already stored, so rows inserted
      // in this sync are never removed by it. Rows that are already removed are skipped, so
      // removal is not counted twice.
      for (Map.Entry<String, Boolean> e : removedNow.entrySet())
      {
        if (!e.getValue() && !incoming.containsKey(e.getKey()))
        {
          psRem.setString(1, scheme);
          psRem.setString(2, e.getKey());
          psRem.addBatch();
          removed++;
          // This flush also runs psIns and psUpd, because batches left over from the incoming loop
          // must reach the database before the commit.
          if (++inChunk >= CHUNK) { psIns.executeBatch(); psUpd.executeBatch();
                                    psRem.executeBatch(); c.commit(); inChunk = 0; }
        }
      }
      // The final flush covers whatever is left below CHUNK. With nothing changed, all three
      // batches are empty and the commit writes nothing.
      psIns.executeBatch(); psUpd.executeBatch(); psRem.executeBatch();
      c.commit();
    }
    catch (SQLException e)
    {
      // The rollback only undoes the chunk that is still open. The finally block turns auto-commit
      // back on, so later single statements persist on their own.
      try { c.rollback(); } catch (SQLException ignore) {}
      throw e;
    }
    finally { c.setAutoCommit(true); }

    // Counting after the commit means TOTAL reflects what is actually stored, including rows that
    // were unchanged and so never written in this sync.
    int total = countActive(c, scheme);
    try (PreparedStatement ps = c.prepareStatement(
            "update songsource set LAST_SYNC=?, TOTAL=? where SCHEME=?"))
    {
      ps.setLong(1, System.currentTimeMillis());
      ps.setInt(2, total);
      ps.setString(3, scheme);
      ps.executeUpdate();
    }
    return new SongSource.SyncResult(added, updated, removed, restored, total,
            (System.nanoTime() - t0) / 1_000_000L);
  }

  /** Binds the inventory columns TITLE → SIG starting at parameter {@code i}. */
  private static void bindContent(PreparedStatement ps, int i, SourceSong s,
          String sig) throws SQLException
  {
    ps.setString(i,     nz(s.getTitle()));
    ps.setString(i + 1, nz(s.getArtist()));
    ps.setInt   (i + 2, s.getYear());
    ps.setInt   (i + 3, s.getLengthSeconds());
    ps.setInt   (i + 4, s.isDuo()      ? 1 : 0);
    ps.setInt   (i + 5, s.isExplicit() ? 1 : 0);
    ps.setString(i + 6, joinList(s.getStyles()));
    ps.setString(i + 7, joinList(s.getLanguages()));
    // Unlike the signature text, the date added is stored as given here, so null stays null in the
    // column.
    ps.setString(i + 8, s.getDateAdded());
    ps.setString(i + 9, encodeExtra(s.getExtra()));
    ps.setString(i + 10, sig);
  }

  /** The change-detection signature: the first 12 bytes of a SHA-256 over every
   *  content field, as hex. Any content change forces a refresh, and an identical
   *  re-enumeration costs zero writes. */
  static String signature(SourceSong s)
  {
    try
    {
      byte[] d = MessageDigest.getInstance("SHA-256")
              .digest(signatureText(s).getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder(24);
      // 12 bytes give 24 hex characters, which matches the StringBuilder capacity. Changing the
      // length alters every signature and forces a one-time rewrite of every row.
      for (int i = 0; i < 12; i++) hex.append(String.format("%02x", d[i]));
      return hex.toString();
    }
    catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); } // cannot happen
  }

  private static String signatureText(SourceSong s)
  {
    // The unit separator keeps field boundaries distinct, so moving text between title and artist
    // changes the signature. Null and empty fields sign the same, because of nz.
    return nz(s.getTitle()) + '\u001f' + nz(s.getArtist()) + '\u001f' + s.getYear()
            + '\u001f' + s.getLengthSeconds() + '\u001f' + (s.isDuo() ? 1 : 0)
            + '\u001f' + (s.isExplicit() ? 1 : 0) + '\u001f' + joinList(s.getStyles())
            + '\u001f' + joinList(s.getLanguages()) + '\u001f' + nz(s.getDateAdded())
            + '\u001f' + encodeExtra(s.getExtra());
  }

  // -------------------------------------------------- reads -------------------

  /** Active (not removed) song count for {@code scheme}. */
  public synchronized int count(String scheme) throws SQLException
  { return countActive(conn(), scheme); }

  private static int countActive(Connection c, String scheme) throws SQLException
  {
    try (PreparedStatement ps = c.prepareStatement(
            "select count(*) from sourcesong where SCHEME=? and REMOVED=0"))
    {
      ps.setString(1, scheme);
      try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
    }
  }

  /** {@code LAST_SYNC} (ms epoch) for {@code scheme}, 0 if never synced. */
  public synchronized long lastSync(String scheme) throws SQLException
  {
    try (PreparedStatement ps = conn().prepareStatement(
            "select LAST_SYNC from songsource where SCHEME=?"))
    {
      ps.setString(1, scheme);
      try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : 0L; }
    }
  }

  /** Every live (not removed) song. */
  public synchronized List<Row> listActive() throws SQLException
  { return query(" where s.REMOVED=0"); }

  /**
   * Overwrites the stored length of the song with {@code hash} with a measured one.
   *
   * @return whether a value changed
   */
  public synchronized boolean recordLength(String hash, int seconds) throws SQLException
  {
    // Non-positive lengths are ignored, so a failed measurement never overwrites a stored length.
    if (seconds <= 0) return false;
    Connection c = conn();
    try (PreparedStatement ps = c.prepareStatement(
            "update sourcesong set SONGLENGTH=? where HASH=? and SONGLENGTH<>?"))
    {
      ps.setInt(1, seconds);
      ps.setString(2, hash);
      ps.setInt(3, seconds);
      int n = ps.executeUpdate();
      /* Under auto-commit the statement persists itself; otherwise commit explicitly. */
      if (!c.getAutoCommit()) c.commit();
      return n > 0;
    }
  }

  public synchronized Row findByHash(String hash) throws SQLException
  {
    List<Row> r = query(" where s.HASH=?", hash);
    return r.isEmpty() ? null : r.get(0);
  }

  /** Live songs of {@code scheme} whose TITLE or ARTIST contains every word of
   *  {@code q}, case-insensitively; songs whose title matches the first word come
   *  first, then by title and artist, at most {@code limit} rows. */
  public synchronized List<Row> search(String scheme, String q, int limit)
          throws SQLException
  {
    List<String> words = new ArrayList<>();
    // For example, "  Love   Song " becomes the words love and song. Each word must then appear in
    // either the title or the artist.
    if (q != null) for (String w : q.trim().toLowerCase().split("\\s+"))
                     if (!w.isEmpty()) words.add(w);
    if (words.isEmpty() || limit <= 0) return new ArrayList<>();
    StringBuilder where = new StringBuilder(" where s.SCHEME=? and s.REMOVED=0");
    List<Object> args = new ArrayList<>();
    args.add(scheme);
    for (String w : words)
    {
      where.append(" and (lower(s.TITLE) like ? escape '\\'"
              + " or lower(s.ARTIST) like ? escape '\\')");
      String like = "%" + likeEscape(w) + "%";
      args.add(like);
      args.add(like);
    }
    where.append(" order by case when lower(s.TITLE) like ? escape '\\'"
            + " then 0 else 1 end, s.TITLE, s.ARTIST limit ?");
    args.add("%" + likeEscape(words.get(0)) + "%");
    args.add(limit);
    return query(where.toString(), args.toArray());
  }

  /** Escapes LIKE's own wildcards so a search for {@code 50%_mix_} means the literal
   *  string. The backslash goes first — it is the escape character. */
  private static String likeEscape(String w)
  {
    // For example, 50%_mix_ becomes 50\%\_mix\_. Escaping the backslash later would double the
    // backslashes just added.
    return w.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
  }

  private List<Row> query(String where, Object... args) throws SQLException
  {
    String sql = "select s.SCHEME, s.SOURCE_ID, s.HASH, s.TITLE, s.ARTIST,"
               + " s.SONGYEAR, s.SONGLENGTH, s.DUO, s.EXPLICIT, s.STYLES, s.LANGUAGES,"
               + " s.REMOVED, coalesce(o.DISPLAY_NAME, s.SCHEME)"
               + " from sourcesong s left join songsource o on o.SCHEME = s.SCHEME"
               + where;
    List<Row> out = new ArrayList<>();
    try (PreparedStatement ps = conn().prepareStatement(sql))
    {
      for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
      try (ResultSet rs = ps.executeQuery())
      {
        while (rs.next())
          out.add(new Row(rs.getString(1), rs.getString(2), rs.getString(3),
                          rs.getString(4), rs.getString(5), rs.getInt(6), rs.getInt(7),
                          rs.getInt(8) != 0, rs.getInt(9) != 0, rs.getString(10),
                          rs.getString(11), rs.getInt(12) != 0, rs.getString(13)));
      }
    }
    return out;
  }

  /** The catalog hash for a source song: {@code Hash.SHA1("scheme:sourceId")}. */
  public static String hashFor(String scheme, String sourceId)
  {
    try { return Hash.SHA1(scheme + ":" + sourceId); }
    catch (Exception e) { throw new IllegalStateException("hash unavailable", e); }
  }

  /** A scheme must be a lowercase slug: it lands in every external URI
   *  ({@code scheme:id}). */
  public static boolean validScheme(String scheme)
  { return scheme != null && scheme.matches("[a-z][a-z0-9-]{1,23}"); }

  /** Every claimed scheme. */
  public synchronized Set<String> schemes() throws SQLException
  {
    Set<String> out = new HashSet<>();
    try (Statement st = conn().createStatement();
         ResultSet rs = st.executeQuery("select SCHEME from songsource"))
    {
      while (rs.next()) out.add(rs.getString(1));
    }
    return out;
  }

  // -------------------------------------------------- serialization helpers ---

  private static String nz(String s) { return s == null ? "" : s; }

  /** List → "A,B,C" (commas inside items become spaces; blank items are skipped). */
  static String joinList(List<String> items)
  {
    StringBuilder b = new StringBuilder();
    for (String s : items)
    {
      if (s == null) continue;
      // For example, [" Rock ", "Pop,Punk", null, " "] becomes "Rock,Pop Punk". An item's comma
      // would otherwise split it in two.
      String t = s.replace(',', ' ').trim();
      if (t.isEmpty()) continue;
      if (b.length() > 0) b.append(',');
      b.append(t);
    }
    return b.toString();
  }

  /** Map → "k=v&k=v" (percent-encoded, so any text survives the column). */
  static String encodeExtra(Map<String, String> extra)
  {
    // An empty map and a null map both encode to "", so they sign the same.
    if (extra == null || extra.isEmpty()) return "";
    StringBuilder b = new StringBuilder();
    for (Map.Entry<String, String> e : extra.entrySet())
    {
      if (b.length() > 0) b.append('&');
      b.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
    }
    return b.toString();
  }

  public static Map<String, String> decodeExtra(String s)
  {
    Map<String, String> m = new LinkedHashMap<>();
    if (s == null || s.isEmpty()) return m;
    // A pair without '=' is dropped. Encoded keys and values never contain a raw '&' or '=', so
    // splitting cannot cut inside one.
    for (String kv : s.split("&"))
    {
      int eq = kv.indexOf('=');
      if (eq >= 0) m.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
    }
    return m;
  }

  private static String enc(String s) { return URLEncoder.encode(nz(s), StandardCharsets.UTF_8); }

  private static String dec(String s)
  {
    try { return URLDecoder.decode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return s; }
  }
}
