package com.cyvatix.plugin;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Services the host provides to plugins.
 */
public interface PluginContext {

    // ─── Karaoke Library ───

    boolean importSong(SongImport data);
    /**
     * True when a song imported with this external catalog id (its track code) is in the library.
     */
    boolean isSongInLibrary(String externalId);
    /**
     * This maps an external catalog id to the song hash used by the other library calls.
     */
    String getSongHashByExternalId(String catalogId);

    /**
     * Entries are passed as one whole list; clearCatalog is the paired removal call.
     */
    void registerCatalog(List<CatalogEntry> entries);
    void clearCatalog();

    /**
     * Opens this plugin's song source for a scheme (e.g. "karafun"), shown to the user as displayName.
     */
    SongSource openSongSource(String scheme, String displayName);

    // ─── UI Extension Points ───

    void registerMediaTab(String title, JPanel panel);
    /**
     * This overload accepts any JComponent and files it under a Media Library category
     * (General, Audio or Backgrounds; null means General); the two-argument form accepts only a JPanel.
     */
    void registerMediaTab(String title, JComponent content, String category);
    /**
     * The target chooses karaoke rows, filler rows or both; the provider receives all selected
     * songs at once.
     */
    void registerLibraryMenu(LibraryTarget target, LibraryMenuProvider provider);
    /**
     * Playlist menus have no target choice; the provider receives the selected rows as
     * PlaylistEntryInfo.
     */
    void registerPlaylistMenu(PlaylistMenuProvider provider);

    /**
     * Adds a plugin-owned tab to the Kiosk Mode layout.
     */
    void registerKioskTab(String title, JPanel panel);

    // ─── Music Queue ───

    /** Queues a song (by hash) for a singer (by hash). */
    boolean queueSong(String singerHash, String songHash);
    /**
     * This is the directory for this plugin's own files.
     */
    File getPluginDataDir();
    Logger getLogger();
    void showNotification(String message, boolean isError);
    boolean showConfirmDialog(String title, String message);

    /** Opens a file-open dialog and returns the chosen file. */
    File openFile(Component parent, String title);

    /** Opens a file-open dialog filtered to the given types. */
    File openFile(Component parent, String title, String initialDir,
                  FileFilterSpec... filters);

    /** Opens a multi-file dialog filtered to the given types. */
    List<File> openFiles(Component parent, String title,
                         FileFilterSpec... filters);

    /** Opens a directory-chooser dialog. */
    File openFolder(Component parent, String title, String initialDir);

    /** Opens a save-file dialog. */
    File saveFile(Component parent, String title, String suggestedName,
                  FileFilterSpec... filters);
    /**
     * This is the full version string; getAppMajorVersion gives the major part as an int for
     * comparisons.
     */
    String getAppVersion();
    int getAppMajorVersion();
    /**
     * The dj* calls below report success through their boolean results; use hasDjSurface to check
     * whether a DJ surface exists.
     */
    boolean isDjMode();
    /**
     * Skin colors are keyed by name.
     */
    Map<String, Color> getSkinColors();
    int getListFontSize();
    /**
     * This applies the host's list look to a plugin table so it matches the built-in lists.
     */
    void applyStandardListStyle(JTable table);
    void addListStyleToggle(JPopupMenu popup);
    /**
     * With fillerOnly true only filler tracks are returned; with false only karaoke songs.
     */
    List<SongInfo> queryAllSongs(boolean fillerOnly);
    /**
     * Karaoke songs and filler tracks are removed through separate calls: a song by its hash, a
     * filler track by its file path.
     */
    boolean removeSongByHash(String songHash);
    boolean removeFillerTrack(String filePath);
    /**
     * Imports the file at filePath again as a karaoke song with this artist, title and CDID, in
     * the given import format.
     */
    boolean reimportSong(String filePath, String artist, String title, String cdid,
            int importFormat);
    /**
     * This refreshes the file list after library changes made through this interface.
     */
    void refreshFileList();
    /**
     * The single-path form reports success as a boolean. The list overload returns how many paths
     * were added, so a count below the list size means some were not added.
     */
    boolean addToFillerPlaylist(String filePath);

