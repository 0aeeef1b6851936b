/*
 * Answers kiosk, bar-terminal and mobile requests for a karaoke host application over HTTPS, and
 * serves static files from the application folders. serve() rewrites the request path, builds any
 * requested database zip in the temp folder on demand, sends "/karaoke.txt" calls to
 * processKaraokeTextRequest, and serves every other path from the temp, photos or www folder.
 * processKaraokeTextRequest looks at which request parameter is present and runs one handler. Most
 * handlers read or change singer accounts through dbm, the playlist through ple, rotation through
 * re and queueing through ee. Each handler builds a text reply of "[KEY]=value" pairs, URL-encoded
 * by encodeUri and usually one pair per line. The register* methods must supply those
 * collaborators before requests arrive, because most handlers use them without null checks.
 */
package ElnoRa.HTTPS;

import DrabeRel.Accounting.Accounting;
import DrabeRel.BuildInfo;
import DrabeRel.Cloud.CloudConfigPane;
import DrabeRel.Config.BribeConfigPane;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Config.KioskConfigPane;
import DrabeRel.Config.TriceraConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Main;
import DrabeRel.Playlist.BribeTableEntry;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Singer.Song;
import DrabeRel.Singer.TricerasoftSong;
import DrabeRel.SongStore.StoreKiosk;
import DrabeRel.SongStore.StorePurchaseSettings;
import DrabeRel.Tricerasoft.TricerasoftProcessor;
import DrabeRel.Utils.HTTP_Client;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;

import ElnoRa.PlaylistPageGenerator;

import FensaLix.PlayerGUI;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.utils.IOUtils;

/**
 * Each handler returns a String that becomes the body of a text/plain reply. Kiosk slot state and
 * the closing time live in the shared Main.cp configuration, so changes made here show up in the
 * rest of the application at once.
 */
public class HTTPSServer extends NanoHTTPSD {

    /**
     * Set by registerFilelistPane. Used for song purchases and for download status and download
     * queue requests.
     */
    FilelistPane fp = null;
    DatabaseManager dbm = null;
    PlaylistEngine ple = null;
    RotationEngine re = null;
    EnqueueEngine ee = null;
    /**
     * Only passed on to the playlist page generator in playList(); no handler here reads it
     * directly.
     */
    PlayerGUI pg = null;
    /**
     * Builds the HTML fragments returned by playList() for the "left", "rotation" and "kcombo"
     * pages.
     */
    PlaylistPageGenerator plpg = new PlaylistPageGenerator();
    Main main = null;
    /**
     * Shared application logger. uploadPhoto reports its failures here.
     */
    Logger logger = Main.logNoticeToWebserver;

    /**
     * Binds the listener to the given port through the NanoHTTPSD superclass. It then points the
     * inherited myFileDir at the application directory that Main.appFile resolves.
     */
    public HTTPSServer(int port, Main main) throws IOException {
        super(port);
        this.main = main;
        myFileDir = Main.appFile(".");
    }

    @Override
    public NanoHTTPSD.Response serve(String uri, String method, Properties header, Properties parms, Socket socket) {
        // A path of the form "/-$token$-/rest" is cut down to the part after the first "$-", so
        // "/-$abc$-/index.html" becomes "/index.html". A bare "/-$abc$-" leaves nothing, so it is
        // mapped to "/".
        if (uri.startsWith("/-$") && uri.contains("$-")) {
            uri = uri.substring(uri.indexOf("$-") + 2, uri.length());
            if (uri.length() == 0) {
                uri = "/";
            }
        }

        // The dump calls run before any file is served, so the first request for a zip creates it
        // in the temp folder and the /temp/ branch below then delivers it. Their boolean results
        // are ignored, so a failed build simply leads to serving whatever file exists.
        if (uri.equalsIgnoreCase("/temp/mobiledatabase.zip")) {
            dumpMobileDatabase();
        }
        if (uri.equalsIgnoreCase("/temp/songdatabase.zip")) {
            dumpSongDatabase();
        }
        if (uri.equalsIgnoreCase("/temp/tricerasoftdatabase.zip")) {
            if (StoreKiosk.get().active()) {
                StoreKiosk.get().writeCatalogZip(Main.wwwTempDir());
            } else {
                dumpTricerasoftDatabase();
            }
        }
        if (uri.equalsIgnoreCase("/temp/mobiletricerasoftdatabase.zip")) {
            dumpMobileTricerasoftDatabase();
        }
        // Unlike the file branches, this branch always answers 200 text/plain, even when the
        // handler reply says FAIL or is empty.
        if (uri.equalsIgnoreCase("/karaoke.txt")) {
            String msg = processKaraokeTextRequest(parms, uri, header, socket);
            return new NanoHTTPSD.Response("200 OK", "text/plain", msg);
        }
        // Files are served from the parent of the temp folder so that the "/temp/..." part of the
        // URI resolves back into the temp folder itself.
        if (uri.toLowerCase().startsWith("/temp/")) {
            return serveFile(uri, header, Main.wwwTempDir().getParentFile(), false);
        }
        // Photos are served only for names made of letters, digits, "_" and "-" that end in .jpg
        // and exist as files. Any other /photos/ request falls through to the www folder.
        if (uri.matches("(?i)/photos/[A-Za-z0-9_-]+\\.jpg") && Main.appFile(uri.substring(1)).isFile()) {
            return serveFile(uri, header, Main.appFile("photos").getParentFile(), false);
        }

        // Every path not matched above, including "/", is looked up under the www folder.
        return serveFile(uri, header, Main.appFile("www"), false);
    }

