/*
 * Keeps a table of singers on one JDBC connection. It creates the table, adds a later column when
 * missing, and inserts, updates, looks up and deletes singer rows. It also moves credit balances
 * and edits the five-slot favorites and history lists. verifyDatabase has to run first on a fresh
 * connection, because every other method assumes the table and its CLOUD_SINGER_ID column exist.
 * The lookups map a result row to a SingerDatabaseEntry with nearly identical column-to-field
 * code, and the two list editors read the current slots, change them in Java and write all five
 * back. Several writers push their change into the static pane sdp on success, and export and
 * import share one semicolon layout, so an exported file can be read back in.
 */
package DrabeRel.Database;

import DrabeRel.Main;
import DrabeRel.Utils.Msg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * A single instance wraps the Connection given to its constructor; no method here closes that
 * connection, only the statements and result sets each one creates.
 */
public class SingerDatabase {

    boolean debug = false;
    /**
     * Shared table view that addNewUser, updateExistingUser, updateBribeCredits,
     * addSongToFavorites, addSongToHistory, resetAllSingerPincodes and deleteExistingUser update
     * after a successful write. Being static, it is shared by every SingerDatabase instance, and
     * while it is null those methods throw NullPointerException on their success path.
     */
    public static SingerDatabasePane sdp;

    Connection conn = null;

    /**
     * Only the initial capacities of the lists built by getSingerFavorites and getSingerHistory;
     * the slot count itself is fixed by the five FAVORITESONG and LASTSONG columns, and the list
     * editors index slots 0 to 4 directly.
     */
    private static final int numberOfFavorites = 5;
    private static final int numberOfHistory = 5;

    /**
     * The table name is reached as SingerDatabase.dbName because a simple name would be an illegal
     * forward reference here; since dbName is a constant variable, its value is already in place
     * when this string is built. KARAOKENAMENOCASE holds a lowercased copy of KARAOKENAME for
     * case-insensitive lookups, and CLOUD_SINGER_ID is also added by the migration for tables
     * created without it.
     */
    private static final String createSingerDatabaseStatement
            = "create table " + SingerDatabase.dbName + " ("
            + "    ID          INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "    STATUS          VARCHAR(8), "
            + "    KARAOKENAME     VARCHAR(60), "
            + "    KARAOKENAMENOCASE  VARCHAR(60), "
            + "    REALFIRSTNAME       VARCHAR(60), "
            + "    REALLASTNAME       VARCHAR(60), "
            + "    IDCARD         VARCHAR(100), "
            + "    EMAIL         VARCHAR(60), "
            + "    CELLNUMBER         VARCHAR(15), "
            + "    PINCODE         VARCHAR(8), "
            + "    SINGERHASH     VARCHAR(40), "
            + "    CREDITCENTSBALANCE  INTEGER, "
            + "    SONGCREDITSCENTSTODATE    INTEGER, "
            + "    BRIBECREDITSCENTSTODATE    INTEGER, "
            + "    BRIBECREDITSCENTSTHISSESSION    INTEGER, "
            + "    SONGPURCHASECREDITSCENTSTODATE  INTEGER, "
            + "    INITDATE       TIMESTAMP, "
            + "    LASTCARDSCANDATE       TIMESTAMP, "
            + "    LASTSONGQUEUEDDATE       TIMESTAMP, "
            + "    USERNAMECHANGEDDATE       TIMESTAMP, "
            + "    LASTSONG1      VARCHAR(128), "
            + "    LASTSONG2      VARCHAR(128), "
            + "    LASTSONG3      VARCHAR(128), "
            + "    LASTSONG4      VARCHAR(128), "
            + "    LASTSONG5      VARCHAR(128), "
            + "    FAVORITESONG1      VARCHAR(128), "
            + "    FAVORITESONG2      VARCHAR(128), "
            + "    FAVORITESONG3      VARCHAR(128), "
            + "    FAVORITESONG4      VARCHAR(128), "
            + "    FAVORITESONG5      VARCHAR(128), "
            + "    CLOUD_SINGER_ID    INTEGER"
            + ")";

    /**
     * The same name is written literally as singerdb in the statements of
     * _addCloudSingerIdColumnIfMissing, updateSingerHash, setCloudSingerId and setStatusFromCloud,
     * so a rename has to change those strings too.
     */
    private static final String dbName = "singerdb";

    /**
     * Stores the connection only; the table is neither checked nor created until verifyDatabase is
     * called.
     */
    public SingerDatabase(Connection conn) {
        this.conn = conn;
    }

    Msg msg = new Msg();
    int databaseSize;
    int progress;
    int progressErrors;