    /**
     * Adds a batch of tracks to the filler playlist.
     *
     * @return how many were added
     */
    int addToFillerPlaylist(List<String> paths);
    /**
     * Size and current index describe the same filler playlist but are read by separate calls.
     */
    int getFillerPlaylistSize();
    int getFillerPlaylistIndex();
    /**
     * clearFillerPlaylist empties the filler playlist, so a later getFillerPlaylistSize should be
     * read again rather than reused.
     */
    void clearFillerPlaylist();
    /** Returns true when filler playback is playing. */
    boolean isFillerPlaying();

    // ─── Karaoke Transport ───

    /** Starts or resumes karaoke playback. */
    void karaokePlay();

    /** Pauses karaoke playback. */
    void karaokePause();

    /** Stops karaoke playback. */
    void karaokeStop();

    /** Skips to the next song in the karaoke queue. */
    void karaokeNext();

    /** Seeks to a position in the current karaoke song. */
    void karaokeSeek(int seconds);

    /** Returns true when karaoke is playing. */
    boolean isKaraokePlaying();

    /** Current karaoke playback position in seconds. */
    int getKaraokePositionSeconds();

    /** Length of the current karaoke song in seconds. */
    int getKaraokeLengthSeconds();

    /**
     * Returns true if the karaoke song with the given hash is marked bad.
     */
    boolean isSongMarkedBad(String songHash);

    /**
     * Sets or clears the bad-flag on a karaoke song.
     *
     * @param songHash the song hash
     * @param bad      true to mark bad, false to clear
     * @return true if the flag was updated
     */
    boolean setSongMarkedBad(String songHash, boolean bad);

    /**
     * Returns the karaoke songs currently marked bad.
     */
    List<SongInfo> queryMarkedBadSongs();

    /**
     * Returns true while karaoke playback is busy.
     */
    boolean isPlaybackBusy();

    /**
     * Returns the hash of the current karaoke song.
     */
    String getCurrentKaraokeSongHash();

    /**
     * Holds {@code source} until the returned handle is closed.
     *
     * @param source the song file
     * @return an {@code AutoCloseable} hold
     */
    AutoCloseable holdSongFile(File source);

    // ─── CDG Lyric Drawing ───

    void registerCdgLyricPlugin(CdgLyricPlugin plugin);

    // ─── Global OS Hotkeys ───

    /**
     * Registers a global hotkey provider.
     */
    void registerGlobalHotkeyProvider(GlobalHotkeyProvider provider);

    /**
     * Registers a hotkey action.
     *
     * @param actionId identifier of the action
     * @param label    label shown to the user
     * @param action   callback fired on key match
     */
    void registerHotkeyAction(String actionId, String label, Runnable action);

    /** Unregisters an action previously installed by {@link #registerHotkeyAction}. */
    void unregisterHotkeyAction(String actionId);

    // ─── DJ Deck Transport ───

    /** True when a DJ surface is available. */
    boolean hasDjSurface();

    /** Starts the given deck. */
    boolean djPlay(DeckId deckId);

    /** Pause transport on the given deck. */
    boolean djPause(DeckId deckId);

    /** Stop playback on the given deck. */
    boolean djStop(DeckId deckId);

    /** True when the given deck is playing. */
    boolean djIsPlaying(DeckId deckId);

    /** Current position of the given deck in seconds. */
    double djPositionSeconds(DeckId deckId);

    /** Tempo ratio of the given deck. */
    double djTempoRatio(DeckId deckId);

    /** BPM of the given deck's current track. */
    double djBpm(DeckId deckId);

    // ─── Per-deck DJ primitives ────────────────────────────

    /** Jump to cue slot {@code cuePoint} on the given deck, quantized to the beat if asked. */
    boolean djCue(DeckId deckId, int cuePoint, boolean quantized);

    /** Set a cue point on the given deck. */
    boolean djSetCue(DeckId deckId, int cuePoint);

    /** Jump forward (positive) or back (negative) by the given number of beats. */
    boolean djBeatJump(DeckId deckId, int beatsRelative);

    /** Brake the deck. */
    boolean djBrake(DeckId deckId, double amount);

    /** Spinback on the deck. */
    boolean djSpinback(DeckId deckId);

    /** Soft start on the deck. */
    boolean djSoftStart(DeckId deckId);

    /** Enter or update a loop of {@code loopBeats} beats, optionally quantized to the beat. */
    boolean djLoop(DeckId deckId, double loopBeats, boolean quantized);