    /**
     * The if/else-if chain is checked top to bottom and the first parameter present wins, so a
     * request carrying both AUTHID and ENQUEUE is only authenticated. The standalone checks after
     * the chain run only when no branch returned. Each of them overwrites msg, so if several are
     * present the last one decides the reply. Every parameter value comes from the query and may
     * be null when the client omits it.
     */
    public String processKaraokeTextRequest(Properties parms, String uri, Properties header, Socket socket) {
        String msg = new String();
        if (parms.getProperty("AUTHID") != null) {
            msg = getAuthID(parms.getProperty("AUTHID"));
            return msg;
        } else if (parms.getProperty("AUTHIDBAR") != null) {
            msg = getAuthIDBar(parms.getProperty("AUTHIDBAR"));
            return msg;
        } else if (parms.getProperty("AUTHHASH") != null) {
            msg = getAuthHash(parms.getProperty("AUTHHASH"));
            return msg;
        } else if (parms.getProperty("AUTHNAME") != null) {
            msg = getAuthName(parms.getProperty("AUTHNAME"));
            return msg;
        } else if (parms.getProperty("AUTHNAMEPARTYMODE") != null) {
            msg = partyModeGetHashFromName(parms.getProperty("AUTHNAMEPARTYMODE"));
            return msg;
        } else if (parms.getProperty("AUTHMOBILE") != null) {
            msg = getAuthMobile(parms.getProperty("AUTHMOBILE"), parms.getProperty("PINCODE"));
            return msg;
        } else if (parms.getProperty("AUTHMOBILEHASH") != null) {
            msg = getAuthMobileHash(parms.getProperty("AUTHMOBILEHASH"));
            return msg;
        } else if (parms.getProperty("CHECKSCREENNAMEUSED") != null) {
            msg = checkScreenNameUsed(parms.getProperty("CHECKSCREENNAMEUSED"));
            return msg;
        } else if (parms.getProperty("GETSONGQUEUESLEFT") != null) {
            msg = getSongQueuesLeft(parms.getProperty("GETSONGQUEUESLEFT"));
            return msg;
        } // PLAYLIST MANAGEMENT AND STATS
        else if (parms.getProperty("QUERY") != null) {
            // These three keywords are matched as substrings of the QUERY value and their replies
            // are appended. QUERY=STATUS,BARSTATS therefore returns the sold-out line followed by
            // the bar statistics.
            if (parms.getProperty("QUERY").contains("DUMPPLAYLIST")) {
                msg = msg + dumpPlayList();
            }
            if (parms.getProperty("QUERY").contains("STATUS")) {
                msg = msg + songsUntilSoldOut();
            }
            if (parms.getProperty("QUERY").contains("BARSTATS")) {
                msg = msg + getBarStats();
            }
            // Unlike the keywords above, these extra parameters assign msg instead of appending,
            // so any of them replaces the DUMPPLAYLIST, STATUS or BARSTATS output.
            // getSingerQueuedSongList and the history and favorites lookups can return null, which
            // is then returned as the reply.
            if (parms.getProperty("GETSINGERQUEUEDSONGLIST") != null) {
                msg = getSingerQueuedSongList(parms.getProperty("GETSINGERQUEUEDSONGLIST"));
            }
            if (parms.getProperty("GETNUMSONGSQUEUED") != null) {
                msg = getNumberOfSongsQueued();
            }
            if (parms.getProperty("GETSINGERHISTORYSONGLIST") != null) {
                msg = getSingerHistorySongList(parms.getProperty("GETSINGERHISTORYSONGLIST"));
            }
            if (parms.getProperty("GETSINGERFAVORITESSONGLIST") != null) {
                msg = getSingerFavoritesSongList(parms.getProperty("GETSINGERFAVORITESSONGLIST"));
            }
            if (parms.getProperty("REQUESTKIOSKDATABASEVERSION") != null) {
                msg = getKioskDatabaseVersion();
            }
            if (parms.getProperty("REQUESTTRICERASOFTDATABASEVERSION") != null) {
                msg = getTricerasoftDatabaseVersion();
            }
            return msg;

            // ENQUEUE
        } else if (parms.getProperty("ENQUEUE") != null) {
            // A missing or non-numeric PITCH or TEMPO becomes 0 through safeParseInt. The queue
            // type defaults to "KIOSK" when QUEUETYPE is absent.
            int pitch;
            if (parms.getProperty("PITCH") != null) {
                pitch = safeParseInt(parms.getProperty("PITCH"));
            } else {
                pitch = 0;
            }
            int tempo;
            if (parms.getProperty("TEMPO") != null) {
                tempo = safeParseInt(parms.getProperty("TEMPO"));
            } else {
                tempo = 0;
            }
            String type;
            if (parms.getProperty("QUEUETYPE") == null) {
                type = "KIOSK";
            } else {
                type = parms.getProperty("QUEUETYPE");
            }

            // SINGERHASH takes precedence over SINGERNAME. Without SONGHASH, or without either
            // singer identifier, nothing is queued and an empty string is returned, not the
            // welcome banner.
            if (parms.getProperty("SONGHASH") != null) {
                if (parms.getProperty("SINGERHASH") == null && parms.getProperty("SINGERNAME") != null) {
                    msg = requestSongQueueByName(parms.getProperty("SINGERNAME"), parms.getProperty("SONGHASH"), pitch, tempo, type);
                } else if (parms.getProperty("SINGERHASH") != null) {
                    msg = requestSongQueue(parms.getProperty("SINGERHASH"), parms.getProperty("SONGHASH"), parms.getProperty("REQUESTHASH"), pitch, tempo, type);
                }
            }
            return msg;

            // REQUEST MANAGEMENT
        } else if (parms.getProperty("REPLACEQUEUEDSONG") != null) {
            int pitch;
            if (parms.getProperty("PITCH") != null) {
                pitch = safeParseInt(parms.getProperty("PITCH"));
            } else {
                pitch = 0;
            }
            int tempo;
            if (parms.getProperty("TEMPO") != null) {
                tempo = safeParseInt(parms.getProperty("TEMPO"));
            } else {
                tempo = 0;
            }
            msg = requestSongReplace(parms.getProperty("PLAYLISTENTRYHASH"), parms.getProperty("SINGERHASH"), parms.getProperty("SONGHASH"), pitch, tempo);
            return msg;
        } else if (parms.getProperty("SWAPQUEUEDSONGS") != null) {
            msg = requestSwapQueuedSongs(parms.getProperty("ENTRY1HASH"), parms.getProperty("ENTRY2HASH"));
            return msg;
        } else if (parms.getProperty("REMOVEQUEUEDSONG") != null) {
            msg = requestRemoveQueuedSong(parms.getProperty("ENTRYHASH"));
            return msg;
        } // ADD TO FAVORITES
        else if (parms.getProperty("ADDTOFAVORITES") != null) {
            msg = addToFavorites(parms.getProperty("SINGERHASH"), parms.getProperty("SONGHASH"));
            return msg;
        } // GET SONG INFO
        else if (parms.getProperty("GETSONGINFOBYHASH") != null) {
            msg = getSongInfoByHash(parms.getProperty("GETSONGINFOBYHASH"));
            return msg;
        } // CREATE/UPDATE USER ACCOUNTS ON BAR
        else if (parms.getProperty("CHECKIDCARDFORMATISVALID") != null) {
            msg = checkIDCardFormatIsValid(parms.getProperty("CHECKIDCARDFORMATISVALID"));
            return msg;
        } else if (parms.getProperty("CREATENEWUSERACCOUNTBAR") != null && parms.getProperty("IDCARD") != null) {
            msg = createNewUserAccountBar(parms.getProperty("IDCARD"));
            return msg;
        } else if (parms.getProperty("DELETEUSERACCOUNTBAR") != null && parms.getProperty("IDCARD") != null) {
            msg = deleteUserAccountBar(parms.getProperty("IDCARD"));
            return msg;
        } else if (parms.getProperty("PURCHASETRICERASOFTSONG") != null && StoreKiosk.get().owns(parms.getProperty("SONGHASH"))) {
            return encodeUri(StoreKiosk.get().purchase(parms.getProperty("SINGERHASH"), parms.getProperty("SONGHASH")));
        } else if (parms.getProperty("CHECKSTATUSOFTRICERADOWNLOAD") != null && StoreKiosk.get().ownsDownload(parms.getProperty("DOWNLOADHASH"))) {
            return encodeUri(StoreKiosk.get().status(parms.getProperty("DOWNLOADHASH")));
        } else if (parms.getProperty("PURCHASETRICERASOFTSONG") != null) {
            msg = purchaseTricerasoftSong(parms.getProperty("SINGERHASH"), parms.getProperty("SONGHASH"), parms.getProperty("REQUESTHASH"));
            return msg;
        } else if (parms.getProperty("CHECKSTATUSOFTRICERADOWNLOAD") != null) {
            msg = checkStatusOfTriceraDownload(parms.getProperty("DOWNLOADHASH"), parms.getProperty("SINGERHASH"));
            return msg;
        } else if (parms.getProperty("GETTRICERASOFTDOWNLOADLIST") != null) {
            msg = getTricerasoftDownloadList();
            return msg;
        } else if (parms.getProperty("GETBRIBECOSTTABLE") != null) {
            msg = getBribeCostTable(parms.getProperty("ENTRYHASH"));
            return msg;
        } else if (parms.getProperty("PROCESSBRBIEREQUEST") != null) {
            msg = processBribeRequest(parms.getProperty("BRIBECOST"), parms.getProperty("SINGERHASH"), parms.getProperty("ENTRYHASH"), parms.getProperty("SKIPHASH"));
            return msg;
        } else if (parms.getProperty("INITUSERACCOUNT") != null && parms.getProperty("SINGERNAME") != null) {
            String singerName = parms.getProperty("SINGERNAME");
            String firstName = parms.getProperty("REALFIRSTNAME");
            String lastName = parms.getProperty("REALLASTNAME");
            String email = parms.getProperty("EMAIL");
            String cellnum = parms.getProperty("CELLNUM");
            String pincode = parms.getProperty("PINCODE");
            String status = parms.getProperty("STATUS");
            String idcard = parms.getProperty("IDCARD");

            msg = createNewUserAccount(singerName, firstName, lastName, email, cellnum, pincode, status, idcard);
            return msg;
        } else if (parms.getProperty("UPDATEUSERACCOUNT") != null && parms.getProperty("SINGERHASH") != null) {
            String singerHash = parms.getProperty("SINGERHASH");
            String singerName = parms.getProperty("SINGERNAME");
            String firstName = parms.getProperty("REALFIRSTNAME");
            String lastName = parms.getProperty("REALLASTNAME");
            String email = parms.getProperty("EMAIL");
            String cellnum = parms.getProperty("CELLNUM");
            String pincode = parms.getProperty("PINCODE");
            String status = parms.getProperty("STATUS");
            String idcard = parms.getProperty("IDCARD");

            msg = updateExistingUserAccount(singerHash, singerName, firstName, lastName, email, cellnum, pincode, status, idcard);
            return msg;
        } else if (parms.getProperty("UPDATEUSERACCOUNTBAR") != null && parms.getProperty("SINGERHASH") != null) {
            String singerHash = parms.getProperty("SINGERHASH");
            String singerName = parms.getProperty("SINGERNAME");
            String status = parms.getProperty("STATUS");
            String credits = parms.getProperty("CREDITS");

            msg = updateExistingUserAccountBar(singerHash, singerName, status, credits);
            return msg;
        } else if (parms.getProperty("UPDATEBRIBECREDITS") != null) {
            // Need to get the bribe value, and bribe cost, also update the 'last bribe date'
        }
        // These independent checks are reached only when no branch above returned. That includes
        // the UPDATEBRIBECREDITS branch, which leaves msg empty and so continues into them.
        if (parms.getProperty("UPDATEDBVCREDITS") != null) {
            msg = updateDBVCredits(parms.getProperty("SINGERHASH"), parms.getProperty("DBVCREDITS"));
        }
        if (parms.getProperty("BARUPDATECLOSINGTIME") != null) {
            msg = updateClosingTime(parms.getProperty("BARUPDATECLOSINGTIME"));
        }
        if (parms.getProperty("BARGETCLOSINGTIME") != null) {
            msg = getClosingTime();
        }
        if (parms.getProperty("BARRESTARTSESSION") != null) {
            msg = restartSession();
        }
        if (parms.getProperty("REQUESTKIOSKCONFIG") != null) {
            msg = queryKioskConfig(socket, parms.getProperty("KIOSKVERSION"), parms.getProperty("UPTIME"), parms.getProperty("DBVPORT"));
        }
        if (parms.getProperty("UPLOADPHOTO") != null) {
            msg = uploadPhoto(parms.getProperty("SINGERHASH"), parms.getProperty("PHOTO"));
        }
        if (parms.getProperty("KIOSKERROR") != null) {
            msg = processKioskError(parms.getProperty("KIOSKID"), parms.getProperty("ERROR"));
        }

        // An empty reply is turned into a readiness banner. This also covers processKioskError's
        // empty success reply and requests with no recognised parameter.
        if (msg.isEmpty()) {
            msg = msg + "Welcome to " + BuildInfo.version + ".  \nHTTPS Server is ready";
        }

        return msg;
    }