    /**
     * Returns true when the table was found or created. A SELECT on a missing table throws, and
     * the catch then issues the CREATE; a CREATE that fails with an "already exists" message
     * counts as success, while any other failure is logged and leaves false. The column migration
     * runs after the statement is closed whatever the outcome, and a failure there is only logged.
     */
    public boolean verifyDatabase() {
        boolean dbExist = false;
        ResultSet rs = null;
        Statement st = null;
        try {
            try {
                st = conn.createStatement();
                // execute returns true when the statement yields a result set, which a SELECT on
                // an existing table does, so the else branch runs only if the driver reports no
                // result set.
                if (st.execute("SELECT * FROM " + dbName)) {
                    dbExist = true;
                } else {
                    st.execute(createSingerDatabaseStatement);
                    dbExist = true;
                }
            } catch (SQLException sqle) {
                if (true/*debug*/) {
                    System.out.println("verifyDatabase exception");
                    sqle.printStackTrace(System.err);
                }
                String msg = sqle.getMessage() != null ? sqle.getMessage().toLowerCase() : "";
                dbExist = false;
                // table missing: create it now
                try {
                    // Reuses the statement from the try above, so this path relies on
                    // createStatement having succeeded before the SELECT failed.
                    st.execute(createSingerDatabaseStatement);
                    dbExist = true;
                } catch (SQLException ex) {
                    // The text test ignores case; a null message is not treated as "already
                    // exists" and is logged at SEVERE.
                    if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("already exists")) {
                        dbExist = true;
                    } else {
                        Logger.getLogger(SingerDatabase.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                System.err.println("[WARN] Caught " + ex.getMessage());
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception ex) {
                System.err.println("[WARN] " + ex.getMessage());
            }
        }
        // additive column migration so existing databases upgrade in place
        _addCloudSingerIdColumnIfMissing();
        return dbExist;
    }

    /** Adds CLOUD_SINGER_ID to existing databases that pre-date the
     * column. Idempotent — no-op when the column is already present. */
    private void _addCloudSingerIdColumnIfMissing() {
        // Runs the ALTER on every call instead of inspecting the schema first: the first run adds
        // the column, and later runs fail with an error that the catch recognises by its message.
        // Any other failure is logged at WARNING and swallowed, so verifyDatabase still returns
        // its own result.
        try (Statement st = conn.createStatement()) {
            st.execute("ALTER TABLE singerdb ADD COLUMN CLOUD_SINGER_ID INTEGER");
        } catch (SQLException e) {
            // "duplicate column name" / "already exists" just means the
            // column's there already — not a failure.
            String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
            // Only these two message fragments mark the expected "column already there" case; a
            // null or unrelated message falls through to the warning.
            if (!m.contains("duplicate column") && !m.contains("already exists")) {
                java.util.logging.Logger.getLogger(SingerDatabase.class.getName())
                        .log(java.util.logging.Level.WARNING,
                             "cloud_singer_id migration failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Adds a new user record to the DB.
     *
     * @param singer SingerDatabaseEntry data to add to the database for the new user
     * @return true if operation was successful.
     */
    public boolean addNewUser(SingerDatabaseEntry singer) {
        Statement st = null;
        String dbst = null;
        boolean dbExist = true;

        // A row needs at least a karaoke name or an ID card; a null argument or an entry with
        // neither is rejected before any SQL runs, and the pane is not touched.
        if (singer == null || (singer.karaokeName == null && singer.idCard == null)) {
            return false;        // have to at minimum have a name or card associated
        }

        // Each missing date is set to the current time on the passed entry itself, so the caller
        // sees these values afterwards and the four timestamp bindings below never meet a null
        // Calendar.
        if (singer.lastCardScanDate == null) {
            singer.lastCardScanDate = Calendar.getInstance();
        }
        if (singer.usernameChangedDate == null) {
            singer.usernameChangedDate = Calendar.getInstance();
        }
        if (singer.lastSongQueuedDate == null) {
            singer.lastSongQueuedDate = Calendar.getInstance();
        }
        if (singer.initDate == null) {
            singer.initDate = Calendar.getInstance();
        }

        // Insert the record
        dbst = "insert into " + dbName + " "
                + "   (STATUS, "
                + "    KARAOKENAME, "
                + "    KARAOKENAMENOCASE, "
                + "   REALFIRSTNAME, "
                + "    REALLASTNAME, "
                + "    IDCARD, "
                + "    EMAIL, "
                + "    CELLNUMBER, "
                + "    PINCODE, "
                + "    SINGERHASH, "
                + "    CREDITCENTSBALANCE, "
                + "    SONGCREDITSCENTSTODATE, "
                + "    BRIBECREDITSCENTSTODATE, "
                + "    BRIBECREDITSCENTSTHISSESSION, "
                + "    INITDATE, "
                + "    LASTCARDSCANDATE, "
                + "    LASTSONGQUEUEDDATE, "
                + "    USERNAMECHANGEDDATE) "
                + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Only 18 columns are bound: ID is generated by the table, and
        // SONGPURCHASECREDITSCENTSTODATE, the ten song slots and CLOUD_SINGER_ID start as NULL.
        // The parameter indices must follow the column list above one for one.
        try (PreparedStatement psInsert = conn.prepareStatement(dbst)) {
            psInsert.setString(1, singer.status);
            psInsert.setString(2, singer.karaokeName);
            // The lowercased copy is what getUserByName searches, so a name stored as Bob is later
            // found by BOB or bob.
            psInsert.setString(3, singer.karaokeName != null ? singer.karaokeName.toLowerCase() : null);
            psInsert.setString(4, singer.realFirstName);
            psInsert.setString(5, singer.realLastName);
            psInsert.setString(6, singer.idCard);
            psInsert.setString(7, singer.email);
            psInsert.setString(8, singer.cellNumber);
            psInsert.setString(9, singer.pincode);
            psInsert.setString(10, singer.singerHash);
            psInsert.setInt(11, singer.creditBalance);
            psInsert.setInt(12, singer.songCreditsToDate);
            psInsert.setInt(13, singer.bribeCreditsToDate);
            psInsert.setInt(14, singer.bribeCreditsThisSession);
            // getTimeInMillis carries the full instant, down to milliseconds, into the TIMESTAMP
            // column.
            psInsert.setTimestamp(15, new java.sql.Timestamp(singer.initDate.getTimeInMillis()));
            psInsert.setTimestamp(16, new java.sql.Timestamp(singer.lastCardScanDate.getTimeInMillis()));
            psInsert.setTimestamp(17, new java.sql.Timestamp(singer.lastSongQueuedDate.getTimeInMillis()));
            psInsert.setTimestamp(18, new java.sql.Timestamp(singer.usernameChangedDate.getTimeInMillis()));

            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("addNewUser exception");
                sqle.printStackTrace(System.err);
            }
            dbExist = false;
            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    dbExist = false;
                }
            }
        }
        // The pane gets a new row only after the insert succeeded; on any SQLException both the
        // table and the pane stay unchanged and false is returned.
        if (dbExist) {
            sdp.addModelRow(singer);
        }
        return dbExist;
    }

    /**
     * Updates an existing user entry in the database
     *
     * @param singer entry of the user to update, matched by its singer hash
     * @return true if operation was successful.
     */
    public boolean updateExistingUser(SingerDatabaseEntry singer) {

        Statement st = null;
        String dbst = null;
        boolean dbExist = true;

        // Same guard as addNewUser: a null entry, or one with neither name nor card, returns false
        // without an update.
        if (singer == null || (singer.karaokeName == null && singer.idCard == null)) {
            return false;
        }

        // Update the record
        dbst = "update " + dbName + " "
                + "set     STATUS = ?, "
                + "    KARAOKENAME = ?, "
                + "    KARAOKENAMENOCASE = ?, "
                + "    REALFIRSTNAME = ?, "
                + "    REALLASTNAME = ?, "
                + "    IDCARD = ?, "
                + "    EMAIL = ?, "
                + "    CELLNUMBER = ?, "
                + "    PINCODE = ?, "
                + "    CREDITCENTSBALANCE = ?, "
                + "    SONGCREDITSCENTSTODATE = ?, "
                + "    SONGPURCHASECREDITSCENTSTODATE = ?, "
                + "    LASTSONGQUEUEDDATE = ? "
                + " where SINGERHASH= ?";

        // The row is found by SINGERHASH, so that field must still hold the stored hash;
        // updateSingerHash is the call that changes it. INITDATE, LASTCARDSCANDATE,
        // USERNAMECHANGEDDATE, the bribe columns and both song lists keep their stored values, and
        // lastSongQueuedDate must be non-null because its time is read unconditionally.
        try (PreparedStatement psInsert = conn.prepareStatement(dbst)) {
            psInsert.setString(1, singer.status);
            psInsert.setString(2, singer.karaokeName);
            psInsert.setString(3, singer.karaokeName != null ? singer.karaokeName.toLowerCase() : null);
            psInsert.setString(4, singer.realFirstName);
            psInsert.setString(5, singer.realLastName);
            psInsert.setString(6, singer.idCard);
            psInsert.setString(7, singer.email);
            psInsert.setString(8, singer.cellNumber);
            psInsert.setString(9, singer.pincode);

            psInsert.setInt(10, singer.creditBalance);
            psInsert.setInt(11, singer.songCreditsToDate);
            psInsert.setInt(12, singer.songPurchaseCreditsToDate);
            // getTime().getTime() yields the same milliseconds as the getTimeInMillis call used in
            // addNewUser.
            psInsert.setTimestamp(13, new java.sql.Timestamp(singer.lastSongQueuedDate.getTime().getTime()));

            psInsert.setString(14, singer.singerHash);
            // The count of changed rows is not read, so a hash matching no row still returns true
            // and still asks the pane to update that hash.
            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("updateExistingUser exception");
                sqle.printStackTrace(System.err);
            }
            dbExist = false;
            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    dbExist = false;
                }
            }
        }
        if (dbExist) {
            // The pane row located by the hash is replaced with this entry, which holds the
            // caller's values rather than a fresh read of the row.
            sdp.updateModelRow(singer, singer.singerHash);
        }
        return dbExist;
    }

