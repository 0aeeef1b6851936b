/*
 * Gives each loaded plugin its own view of the host application: one instance is bound to a plugin
 * id, a display name, a logger and a private data directory, and every interface call is forwarded
 * to the host's global objects reached through Main. Those include the file list pane with its
 * song, filler and singer databases, the karaoke and filler playlists and players, the DJ deck
 * mixer and the active skin. Nearly every method first checks that the globals it needs exist and
 * otherwise returns false, 0, -1, null or an empty list, and most catch exceptions so a plugin
 * call does not throw into the plugin. Swing work is queued on the event dispatch thread, either
 * through invokeLater or the local runOnEdt helper. The only per-instance mutable state is the
 * cached plugin database connection; the Automation object is static and shared by every context.
 */
package DrabeRel.Plugin;

import DrabeRel.Audio.AudioSinkImpl;
import DrabeRel.Audio.BpmDetector;
import DrabeRel.Audio.BpmStore;
import DrabeRel.BuildInfo;
import DrabeRel.Components.PluginComponentsImpl;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabase;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Dj.AutoDj;
import DrabeRel.Dj.Deck;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Dj.FxSlot;
import DrabeRel.Dj.Sync;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Filler.FillerEntry;
import DrabeRel.Hotkeys.ActionRegistry;
import DrabeRel.Hotkeys.HotkeyService;
import DrabeRel.Hotkeys.PluginHotkeyActions;
import DrabeRel.Idle.PlaybackActivity;
import DrabeRel.Idle.SongFileGuard;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.RunMode;
import DrabeRel.Singer.Song;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;
import DrabeRel.Utils.NativeFileChooser;
import DrabeRel.Utils.TableRowStyle;

import com.cyvatix.plugin.AudioSink;
import com.cyvatix.plugin.FileFilterSpec;
import com.cyvatix.plugin.LibraryMenuProvider;
import com.cyvatix.plugin.LibraryTarget;
import com.cyvatix.plugin.PlaylistMenuProvider;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.SingerNames;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JPanel;

/**
 * Concrete implementation of {@link PluginContext}.
 */
public class PluginContextImpl implements PluginContext
{
    /**
     * Keys every registration forwarded to PluginLoader, SongSources, AudioTapRegistry and the
     * hotkey action registry, is stamped onto imported songs and catalog entries, and also names
     * the logger and the data directory.
     */
    private final String pluginId;
    private final String pluginName;
    /**
     * Named with the fixed prefix plus the plugin id, so each plugin's log records can be filtered
     * or configured separately through java.util.logging.
     */
    private final Logger logger;
    /**
     * Per-plugin directory under plugins/data; getPluginDatabase places its plugin.db file here.
     */
    private final File dataDir;
    private Connection pluginDb;   // lazily opened per-plugin SQLite database

    /**
     * Single-argument form reuses the id as the display name, which registerHotkeyAction then
     * passes on as the owner name.
     */
    public PluginContextImpl(String pluginId)
    {
        this(pluginId, pluginId);
    }

    public PluginContextImpl(String pluginId, String pluginName)
    {
        this.pluginId = pluginId;
        this.pluginName = pluginName;
        this.logger = Logger.getLogger("QUP.Plugin." + pluginId);
        // Resolved through Main.appFile and created on first construction if absent, including any
        // missing parent folders; an existing directory is left untouched.
        this.dataDir = Main.appFile("plugins/data/" + pluginId);
        if (!this.dataDir.exists())
            this.dataDir.mkdirs();
    }

    // --- Song Import ---