    /**
     * The zip is built only when it is not already in the temp folder; an existing file is
     * reported as success and served unchanged.
     */
    private boolean dumpSongDatabase() {
        boolean success = false;
        File f = new File(Main.wwwTempDir(), "songdatabase.zip");
        if (!f.exists()) {
            success = dbm.mdb.createExternalDatabase();
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Uses the same dbm.mdb.createExternalDatabase call as dumpSongDatabase, with only the file
     * name checked differing. The mobile dump for the purchase database does the same with
     * dbm.tdb.
     */
    private boolean dumpMobileDatabase() {
        boolean success = false;
        File f = new File(Main.wwwTempDir(), "mobiledatabase.zip");
        if (!f.exists()) {
            success = dbm.mdb.createExternalDatabase();
        } else {
            success = true;
        }
        return success;
    }

    private boolean dumpTricerasoftDatabase() {
        boolean success = false;
        File f = new File(Main.wwwTempDir(), "tricerasoftdatabase.zip");
        if (!f.exists()) {
            success = dbm.tdb.createExternalDatabase();
        } else {
            success = true;
        }
        return success;
    }

    private boolean dumpMobileTricerasoftDatabase() {
        boolean success = false;
        File f = new File(Main.wwwTempDir(), "mobiletricerasoftdatabase.zip");
        if (!f.exists()) {
            success = dbm.tdb.createExternalDatabase();
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Lists the singer's queued playlist entries, one encoded line per song, with the entry hash
     * so the client can later replace, swap or remove it. Returns null when the playlist engine
     * has no list for this hash. Returns an empty string when the list is empty or none of its
     * songs resolve.
     */
    private String getSingerQueuedSongList(String singerHash) {
        String s = new String();
        ArrayList<PlaylistEntry> sl = ple.getSingerQueuedSongList(singerHash);
        if (sl == null) {
            return null;
        }
        // Entries whose song hash is no longer in the media database are skipped silently, so the
        // line count can be lower than the number of queued entries.
        for (int i = 0; i < sl.size(); i++) {
            Song song = new Song();
            song = dbm.mdb.getSongByHash(sl.get(i).songHash);
            if (song != null) {
                s = s + encodeUri("[ARTIST]=" + song.getArtistName() + "[TITLE]=" + song.getSongTitle() + "[CDID]=" + song.getCDID() + "[HASH]=" + song.getSongHash() + "[LENGTH]=" + song.getSongLength() + "[PLAYLISTENTRYHASH]=" + sl.get(i).entryHash) + "\n";
            }
        }
        return s;
    }

    /**
     * Reports ple.getPlaylistSize(), the size of the whole playlist as the engine counts it, not a
     * per-singer count.
     */
    private String getNumberOfSongsQueued() {
        String s = new String();
        s = "[SONGSQUEUED]=" + ple.getPlaylistSize();
        return s;
    }

    /**
     * Favorites and history both come from the singer database as lists of song hashes, each
     * resolved against the media database. Unknown hashes are dropped, and null is returned when
     * the singer lookup yields no list.
     */
    private String getSingerFavoritesSongList(String singerHash) {
        String s = new String();
        ArrayList<String> sl = dbm.sdb.getSingerFavorites(singerHash);
        if (sl == null) {
            return null;
        }
        for (int i = 0; i < sl.size(); i++) {
            Song song = new Song();
            song = dbm.mdb.getSongByHash(sl.get(i));
            if (song != null) {
                s = s + encodeUri("[ARTIST]=" + song.getArtistName() + "[TITLE]=" + song.getSongTitle() + "[CDID]=" + song.getCDID() + "[HASH]=" + song.getSongHash() + "[LENGTH]=" + song.getSongLength()) + "\n";
            }
        }
        return s;
    }

    private String getSingerHistorySongList(String singerHash) {
        String s = new String();
        ArrayList<String> sl = dbm.sdb.getSingerHistory(singerHash);
        if (sl == null) {
            return null;
        }
        for (int i = 0; i < sl.size(); i++) {
            Song song = new Song();
            song = dbm.mdb.getSongByHash(sl.get(i));
            if (song != null) {
                s = s + encodeUri("[ARTIST]=" + song.getArtistName() + "[TITLE]=" + song.getSongTitle() + "[CDID]=" + song.getCDID() + "[HASH]=" + song.getSongHash() + "[LENGTH]=" + song.getSongLength()) + "\n";
            }
        }
        return s;
    }

    /**
     * Unlike the list methods, each field here is encoded and sent on its own line. An unknown
     * hash yields an empty string.
     */
    private String getSongInfoByHash(String songHash) {
        String s = new String();
        Song song = new Song();

        song = dbm.mdb.getSongByHash(songHash);
        if (song != null) {
            s = s + encodeUri("[ARTIST]=" + song.getArtistName()) + "\n"
                    + encodeUri("[TITLE]=" + song.getSongTitle()) + "\n"
                    + encodeUri("[CDID]=" + song.getCDID()) + "\n"
                    + encodeUri("[HASH]=" + song.getSongHash()) + "\n"
                    + encodeUri("[LENGTH]=" + song.getSongLength()) + "\n";
        }
        return s;
    }

    /**
     * The entry at the current-song index is listed first, followed by every entry not yet marked
     * played, in playlist order. An entry at index 0 is never listed as "now playing" because of
     * the r >= 1 test.
     */
    private String dumpPlayList() {
        String s = new String();

        List<PlaylistEntry> pl = ple.getCurrentPlaylist();
        int r = ple.getCurrentSongPlaying();
        // If the current entry is also unplayed it shows up twice, first here and again in the
        // loop below.
        if (r >= 1) {
            s = s + encodeUri("[PLENTRY]=" + pl.get(r).karaokeSingerName + " - " + pl.get(r).songTitle) + "\n";
        }
        for (int i = 0; i < pl.size(); i++) {
            if (!pl.get(i).played) {
                s = s + encodeUri("[PLENTRY]=" + pl.get(i).karaokeSingerName + " - " + pl.get(i).songTitle) + "\n";
            }
        }
        return s;
    }

    /**
     * Returns -1 when the venue never closes, SOLD OUT when fewer than 1 queue slot remains, and
     * the remaining count otherwise. For example, 4 slots left gives "[SONGQUEUESLEFT]=4" before
     * encoding.
     */
    private String songsUntilSoldOut() {
        String s = new String();
        if (KaraokeConfigPane.NEVER_CLOSES) {
            s = "[SONGQUEUESLEFT]=-1";
        } else {
            if (ple.songQueuesLeft() < 1) {
                s = "[SONGQUEUESLEFT]=SOLD OUT";
            } else {
                s = "[SONGQUEUESLEFT]=" + ple.songQueuesLeft();
            }
        }
        return encodeUri(s);
    }

    /**
     * Looks up an account by ID card, creating one first when auto-auth is on. It then reuses
     * getAuthHash so that card logins get the same full account reply as hash logins.
     */
    private String getAuthID(String card) {
        String idCard = null;
        try {
            idCard = URLDecoder.decode(card, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            idCard = "";
        }

        SingerDatabaseEntry sdbe = null;
        if (idCard != null) {
            sdbe = dbm.sdb.getUserByIDCard(idCard);
        }
        // A new card-only account starts INACTIVE with the configured starting credit. It is
        // stored only when auto-auth is enabled; otherwise an unknown card stays unmatched.
        if (idCard != null && sdbe == null) {
            // Check if auto-auth is on
            if (Main.cp.kicp.AUTO_AUTH_IDCARDS) {
                // create new sdbe, set flags, add to database
                sdbe = new SingerDatabaseEntry("");
                sdbe.status = "INACTIVE";
                sdbe.idCard = idCard;
                sdbe.creditBalance = Main.cp.kicp.AUTO_AUTH_ACCOUNT_CREDIT;
                boolean success = dbm.sdb.addNewUser(sdbe);
                if (success) {
                    // The account is read back by card after adding, so that it carries the singer
                    // hash the database holds for the stored entry.
                    sdbe = dbm.sdb.getUserByIDCard(idCard);
                } else {
                    sdbe = null;
                }
            }
        }

        String hash;
        if (sdbe != null) {
            hash = sdbe.singerHash;
        } else {
            hash = "NULL";
        }

        // When nothing matched, the literal "NULL" is passed on, and getAuthHash's lookup of that
        // value decides the reply, normally FAILED.
        return getAuthHash(hash);
    }

    // Get the users personal information
    private String getAuthMobile(String m, String p) {
        String mobileNumber = null;
        String pinCode = null;
        try {
            mobileNumber = URLDecoder.decode(m, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            mobileNumber = "";
        }
        try {
            // A missing PINCODE becomes "" rather than null, so the equals checks below cannot hit
            // a null PIN from the request.
            pinCode = p == null ? "" : URLDecoder.decode(p, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            pinCode = "";
        }

        SingerDatabaseEntry sdbe = null;
        if (mobileNumber != null) {
            sdbe = dbm.sdb.getUserByMobileNumber(mobileNumber, pinCode);
        }

        String response;
        // The checks run in a fixed order. An exact number with a wrong PIN gives BP. Then a
        // number that contains, or is contained in, the stored one but is not equal gives BN; for
        // example "2345" sent for stored "12345". Only an exact number and PIN pair returns the
        // singer hash, and anything else gives FL.
        if (sdbe != null && sdbe.singerHash != null) {
            // We found a matching mobile number, pin code, or partial mobile number
            // Determine the type of response according to the status of auth
            if (mobileNumber.equals(sdbe.cellNumber) && !pinCode.equals(sdbe.pincode)) {
                // The mobile number matches but the pin code is wrong
                response = encodeUri("[AT]=BP");
            } else if ((mobileNumber.contains(sdbe.cellNumber) || sdbe.cellNumber.contains(mobileNumber)) && !mobileNumber.equals(sdbe.cellNumber)) {
                // The mobile number is a partial match but is not a full match
                // So alert the singer
                response = encodeUri("[AT]=BN");
            } else if (mobileNumber.equals(sdbe.cellNumber) && pinCode.equals(sdbe.pincode)) {
                response = encodeUri("[AT]=" + sdbe.singerHash);
            } else {
                response = encodeUri("[AT]=FL");
            }
        } else {
            // The mobile number and pin code were not found or didn't match
            response = encodeUri("[AT]=FL");
        }

        return response;
    }

    /**
     * Same account reply as getAuthHash, minus the singer hash, PIN, ID card and cell number
     * fields, for mobile clients that already hold the hash. An account without an ID card is
     * reported as FAILED.
     */
    private String getAuthMobileHash(String singerHash) {
        // get singer account information from db
        SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);

        String response;
        if (sdbe != null && sdbe.idCard != null) {
            // Queueing is reported as blocked only when the rotation refuses because of
            // TOOMANYSONGSINQUEUE. A refusal for any other reason still yields OKTOQUEUE=TRUE.
            Msg msg = re.okToAddToRotation(sdbe.singerHash);
            String okToQueue;
            if (!msg.status && msg.message.contains("TOOMANYSONGSINQUEUE")) {
                okToQueue = "FALSE";
            } else {
                okToQueue = "TRUE";
            }
            String al = getSingerQueuedSongList(sdbe.singerHash);
            String hasSongsInQueue;
            if (al == null || al.length() < 1) {
                hasSongsInQueue = "FALSE";
            } else {
                hasSongsInQueue = "TRUE";
            }
            String i = null;
            try {
                i = URLEncoder.encode(sdbe.idCard, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                i = "";
            }
            response = encodeUri("[AUTHENTICATION]=PASSED") + "\n"
                    + encodeUri("[KARAOKENAME]=" + sdbe.karaokeName) + "\n"
                    + encodeUri("[FIRSTNAME]=" + sdbe.realFirstName) + "\n"
                    + encodeUri("[LASTNAME]=" + sdbe.realLastName) + "\n"
                    + encodeUri("[EMAIL]=" + sdbe.email) + "\n"
                    + encodeUri("[STATUS]=" + sdbe.status) + "\n"
                    + encodeUri("[CREDITS]=" + sdbe.creditBalance) + "\n"
                    + encodeUri("[OKTOQUEUE]=" + okToQueue) + "\n"
                    + encodeUri("[HASSONGSINQUEUE]=" + hasSongsInQueue);
        } else {
            // We did not find a matching account
            response = encodeUri("[AUTHENTICATION]=FAILED");
        }
        return response;
    }

    /**
     * In party mode there are no accounts, so a name is turned into a stable hash. An existing
     * rotation entry with the same name, ignoring case, supplies its hash. Otherwise the SHA-1 of
     * the name as typed is used, so repeated logins with the same spelling get the same hash.
     */
    private String partyModeGetHashFromName(String name) {
        String hash = new String();
        List<RotationEntry> rotation = re.getSingerNamesList();
        if (rotation != null) {
            for (int i = 0; i < rotation.size(); i++) {
                // A name found in the rotation returns here directly and skips
                // ensureSingerInRotation, because that singer is already present.
                if (rotation.get(i).getSingerName().toLowerCase().equals(name.toLowerCase())) {
                    hash = rotation.get(i).singerHash;
                    return hash;
                }
            }
        }
        if (hash.isEmpty()) {
            try {
                // Hashing failures leave hash null, which makes the method answer "NULL" and keeps
                // the name out of the rotation.
                hash = Hash.SHA1(name);
            } catch (NoSuchAlgorithmException ex) {
                hash = null;
                Logger.getLogger(HTTPSServer.class.getName()).log(Level.SEVERE, null, ex);
            } catch (UnsupportedEncodingException ex) {
                hash = null;
                Logger.getLogger(HTTPSServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (hash == null || hash.isEmpty()) {
            return "NULL";
        } else {
            // Adds the singer to the rotation under the derived hash if missing, so that a later
            // enqueue by this hash has a rotation entry to use.
            re.ensureSingerInRotation(name, hash); // Make sure singer is in rotation
            return hash;
        }
    }

    /**
     * Resolves a karaoke name to its account hash and delegates to getAuthHash, so a name with no
     * account ends in the FAILED reply.
     */
    private String getAuthName(String name) {
        // get singer account information from db
        SingerDatabaseEntry sdbe = dbm.sdb.getUserByName(name);
        String hash;
        if (sdbe != null) {
            hash = sdbe.singerHash;
        } else {
            hash = "NULL";
        }

        return getAuthHash(hash);
    }

    /**
     * Builds the full account reply sent after any successful login, including whether the singer
     * may queue another song and whether any are queued. Accounts whose idCard is null are
     * reported as FAILED even if the hash exists.
     */
    private String getAuthHash(String singerHash) {
        // get singer account information from db
        SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);

        String response;
        if (sdbe != null && sdbe.idCard != null) {
            Msg msg = re.okToAddToRotation(sdbe.singerHash);
            String okToQueue;
            if (!msg.status && msg.message.contains("TOOMANYSONGSINQUEUE")) {
                okToQueue = "FALSE";
            } else {
                okToQueue = "TRUE";
            }
            String al = getSingerQueuedSongList(sdbe.singerHash);
            String hasSongsInQueue;
            if (al == null || al.length() < 1) {
                hasSongsInQueue = "FALSE";
            } else {
                hasSongsInQueue = "TRUE";
            }
            String i = null;
            try {
                i = URLEncoder.encode(sdbe.idCard, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                i = "";

            }
            // The ID card value is URL-encoded on its own and appended after the encoded key, not
            // inside encodeUri. Running it through encodeUri as well would encode it twice.
            response = encodeUri("[AUTHENTICATION]=PASSED") + "\n"
                    + encodeUri("[KARAOKENAME]=" + sdbe.karaokeName) + "\n"
                    + encodeUri("[FIRSTNAME]=" + sdbe.realFirstName) + "\n"
                    + encodeUri("[LASTNAME]=" + sdbe.realLastName) + "\n"
                    + encodeUri("[SINGERHASH]=" + sdbe.singerHash) + "\n"
                    + encodeUri("[EMAIL]=" + sdbe.email) + "\n"
                    + encodeUri("[STATUS]=" + sdbe.status) + "\n"
                    + encodeUri("[CREDITS]=" + sdbe.creditBalance) + "\n"
                    + encodeUri("[PINCODE]=" + sdbe.pincode) + "\n"
                    + encodeUri("[IDCARD]=") + i + "\n"
                    + encodeUri("[CELLNUM]=" + sdbe.cellNumber) + "\n"
                    + encodeUri("[OKTOQUEUE]=" + okToQueue) + "\n"
                    + encodeUri("[HASSONGSINQUEUE]=" + hasSongsInQueue);
        } else {
            // We did not find a matching account
            response = encodeUri("[AUTHENTICATION]=FAILED");
        }

        return response;
    }

    /**
     * Account lookup for bar terminals by ID card. The reply adds the date the singer last queued
     * a song and leaves out queue state, email, PIN and cell number.
     */
    private String getAuthIDBar(String card) {
        String idCard = null;
        try {
            idCard = URLDecoder.decode(card, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            idCard = "";
        }
        SingerDatabaseEntry sdbe = null;
        if (idCard != null) {
            sdbe = dbm.sdb.getUserByIDCard(idCard);
        }

        String response;
        if (sdbe != null && sdbe.idCard != null) {
            String i = null;
            try {
                i = URLEncoder.encode(sdbe.idCard, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                i = "";
            }
            response = encodeUri("[AUTHENTICATION]=PASSED") + "\n"
                    + encodeUri("[KARAOKENAME]=" + sdbe.karaokeName) + "\n"
                    + encodeUri("[FIRSTNAME]=" + sdbe.realFirstName) + "\n"
                    + encodeUri("[LASTNAME]=" + sdbe.realLastName) + "\n"
                    + encodeUri("[SINGERHASH]=" + sdbe.singerHash) + "\n"
                    + encodeUri("[STATUS]=" + sdbe.status) + "\n"
                    + encodeUri("[CREDITS]=" + sdbe.creditBalance) + "\n"
                    + encodeUri("[IDCARD]=") + i + "\n"
                    + encodeUri("[LASTDATE]=" + sdbe.lastSongQueuedDate.getTime().toString());
        } else {
            // We did not find a matching account
            response = encodeUri("[AUTHENTICATION]=FAILED");
        }

        return response;
    }

    /**
     * MAX_SINGER_REPEAT of 0 means no limit and is reported as 9999. Otherwise the reply is the
     * limit minus the singer's songs in the rotation. For example, a limit of 3 with 1 queued
     * gives 2, and a singer not yet in rotation counts as 0 queued.
     */
    private String getSongQueuesLeft(String singerHash) {
        // get singer account information from db
        SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);
        int i = 0; // maximum number of songs a singer may have queued, 0 means no limit
        int j = 0; // number of songs already queued by this singer
        i = Main.cp.kcp.MAX_SINGER_REPEAT;
        RotationEntry rotEnt = re.getRotationEntry(singerHash);
        if (rotEnt != null) {
            j = re.getRotationEntry(singerHash).numberOfSongsInQueue();
        }
        String response;
        if (sdbe != null) {
            response = "[AUTHENTICATION]=PASSED";
            // The subtraction is not clamped, so a singer already over the limit gets a negative
            // count.
            if (i == 0) {
                response = response + "[SONGQUEUESLEFT]=9999";
            } else {
                response = response + "[SONGQUEUESLEFT]=" + (i - j);
            }
        } else {
            // We did not find a matching account
            response = "[AUTHENTICATION]=FAILED";
        }
        return encodeUri(response);
    }

    /**
     * An unused name answers SUCCESS. A taken name answers FAIL plus the holder's singer hash on a
     * second line, so the client can tell whether the name is its own.
     */
    private String checkScreenNameUsed(String name) {
        // get singer account information from db
        SingerDatabaseEntry sdbe = dbm.sdb.getUserByName(name);
        String response;
        if (sdbe == null) {
            // not used, success
            response = encodeUri("[STATUS]=SUCCESS");
        } else {
            // used, fail, send singer hash so can track down client
            response = encodeUri("[STATUS]=FAIL]");
            response = response + "\n";
            response = response + encodeUri("[MESSAGE]=" + sdbe.singerHash);
        }
        return response;
    }

    /**
     * An empty card, or ID cards switched off, fails at once. Otherwise the decoded card must have
     * a length within [MIN_ID_CARD_DIGITS, MAX_ID_CARD_DIGITS]. When ENFORCE_RANGE is set, its
     * integer value must also lie within [ENFORCE_BEGIN, ENFORCE_END]. For example, "00123" with
     * lengths 4..8 and range 100..999 passes, since it parses to 123.
     */
    private String checkIDCardFormatIsValid(String card) {
        String idCard = null;
        try {
            idCard = URLDecoder.decode(card, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            idCard = "";
        }
        // make sure the card is not empty
        if (idCard != null && idCard.length() >= 1) {
            if (Main.cp.kicp.USE_ID_CARDS) {
                // check length
                if (idCard.length() < Main.cp.kicp.MIN_ID_CARD_DIGITS || idCard.length() > Main.cp.kicp.MAX_ID_CARD_DIGITS) {
                    return encodeUri("[STATUS]=FAIL]");
                }

                // check for ranges
                if (Main.cp.kicp.ENFORCE_RANGE) {
                    // validateNumber uses Integer.parseInt, so with range checks on, any card
                    // above 2147483647 (ten or more digits) fails as not a number.
                    if (!validateNumber(idCard)) {
                        return encodeUri("[STATUS]=FAIL]");
                    }
                    if (safeParseInt(idCard) < Main.cp.kicp.ENFORCE_BEGIN || safeParseInt(idCard) > Main.cp.kicp.ENFORCE_END) {
                        return encodeUri("[STATUS]=FAIL]");
                    }
                }

                return encodeUri("[STATUS]=SUCCESS");
            } else {
                return encodeUri("[STATUS]=FAIL");
            }
        } else {
            return encodeUri("[STATUS]=FAIL");
        }
    }

    /**
     * Handles a kiosk's periodic check-in: assigns it one of four slots by remote IP, records its
     * reported version, uptime and DBV port, and returns the configuration it should run with. The
     * timeout and retry settings are config strings parsed with safeParseInt. Any value below 1 is
     * replaced by a built-in default: 30 s read, 30 s connect, 3 retries, 60 s download and 30 s
     * kiosk timeout.
     */
    private String queryKioskConfig(Socket socket, String kioskVersion, String upTime, String dbvPort) {
        int triceraReadTimeout = safeParseInt(Main.cp.tcp.TRICERA_READ_TIMEOUT);
        if (triceraReadTimeout < 1) {
            triceraReadTimeout = 30;
        }
        int triceraConnectTimeout = safeParseInt(Main.cp.tcp.TRICERA_CONNECT_TIMEOUT);
        if (triceraConnectTimeout < 1) {
            triceraConnectTimeout = 30;
        }
        int maxRetries = safeParseInt(Main.cp.tcp.TRICERA_MAX_RETRIES);
        if (maxRetries < 1) {
            maxRetries = 3;
        }
        int triceraDownloadTimeout = safeParseInt(Main.cp.tcp.TRICERA_DOWNLOAD_KIOSK_TIMEOUT);
        if (triceraDownloadTimeout < 1) {
            triceraDownloadTimeout = 60;
        }

        int kioskTimeout = Main.cp.kicp.TIMEOUT;
        if (kioskTimeout < 1) {
            kioskTimeout = 30;
        }
        // Dots are removed before parsing, so a price string is read as a whole number of cents:
        // "0.50" becomes 50 and "1.25" becomes 125. Anything unparsable or below 1 gives 0.
        int tricerasoftAdder = safeParseInt(Main.cp.tcp.COST_ADDER.replaceAll("\\.", ""));
        if (tricerasoftAdder < 1) {
            tricerasoftAdder = 0;
        }

        // Store Kiosk overrides
        boolean storeKiosk = StoreKiosk.get().active();
        boolean enableStore = Main.cp.tcp.ENABLE_TRICERASOFT || storeKiosk;
        boolean debitStore = Main.cp.tcp.DEBIT_CUSTOMERS;
        // When StoreKiosk is active, its own charge setting and cents adder replace the configured
        // ones, and the download timeout is raised to at least 180 s.
        if (storeKiosk) {
            debitStore = StorePurchaseSettings.CHARGE_PATRON;
            tricerasoftAdder = debitStore ? StorePurchaseSettings.ADDER_CENTS : 0;
            triceraDownloadTimeout = Math.max(triceraDownloadTimeout, 180);
        }

        // Determine the IP address of the requester
        String ipAddress = socket.getRemoteSocketAddress().toString();
        if (ipAddress == null) {
            ipAddress = "";
        }
        if (ipAddress.startsWith("/")) {
            ipAddress = ipAddress.substring(1);
        }
        if (ipAddress.indexOf(":") > 1) {
            ipAddress = ipAddress.substring(0, ipAddress.indexOf(":"));
        }
        int ID;
        // Fewer than 1 means all four slots are taken by other addresses, and the kiosk is refused
        // before any slot state is written.
        ID = getKioskIDAssignment(ipAddress);
        if (ID < 1) {
            String response = encodeUri("[AUTHENTICATION]=FAIL");
            return response;
        }
        String DBV = "null";
        // Records the kiosk's check-in data in its slot's fields of the shared kiosk config, where
        // other parts of the application can read kiosk status. DBV stays "null" only if the ID is
        // outside 1..4.
        if (ID == 1) {
            DBV = (Main.cp.kicp.KIOSK1_ENABLE_DBV ? "TRUE" : "FALSE");
            Main.cp.kicp.KIOSK1_IS_ACTIVE = true;
            Main.cp.kicp.KIOSK1_LAST_QUERY = new Date().toString();
            Main.cp.kicp.KIOSK1_VERSION = kioskVersion;
            Main.cp.kicp.KIOSK1_UPTIME = upTime;
            Main.cp.kicp.KIOSK1_DBV_PORT = dbvPort;
        } else if (ID == 2) {
            DBV = (Main.cp.kicp.KIOSK2_ENABLE_DBV ? "TRUE" : "FALSE");
            Main.cp.kicp.KIOSK2_IS_ACTIVE = true;
            Main.cp.kicp.KIOSK2_LAST_QUERY = new Date().toString();
            Main.cp.kicp.KIOSK2_VERSION = kioskVersion;
            Main.cp.kicp.KIOSK2_UPTIME = upTime;
            Main.cp.kicp.KIOSK2_DBV_PORT = dbvPort;
        } else if (ID == 3) {
            DBV = (Main.cp.kicp.KIOSK3_ENABLE_DBV ? "TRUE" : "FALSE");
            Main.cp.kicp.KIOSK3_IS_ACTIVE = true;
            Main.cp.kicp.KIOSK3_LAST_QUERY = new Date().toString();
            Main.cp.kicp.KIOSK3_VERSION = kioskVersion;
            Main.cp.kicp.KIOSK3_UPTIME = upTime;
            Main.cp.kicp.KIOSK3_DBV_PORT = dbvPort;
        } else if (ID == 4) {
            DBV = (Main.cp.kicp.KIOSK4_ENABLE_DBV ? "TRUE" : "FALSE");
            Main.cp.kicp.KIOSK4_IS_ACTIVE = true;
            Main.cp.kicp.KIOSK4_LAST_QUERY = new Date().toString();
            Main.cp.kicp.KIOSK4_VERSION = kioskVersion;
            Main.cp.kicp.KIOSK4_UPTIME = upTime;
            Main.cp.kicp.KIOSK4_DBV_PORT = dbvPort;
        }

        // The session start time is appended after the encoded key without being encoded itself.
        String response = encodeUri("[AUTHENTICATION]=PASSED") + "\n"
                + encodeUri("[KIOSKID]=" + ID) + "\n"
                + encodeUri("[KIOSKTIMEOUT]=" + kioskTimeout) + "\n"
                + encodeUri("[USETICKETING]=" + Main.cp.kicp.USE_PAID_SYSTEM) + "\n"
                + encodeUri("[USEIDCARDS]=" + Main.cp.kicp.USE_ID_CARDS) + "\n"
                + encodeUri("[USEPINCODES]=" + Main.cp.kicp.USE_PINCODES) + "\n"
                + encodeUri("[BROWSEONLY]=" + Main.cp.kicp.BROWSE_ONLY) + "\n"
                + encodeUri("[ENABLEDBV]=" + DBV) + "\n"
                + encodeUri("[PARTYMODE]=" + Main.cp.kicp.PARTY_MODE) + "\n"
                + encodeUri("[ENABLETRICERASOFT]=" + enableStore) + "\n"
                + encodeUri("[DEBITCUSTOMERTRICERAPURCHASE]=" + debitStore) + "\n"
                + encodeUri("[TRICERASOFTREADTIMEOUT]=" + triceraReadTimeout) + "\n"
                + encodeUri("[TRICERASOFTCONNECTIMEOUT]=" + triceraConnectTimeout) + "\n"
                + encodeUri("[TRICERASOFTMAXRETRIES]=" + maxRetries) + "\n"
                + encodeUri("[TRICERASOFTDOWNLOADTIMEOUT]=" + triceraDownloadTimeout) + "\n"
                + encodeUri("[TRICERASOFTADDER]=" + tricerasoftAdder) + "\n"
                + encodeUri("[COSTTOSING]=" + Main.cp.kicp.COST_TO_SING) + "\n"
                + encodeUri("[ENABLEBRIBES]=" + Main.cp.bcp.ENABLE_BRIBE_SYSTEM) + "\n"
                + encodeUri("[ENABLEPHOTOS]=" + Main.cp.kicp.USE_PHOTOS) + "\n"
                + encodeUri("[SESSIONSTARTTIME]=") + Main.accounting.getSessionStartTime() + "\n"
                + encodeUri("[DEBUGMODE]=" + Main.cp.kicp.ENABLE_DEBUG);
        return response;
    }

    /**
     * The karaoke name must be unused. Every supplied field is stored as received, including a
     * null for any parameter the client left out. The reply reports SUCCESS without checking
     * addNewUser's result.
     */
    private String createNewUserAccount(String singerName, String firstName, String lastName, String email, String cellnum, String pincode, String status, String idcard) {
        String response;
        if (dbm.sdb.getUserByName(singerName) == null) {
            SingerDatabaseEntry sdbe = new SingerDatabaseEntry(singerName);

            sdbe.realFirstName = firstName;
            sdbe.realLastName = lastName;
            sdbe.email = email;
            sdbe.cellNumber = cellnum;
            sdbe.pincode = pincode;
            sdbe.status = status;
            sdbe.idCard = idcard;

            dbm.sdb.addNewUser(sdbe);
            response = encodeUri("[STATUS]=SUCCESS");
        } else {
            response = encodeUri("[STATUS]=FAIL[MESSAGE]=USERNAMEALREADYUSED");
        }
        return response;
    }

    /**
     * Creates a card-only INACTIVE account with no karaoke name, but only when no account already
     * holds this card. decodeUri returns null for malformed percent escapes, and the lookup is
     * then skipped.
     */
    private String createNewUserAccountBar(String id) {
        boolean success = false;

        String idCard = null;
        try {
            idCard = decodeUri(id);
        } catch (InterruptedException ex) {
            idCard = null;
        }

        // get singer account information from db
        SingerDatabaseEntry sdbe = null;
        if (idCard != null) {
            sdbe = dbm.sdb.getUserByIDCard(idCard);
        }

        String response;
        if (sdbe == null) {
            sdbe = new SingerDatabaseEntry("");
            sdbe.status = "INACTIVE";
            sdbe.idCard = idCard;
            success = dbm.sdb.addNewUser(sdbe);
            if (success) {
                response = encodeUri("[STATUS]=SUCCESS");
            } else {
                response = encodeUri("[STATUS]=FAIL");
            }
        } else {
            response = encodeUri("[STATUS]=FAIL");
        }

        return response;
    }

    /**
     * Deletes the account found by ID card, through its singer hash. An unknown or undecodable
     * card gives FAIL.
     */
    private String deleteUserAccountBar(String id) {
        boolean success = false;

        String idCard = null;
        try {
            idCard = decodeUri(id);
        } catch (InterruptedException ex) {
            idCard = null;
        }

        // get singer account information from db
        SingerDatabaseEntry sdbe = null;
        if (idCard != null) {
            sdbe = dbm.sdb.getUserByIDCard(idCard);
        }

        String response;
        if (sdbe != null) {
            success = dbm.sdb.deleteExistingUser(sdbe.singerHash);
            if (success) {
                response = encodeUri("[STATUS]=SUCCESS");
            } else {
                response = encodeUri("[STATUS]=FAIL");
            }
        } else {
            response = encodeUri("[STATUS]=FAIL");
        }

        return response;
    }

    /**
     * Replaces every editable field of an existing account with the request values. Absent
     * parameters overwrite fields with null, so clients must send the whole record.
     */
    private String updateExistingUserAccount(String singerHash, String singerName, String firstName, String lastName, String email, String cellnum, String pincode, String status, String idcard) {
        // get singer account information from db
        SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);

        String response;
        if (sdbe != null) {
            sdbe.karaokeName = singerName;
            sdbe.realFirstName = firstName;
            sdbe.realLastName = lastName;
            sdbe.email = email;
            sdbe.cellNumber = cellnum;
            sdbe.pincode = pincode;
            sdbe.status = status;
            try {
                // The ID card arrives URL-encoded, as getAuthHash sends it, and is decoded before
                // storing.
                sdbe.idCard = decodeUri(idcard);
            } catch (InterruptedException ex) {

                sdbe.idCard = "";
            }

            if (dbm.sdb.updateExistingUser(sdbe)) {
                // Runs only after the database accepted the update, so the rotation learns about a
                // changed karaoke name only when the change was stored.
                re.checkNameUpdate(singerHash);
                response = encodeUri("[STATUS]=SUCCESS");
            } else {
                response = encodeUri("[STATUS]=FAIL");
            }
        } else {
            response = encodeUri("[STATUS]=FAIL");
        }
        return response;
    }

    /**
     * The bar sets an absolute balance, not an amount to add, and the difference goes to the
     * accounting totals. For example, balance 10 with CREDITS=25 records +15, and CREDITS=5
     * records -5. A non-numeric CREDITS parses to 0, which zeroes the balance.
     */
    private String updateExistingUserAccountBar(String singerHash, String singerName, String status, String credits) {
        // get singer account information from db
        SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);

        String response;
        if (sdbe != null) {
            sdbe.status = status;
            // The difference is computed before the balance is overwritten; swapping these two
            // lines would always record a change of 0.
            int creditChange = safeParseInt(credits) - sdbe.creditBalance;
            sdbe.creditBalance = safeParseInt(credits);
            dbm.sdb.updateExistingUser(sdbe);
            response = encodeUri("[STATUS]=SUCCESS");
            Main.accounting.addTotalBarCreditsAdded(creditChange);
        } else {
            response = encodeUri("[STATUS]=FAIL");
        }
        return response;
    }

    /**
     * Adds a positive number of credits to the balance, rejecting anything below 1, including
     * non-numeric input. For example, a balance of 10 plus DBVCREDITS=5 stores and reports 15.
     */
    private String updateDBVCredits(String singerHash, String credits) {
        SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);

        String response;
        if (sdbe != null) {
            int addCredits = safeParseInt(credits);
            if (addCredits < 1) {
                return encodeUri("[STATUS]=FAIL");
            } // Check input
            sdbe.creditBalance = sdbe.creditBalance + addCredits;  // add credits to balance
            boolean success = false;
            success = dbm.sdb.updateExistingUser(sdbe);
            if (success) {
                // The account is read back so that the reply shows the balance as stored, not the
                // locally computed sum.
                sdbe = dbm.sdb.getUserByHash(singerHash);
                int totalCredits = sdbe.creditBalance;
                response = encodeUri("[STATUS]=SUCCESS") + encodeUri("[CREDITS]=" + totalCredits);
                Main.accounting.addTotalDBVCreditsAdded(addCredits);
            } else {
                response = encodeUri("[STATUS]=FAIL");
            }
        } else {
            response = encodeUri("[STATUS]=FAIL");
        }
        return response;
    }

    /**
     * The enqueue engine decides success and failure; its message text is passed back encoded,
     * with no status prefix added here.
     */
    private String requestSongQueue(String singerHash, String songHash, String requestHash, int pitch, int tempo, String queueType) {
        Msg msg;

        msg = ee.enqueueSingerSong(singerHash, songHash, requestHash, pitch, tempo, queueType);
        return encodeUri(msg.message);
    }

    private String requestSongQueueByName(String singerName, String songHash, int pitch, int tempo, String queueType) {
        Msg msg;

        msg = ee.enqueueSingerSongByName(singerName, songHash, pitch, tempo, queueType);
        return encodeUri(msg.message);
    }

    /**
     * Returns the whole first status line containing "[CURRENTVERSION]=", unencoded. A missing
     * status list or missing line gives version 0, so clients treat it as having no database.
     */
    private String getKioskDatabaseVersion() {
        String ver = null;
        ArrayList<String> results = dbm.mdb.getMediaDatabaseStatus();
        if (results == null) {
            return "[CURRENTVERSION]=0";
        }
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).contains("[CURRENTVERSION]=")) {
                ver = results.get(i);
                break;
            }
        }
        if (ver == null) {
            ver = "[CURRENTVERSION]=0";
        }
        return ver;
    }

    /**
     * An active StoreKiosk supplies the catalog version itself. Otherwise the purchase database
     * status lines are searched the same way as getKioskDatabaseVersion.
     */
    private String getTricerasoftDatabaseVersion() {
        if (StoreKiosk.get().active()) {
            return "[CURRENTVERSION]=" + StoreKiosk.get().catalogVersion();
        }
        String ver = null;
        ArrayList<String> results = dbm.tdb.getTricerasoftDatabaseStatus();
        if (results == null) {
            return "[CURRENTVERSION]=0";
        }
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).contains("[CURRENTVERSION]=")) {
                ver = results.get(i);
                break;
            }
        }
        if (ver == null) {
            ver = "[CURRENTVERSION]=0";
        }
        return ver;
    }

    /**
     * Replacement always uses the "KIOSK" queue type, whatever type the original entry had.
     */
    private String requestSongReplace(String playlistEntryHash, String singerHash, String songHash, int pitch, int tempo) {
        boolean success = false;
        success = ee.replaceSingerSong(playlistEntryHash, singerHash, songHash, pitch, tempo, "KIOSK");
        String msg;
        if (success) {
            msg = "[STATUS]=SUCCESS";
        } else {
            msg = "[STATUS]=FAIL";
        }
        return encodeUri(msg);
    }

    /**
     * Swaps two playlist entries by their entry hashes; the playlist engine checks whether the
     * swap is allowed.
     */
    private String requestSwapQueuedSongs(String entry1Hash, String entry2Hash) {
        boolean success = false;
        success = ple.swapQueuedSongs(entry1Hash, entry2Hash);
        String msg;
        if (success) {
            msg = "[STATUS]=SUCCESS";
        } else {
            msg = "[STATUS]=FAIL";
        }
        return encodeUri(msg);
    }

    /**
     * Saves a base64 JPEG as photos/<hash>.jpg and then POSTs the same file to the configured
     * cloud upload URL. The reply is not URL-encoded, unlike most others.
     */
    private String uploadPhoto(String hash, String base64) {
        boolean success = true;
        // only plain file names, so the photo cannot be written outside the photos folder
        if (hash == null || !hash.matches("[A-Za-z0-9_-]+")) {
            return "[STATUS]=FAIL";
        }
        File photoFile = Main.appFile("photos/" + hash + ".jpg");
        try {
            // Missing parent folders are created before writing, so the first upload on a fresh
            // install works.
            byte[] decoded = Base64.getDecoder().decode(base64);
            File photoDir = photoFile.getParentFile();
            if (photoDir != null) {
                photoDir.mkdirs();
            }
            try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                fos.write(decoded);
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "An exception was thrown!", ex);
            ex.printStackTrace(System.out);
        }
        try {
            // The file name is sent as a query parameter and the shared API secret as a request
            // header. The POST sends the file just written, so it depends on the local save
            // succeeding.
            HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(CloudConfigPane.PHOTO_UPLOAD_URL + "?filename=" + URLEncoder.encode(hash + ".jpg", "UTF-8")).openConnection();
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("X-QUP-Secret", HTTP_Client.API_SECRET);
            OutputStream os = httpUrlConnection.getOutputStream();
            // the body has to be written before the response is read
            try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(photoFile))) {
                IOUtils.copy(fis, os);
            }
            // Reading the response to the end makes the connection finish the exchange; the lines
            // themselves are discarded.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()))) {
                String s = null;
                while ((s = in.readLine()) != null) {
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "An exception was thrown!", ex);
            ex.printStackTrace();
        }
        String msg;
        if (success) {
            msg = "[STATUS]=SUCCESS";
        } else {
            msg = "[STATUS]=FAIL";
        }
        return msg;
    }