    /**
     * Blanks PINCODE on every row in one statement, since the UPDATE has no WHERE clause, storing
     * an empty string rather than NULL. On success the pane is flagged and told to rebuild its
     * list, because no single changed entry exists to push row by row.
     */
    public boolean resetAllSingerPincodes() {
        Statement st = null;
        String dbst = null;
        boolean dbExist = true;

        // Clear the pincode of every record
        dbst = "update " + dbName + " "
                + "set     PINCODE = ? ";

        try (PreparedStatement psInsert = conn.prepareStatement(dbst)) {
            psInsert.setString(1, "");
            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("restPincodesException");
                sqle.printStackTrace(System.err);
            }
            dbExist = false;
            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    dbExist = false;
                }
            }
        }
        if (dbExist) {
            sdp.needUpdate = true;
            sdp.updateDatabaseUserList();
        }
        return dbExist;
    }

    /**
     * Deduct a song-purchase credit charge from a singer's
     * balance, atomically refusing to take the balance negative.
     *
     * The "WHERE ... AND CREDITCENTSBALANCE >= ?" guard means that of
     * several calls in a tight burst only those the balance can cover
     * succeed; the rest see 0 rows updated.
     *
     * @param singerHash SINGERHASH to charge against
     * @param cents amount to deduct (positive)
     * @return true when the UPDATE affected exactly 1 row (charge applied),
     *         false when no row matched the WHERE guard.
     */
    public boolean debitSongPurchase(String singerHash, int cents) {
        // A null hash or a non-positive amount returns false before any query, so the guarded
        // UPDATE below only ever lowers a balance.
        if (singerHash == null || cents <= 0) return false;
        // COALESCE is needed because addNewUser never sets SONGPURCHASECREDITSCENTSTODATE, leaving
        // NULL there, and NULL plus a number stays NULL. Example: balance 300 and cents 250 pass
        // the guard 300 >= 250, so the balance becomes 50 and the total grows by 250; a second
        // call for 250 finds 50 >= 250 false, changes no row and returns false.
        String dbst = "update " + dbName + " "
                + "set     CREDITCENTSBALANCE = CREDITCENTSBALANCE - ?, "
                + "    SONGPURCHASECREDITSCENTSTODATE = COALESCE(SONGPURCHASECREDITSCENTSTODATE, 0) + ? "
                + " where SINGERHASH = ? and CREDITCENTSBALANCE >= ?";
        try (PreparedStatement ps = conn.prepareStatement(dbst)) {
            ps.setInt(1, cents);
            ps.setInt(2, cents);
            ps.setString(3, singerHash);
            ps.setInt(4, cents);
            int n = ps.executeUpdate();
            // Exactly one changed row counts as success; the pane is not told about the new
            // balance here.
            return n == 1;
        } catch (SQLException sqle) {
            if (true) {
                System.out.println("debitSongPurchase exception");
                sqle.printStackTrace(System.err);
            }
            return false;
        }
    }

    /**
     * updates credit balance and bribe credit amounts for currently registered karaokenames
     * @param singerHash hash string
     * @param credits number of credits deducted from the balance and added to the bribe totals
     * @return true if update was successful
     */
    public boolean updateBribeCredits(String singerHash, int credits) {
        Statement st = null;
        String dbst = null;
        boolean dbExist = true;

        // The current totals are read first and the new values computed in Java from that read; a
        // hash with no row returns false before any write. Example: balance 500, bribe total 200,
        // session total 100 and credits 50 store 450, 250 and 150. Unlike debitSongPurchase, no
        // guard stops the balance going below zero: 600 credits on 500 store -100.
        SingerDatabaseEntry sdbe = getUserByHash(singerHash);
        if (sdbe == null) {
            return false;
        }

        // Update the record
        dbst = "update " + dbName + " "
                + "set     CREDITCENTSBALANCE = ?, "
                + "    BRIBECREDITSCENTSTODATE = ?, "
                + "    BRIBECREDITSCENTSTHISSESSION= ? "
                + " where SINGERHASH= ?";

        try (PreparedStatement psInsert = conn.prepareStatement(dbst)) {
            psInsert.setInt(1, (sdbe.creditBalance - credits));
            // The compound assignments also write the new bribe totals back into sdbe, so the
            // entry later handed to the pane shows them.
            psInsert.setInt(2, (sdbe.bribeCreditsToDate += credits));
            psInsert.setInt(3, (sdbe.bribeCreditsThisSession += credits));

            psInsert.setString(4, singerHash);
            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("updateExistingUser exception");
                sqle.printStackTrace(System.err);
            }
            dbExist = false;
            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    dbExist = false;
                }
            }
        }
        if (dbExist) {
            sdp.updateModelRow(sdbe, sdbe.singerHash);
        }
        return dbExist;
    }

    /**
     * Replaces a singer row's SINGERHASH with a new value.
     *
     * @return true if at least one row was updated.
     */
    public boolean updateSingerHash(String oldHash, String newHash) {
        // The pane is not told of the change; the result is true when one or more rows carried
        // oldHash, and false on no match or an SQL error.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE singerdb SET SINGERHASH = ? WHERE SINGERHASH = ?")) {
            ps.setString(1, newHash);
            ps.setString(2, oldHash);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.out.println("updateSingerHash exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * resets the bribe credits of the current session to 0 for the given singer
     * @param sdbe SingerDatabaseEntry of the singer to reset
     * @return true if update was successful
     */
    public boolean resetBribeCreditsThisSession(SingerDatabaseEntry sdbe) {
        Statement st = null;
        String dbst = null;
        boolean dbExist = true;

        // Only the session bribe total goes to 0; the running bribe total and the balance stay as
        // stored, the pane is not updated, and a hash that matches no row still returns true.
        if (sdbe == null) {
            return false;
        }

        // Update the record
        dbst = "update " + dbName + " "
                + "set     BRIBECREDITSCENTSTHISSESSION= ? "
                + " where SINGERHASH= ?";

        try (PreparedStatement psInsert = conn.prepareStatement(dbst)) {
            psInsert.setInt(1, 0);
            psInsert.setString(2, sdbe.singerHash);
            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("resetBribeCreditsThisSession exception");
                sqle.printStackTrace(System.err);
            }
            dbExist = false;
            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    dbExist = false;
                }
            }
        }
        return dbExist;
    }

    /**
     * Adds a song to the singer's favorites list. The favorites list will drop the oldest song if maximum number is full.
     *
     * @param singerHash SINGERHASH of the singer row being updated
     * @param songHash   SONGHASH of the song selected for adding to favorites
     * @return true if operation successful
     */
    public boolean addSongToFavorites(String singerHash, String songHash) {
        Statement st = null;
        String dbst = null;
        ArrayList<String> als;
        // first, retrieve the existing favorites list for this user
        als = getSingerFavorites(singerHash);
        if (als == null) {
            return false;
        }
        boolean dbExist = false;
        boolean emptySpotFound = false;
        int a;

        if (!(singerHash == null || songHash == null)) {
            // check for empty slots
            for (a = 0; a < als.size(); a++) {
                // if empty slot or songHash already in list (just in case)
                if (als.get(a) == null || als.get(a).equals(songHash)) {
                    als.set(a, songHash);
                    emptySpotFound = true;
                    break;  // done, break loop
                }
            }
            // if no empty spot found, swap everything down by 1
            if (!emptySpotFound) {
                for (a = 0; a < als.size() - 1; a++) {
                    als.set(a, als.get(a + 1));
                }
                als.set(als.size() - 1, songHash);
            }
        }
        // insert the list back into the database
        dbst = "update " + dbName + " "
                + "set     FAVORITESONG1 = ?,     FAVORITESONG2 = ?,     FAVORITESONG3 = ?,     FAVORITESONG4 = ?,     FAVORITESONG5 = ? "
                + " where SINGERHASH = ?";
        // set the data
        try (PreparedStatement psInsert = conn.prepareStatement(dbst)) {
            // All five slots go back in one UPDATE, so the list must hold five entries; a null
            // songHash skips the edits above and rewrites the slots unchanged.
            psInsert.setString(1, als.get(0));
            psInsert.setString(2, als.get(1));
            psInsert.setString(3, als.get(2));
            psInsert.setString(4, als.get(3));
            psInsert.setString(5, als.get(4));
            psInsert.setString(6, singerHash);

            psInsert.executeUpdate();
            dbExist = true;
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("addSongToFavorites exception");
                sqle.printStackTrace(System.err);
            }
            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    dbExist = false;
                }
            }
        }

        if (dbExist) {
            // The pane receives a fresh read of the whole row, so it shows the stored slots rather
            // than this local list.
            sdp.updateModelRow(this.getUserByHash(singerHash), singerHash);
        }
        return dbExist;
    }

    /**
     * Adds a song to the singer history. Several operations will occur as part of
     * inserting this song: if the song or the song being replaced is already in history, overwrite that slot.
     * If song is not yet in history, check for free slot, then insert.
     * If no free slots, shift up all values by one and insert into latest element, overwriting the oldest one.
     *
     * @param singerHash     singerhash of singer to add a song to
     * @param newSongHash    songhash of song to be added to history
     * @param oldFavoriteSongHash songHash of the song being replaced in the history
     * @return true if operation successful
     */
    public boolean addSongToHistory(String singerHash, String newSongHash, String oldFavoriteSongHash) {
        Statement st = null;
        String dbst = null;
        ArrayList<String> als;
        // first, retrieve the existing history arraylist for this user
        als = getSingerHistory(singerHash);
        if (als == null) {
            return false;
        }
        boolean dbExist = false;
        boolean matchFound = false;
        int a;

        if (!(singerHash == null || newSongHash == null)) {
            // check if this song is already in the arraylist, or if the song being replaced is in the arraylist
            // this time, we have to check backwards.
            for (a = als.size(); a >= 1; a--) {
                if (als.get(a - 1) != null && (als.get(a - 1) == null || als.get(a - 1).equals(oldFavoriteSongHash) || als.get(a - 1).equals(newSongHash))) {
                    als.set(a - 1, newSongHash);
                    matchFound = true;
                    break;  // done, break loop
                }
            }
        }
        // check for empty slots
        if (!(singerHash == null || newSongHash == null || matchFound)) {
            // Runs only when the first pass found nothing: the first empty slot from the front
            // takes the song, so [A, B, null, null, null] plus C gives [A, B, C, null, null].
            for (a = 0; a < als.size(); a++) {
                // if empty slot
                if (als.get(a) == null) {
                    als.set(a, newSongHash);
                    matchFound = true;
                    break;  // done, break loop
                }
            }
        }
        // if no match and no empty spot found, swap everything down by 1
        if (!(singerHash == null || newSongHash == null || matchFound || matchFound)) {
            // With no match and no empty slot, every song moves down one place and slot 0 is lost;
            // the loop leaves a at size - 1, so the new song lands in the last slot and [A, B, C,
            // D, E] plus F gives [B, C, D, E, F].
            for (a = 0; a < als.size() - 1; a++) {
                als.set(a, als.get(a + 1));
            }
            als.set(a, newSongHash);
            matchFound = true;
        }

        // if anything was modified in the arraylist, update the db
        if (matchFound) {
            // insert the list back into the database
            dbst = "update " + dbName + " "
                    + "set     LASTSONG1 = ?,     LASTSONG2 = ?,     LASTSONG3 = ?,     LASTSONG4 = ?,     LASTSONG5 = ? "
                    + " where SINGERHASH = ?";
            // set the data
            try (PreparedStatement psInsert = conn.prepareStatement(dbst)) {
                // Reached only when one of the three passes placed the song; a null newSongHash
                // skips them all, so nothing is written and false is returned.
                psInsert.setString(1, als.get(0));
                psInsert.setString(2, als.get(1));
                psInsert.setString(3, als.get(2));
                psInsert.setString(4, als.get(3));
                psInsert.setString(5, als.get(4));
                psInsert.setString(6, singerHash);

                psInsert.executeUpdate();
                dbExist = true;
            } catch (SQLException sqle) {
                if (true/*debug*/) {
                    System.out.println("addSongToHistory exception");
                    sqle.printStackTrace(System.err);
                }
                if (sqle.getErrorCode() == 40000) {
                    String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                    if ("XJ004".equals(SQLState)) {
                        dbExist = false;
                    }
                }
            }
        }

        if (dbExist) {
            // Same refresh as addSongToFavorites: the pane gets the row as now stored, read again
            // by hash.
            sdp.updateModelRow(this.getUserByHash(singerHash), singerHash);
        }
        return dbExist;
    }

    /**
     * Retrieves the arraylist of favorite song hashes for the singer.
     * May not contain any values, just nulls.
     *
     * @param singerHash Singerhash of the singer to get favorites list for
     * @return ArrayList of String for song hashes
     */
    public ArrayList<String> getSingerFavorites(String singerHash) {
        ResultSet rs = null;
        PreparedStatement st = null;
        // The list starts empty, so if the query throws before the row is read the caller gets an
        // empty list rather than null; the list editors index slots 0 to 4 and so rely on the five
        // entries a found row gives.
        ArrayList<String> als = new ArrayList<>(numberOfFavorites);
        boolean dbExist = true;
        try {
            // SELECT * fetches the whole row, though only the five FAVORITESONG columns are read
            // from it.
            String sql = "SELECT * FROM " + dbName + " where SINGERHASH = ?";
            st = conn.prepareStatement(sql);
            st.setString(1, singerHash);
            rs = st.executeQuery();

            // No row for the hash gives null, which both list editors treat as a failed lookup;
            // otherwise the five columns are added in order, empty slots as null, so index 0 is
            // FAVORITESONG1.
            if (!rs.next()) {
                als = null;
            } else {
                als.add(rs.getString("FAVORITESONG1"));
                als.add(rs.getString("FAVORITESONG2"));
                als.add(rs.getString("FAVORITESONG3"));
                als.add(rs.getString("FAVORITESONG4"));
                als.add(rs.getString("FAVORITESONG5"));
                for (int a = 0; a < als.size(); a++) {
                }

            }
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("getSingerFavorites exception");
                sqle.printStackTrace(System.err);
            }
            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    if (true/*debug*/) {
                        System.out.println("Singer database does not exist!");
                    }
                    dbExist = false;
                }
            }
        } finally {
            // Statement and result set are not in try-with-resources here, so this block closes
            // both on every path; a failure while closing is only printed.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                System.err.println("[WARN] Caught " + ex.getMessage());
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception ex) {
                System.err.println("[WARN] " + ex.getMessage());
            }
        }
        return als;
    }

    /**
     * Retrieves the arraylist of last song hashes for the singer.
     * May not contain any values, just nulls.
     *
     * @param singerHash Singerhash of the singer to get history list for
     * @return ArrayList of String for song hashes
     */
    public ArrayList<String> getSingerHistory(String singerHash) {
        ResultSet rs = null;
        PreparedStatement st = null;
        // Same shape as getSingerFavorites for the LASTSONG columns: null when no row matches, a
        // five-entry list otherwise, and an empty list if the query throws before the row is read.
        ArrayList<String> als = new ArrayList<>(numberOfHistory);
        boolean dbExist = true;
        try {
            String sql = "SELECT * FROM " + dbName + " where SINGERHASH = ?";
            st = conn.prepareStatement(sql);
            st.setString(1, singerHash);
            rs = st.executeQuery();

            if (!rs.next()) {
                als = null;
            } else {
                als.add(rs.getString("LASTSONG1"));
                als.add(rs.getString("LASTSONG2"));
                als.add(rs.getString("LASTSONG3"));
                als.add(rs.getString("LASTSONG4"));
                als.add(rs.getString("LASTSONG5"));
                for (int a = 0; a < als.size(); a++) {
                }
            }
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("getSingerHistory exception");
                sqle.printStackTrace(System.err);
            }

            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    dbExist = false;
                }
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                System.err.println("[WARN] Caught " + ex.getMessage());
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception ex) {
                System.err.println("[WARN] " + ex.getMessage());
            }
        }
        return als;
    }

    /**
     * Retrieves the user by name
     * @param name Karaoke user name
     * @return SingerDatabaseEntry if successful, null if singer entry doesn't exist
     */
    public SingerDatabaseEntry getUserByName(String name) {

        // create empty object to store and return singer data
        SingerDatabaseEntry s = new SingerDatabaseEntry(null);

        // Compares the lowercased copy column with a lowercased argument, so the match ignores
        // case. When several rows share a name, only the first row returned is mapped.
        String sql2 = "SELECT * FROM " + dbName + " where KARAOKENAMENOCASE = ?";
        boolean dbExist = true;

        // access database
        try (PreparedStatement st = conn.prepareStatement(sql2);) {
            // name must not be null: toLowerCase is called on it here, and the resulting
            // NullPointerException is not caught by this method.
            st.setString(1, name.toLowerCase());

            try (ResultSet rs = st.executeQuery();) {
                // A miss returns null, but an SQLException returns the blank entry created above,
                // so a caller that tests only for null can receive an entry with no fields read.
                if (!rs.next()) {
                    s = null;
                } else {
                    s.dbID = rs.getInt("ID");
                    s.status = rs.getString("STATUS");
                    s.karaokeName = rs.getString("KARAOKENAME");
                    s.realFirstName = rs.getString("REALFIRSTNAME");
                    s.realLastName = rs.getString("REALLASTNAME");
                    s.idCard = rs.getString("IDCARD");
                    s.email = rs.getString("EMAIL");
                    s.cellNumber = rs.getString("CELLNUMBER");
                    s.pincode = rs.getString("PINCODE");
                    s.singerHash = rs.getString("SINGERHASH");

                    s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
                    s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
                    s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
                    s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
                    s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");

                    // Rows inserted through addNewUser carry all four timestamps, since it fills
                    // any missing date with the current time before the insert.
                    s.initDate.setTime(rs.getTimestamp("INITDATE"));
                    s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
                    s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE"));
                    s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));

                    s.lastSong1 = rs.getString("LASTSONG1");
                    s.lastSong2 = rs.getString("LASTSONG2");
                    s.lastSong3 = rs.getString("LASTSONG3");
                    s.lastSong4 = rs.getString("LASTSONG4");
                    s.lastSong5 = rs.getString("LASTSONG5");
                    s.favoriteSong1 = rs.getString("FAVORITESONG1");
                    s.favoriteSong2 = rs.getString("FAVORITESONG2");
                    s.favoriteSong3 = rs.getString("FAVORITESONG3");
                    s.favoriteSong4 = rs.getString("FAVORITESONG4");
                    s.favoriteSong5 = rs.getString("FAVORITESONG5");
                }
            }
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("getUserByName exception");
                sqle.printStackTrace(System.err);
            }

            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    dbExist = false;
                }
            }
        }
        return s;
    }

    /**
     * Resolves the local row whose CLOUD_SINGER_ID matches.
     * Returns null if no row matches.
     */
    public SingerDatabaseEntry findByCloudSingerId(int cloudSingerId) {
        PreparedStatement st = null;
        ResultSet rs = null;
        // The blank entry is filled only after a row is found; a miss returns null from inside the
        // try, and the finally block still closes both resources.
        SingerDatabaseEntry s = new SingerDatabaseEntry(null);
        try {
            // CLOUD_SINGER_ID stays NULL until setCloudSingerId stamps a row, so unlinked rows
            // never match any id.
            String sql2 = "SELECT * FROM " + dbName + " where CLOUD_SINGER_ID = ?";
            st = conn.prepareStatement(sql2);
            st.setInt(1, cloudSingerId);
            rs = st.executeQuery();
            if (!rs.next()) return null;
            s.dbID = rs.getInt("ID");
            s.status = rs.getString("STATUS");
            s.karaokeName = rs.getString("KARAOKENAME");
            s.realFirstName = rs.getString("REALFIRSTNAME");
            s.realLastName = rs.getString("REALLASTNAME");
            s.idCard = rs.getString("IDCARD");
            s.email = rs.getString("EMAIL");
            s.cellNumber = rs.getString("CELLNUMBER");
            s.pincode = rs.getString("PINCODE");
            s.singerHash = rs.getString("SINGERHASH");
            s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
            s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
            s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
            s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
            s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");
            s.initDate.setTime(rs.getTimestamp("INITDATE"));
            s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
            s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE"));
            s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));
            s.lastSong1 = rs.getString("LASTSONG1");
            s.lastSong2 = rs.getString("LASTSONG2");
            s.lastSong3 = rs.getString("LASTSONG3");
            s.lastSong4 = rs.getString("LASTSONG4");
            s.lastSong5 = rs.getString("LASTSONG5");
            s.favoriteSong1 = rs.getString("FAVORITESONG1");
            s.favoriteSong2 = rs.getString("FAVORITESONG2");
            s.favoriteSong3 = rs.getString("FAVORITESONG3");
            s.favoriteSong4 = rs.getString("FAVORITESONG4");
            s.favoriteSong5 = rs.getString("FAVORITESONG5");
        } catch (SQLException e) {
            System.out.println("findByCloudSingerId exception");
            e.printStackTrace(System.err);
        } finally {
            try { if (rs != null) rs.close(); } catch (Exception ignored) {}
            try { if (st != null) st.close(); } catch (Exception ignored) {}
        }
        return s;
    }

    /**
     * Lookup by KARAOKENAME (case-insensitive).
     */
    public SingerDatabaseEntry findByKaraokeName(String name) {
        // Delegates unchanged, so the same case-insensitive match, non-null name rule and
        // first-row choice apply.
        return getUserByName(name);
    }

    /**
     * Lookup by local PK ({@code singerdb.ID}). Returns null on miss
     * or when the id is not positive.
     */
    public SingerDatabaseEntry findByDbId(int dbID) {
        if (dbID <= 0) return null;
        PreparedStatement st = null;
        ResultSet rs = null;
        SingerDatabaseEntry s = new SingerDatabaseEntry(null);
        try {
            // ID is the table's primary key, so at most one row can match.
            String sql2 = "SELECT * FROM " + dbName + " where ID = ?";
            st = conn.prepareStatement(sql2);
            st.setInt(1, dbID);
            rs = st.executeQuery();
            if (!rs.next()) return null;
            s.dbID = rs.getInt("ID");
            s.status = rs.getString("STATUS");
            s.karaokeName = rs.getString("KARAOKENAME");
            s.realFirstName = rs.getString("REALFIRSTNAME");
            s.realLastName = rs.getString("REALLASTNAME");
            s.idCard = rs.getString("IDCARD");
            s.email = rs.getString("EMAIL");
            s.cellNumber = rs.getString("CELLNUMBER");
            s.pincode = rs.getString("PINCODE");
            s.singerHash = rs.getString("SINGERHASH");
            s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
            s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
            s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
            s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
            s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");
            s.initDate.setTime(rs.getTimestamp("INITDATE"));
            s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
            s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE"));
            s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));
            s.lastSong1 = rs.getString("LASTSONG1");
            s.lastSong2 = rs.getString("LASTSONG2");
            s.lastSong3 = rs.getString("LASTSONG3");
            s.lastSong4 = rs.getString("LASTSONG4");
            s.lastSong5 = rs.getString("LASTSONG5");
            s.favoriteSong1 = rs.getString("FAVORITESONG1");
            s.favoriteSong2 = rs.getString("FAVORITESONG2");
            s.favoriteSong3 = rs.getString("FAVORITESONG3");
            s.favoriteSong4 = rs.getString("FAVORITESONG4");
            s.favoriteSong5 = rs.getString("FAVORITESONG5");
        } catch (SQLException e) {
            System.out.println("findByDbId exception");
            e.printStackTrace(System.err);
        } finally {
            try { if (rs != null) rs.close(); } catch (Exception ignored) {}
            try { if (st != null) st.close(); } catch (Exception ignored) {}
        }
        return s;
    }

    /**
     * Stamps this local row with the cloud singer id.
     */
    public boolean setCloudSingerId(int localDbId, int cloudSingerId) {
        // Links a local row to the given cloud id by its ID; false means no row had that ID or the
        // update threw. The pane is not updated, no uniqueness of cloud ids is enforced, and
        // findByCloudSingerId maps only the first match.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE singerdb SET CLOUD_SINGER_ID = ? WHERE ID = ?")) {
            ps.setInt(1, cloudSingerId);
            ps.setInt(2, localDbId);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.out.println("setCloudSingerId exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sets the status of the local row linked to the given cloud singer id.
     */
    public boolean setStatusFromCloud(int cloudSingerId, String status) {
        // Writes the status to every row carrying the cloud id, with no pane refresh; false when
        // no row is linked to that id or the update throws.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE singerdb SET STATUS = ? WHERE CLOUD_SINGER_ID = ?")) {
            ps.setString(1, status);
            ps.setInt(2, cloudSingerId);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.out.println("setStatusFromCloud exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Retrieves the user by singerHash
     * @param hash String singerHash
     * @return SingerDatabaseEntry if successful, null if singer entry doesn't exist
     */
    public SingerDatabaseEntry getUserByHash(String hash) {

        // create empty object to store and return singer data
        SingerDatabaseEntry s = new SingerDatabaseEntry(null);

        // Hash lookup used by updateBribeCredits and by the list editors' pane refresh; a null
        // hash matches no row and returns null, while an SQL error returns the blank entry.
        String sql2 = "SELECT * FROM " + dbName + " where SINGERHASH = ?";
        boolean dbExist = true;

        // access database
        try (PreparedStatement st = conn.prepareStatement(sql2);) {
            st.setString(1, hash);

            try (ResultSet rs = st.executeQuery();) {
                if (!rs.next()) {
                    s = null;
                } else {
                    s.dbID = rs.getInt("ID");
                    s.status = rs.getString("STATUS");
                    s.karaokeName = rs.getString("KARAOKENAME");
                    s.realFirstName = rs.getString("REALFIRSTNAME");
                    s.realLastName = rs.getString("REALLASTNAME");
                    s.idCard = rs.getString("IDCARD");
                    s.email = rs.getString("EMAIL");
                    s.cellNumber = rs.getString("CELLNUMBER");
                    s.pincode = rs.getString("PINCODE");
                    s.singerHash = rs.getString("SINGERHASH");

                    s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
                    s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
                    s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
                    s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
                    s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");

                    s.initDate.setTime(rs.getTimestamp("INITDATE"));
                    s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
                    s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE"));
                    s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));

                    s.lastSong1 = rs.getString("LASTSONG1");
                    s.lastSong2 = rs.getString("LASTSONG2");
                    s.lastSong3 = rs.getString("LASTSONG3");
                    s.lastSong4 = rs.getString("LASTSONG4");
                    s.lastSong5 = rs.getString("LASTSONG5");
                    s.favoriteSong1 = rs.getString("FAVORITESONG1");
                    s.favoriteSong2 = rs.getString("FAVORITESONG2");
                    s.favoriteSong3 = rs.getString("FAVORITESONG3");
                    s.favoriteSong4 = rs.getString("FAVORITESONG4");
                    s.favoriteSong5 = rs.getString("FAVORITESONG5");
                }
            }
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("getUserbyHash exception");
                sqle.printStackTrace(System.err);
            }

            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    dbExist = false;
                }
            }
        }
        return s;
    }

    /**
     * Retrieves the user by the id card attribute
     *
     * @param idCard Raw ID number of the card
     * @return SingerDatabaseEntry if successful, null if singer entry doesn't exist
     */
    public SingerDatabaseEntry getUserByIDCard(String idCard) {
        // create empty object to store and return singer data
        SingerDatabaseEntry s = new SingerDatabaseEntry(null);

        // Matched exactly on IDCARD, case included; an unknown card gives null, and when several
        // rows share a card the first returned is used.
        String sql2 = "SELECT * FROM " + dbName + " where IDCARD = ?";
        boolean dbExist = true;

        // access database
        try (PreparedStatement st = conn.prepareStatement(sql2);) {
            st.setString(1, idCard);

            try (ResultSet rs = st.executeQuery();) {
                if (!rs.next()) {
                    s = null;
                } else {
                    s.dbID = rs.getInt("ID");
                    s.status = rs.getString("STATUS");
                    s.karaokeName = rs.getString("KARAOKENAME");
                    s.realFirstName = rs.getString("REALFIRSTNAME");
                    s.realLastName = rs.getString("REALLASTNAME");
                    s.idCard = rs.getString("IDCARD");
                    s.email = rs.getString("EMAIL");
                    s.cellNumber = rs.getString("CELLNUMBER");
                    s.pincode = rs.getString("PINCODE");
                    s.singerHash = rs.getString("SINGERHASH");

                    s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
                    s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
                    s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
                    s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
                    s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");

                    s.initDate.setTime(rs.getTimestamp("INITDATE"));
                    s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
                    s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE"));
                    s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));

                    s.lastSong1 = rs.getString("LASTSONG1");
                    s.lastSong2 = rs.getString("LASTSONG2");
                    s.lastSong3 = rs.getString("LASTSONG3");
                    s.lastSong4 = rs.getString("LASTSONG4");
                    s.lastSong5 = rs.getString("LASTSONG5");
                    s.favoriteSong1 = rs.getString("FAVORITESONG1");
                    s.favoriteSong2 = rs.getString("FAVORITESONG2");
                    s.favoriteSong3 = rs.getString("FAVORITESONG3");
                    s.favoriteSong4 = rs.getString("FAVORITESONG4");
                    s.favoriteSong5 = rs.getString("FAVORITESONG5");
                }
            }
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("getUserByIDCard exception");
                sqle.printStackTrace(System.err);
            }

            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    dbExist = false;
                }
            }
        }
        return s;
    }

    /**
     * Retrieves the user by the mobile number attribute
     *
     * @param mobileNumber mobile number of user
     * @param pinCode PIN code of user (not used in the lookup)
     * @return SingerDatabaseEntry if successful, null if singer entry doesn't exist
     */
    public SingerDatabaseEntry getUserByMobileNumber(String mobileNumber, String pinCode) {
        // create empty object to store and return singer data
        SingerDatabaseEntry s = new SingerDatabaseEntry(null);
        boolean dbExist = true;
        // Any row with this CELLNUMBER matches, and when several do the first returned is used.
        String sql2 = "SELECT * FROM " + dbName + " where CELLNUMBER = ?";

        // access database
        try (PreparedStatement st = conn.prepareStatement(sql2)) {
            st.setString(1, mobileNumber);

            try (ResultSet rs = st.executeQuery();) {
                if (!rs.next()) {
                    s = null;
                } else {
                    s.dbID = rs.getInt("ID");
                    s.status = rs.getString("STATUS");
                    s.karaokeName = rs.getString("KARAOKENAME");
                    s.realFirstName = rs.getString("REALFIRSTNAME");
                    s.realLastName = rs.getString("REALLASTNAME");
                    s.idCard = rs.getString("IDCARD");
                    s.email = rs.getString("EMAIL");
                    s.cellNumber = rs.getString("CELLNUMBER");
                    s.pincode = rs.getString("PINCODE");
                    s.singerHash = rs.getString("SINGERHASH");

                    s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
                    s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
                    s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
                    s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
                    s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");

                    s.initDate.setTime(rs.getTimestamp("INITDATE"));
                    s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
                    s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE"));
                    s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));

                    s.lastSong1 = rs.getString("LASTSONG1");
                    s.lastSong2 = rs.getString("LASTSONG2");
                    s.lastSong3 = rs.getString("LASTSONG3");
                    s.lastSong4 = rs.getString("LASTSONG4");
                    s.lastSong5 = rs.getString("LASTSONG5");
                    s.favoriteSong1 = rs.getString("FAVORITESONG1");
                    s.favoriteSong2 = rs.getString("FAVORITESONG2");
                    s.favoriteSong3 = rs.getString("FAVORITESONG3");
                    s.favoriteSong4 = rs.getString("FAVORITESONG4");
                    s.favoriteSong5 = rs.getString("FAVORITESONG5");
                }
            }
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("getUserByMobile exception");
                sqle.printStackTrace(System.err);
            }

            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    dbExist = false;
                }
            }
        }
        return s;
    }

    /**
     * Retrieve a list of all users from the database.
     *
     * @return ArrayList of SingerDatabaseEntry
     */
    public ArrayList<SingerDatabaseEntry> getUserList() {
        // Holds every row in the order the query returns them; it stays empty, never null, when
        // the table has no rows or the query throws.
        ArrayList<SingerDatabaseEntry> vd = new ArrayList<>();

        // Columns are read by name, so their position in the table does not matter to the mapping.
        String sSch = "SELECT * FROM " + dbName;
        try (Statement sql = conn.createStatement();
                ResultSet rs = sql.executeQuery(sSch)) {
            int i = 0;
            if (rs.next()) {
                do {
                    SingerDatabaseEntry s = new SingerDatabaseEntry(null);
                    s.dbID = rs.getInt("ID");
                    s.status = rs.getString("STATUS");
                    s.karaokeName = rs.getString("KARAOKENAME");
                    s.realFirstName = rs.getString("REALFIRSTNAME");
                    s.realLastName = rs.getString("REALLASTNAME");
                    s.idCard = rs.getString("IDCARD");
                    s.email = rs.getString("EMAIL");
                    s.cellNumber = rs.getString("CELLNUMBER");
                    s.pincode = rs.getString("PINCODE");
                    s.singerHash = rs.getString("SINGERHASH");

                    s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
                    s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
                    s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
                    s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
                    s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");

                    s.initDate.setTime(rs.getTimestamp("INITDATE"));
                    s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
                    // LASTSONGQUEUEDDATE may be NULL here, so the current time is substituted
                    // before setTime; the other three timestamps are read as stored.
                    s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE") == null ? Calendar.getInstance().getTime() : rs.getTimestamp("LASTSONGQUEUEDDATE"));
                    s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));

                    s.lastSong1 = rs.getString("LASTSONG1");
                    s.lastSong2 = rs.getString("LASTSONG2");
                    s.lastSong3 = rs.getString("LASTSONG3");
                    s.lastSong4 = rs.getString("LASTSONG4");
                    s.lastSong5 = rs.getString("LASTSONG5");
                    s.favoriteSong1 = rs.getString("FAVORITESONG1");
                    s.favoriteSong2 = rs.getString("FAVORITESONG2");
                    s.favoriteSong3 = rs.getString("FAVORITESONG3");
                    s.favoriteSong4 = rs.getString("FAVORITESONG4");
                    s.favoriteSong5 = rs.getString("FAVORITESONG5");
                    vd.add(s);
                    i++;
                } while (rs.next());
            }
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("getUserList exception");
                sqle.printStackTrace(System.err);
            }

            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                }
            }
        }

        return vd;
    }

    /**
     * Writes every row to export/userdatabase/userlist.csv under the application directory,
     * replacing any earlier file, then reports the row count in a dialog. Returns false after an
     * SQL or I/O failure, in which case no dialog is shown.
     */
    public boolean exportUserListToCSV() {
        int i = 0;
        // mkdirs creates the folder and any missing parents; when it already exists the call
        // returns false, which is not checked.
        File filePath = Main.appFile("export/userdatabase");
        filePath.mkdirs();
        File f = Main.appFile("export/userdatabase/userlist.csv");
        try {
            // append false truncates an existing file, and FileWriter writes in the platform
            // default charset.
            BufferedWriter writer = new BufferedWriter(new FileWriter(f, false));

            String sSch = "SELECT * FROM " + dbName;
            try (Statement sql = conn.createStatement();
                    ResultSet rs = sql.executeQuery(sSch)) {
                if (rs.next()) {
                    do {
                        SingerDatabaseEntry s = new SingerDatabaseEntry(null);
                        s.dbID = rs.getInt("ID");
                        // checkNull wraps text fields in double quotes and turns NULL or empty
                        // values into empty fields. The name is taken raw, so a NULL name becomes
                        // the text null through string concatenation, which the importer counts as
                        // ignored.
                        s.status = checkNull(rs.getString("STATUS"));
                        s.karaokeName = rs.getString("KARAOKENAME");
                        s.realFirstName = checkNull(rs.getString("REALFIRSTNAME"));
                        s.realLastName = checkNull(rs.getString("REALLASTNAME"));
                        s.idCard = checkNull(rs.getString("IDCARD"));
                        s.email = checkNull(rs.getString("EMAIL"));
                        s.cellNumber = checkNull(rs.getString("CELLNUMBER"));
                        s.pincode = checkNull(rs.getString("PINCODE"));
                        s.singerHash = rs.getString("SINGERHASH");

                        s.creditBalance = rs.getInt("CREDITCENTSBALANCE");
                        s.songCreditsToDate = rs.getInt("SONGCREDITSCENTSTODATE");
                        s.bribeCreditsToDate = rs.getInt("BRIBECREDITSCENTSTODATE");
                        s.bribeCreditsThisSession = rs.getInt("BRIBECREDITSCENTSTHISSESSION");
                        s.songPurchaseCreditsToDate = rs.getInt("SONGPURCHASECREDITSCENTSTODATE");

                        s.initDate.setTime(rs.getTimestamp("INITDATE"));
                        s.lastCardScanDate.setTime(rs.getTimestamp("LASTCARDSCANDATE"));
                        s.lastSongQueuedDate.setTime(rs.getTimestamp("LASTSONGQUEUEDDATE") == null ? Calendar.getInstance().getTime() : rs.getTimestamp("LASTSONGQUEUEDDATE"));
                        s.usernameChangedDate.setTime(rs.getTimestamp("USERNAMECHANGEDDATE"));

                        s.lastSong1 = rs.getString("LASTSONG1");
                        s.lastSong2 = rs.getString("LASTSONG2");
                        s.lastSong3 = rs.getString("LASTSONG3");
                        s.lastSong4 = rs.getString("LASTSONG4");
                        s.lastSong5 = rs.getString("LASTSONG5");
                        s.favoriteSong1 = rs.getString("FAVORITESONG1");
                        s.favoriteSong2 = rs.getString("FAVORITESONG2");
                        s.favoriteSong3 = rs.getString("FAVORITESONG3");
                        s.favoriteSong4 = rs.getString("FAVORITESONG4");
                        s.favoriteSong5 = rs.getString("FAVORITESONG5");

                        // Each line has 18 semicolon-separated fields: a row counter, ID card,
                        // status, name, first and last name, email, cell number, PIN, a fixed
                        // NOPASSWORD, balance, song credits, bribe credits, last card scan, name
                        // change, a fixed UNKNOWN, init date and a closing UNKNOWN. That is 17
                        // separators, the minimum the importer accepts; the importer reads the
                        // first UNKNOWN as the last-queued date, whose parse fails and becomes the
                        // current time.
                        String lcd;
                        String ucd;
                        String uid;
                        // A new formatter per row produces the yyyy-MM-dd HH:mm:ss text that
                        // importUserListFromCSV parses back.
                        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        try {
                            lcd = formatter.format(s.lastCardScanDate.getTime());
                        } catch (Exception e) {
                            lcd = formatter.format(Calendar.getInstance());
                        }

                        try {
                            ucd = formatter.format(s.usernameChangedDate.getTime());
                        } catch (Exception e) {
                            ucd = formatter.format(Calendar.getInstance());
                        }
                        try {
                            uid = formatter.format(s.initDate.getTime());
                        } catch (Exception e) {
                            uid = formatter.format(Calendar.getInstance());
                        }

                        // REMAINING FIELDS NOT CURRENTLY IN USE
                        writer.write("\"" + i + "1" + "\";" + s.idCard + ";" + s.status + ";" + s.karaokeName + ";" + s.realFirstName + ";" + s.realLastName + ";" + s.email + ";" + s.cellNumber + ";"
                                + s.pincode + ";" + "\"NOPASSWORD" + "\";\"" + s.creditBalance + "\";\"" + s.songCreditsToDate + "\";\"" + s.bribeCreditsToDate + "\";\"" + lcd + "\";\"" + ucd + "\";\"UNKNOWN" + "\";" + "\"" + uid + "\";" + "\"UNKNOWN" + "\"\n");
                        i++;
                        // Prints one dot per exported row as console progress.
                        System.out.print(".");
                    } while (rs.next());
                }
            }
            // Closing after the last row flushes the buffered text into the file.
            writer.close();
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("exportToCsv exception");
                sqle.printStackTrace(System.err);
            }

            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                }
            }
            return false;
        } catch (IOException ioe) {
            if (true/*debug*/) {
                System.out.println("exportToCsv io exception");
                ioe.printStackTrace(System.err);
            }
            return false;
        }
        // The count shows the rows written.
        JOptionPane.showMessageDialog(new javax.swing.JFrame(), "<html>Export complete.<br><br>Total singers exported: " + i + "<br><br>" + "Exported csv file is located at /export/userlist.csv" + "<br><br>To be imported in previous DrabeRel/mysql version</html>");
        return true;
    }

    /**
     * Reads a semicolon-separated file in the layout exportUserListToCSV writes and adds a singer
     * for each line whose karaoke name is new. It then shows counts of lines read, duplicates and
     * ignored lines. Lines are decoded with the platform default charset.
     */
    public boolean importUserListFromCSV(File filename) {
        int total = 0;
        int duplicate = 0;
        int ignored = 0;
        boolean dbExist = false;
        try {
            FileInputStream fstream = new FileInputStream(filename);
            // Get the object of DataInputStream
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            String idCard;
            String status;
            String karaokeName;
            String firstName;
            String lastName;
            String email;
            String cellnum;
            String pincode;
            String password;
            String availCredits;
            String totalSongCreditsUsed;
            String totalBribeCreditsUsed;
            String lastDate;
            String userNameChangedDate;
            String lastSongQueuedDate;
            String originDate;
            //Read File Line By Line
            while ((strLine = br.readLine()) != null) {
                total++;
                // lines with too few fields are counted as ignored
                if (strLine.length() - strLine.replace(";", "").length() < 17) {
                    ignored++;
                    continue;
                }
                // IGNORE first field
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                idCard = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                status = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                karaokeName = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                firstName = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                lastName = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                email = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                cellnum = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                pincode = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                // password field is read but not used
                password = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                availCredits = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                totalSongCreditsUsed = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                totalBribeCreditsUsed = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                lastDate = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                // last song queued date is not currently in csv file, but date stamp may be used at some point
				userNameChangedDate = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                lastSongQueuedDate = strLine.substring(0, strLine.indexOf(";"));
                strLine = strLine.substring(strLine.indexOf(";") + 1);
                originDate = strLine.substring(0, strLine.indexOf(";"));
                
                // karaokeName must be unique in singerdb
                SingerDatabaseEntry sdbe = new SingerDatabaseEntry(checkQuotes(karaokeName));
                // A name of NULL in any letter case counts as ignored. The literal screenName, or
                // a name getUserByName already finds ignoring case, counts as a duplicate, so a
                // name already present, including one added earlier from the same file, is
                // skipped.
                if (sdbe.karaokeName.equalsIgnoreCase("NULL") || sdbe.karaokeName.equals("screenName") || getUserByName(sdbe.karaokeName) != null) {
                    if (sdbe.karaokeName.equalsIgnoreCase("NULL")) {
                        ignored++;
                    } else {
                        duplicate++;
                    }
                } else {
                    System.out.println("Adding: " + checkQuotes(karaokeName));
                    sdbe.idCard = checkQuotes(idCard);
                    sdbe.status = checkQuotes(status);
                    sdbe.karaokeName = checkQuotes(karaokeName);
                    sdbe.realFirstName = checkQuotes(firstName);
                    sdbe.realLastName = checkQuotes(lastName);
                    sdbe.email = checkQuotes(email);
                    sdbe.cellNumber = checkQuotes(cellnum);
                    sdbe.pincode = checkQuotes(pincode);
                    // convertToInt strips quotes and turns any non-integer text into 0, so a field
                    // written as 250 in quotes gives 250 and UNKNOWN gives 0.
                    sdbe.creditBalance = convertToInt(availCredits);
                    sdbe.songCreditsToDate = convertToInt(totalSongCreditsUsed);
                    sdbe.bribeCreditsToDate = convertToInt(totalBribeCreditsUsed);
                    DateFormat formatter;
                    formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Each date that does not fit the pattern falls back to the current time, so
                    // addNewUser always receives four dates.
                    try {
                        Date date = formatter.parse(checkQuotes(lastDate));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        sdbe.lastCardScanDate = (Calendar) cal.clone();
                    } catch (Exception e) {
                        sdbe.lastCardScanDate = Calendar.getInstance();
                    }
                    try {
                        Date date = formatter.parse(checkQuotes(userNameChangedDate));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        sdbe.usernameChangedDate = (Calendar) cal.clone();
                    } catch (Exception e) {
                        sdbe.usernameChangedDate = Calendar.getInstance();
                    }
                    try {
                        Date date = formatter.parse(checkQuotes(lastSongQueuedDate));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        sdbe.lastSongQueuedDate = (Calendar) cal.clone();
                    } catch (Exception e) {
                        sdbe.lastSongQueuedDate = Calendar.getInstance();
                    }

                    try {
                        Date date = formatter.parse(checkQuotes(originDate));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        sdbe.initDate = (Calendar) cal.clone();
                    } catch (Exception e) {
                        sdbe.initDate = Calendar.getInstance();
                    }
                    // addNewUser also adds each new row to the pane; the dialog's added count is
                    // derived as lines minus duplicates minus ignored rather than from this call's
                    // result.
                    addNewUser(sdbe);
                }
            }
            //Close the input stream
            in.close();
        } catch (Exception e) {//Catch exception if any
            // Any exception while reading or parsing ends the import at that line; rows already
            // added stay, and the dialog below still shows the counts reached so far.
            if (true/*debug*/) {
                System.out.println("importFromCsv exception");
                e.printStackTrace(System.err);
            }
        }

        JOptionPane.showMessageDialog(new javax.swing.JFrame(), "<html>Import complete.<br><br>" + "Total lines processed: " + total + "<br>" + "Duplicate Entries: " + duplicate + "<br>" + "Null/Ignored: " + ignored + "<br><br>" + "Total valid users added: " + (total - duplicate - ignored) + "</html>");
        return dbExist;
    }

    /**
     * Deletes the user with the given singer hash.
     * @return true if at least one row was deleted
     */
    public boolean deleteExistingUser(String singerHash) {
        Statement st = null;
        String dbst = null;
        boolean dbExist = false;
        int deletedCount = 0;
        if (singerHash == null) {
            return false;
        }
        // Delete the record
        dbst = "DELETE FROM " + dbName + " WHERE  SINGERHASH = ?";

        // Every row with this hash is deleted. The pane row is removed only when at least one row
        // went, so an unknown hash or an SQL error returns false and leaves the pane alone.
        try (PreparedStatement psInsert = conn.prepareStatement(dbst);) {
            psInsert.setString(1, singerHash);
            deletedCount = psInsert.executeUpdate();
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("deleteExistingUser exception");
                sqle.printStackTrace(System.err);
                printSQLException(sqle);
            }
            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    dbExist = false;
                }
            }
        }
        if (deletedCount >= 1) {
            sdp.removeModelRow(singerHash);
            return true;
        }
        return false;
    }

    /**
     * Prepares a DELETE covering the whole table and closes it in the finally block; the result is
     * true unless preparing the statement fails with error code 40000 and state XJ004.
     */
    public boolean removeAllUsersFromDB() {
        String dbst = null;
        boolean dbExist = true;
        PreparedStatement psInsert = null;
        try {
            dbst = "DELETE FROM " + dbName;

            psInsert = conn.prepareStatement(dbst);
        } catch (SQLException sqle) {
            if (true/*debug*/) {
                System.out.println("removeAllUsers exception");
                sqle.printStackTrace(System.err);
            }

            if (sqle.getErrorCode() == 40000) {
                String SQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                if ("XJ004".equals(SQLState)) {
                    dbExist = false;
                }
            }
        } finally {
            try {
                if (psInsert != null) {
                    psInsert.close();
                }
            } catch (Exception ex) {
                System.err.println("[WARN] " + ex.getMessage());
            }
        }
        return dbExist;
    }

    /**
     * Prints state, vendor code and message for this exception and for each one chained through
     * getNextException, which JDBC uses to report several errors from one operation.
     */
    public static void printSQLException(SQLException e) {
        // Unwraps the entire exception chain to unveil the real cause of the
        // Exception.
        while (e != null) {
            System.err.println("\n----- SQLException -----");
            System.err.println("  SQL State:  " + e.getSQLState());
            System.err.println("  Error Code: " + e.getErrorCode());
            System.err.println("  Message:    " + e.getMessage());
            e = e.getNextException();
        }
    }

    /**
     * Removes at most one double quote from each end, so a field written as Bob in quotes becomes
     * Bob and text without quotes comes back unchanged. A null argument throws
     * NullPointerException.
     */
    private String checkQuotes(String s) {
        if (s.startsWith("\"")) {
            s = s.substring(1);
        }
        if (s.endsWith("\"")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Prepares a text value for export: null, empty, or NULL in any letter case gives an empty
     * field, and anything else is wrapped in double quotes so that checkQuotes can strip them on
     * import.
     */
    private String checkNull(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        if (s.equalsIgnoreCase("NULL")) {
            return "";
        }
        return ("\"" + s + "\"");
    }

    /**
     * Returns 0 for anything Integer.parseInt rejects after quote stripping, including text beyond
     * the int range such as 3000000000, so one bad number does not stop the import.
     */
    private int convertToInt(String s) {
        int i = 0;
        s = checkQuotes(s);
        if (validateNumber(s)) {
            i = Integer.parseInt(s);
        }
        return i;
    }

    /**
     * Parses once only to learn whether parsing succeeds; convertToInt then parses the same string
     * again to get the value.
     */
    private static boolean validateNumber(String num) {
        try {
            Integer.parseInt(num);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