    @Override
    public boolean importSong(com.cyvatix.plugin.SongImport song)
    {
        // Builds a karaoke Song row from the plugin's import data, computes a path-based hash,
        // tries to read the audio length, and inserts it into the main database. The file must
        // exist and both the file list pane and its main database must be ready, otherwise false
        // is returned before anything is written. Any exception on the way is logged and reported
        // as false.
        try
        {
            if (song.getFile() == null || !song.getFile().exists())
            {
                logger.warning("importSong: file does not exist - " + song.getFile());
                return false;
            }

            // Set the plugin ID on the import data
            song.setPluginId(this.pluginId);

            // The file list pane is needed twice: it owns the database manager and it provides the
            // duration scan below.
            FilelistPane fp = Main.fp;
            if (fp == null)
            {
                logger.warning("importSong: FilelistPane not initialized");
                return false;
            }

            // Access the File instance from the SongImport wrapper
            File f = song.getFile();

            DatabaseManager dbm = fp.dbm;
            if (dbm == null || dbm.mdb == null)
            {
                logger.warning("importSong: DatabaseManager not ready");
                return false;
            }

            // Null title, artist and CD id become empty strings; the external id goes into the
            // track-code field, which is what isSongInLibrary and getSongHashByExternalId later
            // look up.
            Song dbSong = new Song();
            dbSong.setSongTitle(song.getTitle() != null ? song.getTitle() : "");
            dbSong.setArtistName(song.getArtist() != null ? song.getArtist() : "");
            dbSong.setSongFilename(f.getName());
            dbSong.setSongPath(f.getParent());
            dbSong.setCDID(song.getCdId() != null ? song.getCdId() : "");
            dbSong.setTriceraTrackcode(song.getExternalId());

            // Compute a stable hash — use path+name for deterministic identity
            try
            {
                // Parent and name are joined without a separator, e.g. parent /music and name
                // a.mp3 give the input /musica.mp3, so the same file always produces the same
                // SHA-1; the fallback in the catch mixes in the current time and so differs on
                // every call.
                String hashInput = f.getParent() + f.getName();
                dbSong.setSongHash(Hash.SHA1(hashInput));
            }
            catch (Exception he)
            {
                // Fallback: absolute path plus current time
                dbSong.setSongHash(Hash.SHA1(f.getAbsolutePath() + System.currentTimeMillis()));
            }

            // Scan audio duration
            try
            {
                // A result of zero or less leaves the song length unset and only logs a warning;
                // the insert still goes ahead either way.
                int duration = fp.getSongLength(dbSong);
                if (duration > 0)
                {
                    dbSong.setSongLength(duration);
                    logger.info("importSong: scanned duration = " + duration + "s for " + f.getName());
                }
                else
                    logger.warning("importSong: could not determine duration for " + f.getName()
                        + " (will be re-scanned on next filelist refresh)");
            }
            catch (Exception durationEx)
            {
                logger.warning("importSong: duration scan failed for " + f.getName()
                    + ": " + durationEx.getMessage() + " (will be re-scanned on next filelist refresh)");
            }

            // Try adding to database
            boolean added = dbm.mdb.addSongEntry(dbSong);

            // The file list is refreshed only after a successful insert, and the refresh is queued
            // on the event dispatch thread because this method may be called from a plugin worker
            // thread.
            if (added)
            {
                logger.info("importSong: imported " + song.getArtist() + " - " + song.getTitle());

                // Refresh filelist on EDT
                javax.swing.SwingUtilities.invokeLater(() -> fp.updateFilelistPane());
            }

            return added;
        }
        catch (Exception e)
        {
            logger.severe("importSong error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Looks the external id up as a track code in the main database; an unready database and any
     * exception both read as not present.
     */
    @Override
    public boolean isSongInLibrary(String externalId)
    {
        try
        {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null)
                return false;
            Song s = Main.fp.dbm.mdb.getSongByTricerasoftTrackcode(externalId);
            return s != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Same track-code lookup as isSongInLibrary, returning the stored song hash, or null when the
     * song is missing, the database isn't ready or the lookup throws.
     */
    @Override
    public String getSongHashByExternalId(String externalId)
    {
        try
        {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null)
                return null;
            Song s = Main.fp.dbm.mdb.getSongByTricerasoftTrackcode(externalId);
            return s != null ? s.getSongHash() : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public com.cyvatix.plugin.SongSource openSongSource(String scheme, String displayName)
    {
        // Delegates to SongSources, tagging the source with this plugin's id.
        return SongSources.open(pluginId, scheme, displayName);
    }

    // --- Catalog Browser ---

    @Override
    public void registerCatalog(List<com.cyvatix.plugin.CatalogEntry> entries)
    {
        // Set the pluginId on all entries
        for (com.cyvatix.plugin.CatalogEntry e : entries)
            e.setPluginId(this.pluginId);
        // Each entry has already been stamped with this plugin's id in the loop above, which
        // changes the caller's own objects, before the list is handed to PluginLoader under the
        // same id.
        PluginLoader.registerCatalog(this.pluginId, entries);
        logger.info("registerCatalog: " + entries.size() + " entries");
    }

    @Override
    public void clearCatalog()
    {
        // Removes only the catalog registered under this plugin's id.
        PluginLoader.clearCatalog(this.pluginId);
    }

    // --- UI Components ---

    @Override
    public void registerMediaTab(String tabTitle, JPanel panel)
    {
        // Passes a null category, which the three-argument form turns into General.
        registerMediaTab(tabTitle, panel, null);
    }

    /**
     * Adds a plugin panel as a node in the media library tree. If the library window doesn't exist
     * yet, the method polls for it instead of failing, so a plugin may call this early during
     * startup.
     */
    @Override
    public void registerMediaTab(String tabTitle, javax.swing.JComponent panel, String category)
    {
        // Null or empty categories both fall back to General, e.g. a call with category "" files
        // the panel under General.
        final String cat = (category == null || category.isEmpty()) ? "General" : category;
        // All tree work runs on the event dispatch thread; the null check happens there too, so a
        // window created between the call and the queued run is still found.
        javax.swing.SwingUtilities.invokeLater(() -> {
            if (Main.mediaLibrary != null)
            {
                Main.mediaLibrary.addPluginNode(tabTitle, panel, null, cat);
                logger.info("registerMediaTab: added '" + tabTitle + "' to Media Library tree [" + cat + "]");
            }
            else
            {
                // MediaLibraryWindow not ready yet — retry every second until it is
                logger.warning("registerMediaTab: MediaLibraryWindow not ready, deferring");
                // A repeating Swing timer firing every 1000 ms on the event dispatch thread; it
                // adds the node once and stops itself as soon as the library exists, so the panel
                // is never added twice.
                javax.swing.Timer t = new javax.swing.Timer(1000, e -> {
                    if (Main.mediaLibrary != null)
                    {
                        Main.mediaLibrary.addPluginNode(tabTitle, panel, null, cat);
                        ((javax.swing.Timer) e.getSource()).stop();
                    }
                });
                t.start();
            }
        });
    }

    // --- Audio Output ---

    @Override
    public AudioSink openAudioSink(javax.sound.sampled.AudioFormat format)
    {
        try
        {
            // Returns the sink only if it reports itself open; otherwise null. Throwable is caught
            // so audio-line errors also come back as null with a warning.
            AudioSinkImpl sink = new AudioSinkImpl(format);
            if (sink.isOpen())
                return sink;
            logger.warning("openAudioSink: no output available");
            return null;
        }
        catch (Throwable t)
        {
            logger.warning("openAudioSink error: " + t.getMessage());
            return null;
        }
    }

    // --- Kiosk Tab ---

    @Override
    public void registerKioskTab(String tabTitle, JPanel panel)
    {
        // Kiosk tabs are only recorded with PluginLoader under this plugin's id; nothing is shown
        // from here.
        PluginLoader.registerKioskTab(this.pluginId, tabTitle, panel);
        logger.info("registerKioskTab: registered '" + tabTitle + "'");
    }

    // --- Library Menu ---

    @Override
    public void registerLibraryMenu(LibraryTarget target, LibraryMenuProvider provider)
    {
        // The provider is stored with PluginLoader under this plugin's id and the given target.
        PluginLoader.registerLibraryMenu(this.pluginId, target, provider);
        logger.info("registerLibraryMenu: registered for " + target);
    }

    // --- Playlist Menu ---

    @Override
    public void registerPlaylistMenu(PlaylistMenuProvider provider)
    {
        // Stored with PluginLoader under this plugin's id, like the library menu providers.
        PluginLoader.registerPlaylistMenu(this.pluginId, provider);
        logger.info("registerPlaylistMenu: registered");
    }

    // --- Request Queue ---

    @Override
    public boolean queueSong(String singerHash, String songHash)
    {
        // Adds a song for a singer to the request queue through the enqueue engine, with a request
        // hash generated here and the fixed arguments 0, 0 and NORMAL. Returns true only when the
        // engine hands back a Msg whose status is true; a null Msg, a false status or an exception
        // all yield false.
        try
        {
            if (Main.ee == null)
            {
                logger.warning("queueSong: EnqueueEngine not initialized");
                return false;
            }

            // Use EnqueueEngine's public method
            String requestHash = String.format("%08x", System.currentTimeMillis());
            // The request hash is the current millisecond clock in lowercase hex, padded to at
            // least eight digits; the full long is formatted, so it is normally longer than eight
            // characters, and two calls within the same millisecond produce the same value.
            Msg result = Main.ee.enqueueSingerSong(singerHash, songHash, requestHash, 0, 0, "NORMAL");

            if (result != null && result.status)
            {
                logger.info("queueSong: queued " + songHash + " for singer " + singerHash);
                return true;
            }
            else
            {
                logger.warning("queueSong: failed - " + (result != null ? result.message : "null"));
                return false;
            }
        }
        catch (Exception e)
        {
            logger.severe("queueSong error: " + e.getMessage());
            return false;
        }
    }

    // --- Utilities ---

    @Override
    public File getPluginDataDir()
    {
        return this.dataDir;
    }

    @Override
    public Logger getLogger()
    {
        return this.logger;
    }

    @Override
    public void showNotification(String message, boolean isError)
    {
        // Log to the console and show on the main window's "Now Singing" label
        javax.swing.SwingUtilities.invokeLater(() -> {
            // The print and the label update both happen inside the queued task, so console output
            // appears in the same order as the label changes; error messages go to standard error,
            // the rest to standard output.
            if (isError)
                System.err.println("[Plugin:" + this.pluginId + "] " + message);
            else
                System.out.println("[Plugin:" + this.pluginId + "] " + message);

            Main.updateNowSingingLabel("[" + this.pluginId + "] " + message);
        });
    }

    @Override
    public boolean showConfirmDialog(String title, String message)
    {
        // Modal dialog with no parent window; returns true only for OK, while Cancel or closing
        // the dialog both give false.
        int result = javax.swing.JOptionPane.showConfirmDialog(
            null, message, title,
            javax.swing.JOptionPane.OK_CANCEL_OPTION,
            javax.swing.JOptionPane.QUESTION_MESSAGE);
        return result == javax.swing.JOptionPane.OK_OPTION;
    }

    // --- Native File Dialogs ---

    @Override
    public java.io.File openFile(java.awt.Component parent, String title)
    {
        // Shorthand for the filtered overload with no start directory and no filters.
        return NativeFileChooser.openFile(parent, title, null);
    }

    @Override
    public java.io.File openFile(java.awt.Component parent, String title, String startDir,
        FileFilterSpec... filters)
    {
        return NativeFileChooser.openFile(parent, title, startDir, filters);
    }

    @Override
    public List<java.io.File> openFiles(java.awt.Component parent, String title,
        FileFilterSpec... filters)
    {
        return NativeFileChooser.openFiles(parent, title, filters);
    }

    @Override
    public java.io.File openFolder(java.awt.Component parent, String title, String startDir)
    {
        return NativeFileChooser.openFolder(parent, title, startDir);
    }

    @Override
    public java.io.File saveFile(java.awt.Component parent, String title,
        String suggestedName, FileFilterSpec... filters)
    {
        return NativeFileChooser.saveFile(parent, title, suggestedName, filters);
    }

    @Override
    public String getAppVersion()
    {
        // Returned as stored in BuildInfo; getAppMajorVersion parses the same field.
        return BuildInfo.version;
    }

    @Override
    public int getAppMajorVersion()
    {
        try
        {
            // Takes the text before the first dot, e.g. 4.7 gives dot 1, then parses 4; text
            // without a dot is parsed whole, e.g. 12 gives 12. A leading dot (dot index 0) or
            // non-numeric text makes parseInt throw, and the method then returns 1.
            String v = BuildInfo.version;
            int dot = v.indexOf('.');
            return Integer.parseInt(dot > 0 ? v.substring(0, dot) : v);
        }
        catch (Exception e)
        {
            return 1;
        }
    }

    @Override
    public boolean isDjMode()
    {
        // Only reports the run mode; hasDjSurface additionally requires that a deck mixer exists.
        return RunMode.isDj();
    }

    // ---- DJ control surface -------------------

    private DeckMixer djMix()
    {
        // Treat any failure as "no DJ surface" so every dj* getter returns its
        // -1/false sentinel instead of throwing.
        try { return DeckMixer.get(); }
        catch (Throwable t) { return null; }
    }

    /**
     * Maps the plugin-side deck id onto the host's deck: A goes to deck A and every other value
     * goes to deck B. A missing mixer or a null id gives null, which the callers turn into false
     * or -1.
     */
    private Deck djDeck(com.cyvatix.plugin.DeckId d)
    {
        DeckMixer m = djMix();
        if (m == null || d == null) return null;
        return m.deck(d == com.cyvatix.plugin.DeckId.A ? Deck.Id.A
                                                          : Deck.Id.B);
    }

    /** Declare a manual touch to the Auto DJ (in-process) so it yields. */
    private void djDeclare(AutoDj.Yield y)
    {
        // Tells the Auto DJ that a manual action of the given kind is about to happen; without a
        // mixer or Auto DJ this does nothing. Callers invoke it before performing the action.
        DeckMixer m = djMix();
        if (m != null && m.autoDj() != null) m.autoDj().onManualTouch(y);
    }

    @Override
    public void registerGlobalHotkeyProvider(com.cyvatix.plugin.GlobalHotkeyProvider p)
    {
        // The plugin's provider replaces the global hotkey provider wholesale.
        HotkeyService svc = HotkeyService.get();
        // Without a running hotkey service the provider is dropped and only a console message is
        // printed, so the call returns normally either way.
        if (svc == null) { System.err.println("[Plugin " + pluginId + "] global hotkey provider ignored: hotkeys not started"); return; }
        System.out.println("[Plugin " + pluginId + "] replaces the global hotkey provider with " + p.name());
        svc.installGlobalProvider(p);
    }

    /**
     * The action is registered under both the plugin id and display name; unregisterHotkeyAction
     * removes it by the same plugin id and action id.
     */
    @Override
    public void registerHotkeyAction(String id, String displayName, Runnable action)
    {
        // Register the action with the Action Registry under the owning plugin.
        PluginHotkeyActions.register(
                ActionRegistry.get(), pluginId, pluginName, id, displayName, action);
        logger.info("registerHotkeyAction: " + id + " (" + displayName + ")");
    }

    @Override
    public void unregisterHotkeyAction(String id)
    {
        // The log line is written only when the registry reports that something was actually
        // removed, so unknown ids are silently ignored.
        if (PluginHotkeyActions.unregister(
                ActionRegistry.get(), pluginId, id))
            logger.info("unregisterHotkeyAction: " + id);
    }

    @Override
    public void registerCdgLyricPlugin(com.cyvatix.plugin.CdgLyricPlugin p)
    {
        // Registration goes straight to the CDG lyric registry and is not keyed by this plugin's
        // id.
        FensaLix.CDG.CdgLyricPluginRegistry.register(p);
    }

    /**
     * True only when the app runs in DJ mode and DeckMixer.get() returns a mixer without throwing.
     */
    @Override public boolean hasDjSurface()                                        { return RunMode.isDj() && djMix() != null; }

    /**
     * Every DJ transport command follows the same pattern: resolve the deck, return false if there
     * is none, declare a TRANSPORT touch so the Auto DJ yields, then act. play, pause and stop
     * report true whenever the deck exists.
     */
    @Override public boolean djPlay(com.cyvatix.plugin.DeckId d)
    {
        Deck k = djDeck(d); if (k == null) return false;
        djDeclare(AutoDj.Yield.TRANSPORT); k.play(); return true;
    }
    @Override public boolean djPause(com.cyvatix.plugin.DeckId d)
    {
        Deck k = djDeck(d); if (k == null) return false;
        djDeclare(AutoDj.Yield.TRANSPORT); k.pause(); return true;
    }
    @Override public boolean djStop(com.cyvatix.plugin.DeckId d)
    {
        Deck k = djDeck(d); if (k == null) return false;
        djDeclare(AutoDj.Yield.TRANSPORT); k.stop(); return true;
    }
    @Override public boolean djIsPlaying(com.cyvatix.plugin.DeckId d)
    {
        // Reads the deck's player state directly and declares nothing, since it only observes.
        Deck k = djDeck(d); return k != null && k.player().isPlaying();
    }
    @Override public double djPositionSeconds(com.cyvatix.plugin.DeckId d)
    {
        // -1 signals that no deck is available; otherwise the exact elapsed seconds are returned.
        Deck k = djDeck(d); return k == null ? -1 : k.elapsedSecondsExact();
    }
    @Override public double djTempoRatio(com.cyvatix.plugin.DeckId d)
    {
        // -1 signals no deck; otherwise the deck's current tempo ratio is returned.
        Deck k = djDeck(d); return k == null ? -1 : k.tempoRatio();
    }
    @Override public double djBpm(com.cyvatix.plugin.DeckId d)
    {
        Deck k = djDeck(d); if (k == null) return -1;
        // The detected grid BPM is scaled by the current tempo ratio, e.g. a 120 BPM grid at ratio
        // 1.05 reports 126; an unusable grid gives -1, the same as a missing deck.
        Sync.Grid g = Sync.gridOf(k);
        return g.usable() ? g.bpm * k.tempoRatio() : -1;
    }

    /**
     * The TRANSPORT touch is declared before the cue jump is attempted, so the Auto DJ yields even
     * when the deck then returns false.
     */
    @Override public boolean djCue(com.cyvatix.plugin.DeckId d, int slot, boolean quantized)
    {
        Deck k = djDeck(d); if (k == null) return false;
        djDeclare(AutoDj.Yield.TRANSPORT); return k.cue(slot, quantized);
    }
    /**
     * Storing a cue point changes no playback, so no Auto DJ touch is declared here.
     */
    @Override public boolean djSetCue(com.cyvatix.plugin.DeckId d, int slot)
    {
        Deck k = djDeck(d); return k != null && k.setCue(slot);
    }
    /**
     * The jump distance in beats goes to the deck unchanged; the return value is the deck's own
     * result.
     */
    @Override public boolean djBeatJump(com.cyvatix.plugin.DeckId d, int beats)
    {
        Deck k = djDeck(d); if (k == null) return false;
        djDeclare(AutoDj.Yield.TRANSPORT); return k.beatJump(beats);
    }
    @Override public boolean djBrake(com.cyvatix.plugin.DeckId d, double factor)
    {
        Deck k = djDeck(d); if (k == null) return false;
        // A positive factor selects the parameterised brake; zero or a negative value falls back
        // to the deck's default brake.
        djDeclare(AutoDj.Yield.TRANSPORT); return factor > 0 ? k.brake(factor) : k.brake();
    }
    @Override public boolean djSpinback(com.cyvatix.plugin.DeckId d)
    {
        Deck k = djDeck(d); if (k == null) return false;
        // Like the other transport commands, the touch is declared before the deck's spinback
        // result is known.
        djDeclare(AutoDj.Yield.TRANSPORT); return k.spinback();
    }
    @Override public boolean djSoftStart(com.cyvatix.plugin.DeckId d)
    {
        Deck k = djDeck(d); if (k == null) return false;
        // Declares a TRANSPORT touch, then returns the deck's own result for the soft start.
        djDeclare(AutoDj.Yield.TRANSPORT); return k.softStart();
    }
    /**
     * Loops declare a STRUCTURAL touch instead of TRANSPORT, so the Auto DJ can react to them
     * differently from plain transport changes.
     */
    @Override public boolean djLoop(com.cyvatix.plugin.DeckId d, double beats, boolean quantized)
    {
        Deck k = djDeck(d); if (k == null) return false;
        // Declared unconditionally before attempting, so manual control wins.
        djDeclare(AutoDj.Yield.STRUCTURAL);
        return k.loop(beats, quantized);
    }
    @Override public boolean djLoopExit(com.cyvatix.plugin.DeckId d)
    {
        Deck k = djDeck(d); if (k == null) return false;
        // See djLoop(): declare unconditionally rather than inferring the result.
        djDeclare(AutoDj.Yield.STRUCTURAL);
        return k.unloop();
    }
    @Override public double djLoopBeats(com.cyvatix.plugin.DeckId d)
    {
        // -1 signals no deck; otherwise the deck's current loop length in beats is returned.
        Deck k = djDeck(d); return k == null ? -1 : k.currentLoopBeats();
    }

    /**
     * Changing the crossfader counts as a TRANSPORT touch; there is no deck here, so only the
     * mixer and its crossfader have to exist.
     */
    @Override public boolean djCrossfader(float pos)
    {
        DeckMixer m = djMix();
        if (m == null || m.crossfader() == null) return false;
        djDeclare(AutoDj.Yield.TRANSPORT);
        // The position is clamped to 0..1, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0, so the call
        // still returns true for out-of-range input.
        m.crossfader().setPosition(Math.max(0f, Math.min(1f, pos)));
        return true;
    }
    @Override public float djCrossfader()
    {
        DeckMixer m = djMix();
        // -1 signals no mixer or crossfader; otherwise the current position is returned.
        return (m == null || m.crossfader() == null) ? -1f : m.crossfader().position();
    }

    /**
     * Slot names are trimmed and lower-cased first, so " FX1 " selects effect slot 1; send selects
     * the post-fader send, and any other name or a null slot gives null.
     */
    private FxSlot djSlot(com.cyvatix.plugin.DeckId d, String slot)
    {
        Deck k = djDeck(d); if (k == null || slot == null) return null;
        switch (slot.trim().toLowerCase())
        {
            case "send": return k.postFaderSend();
            case "fx1":  return k.fxSlot(1);
            case "fx2":  return k.fxSlot(2);
            default:     return null;
        }
    }
    /**
     * Sets the effect type of a slot by its label, declaring a GARNISH touch only after the slot
     * and the label have been accepted.
     */
    @Override public boolean djFxType(com.cyvatix.plugin.DeckId d, String slot, String type)
    {
        FxSlot s = djSlot(d, slot);
        if (s == null || type == null) return false;
        // The label is trimmed but its case is kept when compared with NONE's label below.
        String want = type.trim();
        FxSlot.Type t = FxSlot.Type.fromLabel(want);
        // NONE only counts as intended if its label literally matched
        if (t == FxSlot.Type.NONE
                && !FxSlot.Type.NONE.label.equals(want)) return false;
        djDeclare(AutoDj.Yield.GARNISH);
        return s.setType(t);
    }
    /**
     * The position is narrowed to float and passed on without clamping, and the method reports
     * true whenever the slot resolves.
     */
    @Override public boolean djFx(com.cyvatix.plugin.DeckId d, String slot, double position)
    {
        FxSlot s = djSlot(d, slot); if (s == null) return false;
        djDeclare(AutoDj.Yield.GARNISH);
        s.setPosition((float) position); return true;
    }

    /**
     * Arming and disarming go straight to the Auto DJ and declare no manual touch; false only when
     * no mixer or Auto DJ exists.
     */
    @Override public boolean djAutoArm(boolean armed)
    {
        DeckMixer m = djMix();
        if (m == null || m.autoDj() == null) return false;
        if (armed) m.autoDj().arm(); else m.autoDj().disarm();
        return true;
    }
    @Override public String djAutoState()
    {
        DeckMixer m = djMix();
        // The state is rendered with String.valueOf; null means no mixer or Auto DJ.
        return (m == null || m.autoDj() == null) ? null : String.valueOf(m.autoDj().state());
    }
    @Override public String djLastTransitionRecipe()
    {
        DeckMixer m = djMix();
        // Passes through whatever the Auto DJ reports; null also means no mixer or Auto DJ.
        return (m == null || m.autoDj() == null) ? null : m.autoDj().lastTransitionRecipe();
    }

    // --- SkinTheme (read palette + list font) ---

    @Override
    public java.util.Map<String, java.awt.Color> getSkinColors()
    {
        // Copies the active skin's colours into a new LinkedHashMap under fixed keys, so iteration
        // follows the insertion order here. The same Color objects are handed out, and the map is
        // rebuilt on every call, so a skin change is only seen on the next call.
        SkinTheme sk = SkinTheme.get();
        java.util.Map<String, java.awt.Color> m = new java.util.LinkedHashMap<>();
        m.put("panelBg", sk.panelBg);
        m.put("panelBgDark", sk.panelBgDark);
        m.put("panelBorder", sk.panelBorder);
        m.put("textPrimary", sk.textPrimary);
        m.put("textDim", sk.textDim);
        m.put("textActive", sk.textActive);
        m.put("vfdOn", sk.vfdOn);
        m.put("vfdFillerOn", sk.vfdFillerOn);
        m.put("accent", sk.vfdOn); // vfdOn doubles as the accent colour
        return m;
    }

    @Override
    public int getListFontSize()
    {
        return SkinTheme.get().listFontSize;
    }

    /**
     * Applies the skin colours, font, row height and cell renderer to a plugin table, registers it
     * for the row-style toggle and adds a popup menu with that toggle. A null table is ignored.
     */
    @Override
    public void applyStandardListStyle(javax.swing.JTable table)
    {
        if (table == null) return;
        SkinTheme sk = SkinTheme.get();
        final int fontSize = sk.listFontSize;

        // Colours from the active SkinTheme
        table.setBackground(sk.panelBg);
        table.setForeground(sk.textPrimary);
        table.setGridColor(sk.panelBorder);
        table.setSelectionBackground(sk.rowActiveBg);
        table.setSelectionForeground(sk.textActive);

        // Horizontal lines only
        table.setShowGrid(false);
        table.setShowHorizontalLines(true);

        // Font scaled by the skin list font size
        table.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, fontSize));
        // Row height is the list font size plus 6 pixels, e.g. a 12-point font gives 18-pixel
        // rows.
        table.setRowHeight(fontSize + 6);
        if (table.getTableHeader() != null)
        {
            table.getTableHeader().setBackground(sk.panelBgDark);
            table.getTableHeader().setForeground(sk.textPrimary);
        }
        // The renderer is registered for Object.class, so it applies to columns whose class has no
        // more specific renderer.
        table.setDefaultRenderer(Object.class, new DrabeRel.Utils.FilelistPaneTableColorCellRenderer());

        // Register the table for the row-style toggle
        TableRowStyle.register(table);

        // Context menu with the toggle — but never clobber a menu the plugin
        // already registered.
        if (table.getComponentPopupMenu() == null)
        {
            javax.swing.JPopupMenu pop = new javax.swing.JPopupMenu();
            pop.add(TableRowStyle.buildToggleMenuItem());
            table.setComponentPopupMenu(pop);
        }
    }

    @Override
    public void addListStyleToggle(javax.swing.JPopupMenu popup)
    {
        if (popup == null) return;
        // A separator is added only when the popup already has items, so an empty popup does not
        // start with one.
        if (popup.getComponentCount() > 0) popup.addSeparator();
        popup.add(TableRowStyle.buildToggleMenuItem());
    }

    // --- Song Library Queries ---

    @Override
    public java.util.List<com.cyvatix.plugin.SongInfo> queryAllSongs(boolean fillerOnly)
    {
        // Builds SongInfo records either from the filler database or from the karaoke database. An
        // unready database or any exception returns whatever was collected so far, possibly an
        // empty list, and never null.
        java.util.List<com.cyvatix.plugin.SongInfo> result = new java.util.ArrayList<>();
        try
        {
            if (Main.fp == null || Main.fp.dbm == null)
                return result;

            DatabaseManager dbm = Main.fp.dbm;

            if (fillerOnly)
            {
                if (dbm.fdb == null)
                    return result;
                java.util.List<FillerEntry> entries = dbm.fdb.getEntries();
                for (FillerEntry entry : entries)
                {
                    // Skip URL entries — SongInfo only carries on-disk file metadata.
                    if (entry.type != FillerEntry.Type.FILE) continue;
                    File f = new File(entry.path);
                    String fname = f.getName();
                    String parentDir = f.getParent();
                    String ext = "";
                    // The extension is split off only when the dot is past the first character,
                    // e.g. song.mp3 gives song and mp3, while .hidden keeps the whole name and an
                    // empty extension.
                    int dotIdx = fname.lastIndexOf('.');
                    if (dotIdx > 0)
                    {
                        ext = fname.substring(dotIdx + 1);
                        fname = fname.substring(0, dotIdx);
                    }
                    // Try to parse filenames: "Disc-01 - Artist - Title.ext", "01 - Artist - Title.ext", "Artist - Title.ext"
                    String[] parsed = parseFilenameForSongInfo(fname, parentDir);
                    // The parsed array is ordered disc, track, artist, title, but SongInfo takes
                    // artist, title, disc, track, hence the index order 2, 3, 0, 1. Filler rows
                    // use the full path as their identifier, are flagged true, and carry import
                    // format 0.
                    result.add(new com.cyvatix.plugin.SongInfo(
                        parsed[2], parsed[3], parsed[0], parsed[1],
                        f.getName(), parentDir != null ? parentDir : "",
                        ext, entry.path, true, 0));
                }
            }
            else
            {
                if (dbm.mdb == null)
                    return result;
                java.util.ArrayList<Song> songs = dbm.mdb.getSongDatabase();
                for (Song s : songs)
                {
                    // Parse CDID for disc/track split (stored as "DISC - TRACK")
                    String cdid = (s.getCDID() != null) ? s.getCDID() : "";
                    // With no " - " or one at index 0, the whole CD id becomes the disc and the
                    // track stays empty; e.g. ABC123 - 07 gives disc ABC123 and track 07.
                    String disc = cdid, track = "";
                    int dashIdx = cdid.indexOf(" - ");
                    if (dashIdx > 0)
                    {
                        disc = cdid.substring(0, dashIdx).trim();
                        track = cdid.substring(dashIdx + 3).trim();
                    }
                    result.add(new com.cyvatix.plugin.SongInfo(
                        s.getArtistName(), s.getSongTitle(), disc, track,
                        s.getSongFilename(), s.getSongPath(),
                        s.getFileExt(), s.getSongHash(), false,
                        s.getImportFormat()));
                }
            }
        }
        catch (Exception e)
        {
            logger.severe("queryAllSongs error: " + e.getMessage());
        }
        return result;
    }

    /**
     * Deletes by song hash from the main database; false when the database isn't ready, when it
     * reports no deletion, or on an exception.
     */
    @Override
    public boolean removeSongByHash(String songHash)
    {
        try
        {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null)
                return false;
            boolean ok = Main.fp.dbm.mdb.removeSongEntry(songHash);
            if (ok) logger.info("removeSongByHash: removed " + songHash);
            return ok;
        }
        catch (Exception e)
        {
            logger.severe("removeSongByHash error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean removeFillerTrack(String filePath)
    {
        try
        {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.fdb == null || filePath == null)
                return false;
            // The path is first mapped to the form stored in the filler database, so a plugin can
            // pass it with different separators or case.
            boolean ok = Main.fp.dbm.fdb.remove(resolveFillerPath(filePath));
            if (ok) logger.info("removeFillerTrack: removed " + filePath);
            else logger.warning("removeFillerTrack: no matching row for " + filePath);
            return ok;
        }
        catch (Exception e)
        {
            logger.severe("removeFillerTrack error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Resolves the exact PATH string the requested file is stored under in
     * the filler database, so a plugin-supplied path that differs from the
     * stored one only in separator style or letter case still matches.
     * Falls back to the supplied path.
     */
    private String resolveFillerPath(String filePath)
    {
        // Scans every filler entry and returns the first whose path equals the input exactly or
        // after turning backslashes into slashes ignoring case, e.g. C:\Music\a.mp3 matches a
        // stored c:/music/A.mp3 and the stored form is returned. No match, missing databases or an
        // exception all return the input unchanged.
        try
        {
            if (filePath == null || Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.fdb == null)
                return filePath;
            String norm = filePath.replace('\\', '/');
            for (FillerEntry e : Main.fp.dbm.fdb.getEntries())
            {
                if (e.path == null) continue;
                if (e.path.equals(filePath) || e.path.replace('\\', '/').equalsIgnoreCase(norm))
                    return e.path;
            }
        }
        catch (Exception ignored) { }
        return filePath;
    }

    /**
     * Creates a karaoke row from a plain file path with caller-given fields and an import format.
     * Unlike importSong it sets no external id and does not refresh the file list; use
     * refreshFileList afterwards for that.
     */
    @Override
    public boolean reimportSong(String filePath, String artist, String title, String cdid, int importFormat)
    {
        try
        {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null)
                return false;

            File f = new File(filePath);
            if (!f.exists())
            {
                logger.warning("reimportSong: file does not exist - " + filePath);
                return false;
            }

            Song dbSong = new Song();
            dbSong.setSongTitle(title != null ? title : "");
            dbSong.setArtistName(artist != null ? artist : "");
            dbSong.setSongFilename(f.getName());
            dbSong.setSongPath(f.getParent());
            dbSong.setCDID(cdid != null ? cdid : "");
            dbSong.setImportFormat(importFormat);

            try
            {
                // Same path-based hash as importSong, so a file imported by either route gets the
                // same hash.
                String hashInput = f.getParent() + f.getName();
                dbSong.setSongHash(Hash.SHA1(hashInput));
            }
            catch (Exception he)
            {
                dbSong.setSongHash(Hash.SHA1(f.getAbsolutePath() + System.currentTimeMillis()));
            }

            // Scan audio duration
            if (Main.fp != null)
            {
                try
                {
                    // Zero or less leaves the length unset; a failing scan is logged and the
                    // insert still proceeds.
                    int duration = Main.fp.getSongLength(dbSong);
                    if (duration > 0)
                    {
                        dbSong.setSongLength(duration);
                        logger.info("reimportSong: scanned duration = " + duration + "s for " + f.getName());
                    }
                    else
                        logger.warning("reimportSong: could not determine duration for " + f.getName()
                            + " (will be re-scanned on next filelist refresh)");
                }
                catch (Exception durationEx)
                {
                    logger.warning("reimportSong: duration scan failed for " + f.getName()
                        + ": " + durationEx.getMessage());
                }
            }

            // The boolean from addSongEntry is returned as is; false is logged by neither branch
            // here.
            boolean added = Main.fp.dbm.mdb.addSongEntry(dbSong);
            if (added)
                logger.info("reimportSong: imported " + artist + " - " + title);
            return added;
        }
        catch (Exception e)
        {
            logger.severe("reimportSong error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void refreshFileList()
    {
        // Only queues the refresh; the file list pane is checked when the task runs on the event
        // dispatch thread.
        javax.swing.SwingUtilities.invokeLater(() -> {
            if (Main.fp != null)
                Main.fp.updateFilelistPane();
        });
    }

    // --- Filler Playlist ---

    @Override
    public boolean addToFillerPlaylist(String filePath)
    {
        try
        {
            // Appends a single local file to the filler playlist. Unlike the list overload, this
            // one schedules no filler view refresh.
            if (Main.fillerPlaylist == null)
                return false;
            Main.fillerPlaylist.enqueue(
                new FillerEntry(filePath, FillerEntry.Type.FILE));
            logger.info("addToFillerPlaylist: " + filePath);
            return true;
        }
        catch (Exception e)
        {
            logger.severe("addToFillerPlaylist error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public int addToFillerPlaylist(java.util.List<String> filePaths)
    {
        // Each path is enqueued on its own, so a failing path is logged and skipped while the rest
        // continue; the return value counts the successes, e.g. 5 paths with one failure give 4.
        if (Main.fillerPlaylist == null || filePaths == null) return 0;
        int added = 0;
        for (String path : filePaths)
        {
            try
            {
                Main.fillerPlaylist.enqueue(
                    new FillerEntry(path, FillerEntry.Type.FILE));
                added++;
            }
            catch (Exception e) { logger.warning("addToFillerPlaylist failed for: " + path); }
        }
        if (added > 0)
        {
            logger.info("addToFillerPlaylist: added " + added + " tracks");
            // Refresh filler view on EDT so the UI updates immediately
            javax.swing.SwingUtilities.invokeLater(() -> {
                // The view is refreshed only when the playlist panel is currently showing filler,
                // so this does nothing while another view is displayed.
                if (Main.pp != null && Main.pp.isShowingFiller())
                    Main.pp.updateFillerView();
            });
        }
        return added;
    }

    @Override
    public boolean addFillerUrl(String url, String displayName)
    {
        try
        {
            if (Main.fillerPlaylist == null) return false;
            if (url == null || !url.matches("(?i)^https?://.+"))
            {
                logger.warning("addFillerUrl: rejected non-http(s) url: " + url);
                return false;
            }
            Main.fillerPlaylist.enqueue(new FillerEntry(
                url, FillerEntry.Type.URL,
                displayName, "", "", ""));
            logger.info("addFillerUrl: " + (displayName != null ? displayName : url));
            // Refresh filler view on EDT
            javax.swing.SwingUtilities.invokeLater(() -> {
                // As in the list overload, the view is only redrawn when the panel is showing
                // filler.
                if (Main.pp != null && Main.pp.isShowingFiller()) Main.pp.updateFillerView();
            });
            return true;
        }
        catch (Exception e)
        {
            logger.severe("addFillerUrl error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean queueUrlToPlaylist(String url, String displayName)
    {
        try
        {
            // Requires the playlist engine rather than the filler playlist: the URL entry goes
            // into the main playlist through enqueueFillerSong.
            if (Main.pe == null) return false;
            if (url == null || !url.matches("(?i)^https?://.+"))
            {
                logger.warning("queueUrlToPlaylist: rejected non-http(s) url: " + url);
                return false;
            }
            FillerEntry entry = new FillerEntry(
                url, FillerEntry.Type.URL,
                displayName, "", "", "");
            // Display name is stored with empty strings for the remaining entry fields, the same
            // shape as in addFillerUrl.
            Main.pe.enqueueFillerSong(entry);
            logger.info("queueUrlToPlaylist: " + (displayName != null ? displayName : url));
            return true;
        }
        catch (Exception e)
        {
            logger.severe("queueUrlToPlaylist error: " + e.getMessage());
            return false;
        }
    }

    // --- Generic karaoke queue ---

    @Override
    public boolean enqueueFileToPlaylist(String filePath)
    {
        try
        {
            // Null or empty paths are rejected, but the file's existence is not checked before
            // queuing.
            if (Main.pe == null || filePath == null || filePath.isEmpty()) return false;
            Main.pe.enqueueFillerSong(
                new FillerEntry(filePath, FillerEntry.Type.FILE));
            logger.info("enqueueFileToPlaylist: " + filePath);
            return true;
        }
        catch (Exception e)
        {
            logger.severe("enqueueFileToPlaylist error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public int getKaraokeUpcomingCount()
    {
        try
        {
            if (Main.pe == null) return 0;
            java.util.List<?> pl = Main.pe.getCurrentPlaylist();
            int size = (pl != null) ? pl.size() : 0;
            int cur = Main.pe.getCurrentSongPlaying();
            // Counts the entries after the one playing, e.g. 5 entries with index 2 playing give
            // 2; index -1 counts all 5, and the max keeps the result from dropping below 0.
            return Math.max(0, size - (cur + 1));
        }
        catch (Exception e)
        {
            logger.warning("getKaraokeUpcomingCount error: " + e.getMessage());
            return 0;
        }
    }

    @Override
    public int getFillerPlaylistSize()
    {
        // 0 when no filler playlist exists.
        return (Main.fillerPlaylist != null) ? Main.fillerPlaylist.size() : 0;
    }

    @Override
    public int getFillerPlaylistIndex()
    {
        // -1 when no filler playlist exists, otherwise the playlist's own current index.
        return (Main.fillerPlaylist != null) ? Main.fillerPlaylist.getCurrentIndex() : -1;
    }

    @Override
    public void clearFillerPlaylist()
    {
        if (Main.fillerPlaylist != null)
        {
            // The clear is immediate; only the view refresh is queued on the event dispatch
            // thread.
            Main.fillerPlaylist.clear();
            // Refresh filler view on EDT so the UI shows empty immediately
            javax.swing.SwingUtilities.invokeLater(() -> {
                if (Main.pp != null && Main.pp.isShowingFiller())
                    Main.pp.updateFillerView();
            });
        }
    }

    @Override
    public boolean isFillerPlaying()
    {
        // False when no filler player exists.
        return Main.fillerPlayer != null && Main.fillerPlayer.isPlaying();
    }

    @Override
    public java.util.List<String> getFillerDatabasePaths()
    {
        java.util.List<String> result = new java.util.ArrayList<>();
        try
        {
            // Returns only FILE entries' paths, in database order; an unready database or an
            // exception gives an empty or partial list.
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.fdb == null)
                return result;
            java.util.List<FillerEntry> entries = Main.fp.dbm.fdb.getEntries();
            for (FillerEntry e : entries)
            {
                // URL entries aren't local files — not included in this list-of-paths method.
                if (e.type == FillerEntry.Type.FILE)
                    result.add(e.path);
            }
        }
        catch (Exception e)
        {
            logger.severe("getFillerDatabasePaths error: " + e.getMessage());
        }
        return result;
    }

    /**
     * Filler path -> GENRE map from the FILLER_TRACKS table.
     */
    @Override
    public java.util.Map<String, String> getFillerGenres()
    {
        // Reads FILLER_TRACKS through the main database connection. Rows with a null path are
        // skipped, a null genre is kept as a null value, and a later row with the same path
        // overwrites an earlier one.
        java.util.Map<String, String> out = new java.util.LinkedHashMap<String, String>();
        try
        {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return out;
            java.sql.Connection c = Main.fp.dbm.mdb.getConnection();
            try (java.sql.Statement st = c.createStatement();
                 java.sql.ResultSet rs = st.executeQuery(
                     "SELECT PATH, GENRE FROM FILLER_TRACKS"))
            {
                while (rs.next())
                {
                    String path = rs.getString(1);
                    if (path != null) out.put(path, rs.getString(2));
                }
            }
        }
        catch (Exception e) { logger.warning("getFillerGenres error: " + e.getMessage()); }
        return out;
    }

    @Override
    public int rescanFillerTags()
    {
        try
        {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.fdb == null) return 0;
            // Returns backfillTags' count as is; 0 also stands for an unready database or an
            // exception.
            return Main.fp.dbm.fdb.backfillTags();
        }
        catch (Exception e) { logger.warning("rescanFillerTags error: " + e.getMessage()); return 0; }
    }

    /** Update the GENRE column of a karaoke song (by HASH). */
    @Override
    public boolean updateSongGenre(String songHash, String genre)
    {
        try
        {
            // True only when at least one mediadb row has this hash; the genre is bound as a
            // parameter, so its text never becomes part of the SQL.
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return false;
            java.sql.PreparedStatement ps = Main.fp.dbm.mdb.getConnection()
                .prepareStatement("UPDATE mediadb SET GENRE = ? WHERE HASH = ?");
            ps.setString(1, genre); ps.setString(2, songHash);
            int rows = ps.executeUpdate(); ps.close(); return rows > 0;
        }
        catch (Exception e) { logger.warning("updateSongGenre error: " + e.getMessage()); return false; }
    }

    /** Bulk-update the GENRE column of karaoke songs (by HASH) in a single
     *  SQL transaction. Returns the number of rows actually modified, or 0
     *  if the batch was rolled back.
     **/
    @Override
    public int updateSongGenres(java.util.Map<String, String> hashToGenre)
    {
        // A null or empty map returns 0 before the database is touched.
        if (hashToGenre == null || hashToGenre.isEmpty()) return 0;
        try
        {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return 0;
            java.sql.Connection c = Main.fp.dbm.mdb.getConnection();
            // Wrap this bulk write in an explicit transaction so a single
            // rollback covers the whole batch if anything aborts mid-loop.
            boolean wasAutoCommit = c.getAutoCommit();
            // Auto-commit is switched off only for this batch; the finally block puts back the
            // previous setting whatever happens.
            c.setAutoCommit(false);
            int updated = 0;
            try
            {
                java.sql.PreparedStatement ps = c.prepareStatement(
                    "UPDATE mediadb SET GENRE = ? WHERE HASH = ?");
                for (java.util.Map.Entry<String, String> en : hashToGenre.entrySet())
                {
                    ps.setString(1, en.getValue()); ps.setString(2, en.getKey());
                    // Sums the update counts, so hashes with no row add nothing, e.g. three
                    // entries of which two exist give 2.
                    updated += ps.executeUpdate();
                }
                c.commit();
                ps.close();
                logger.info("updateSongGenres: updated " + updated + " of " + hashToGenre.size());
            }
            catch (Exception commitEx)
            {
                // Roll back the partial batch so we never leave the DB in a
                // half-updated state, and report 0 rows.
                logger.severe("updateSongGenres commit failed, rolling back: " + commitEx.getMessage());
                try { c.rollback(); } catch (Exception rbEx) { logger.severe("updateSongGenres rollback failed: " + rbEx.getMessage()); }
                // After a failure, rows updated earlier in the loop are rolled back, so the
                // reported count is reset to 0 to match.
                updated = 0;
            }
            finally
            {
                try { c.setAutoCommit(wasAutoCommit); }
                catch (Exception acEx) { logger.severe("updateSongGenres could not restore autoCommit: " + acEx.getMessage()); }
            }
            return updated;
        }
        catch (Exception e) { logger.severe("updateSongGenres error: " + e.getMessage()); return 0; }
    }

    /** Update the GENRE column of a filler track (by path). */
    @Override
    public boolean updateFillerGenre(String filePath, String genre)
    {
        try
        {
            // Only the filler database is checked for readiness, but the update below runs through
            // the main database's connection.
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.fdb == null) return false;
            // Use the same connection as the main database
            java.sql.Connection c = Main.fp.dbm.mdb.getConnection();
            java.sql.PreparedStatement ps = c.prepareStatement(
                "UPDATE FILLER_TRACKS"
                + " SET GENRE = ? WHERE PATH = ?");
            ps.setString(1, genre); ps.setString(2, filePath);
            // True only when a row matched the exact path; unlike updateFillerMetadata, the path
            // is not resolved first.
            int rows = ps.executeUpdate(); ps.close(); return rows > 0;
        }
        catch (Exception e) { logger.warning("updateFillerGenre error: " + e.getMessage()); return false; }
    }

    @Override
    public double detectBpm(String filePath)
    {
        // Throwable is caught and 0 is returned, so a failed detection can't be told apart from a
        // result of 0.
        try { return BpmDetector.detect(filePath); }
        catch (Throwable t) { logger.warning("detectBpm error: " + t.getMessage()); return 0; }
    }

    @Override
    public void updateSongBpm(String songHash, double bpm)
    {
        // Stored through BpmStore's automatic-BPM setter; failures are only logged.
        try { BpmStore.setBpmAuto(songHash, bpm); }
        catch (Throwable t) { logger.warning("updateSongBpm error: " + t.getMessage()); }
    }

    @Override
    public double getSongBpm(String songHash)
    {
        // 0 is returned on any failure without logging.
        try { return BpmStore.getBpm(songHash); }
        catch (Throwable t) { return 0; }
    }

    @Override
    public boolean updateSongMetadata(String songHash, String artist, String title,
                                       String genre, String year)
    {
        try
        {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return false;
            // Only non-null arguments become SET clauses, and their values are bound in the same
            // order, e.g. artist and year alone give SET ARTIST=?, SONGYEAR=? with the hash as
            // parameter 3. Column names come from fixed literals, and when every argument is null
            // nothing runs and false is returned.
            java.util.List<String> sets = new java.util.ArrayList<>();
            java.util.List<String> vals = new java.util.ArrayList<>();
            if (artist != null) { sets.add("ARTIST=?"); vals.add(artist); }
            if (title  != null) { sets.add("TITLE=?");  vals.add(title); }
            if (genre  != null) { sets.add("GENRE=?");  vals.add(genre); }
            if (year   != null) { sets.add("SONGYEAR=?"); vals.add(year); }
            if (sets.isEmpty()) return false;
            java.sql.PreparedStatement ps = Main.fp.dbm.mdb.getConnection()
                .prepareStatement("UPDATE mediadb SET " + String.join(", ", sets) + " WHERE HASH=?");
            int i = 1;
            for (String v : vals) ps.setString(i++, v);
            ps.setString(i, songHash);
            int rows = ps.executeUpdate(); ps.close();
            return rows > 0;
        }
        catch (Exception e) { logger.warning("updateSongMetadata error: " + e.getMessage()); return false; }
    }

    @Override
    public boolean updateFillerMetadata(String filePath, String artist, String title,
                                         String album, String genre)
    {
        try
        {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.fdb == null) return false;
            // Mapped to the stored spelling first, so the WHERE PATH match below is exact.
            filePath = resolveFillerPath(filePath);
            java.util.List<String> sets = new java.util.ArrayList<>();
            java.util.List<String> vals = new java.util.ArrayList<>();
            if (artist != null) { sets.add("ARTIST=?"); vals.add(artist); }
            if (title  != null) { sets.add("TITLE=?");  vals.add(title); }
            if (album  != null) { sets.add("ALBUM=?");  vals.add(album); }
            if (genre  != null) { sets.add("GENRE=?");  vals.add(genre); }
            if (sets.isEmpty()) return false;
            java.sql.PreparedStatement ps = Main.fp.dbm.mdb.getConnection()
                .prepareStatement("UPDATE FILLER_TRACKS SET " + String.join(", ", sets) + " WHERE PATH=?");
            int i = 1;
            for (String v : vals) ps.setString(i++, v);
            ps.setString(i, filePath);
            int rows = ps.executeUpdate(); ps.close();
            return rows > 0;
        }
        catch (Exception e) { logger.warning("updateFillerMetadata error: " + e.getMessage()); return false; }
    }

    /**
     * Lazily opens a SQLite database in this plugin's data directory and reuses it while it stays
     * open. A connection the plugin has closed is replaced on the next call. If isClosed itself
     * throws, the warning is printed and a new connection is opened. Opening failures return null.
     */
    @Override
    public java.sql.Connection getPluginDatabase()
    {
        // Return cached connection if still open
        if (this.pluginDb != null)
        {
            try
            {
                if (!this.pluginDb.isClosed())
                    return this.pluginDb;
            }
            catch (Exception ignored) { System.err.println("[WARN] " + ignored.getMessage()); }
        }
        try
        {
            File dbFile = new File(this.dataDir, "plugin.db");
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            // The SQLite JDBC driver has to be on the classpath for this URL; otherwise
            // getConnection throws and the method returns null.
            this.pluginDb = java.sql.DriverManager.getConnection(url);
            // WAL mode + synchronous NORMAL
            try (java.sql.Statement st = this.pluginDb.createStatement())
            {
                // WAL journaling lets readers keep working while a write is in progress, and
                // synchronous NORMAL reduces syncing to disk in that mode.
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA synchronous=NORMAL");
            }
            logger.info("Plugin database opened: " + dbFile.getAbsolutePath());
            return this.pluginDb;
        }
        catch (Exception e)
        {
            logger.severe("getPluginDatabase error: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void refreshMediaLibrary()
    {
        // Refreshes both the karaoke list and the filler pane on the event dispatch thread,
        // catching errors there because an exception inside the queued task can't reach the
        // caller.
        javax.swing.SwingUtilities.invokeLater(() -> {
            try
            {
                if (Main.fp != null)
                {
                    Main.fp.updateFilelistPane();
                    Main.fp.updateFillerPane();
                    logger.info("refreshMediaLibrary: file list panes refreshed");
                }
            }
            catch (Exception e)
            {
                logger.warning("refreshMediaLibrary failed: " + e.getMessage());
            }
        });
    }

    /**
     * Parse a filename (without extension) into [disc, track, artist, title].
     * Handles common karaoke naming patterns:
     *   "Disc-01 - Artist - Song Title"    → disc=Disc, track=01, artist=Artist, title=Song Title
     *   "01 - Artist - Song Title"         → disc=folder, track=01, artist=Artist, title=Song Title
     *   "Artist - Song Title"              → disc=folder, artist=Artist, title=Song Title
     *   anything else                      → disc=folder, title=whole name
     */
    private static String[] parseFilenameForSongInfo(String baseName, String parentDir)
    {
        // Defaults
        String disc = "";
        String track = "";
        String artist = "";
        String title = "";

        // Disc defaults to the parent folder name
        if (parentDir != null)
        {
            // The disc defaults to the last folder name, e.g. /music/SC01 gives SC01; patterns 2
            // and 3 and the fallback keep this default, and only pattern 1 replaces it.
            File pd = new File(parentDir);
            String dirName = pd.getName();
            if (dirName != null && !dirName.isEmpty())
                disc = dirName;
        }

        // Pattern 1: "Disc-01 - Artist - Song Title" (disc, track, artist, song title)
        java.util.regex.Matcher m34 = java.util.regex.Pattern.compile("^(.+?)-(\\d+)\\s*-\\s*(.+?)\\s*-\\s*(.+)$").matcher(baseName);
        // Pattern 1 needs a dash followed directly by digits, e.g. SC8001-05 - Artist - Title
        // gives disc SC8001 and track 05. For 01 - Artist - Title the first dash is followed by a
        // space, so it falls through to pattern 2.
        if (m34.matches())
            return new String[]{m34.group(1).trim(), m34.group(2).trim(), m34.group(3).trim(), m34.group(4).trim()};

        // Pattern 2: "01 - Artist - Song Title" (track, dash, artist, dash, song title)
        java.util.regex.Matcher m12 = java.util.regex.Pattern.compile("^(\\d+)\\s*-\\s*(.+?)\\s*-\\s*(.+)$").matcher(baseName);
        // Tried before pattern 3 because pattern 3 would also match these names and file the track
        // number as the artist.
        if (m12.matches())
            return new String[]{disc, m12.group(1).trim(), m12.group(2).trim(), m12.group(3).trim()};

        // Pattern 3: "Artist - Song" (simple 2-part with dash separator)
        java.util.regex.Matcher m56 = java.util.regex.Pattern.compile("^(.+?)\\s*-\\s*(.+)$").matcher(baseName);
        // Splits at the first dash, so Artist - Title - Live gives the title Title - Live; a name
        // without any dash goes to the fallback with an empty artist.
        if (m56.matches())
            return new String[]{disc, "", m56.group(1).trim(), m56.group(2).trim()};

        // Fallback: only disc from folder, title from filename
        return new String[]{disc, track, artist, baseName.trim()};
    }

    // --- Karaoke transport (in-process, runs on the EDT) -----------------

    private static FensaLix.PlayerEngine karaokeEngine()
    {
        // Looked up on every call, so a player engine created or replaced later is picked up.
        return Main.mpg != null ? Main.mpg.playerEngine : null;
    }

    /** Runs {@code r} immediately when already on the EDT, otherwise queues it there. */
    private static void runOnEdt(Runnable r)
    {
        // Already being on the event dispatch thread runs the task at once, so calls made from
        // Swing code take effect before they return instead of after the current event.
        if (javax.swing.SwingUtilities.isEventDispatchThread()) r.run();
        else javax.swing.SwingUtilities.invokeLater(r);
    }

    @Override public void karaokePlay()
    {
        // The engine is fetched inside the task, when it runs, and a missing engine makes the
        // command a silent no-op; the same holds for pause and stop below.
        runOnEdt(() -> { FensaLix.PlayerEngine pe = karaokeEngine(); if (pe != null) pe.startPlayer(); });
    }

    @Override public void karaokePause()
    {
        runOnEdt(() -> { FensaLix.PlayerEngine pe = karaokeEngine(); if (pe != null) pe.pausePlayer(); });
    }

    @Override public void karaokeStop()
    {
        runOnEdt(() -> { FensaLix.PlayerEngine pe = karaokeEngine(); if (pe != null) pe.stopPlayer(); });
    }

    @Override public void karaokeNext()
    {
        // Advances through the main window's next button handler rather than the engine, so it
        // follows the same path as the on-screen button.
        runOnEdt(() -> { if (Main.mpg != null) Main.mpg.nextButton(); });
    }

    @Override public void karaokeSeek(int seconds)
    {
        // Negative seconds are clamped to 0 before seeking.
        runOnEdt(() -> { FensaLix.PlayerEngine pe = karaokeEngine(); if (pe != null) pe.seekTo(Math.max(0, seconds)); });
    }

    @Override public boolean isKaraokePlaying()
    {
        // Read directly on the calling thread; false when no engine exists.
        FensaLix.PlayerEngine pe = karaokeEngine(); return pe != null && pe.isPlaying();
    }

    @Override public int getKaraokeLengthSeconds()
    {
        // -1 when no engine exists.
        FensaLix.PlayerEngine pe = karaokeEngine(); return pe != null ? pe.getSongLength() : -1;
    }

    @Override public int getKaraokePositionSeconds()
    {
        FensaLix.PlayerEngine pe = karaokeEngine();
        if (pe == null) return -1;
        // Position is length minus time left, e.g. 240 and 90 give 150; a negative value from
        // either call gives -1, and the max keeps the result from going below 0.
        int len = pe.getSongLength(), left = pe.getTimeLeft();
        return (len >= 0 && left >= 0) ? Math.max(0, len - left) : -1;
    }

    @Override
    public boolean isSongMarkedBad(String songHash)
    {
        try
        {
            // A null hash, an unready database, an unknown song or an exception all report false.
            if (songHash == null || Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return false;
            Song s = Main.fp.dbm.mdb.getSongByHash(songHash);
            return s != null && s.getMarkedBad();
        }
        catch (Exception e) { logger.warning("isSongMarkedBad: " + e.getMessage()); return false; }
    }

    /**
     * Marks or unmarks a known song as bad via
     * {@code FilelistPane.markFileBad}/{@code markFileGood}.
     */
    @Override
    public boolean setSongMarkedBad(String songHash, boolean bad)
    {
        try
        {
            if (songHash == null || Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return false;
            // Checking that the song exists first means an unknown hash returns false without
            // calling the file list pane's mark methods.
            Song s = Main.fp.dbm.mdb.getSongByHash(songHash);
            if (s == null) return false;
            if (bad) Main.fp.markFileBad(songHash);
            else Main.fp.markFileGood(songHash);
            logger.info("setSongMarkedBad: " + songHash + " -> " + bad);
            return true;
        }
        catch (Exception e) { logger.severe("setSongMarkedBad error: " + e.getMessage()); return false; }
    }

    @Override
    public java.util.List<com.cyvatix.plugin.SongInfo> queryMarkedBadSongs()
    {
        java.util.List<com.cyvatix.plugin.SongInfo> out = new java.util.ArrayList<>();
        try
        {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.mdb == null) return out;
            // Each listed song is looked up again by hash, falling back to the listed object when
            // that fails; the CD id is split exactly as in queryAllSongs, and a null artist
            // becomes an empty string.
            for (Song bad : Main.fp.dbm.mdb.getMarkedBadSongs())
            {
                Song s = Main.fp.dbm.mdb.getSongByHash(bad.getSongHash());
                if (s == null) s = bad;
                String cdid = (s.getCDID() != null) ? s.getCDID() : "";
                String disc = cdid, track = "";
                int dashIdx = cdid.indexOf(" - ");
                if (dashIdx > 0) { disc = cdid.substring(0, dashIdx).trim(); track = cdid.substring(dashIdx + 3).trim(); }
                out.add(new com.cyvatix.plugin.SongInfo(
                        s.getArtistName() != null ? s.getArtistName() : "",
                        s.getSongTitle(), disc, track,
                        s.getSongFilename(), s.getSongPath(), s.getFileExt(),
                        s.getSongHash(), false, s.getImportFormat()));
            }
        }
        catch (Exception e) { logger.severe("queryMarkedBadSongs error: " + e.getMessage()); }
        return out;
    }

    @Override
    public AutoCloseable holdSongFile(java.io.File file)
    {
        // The guard is returned to the plugin, which ends the hold by closing it.
        return SongFileGuard.hold(file);
    }

    @Override
    public boolean isPlaybackBusy()
    {
        // Delegates to PlaybackActivity; getCurrentKaraokeSongHash uses the same check.
        return PlaybackActivity.busy();
    }

    @Override
    public String getCurrentKaraokeSongHash()
    {
        try
        {
            // Returns null when no playlist engine exists or nothing has been played yet.
            PlaylistEngine pl = Main.pe;
            if (pl == null || pl.lastEntryPlayed == null) return null;
            // lastEntryPlayed stays set after playback, so only report it
            // while playback is actually busy.
            if (!PlaybackActivity.busy()) return null;
            return pl.lastEntryPlayed.songHash;
        }
        catch (Exception e) { return null; }
    }

    // --- Audio taps ---

    @Override
    public void setFillerAudioTap(com.cyvatix.plugin.AudioTap tap)
    {
        // Stored under this plugin's id in AudioTapRegistry.
        AudioTapRegistry.setFillerTap(pluginId, tap);
    }

    @Override
    public void setKaraokeAudioTap(com.cyvatix.plugin.AudioTap tap)
    {
        // Stored under this plugin's id, like the filler tap.
        AudioTapRegistry.setKaraokeTap(pluginId, tap);
    }

    // --- Singer PIN-code gate (read-only) ---

    /**
     * Resolve a caller-supplied singer name to its entry: exact name lookup
     * first, else the first entry whose normalized karaoke name matches.
     * Returns null when nothing resolves.
     */
    private SingerDatabaseEntry findSinger(String singerName)
    {
        String want = SingerNames.normalize(singerName);
        // A name that normalizes to an empty string is rejected before the database is touched.
        if (want.isEmpty()) return null;
        try
        {
            if (Main.fp == null || Main.fp.dbm == null || Main.fp.dbm.sdb == null) return null;
            SingerDatabase sdb = Main.fp.dbm.sdb;
            // Exact name lookup first.
            SingerDatabaseEntry direct = sdb.getUserByName(singerName.trim());
            // An exact match on the trimmed name wins; otherwise the first entry in the user list
            // whose normalized karaoke name equals the normalized input is returned.
            if (direct != null) return direct;
            // Normalized fallback: scan for a match that differs only in
            // case/whitespace.
            for (SingerDatabaseEntry e : sdb.getUserList())
                if (e != null && SingerNames.normalize(e.karaokeName).equals(want)) return e;
        }
        catch (Throwable t) { logger.warning("findSinger failed: " + t); }
        return null;
    }

    @Override
    public boolean verifySingerPin(String singerName, String pin)
    {
        // Null, empty or whitespace-only input is rejected before any lookup, and so is an unknown
        // singer.
        if (pin == null) return false;
        // Constant-time comparison of the trimmed entered PIN against the
        // trimmed stored value.
        String entered = pin.trim();
        if (entered.isEmpty()) return false;
        SingerDatabaseEntry s = findSinger(singerName);
        if (s == null) return false;
        // A singer with no stored PIN, or only whitespace, can never be verified, so an empty
        // entry cannot match an empty PIN.
        String stored = (s.pincode == null) ? "" : s.pincode.trim();
        if (stored.isEmpty()) return false;
        return MessageDigest.isEqual(
                stored.getBytes(StandardCharsets.UTF_8),
                entered.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean singerHasPin(String singerName)
    {
        SingerDatabaseEntry s = findSinger(singerName);
        // Whitespace-only PINs count as no PIN, which matches the stored-value check in
        // verifySingerPin.
        return s != null && s.pincode != null && !s.pincode.trim().isEmpty();
    }

    @Override
    public boolean singerExists(String singerName)
    {
        return findSinger(singerName) != null;
    }

    // --- Filler transport (in-process, runs on the EDT) -----------------

    @Override public void fillerPlay()
    {
        // Like the karaoke commands, the player is looked up when the task runs, and each command
        // does nothing if no filler player exists.
        runOnEdt(() -> { if (Main.fillerPlayer != null) Main.fillerPlayer.play(); });
    }

    @Override public void fillerPause()
    {
        // Pause maps to the filler player's pauseCountdown.
        runOnEdt(() -> { if (Main.fillerPlayer != null) Main.fillerPlayer.pauseCountdown(); });
    }

    @Override public void fillerStop()
    {
        runOnEdt(() -> { if (Main.fillerPlayer != null) Main.fillerPlayer.stop(); });
    }

    @Override public void fillerNext()
    {
        runOnEdt(() -> { if (Main.fillerPlayer != null) Main.fillerPlayer.next(); });
    }

    @Override public void fillerSeek(int seconds)
    {
        // Negative seconds are clamped to 0 before seeking.
        runOnEdt(() -> { if (Main.fillerPlayer != null) Main.fillerPlayer.seekTo(Math.max(0, seconds)); });
    }

    // --- Player automation ------------------------------------------------

    private static final com.cyvatix.plugin.Automation AUTOMATION =
            new AutomationImpl();

    @Override
    public com.cyvatix.plugin.Automation getAutomation()
    {
        // A single static instance, so every plugin context hands out the same Automation object.
        return AUTOMATION;
    }

    // --- Application-component accessor ----------------------

    @Override
    public com.cyvatix.plugin.PluginComponents getComponents()
    {
        // A new component accessor bound to this plugin's id is created on each call.
        return new PluginComponentsImpl(pluginId);
    }
}