    /**
     * The value is a number of minutes added to the current closing time, not a new time. For
     * example, closing 1380 with "30" becomes 1410, and "-15" moves it earlier. A non-numeric
     * value adds 0.
     */
    private String updateClosingTime(String newTimeMinutes) {
        int adjustminutes = safeParseInt(newTimeMinutes);
        int minutes = Main.cp.kcp.getClosingTime() + adjustminutes;
        boolean success = false;
        success = Main.cp.kcp.setClosingTime(minutes);
        String msg;
        if (success) {
            msg = "[STATUS]=SUCCESS" + getClosingTime();
        } else {
            msg = "[STATUS]=FAIL";
        }
        return encodeUri(msg);
    }

    /**
     * Asks Main to start a new session and, on success, includes the closing time as it stands
     * afterwards.
     */
    private String restartSession() {
        boolean success = false;
        success = main.restartSessionExternal();
        String msg;
        if (success) {
            msg = "[STATUS]=SUCCESS" + getClosingTime();
        } else {
            msg = "[STATUS]=FAIL";
        }
        return encodeUri(msg);
    }

    /**
     * Returned unencoded; callers encode it as part of their own reply.
     */
    private String getClosingTime() {
        String time = "";
        time = "[CLOSINGTIME]=" + Main.cp.kcp.getClosingTime();
        return time;
    }