    /** Exit the loop. */
    boolean djLoopExit(DeckId deckId);

    /** Current loop length in beats. */
    double djLoopBeats(DeckId deckId);

    /** Set the crossfader position. */
    boolean djCrossfader(float position);

    /** Read the current crossfader position. */
    float djCrossfader();

    /** Set the effect type of an FX slot ("send", "fx1" or "fx2") on the given channel. */
    boolean djFxType(DeckId channel, String slot, String type);

    /** Set an FX slot's knob value. */
    boolean djFx(DeckId channel, String slot, double knobValue);

    // ─── Auto-Mix ───

    /** Arm or disarm Auto-Mix. */
    boolean djAutoArm(boolean armed);

    /** Returns the current Auto-Mix state as a string. */
    String djAutoState();

    /** Returns a summary of the most recent transition recipe. */
    String djLastTransitionRecipe();

    // ─── Filler Transport ───

    void fillerPlay();
    /**
     * Filler transport mirrors the karaoke calls: pause, stop and next, plus fillerSeek in whole
     * seconds.
     */
    void fillerPause();
    void fillerStop();
    void fillerNext();

    /** Seeks the filler playback. */
    void fillerSeek(int seconds);

    // ─── Media Library Management ───

    /**
     * Returns the filler database paths.
     */
    List<String> getFillerDatabasePaths();

    /**
     * Returns the filler genre classifications.
     */
    Map<String, String> getFillerGenres();

    /**
     * Re-reads tags of the filler tracks.
     *
     * @return number of rows updated
     */
    int rescanFillerTags();

    /**
     * Adds a URL to the filler library.
     */
    boolean addFillerUrl(String url, String artist);

    /**
     * Queues a URL as a karaoke playlist entry.
     */
    boolean queueUrlToPlaylist(String url, String artist);

    /**
     * Queues a local file as a karaoke playlist entry.
     */
    boolean enqueueFileToPlaylist(String path);

    /** Returns the number of upcoming songs in the karaoke playlist. */
    int getKaraokeUpcomingCount();

    /**
     * Updates the genre of a song.
     */
    boolean updateSongGenre(String songHash, String genre);

    /**
     * Updates the genres of several songs.
     *
     * @return number of rows updated
     */
    int updateSongGenres(Map<String, String> genresByHash);

    /**
     * Updates the genre of a filler track, given by its file path.
     */
    boolean updateFillerGenre(String filePath, String genre);

    /**
     * Detects the BPM of the given audio.
     */
    double detectBpm(String uri);

    /**
     * Stores a BPM for {@code songHash}.
     */
    void updateSongBpm(String songHash, double bpm);

    /**
     * Returns the stored BPM for {@code songHash}.
     */
    double getSongBpm(String songHash);

    /**
     * Updates the artist, title, genre and year of a song; null leaves a field as it is.
     *
     * @return {@code true} if a row was updated
     */
    boolean updateSongMetadata(String songHash, String artist, String title,
                               String genre, String year);

    /**
     * Updates the metadata of a filler track, given by its file path.
     */
    boolean updateFillerMetadata(String filePath, String artist, String title,
                                 String album, String genre);

    /**
     * Returns a JDBC connection to the plugin database.
     */
    Connection getPluginDatabase();

    // ─── Notifications ───

    /** Refreshes the Media Library. */
    void refreshMediaLibrary();

    // ─── Audio Output ───

    /**
     * Opens an audio output for PCM in the given format.
     */
    AudioSink openAudioSink(AudioFormat format);

    /** Sets a PCM tap on the filler audio engine. */
    void setFillerAudioTap(AudioTap tap);

    /** Sets a PCM tap on the karaoke audio engine. */
    void setKaraokeAudioTap(AudioTap tap);

    // ─── Singer PIN Verification ───

    /**
     * Returns true if {@code pin} is the PIN of singer {@code name}.
     */
    boolean verifySingerPin(String name, String pin);

    /**
     * Returns true if {@code name} is a known singer.
     */
    boolean singerExists(String name);

    /** Returns true if singer {@code name} has a PIN. */
    boolean singerHasPin(String name);

    // ─── Automation / debug ───

    /**
     * Automation and debug surface.
     */
    Automation getAutomation();

    // ─── Components ───

    /**
     * Shared component library. See {@link PluginComponents}.
     */
    PluginComponents getComponents();
}