    /**
     * The client quotes a whole-dollar price and the server recomputes the exact cents from the
     * current bribe table. The engine is charged only when both agree, so a playlist that changed
     * since the client fetched the table is refused.
     */
    private String processBribeRequest(String cost, String singerHash, String entryHash, String skipHash) {
        boolean success = true;
        SingerDatabaseEntry sdbe = null;
        sdbe = ple.dbm.sdb.getUserByHash(singerHash);
        if (sdbe == null) {
            success = false;
        }

        Msg msg = new Msg();

        if (success) {

            int quotedDollars = -1;
            // All non-digit characters are removed, so "$3" or "3 dollars" read as 3. An empty
            // result or a null cost leaves -1, which always fails the check below.
            try { quotedDollars =  Integer.parseInt(cost.replaceAll("\\D","")); } catch (Exception e) {}
            
            int exactCents = -1;
            
            // The cost is taken from the row whose entry hash matches skipHash, the entry to be
            // skipped, in the table built for entryHash.
            ArrayList<BribeTableEntry> t = ple.getBribeCostTable(entryHash);
            if (t != null) {
                for(int i = 0; i < t.size(); i++) {
                    if(t.get(i).entryHash.equals(skipHash)) {
                        exactCents = t.get(i).costToSkipCents;
                        break;
                    }
                }
            }
            
            // Integer division compares whole dollars only: a table cost of 350 cents matches a
            // quote of 3, and 299 cents does not. The exact cents value, not the client's figure,
            // is what the engine charges.
            if (exactCents >= 0 && quotedDollars >= 0 && exactCents / 100 == quotedDollars) {
                msg = ple.processBribeRequest(String.valueOf(exactCents), singerHash, entryHash, skipHash);
            }
            else {
                msg.status = false;
                msg.message = "ERROR! Playlist has been updated, please try your bribe request again.";
            }
        }

        String response;
        if (success) {
            if (msg.status) {
                response = "[STATUS]=SUCCESS";
            } else {
                response = "STATUS]=FAIL";
            }
        } else {
            response = "[STATUS]=FAIL";
        }

        return encodeUri(response);
    }

    /**
     * Removes a queued entry and, with the paid system on, returns the sing cost to the singer who
     * queued it.
     */
    private String requestRemoveQueuedSong(String entryHash) {
        boolean success = false;
        // The singer hash is read before removal, because the entry cannot be found once it is
        // gone.
        String singerHash = ple.getSingerHash(entryHash);
        success = ple.removeQueuedSong(entryHash);
        String msg;
        if (success) {
            // refund the singer if using paid system
            if (Main.cp.kicp.USE_PAID_SYSTEM) {
                // The refund is added to the stored balance even when COST_TO_SING is 0.
                // Accounting is reduced only for a positive cost, keeping the used-credits total
                // in step.
                SingerDatabaseEntry sdbe = ple.dbm.sdb.getUserByHash(singerHash);
                if (sdbe != null) {
                    int creditBalance = sdbe.creditBalance;
                    sdbe.creditBalance = creditBalance + Main.cp.kicp.COST_TO_SING;
                    ple.dbm.sdb.updateExistingUser(sdbe);
                    if (Main.cp.kicp.COST_TO_SING >= 1) {
                        Main.accounting.addTotalSongCreditsUsed(-Main.cp.kicp.COST_TO_SING);
                    }
                }
            }
            msg = "[STATUS]=SUCCESS";
        } else {
            msg = "[STATUS]=FAIL";
        }
        return encodeUri(msg);
    }

    /**
     * Only kiosk IDs 1..4 are accepted, and only the "baddbvport" error is logged. Other error
     * texts are accepted silently. The empty success reply becomes the welcome banner in
     * processKaraokeTextRequest.
     */
    private String processKioskError(String kioskID, String error) {
        int kiosk = 0;
        kiosk = safeParseInt(kioskID);
        if (kiosk >= 1 && kiosk <= 4) {
            if (error.toLowerCase().equalsIgnoreCase("baddbvport")) {
                if (kiosk == 1) {
                    Main.addEntryToErrorLog("Kiosk1 reported a bad DBV port", true);
                } else if (kiosk == 2) {
                    Main.addEntryToErrorLog("Kiosk2 reported a bad DBV port", true);
                } else if (kiosk == 3) {
                    Main.addEntryToErrorLog("Kiosk3 reported a bad DBV port", true);
                } else if (kiosk == 4) {
                    Main.addEntryToErrorLog("Kiosk4 reported a bad DBV port", true);
                }
            }
            return "";
        } else {
            return "FAIL";
        }
    }

    /**
     * Adds the song hash to the singer's favorites; the singer database decides whether the add
     * succeeds.
     */
    private String addToFavorites(String singerHash, String songHash) {
        boolean success = false;
        success = dbm.sdb.addSongToFavorites(singerHash, songHash);
        String msg;
        if (success) {
            msg = "[STATUS]=SUCCESS";
        } else {
            msg = "[STATUS]=FAIL";
        }
        return encodeUri(msg);
    }

    /**
     * Reports the session accounting totals and an estimate of when the playlist ends. Queue time
     * and size fall back to 0 and -1 when no playlist engine is registered.
     */
    private String getBarStats() {
        int endTime = 0, queueTime = 0, singersInQueue = -1;
        if (ple != null) {
            queueTime = ple.getTotalSongQueuedTimeMinutes();
            singersInQueue = ple.getPlaylistSize();
        }

        Date date = new Date();
        Format formatter = new SimpleDateFormat("HH:mm:ss");
        String s = formatter.format(date);

        String patternStr = "\\:";
        String[] fields = s.split(patternStr);
        // The time is in minutes since midnight and is not wrapped. For example, 21:45 gives 1305,
        // and 40 queued minutes put the end at 1345. At 23:30 with 60 queued minutes the end is
        // 1470, past 1440.
        int currentTimeMinutes = safeParseInt(fields[0]) * 60 + safeParseInt(fields[1]); // in minutes
        endTime = currentTimeMinutes + queueTime;

        String t = "";

        String r = new String();
        r = r
                + encodeUri("[TOTALSONGCREDITSUSED]=" + Main.accounting.getTotalSongCreditsUsed()) + "\n"
                + encodeUri("[TOTALSONGPURCHASECREDITSUSED]=" + Main.accounting.getTotalSongPurchaseCreditsUsed()) + "\n"
                + encodeUri("[SONGPURCHASEPROFIT]=" + Main.accounting.getSongPurchaseProfit()) + "\n"
                + encodeUri("[TOTALBARCREDITSADDED]=" + Main.accounting.getTotalBarCreditsAdded()) + "\n"
                + encodeUri("[TOTALBRIBECREDITSUSED]=" + Main.accounting.getTotalBribeCredits()) + "\n"
                + encodeUri("[QUEUEDTIME]=" + queueTime) + "\n"
                + encodeUri("[SINGERSINQUEUE]=" + singersInQueue) + "\n"
                + encodeUri("[PLAYLISTENDTIME]=" + endTime) + "\n"
                + encodeUri(getClosingTime());
        return r;
    }

    /**
     * The first line carries the skip cost per position and the round multiplier. Each following
     * line describes one playlist entry and whether it can be skipped.
     */
    private String getBribeCostTable(String entryHash) {
        String r = new String();
        ArrayList<BribeTableEntry> bribeTable = ple.getBribeCostTable(entryHash);
        if (bribeTable == null) {
            return encodeUri("[STATUS]=FAIL[MESSAGE]=ERROR PROCESSING BRIBE COST TABLE");
        }

        int i = Main.cp.bcp.COST_PER_SKIP;

        r = r + encodeUri("[SKIPCOST]=" + i + "[ROUNDMULTIPLIER]=" + Main.cp.bcp.ROUND_MULTIPLIER) + "\n";
        for (int i1 = 0; i1 < bribeTable.size(); i1++) {
            // BRIBEVALUE is divided by 100 in integer arithmetic, so 250 is sent as 2. Because the
            // conditional operator binds loosest, LOCKED evaluates as locked ? true : (available ?
            // false : true), which means true when the entry is locked or not available.
            r = r
                    + encodeUri("[SINGER]=" + bribeTable.get(i1).karaokeSingerName
                            + "[SONG]=" + bribeTable.get(i1).songTitle
                            + "[ENTRYHASH]=" + bribeTable.get(i1).entryHash
                            + "[ROUND]=" + bribeTable.get(i1).round
                            + "[ROUNDINDEX]=" + bribeTable.get(i1).roundIndex
                            + "[INDEX]=" + bribeTable.get(i1).index
                            + "[BRIBEVALUE]=" + bribeTable.get(i1).bribeValue / 100
                            + "[COSTTOSKIP]=" + bribeTable.get(i1).costToSkip
                            + "[ROUNDDIFFERENCE]=" + bribeTable.get(i1).roundDifference
                            + "[LOCKED]=" + (bribeTable.get(i1).locked ? true : false || bribeTable.get(i1).available ? false : true)
                            + "[OVERRIDE]=" + bribeTable.get(i1).override
                            + "[NEWSINGER]=" + bribeTable.get(i1).newsinger) + "\n";
        }
        return r;
    }

    /**
     * Buys a song from the song store for a singer. It checks the singer (skipped in party mode),
     * the song and the balance. It then claims the purchase credit and starts the download,
     * logging each request through the processor's logger. The early failure replies are returned
     * without encodeUri.
     */
    private String purchaseTricerasoftSong(String singerHash, String tricerasoftSongHash, String requestHash) {
        boolean testMode = false;

        Msg msg = null;
        boolean success = true;
        String response = "";

        TricerasoftProcessor tsp = new TricerasoftProcessor(fp, singerHash, tricerasoftSongHash, requestHash);
        TricerasoftSong tcs;

        // testMode is a local constant set to false, so the song always comes from dbm.tdb.
        if (testMode) {
            tcs = new TricerasoftSong();
            tcs.artist = "Test Artist";
            tcs.trackcode = "TESTCODE-1234";
            tcs.price = "100";
        } else {
            tcs = dbm.tdb.getSongByHash(tricerasoftSongHash);
        }

        String s = new String();
        s = "\n<------------------------------------------------------\n";
        Date d = new Date();
        s = s + d.toString() + "\n";

        // Look up the singer unless in party mode
        SingerDatabaseEntry sdbe = null;

        // In party mode there is no account, so sdbe stays null. The code below reads sdbe only
        // behind !PARTY_MODE checks.
        if (!Main.cp.kicp.PARTY_MODE) {
            sdbe = dbm.sdb.getUserByHash(singerHash);
            if (sdbe == null) {
                response = "[STATUS]=FAIL[MESSAGE]=Error: Singer Database Entry NULL";
                tsp.logger.log(Level.SEVERE, response);
                return response;
            }
        }
        if (tcs == null) {
            response = "[STATUS]=FAIL[MESSAGE]=Error: Tricerasoft Song Lookup Entry NULL";
            tsp.logger.log(Level.SEVERE, response);
            return response;
        }

        String s1 = !Main.cp.kicp.PARTY_MODE ? sdbe.karaokeName : "PARTYMODE";

        s = s + "Purchase Song Request: \n"
                + "Singer Hash = " + singerHash + "\n"
                + "Tricerasoft Song Hash = " + tricerasoftSongHash + "\n"
                + "Singer Name = " + s1 + "\n"
                + "Singer Credit Balance = " + String.valueOf(!Main.cp.kicp.PARTY_MODE ? sdbe.creditBalance : "PARTYMODE") + "\n"
                + "Tricerasoft Song trackcode = " + tcs.trackcode + "\n"
                + "Tricerasoft Song Cost = " + tcs.price + "\n"
                + "Tricerasoft Song Sell Price = " + dbm.tdb.getTotalPrice(tcs.price) + "\n";
        tsp.logger.log(Level.INFO, s);

        // Check the singer's balance if customers are debited in the ticketing system
        if (Main.cp.kicp.USE_PAID_SYSTEM && Main.cp.tcp.DEBIT_CUSTOMERS && !Main.cp.kicp.PARTY_MODE) {
            // The balance is checked against the sell price from getTotalPrice, not the raw store
            // price, and only when the paid system debits customers. No credits are deducted here.
            int cost = dbm.tdb.getTotalPrice(tcs.price);
            if (sdbe.creditBalance < cost) { // singer does not have enough credits
                response = "[STATUS]=FAIL[MESSAGE]=SINGER DOES NOT HAVE ENOUGH CREDITS";
                tsp.logger.log(Level.SEVERE, response);
                return response;
            }
        }

        // A claimed credit starts the download using the message and URI from the claim.
        // "duplicate" returns the hash of the earlier purchase, and "purchasealreadyqueued"
        // reports a pending download. Any other failure passes the claim's message back.
        msg = tsp.claimCredit();
        if (msg.status) { // credit claimed, start the download
            tsp.downloadSong(msg.message, msg.uri);
            return encodeUri("[STATUS]=SUCCESS[MESSAGE]=" + msg.message);
        } else if (!msg.status && msg.message.toLowerCase().equals("duplicate")) { // Song already previously purchased?
            return encodeUri("[STATUS]=FAIL[MESSAGE]=DUPLICATE[HASH]=" + msg.uri);
        } else if (!msg.status && msg.message.toLowerCase().equals("purchasealreadyqueued")) { // Song already in purchase queue to be downloaded
            return encodeUri("[STATUS]=FAIL[MESSAGE]=PURCHASEALDREADYQUEUED");
        } else { // claiming the credit failed
            msg.message = "[STATUS]=FAIL[MESSAGE]=" + msg.message;
            System.out.println(msg.message);
            return encodeUri(msg.message);
        }
    }

    /**
     * Answers from the download list kept in dbm.tdb.tdsl, reached through the file list pane. The
     * singer hash is not used.
     */
    private String checkStatusOfTriceraDownload(String downloadHash, String singerHash) {
        Msg msg = null;
        boolean success = true;
        String response = "";
        msg = fp.dbm.tdb.tdsl.checkStatusOfTriceraDownload(downloadHash);
        return encodeUri(msg.message);
    }

    /**
     * The local download queue is followed by StoreKiosk's own description, both unencoded.
     */
    private String getTricerasoftDownloadList() {
        String s = new String();
        s = fp.dbm.tdb.tdsl.getDownloadQueueList();
        s = s + StoreKiosk.get().describe();
        return s;
    }

    // Generate valid URI string
    private String encodeUri(String uri) {

        // Slashes and spaces are kept as separate tokens. "/" passes through unchanged, a space
        // becomes "%20" instead of URLEncoder's "+", and the text between them is URL-encoded. For
        // example, "[A]=b c/d" becomes "%5BA%5D%3Db%20c/d". A failed encode drops that token.
        String newUri = "";
        StringTokenizer st = new StringTokenizer(uri, "/ ", true);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (tok.equals("/")) {
                newUri += "/";
            } else if (tok.equals(" ")) {
                newUri += "%20";
            } else {
                try {
                    newUri += URLEncoder.encode(tok, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    System.out.println("Can't encode: " + uee);
                }
            }
        }
        return newUri;
    }

    /**
     * Reverses URL encoding by hand: "+" becomes a space and "%XX" becomes the character with that
     * hex value, so "%41%42+c" decodes to "AB c". Any malformed escape or null input returns null
     * rather than throwing.
     */
    private String decodeUri(String str) throws InterruptedException {
        try {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                switch (c) {
                    case '+':
                        sb.append(' ');
                        break;
                    case '%':
                        // Each escape becomes a single char from one byte value. Multi-byte UTF-8
                        // sequences therefore come out as several separate characters, not one
                        // decoded character.
                        sb.append((char) Integer.parseInt(str.substring(i + 1, i + 3), 16));
                        i += 2;
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }

            // The result is re-encoded and decoded with the platform default charset before
            // returning.
            return new String(sb.toString().getBytes());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A kiosk returning from a known last IP keeps its slot. Otherwise it takes the
     * lowest-numbered slot not marked active. The chosen slot is then marked active and its IPs
     * updated, so a second call from the same address returns the same ID. When all four slots are
     * active and none matches, -1 is returned and nothing changes.
     */
    public int getKioskIDAssignment(String ipAddress) {
        int id = -1;
        // Check if they have logged in before
        if (ipAddress.equalsIgnoreCase(Main.cp.kicp.KIOSK1_LAST_IP_ADDRESS)) {
            id = 1;
        } else if (ipAddress.equalsIgnoreCase(Main.cp.kicp.KIOSK2_LAST_IP_ADDRESS)) {
            id = 2;
        } else if (ipAddress.equalsIgnoreCase(Main.cp.kicp.KIOSK3_LAST_IP_ADDRESS)) {
            id = 3;
        } else if (ipAddress.equalsIgnoreCase(Main.cp.kicp.KIOSK4_LAST_IP_ADDRESS)) {
            id = 4;
        } // Check if any are free
        else if (!Main.cp.kicp.KIOSK1_IS_ACTIVE) {
            id = 1;
        } else if (!Main.cp.kicp.KIOSK2_IS_ACTIVE) {
            id = 2;
        } else if (!Main.cp.kicp.KIOSK3_IS_ACTIVE) {
            id = 3;
        } else if (!Main.cp.kicp.KIOSK4_IS_ACTIVE) {
            id = 4;
        }

        // Writing the IP here makes the first branch match on the kiosk's next check-in.
        if (id == 1) {
            Main.cp.kicp.KIOSK1_IS_ACTIVE = true;
            Main.cp.kicp.KIOSK1_LAST_IP_ADDRESS = ipAddress;
            Main.cp.kicp.KIOSK1_IP_ADDRESS = ipAddress;
        } else if (id == 2) {
            Main.cp.kicp.KIOSK2_IS_ACTIVE = true;
            Main.cp.kicp.KIOSK2_LAST_IP_ADDRESS = ipAddress;
            Main.cp.kicp.KIOSK2_IP_ADDRESS = ipAddress;
        } else if (id == 3) {
            Main.cp.kicp.KIOSK3_IS_ACTIVE = true;
            Main.cp.kicp.KIOSK3_LAST_IP_ADDRESS = ipAddress;
            Main.cp.kicp.KIOSK3_IP_ADDRESS = ipAddress;
        } else if (id == 4) {
            Main.cp.kicp.KIOSK4_IS_ACTIVE = true;
            Main.cp.kicp.KIOSK4_LAST_IP_ADDRESS = ipAddress;
            Main.cp.kicp.KIOSK4_IP_ADDRESS = ipAddress;
        }

        return id;
    }

    /**
     * The register methods store the collaborators used by the handlers. Most handlers dereference
     * these fields without null checks, so all of them need to be set before the server takes
     * requests.
     */
    public void registerFilelistPane(FilelistPane fp) {
        this.fp = fp;
    }

    public void registerDatabaseManager(DatabaseManager dbm) {
        this.dbm = dbm;
    }

    public void registerPlaylistEngine(PlaylistEngine ple) {
        this.ple = ple;
    }

    public void registerRotationEngine(RotationEngine re) {
        this.re = re;
    }

    public void registerEnqueueEngine(EnqueueEngine ee) {
        this.ee = ee;
    }

    public void registerPlayerGUI(PlayerGUI pg) {
        this.pg = pg;
    }

    /**
     * Accepts only what Integer.parseInt accepts: an optional sign and decimal digits within the
     * int range.
     */
    private static boolean validateNumber(String num) {
        try {
            Integer.parseInt(num);
            return true; // was a number
        } catch (Exception e) {
            return false; // was not a number 
        }
    }

    /**
     * Replaces null artist, CD ID, hash and title with the text "NULL" on the song passed in, and
     * returns that same object.
     */
    private Song checkSongForNull(Song s) {
        if (s.getArtistName() == null) {
            s.setArtistName("NULL");
        }
        if (s.getCDID() == null) {
            s.setCDID("NULL");
        }
        if (s.getSongHash() == null) {
            s.setSongHash("NULL");
        }
        if (s.getSongTitle() == null) {
            s.setSongTitle("NULL");
        }
        return s;
    }

    /**
     * Any unparsable or null input, including values outside the int range, becomes 0. Callers
     * therefore treat 0 as "not given" and apply their own defaults.
     */
    private int safeParseInt(String s) {
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }

    /**
     * Selects the page fragment by name, ignoring case. An unknown page name returns an empty
     * string.
     */
    protected String playList(String page) {
        String s = new String();
        if (page.equalsIgnoreCase("left")) {
            s = plpg.left(re, ple, Main.cp, pg);
        } else if (page.equalsIgnoreCase("rotation")) {
            s = plpg.rotation(re, ple, Main.cp);
        } else if (page.equalsIgnoreCase("kcombo")) {
            s = plpg.kcombo();
        }
        return s;
    }

}
