package DrabeRel;

import DrabeRel.About.AboutPane;
import DrabeRel.Accounting.Accounting;
import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Cloud.CloudConfigPane;
import DrabeRel.Cloud.CloudSync;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.EQPresetDatabase;
import DrabeRel.Database.SingerDatabaseFrame;
import DrabeRel.Database.SingerDatabasePane;
import DrabeRel.Dj.AutoDjCratePane;
import DrabeRel.Dj.DeckPlaylistPane;
import DrabeRel.Dj.DeckScrollStrip;
import DrabeRel.Dj.DeckStripPanel;
import DrabeRel.Dj.PerformPane;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Filelist.LibraryLengthBackfiller;
import DrabeRel.Filelist.TricerasoftHandler;
import DrabeRel.Filler.FillerPlayer;
import DrabeRel.Filler.FillerPlaylistEngine;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.Player.PlayerWindow;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistPane;
import DrabeRel.Playlist.PlaylistWindow;
import DrabeRel.Playlists.PlaylistLibraryPane;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationPane;
import DrabeRel.Simulation.SessionLogger;
import DrabeRel.Simulation.SessionPlaybackEngine;
import DrabeRel.Simulation.SimulationEngine;
import DrabeRel.Utils.HTTP_Client;
import DrabeRel.Utils.SendMailUsingAuthentication;
import DrabeRel.Utils.SkinButton;
import DrabeRel.Utils.SkinnedTitleBar;

import ElnoRa.HTTP.HTTPServer;
import ElnoRa.HTTP.Yaler;
import ElnoRa.HTTPS.HTTPSServer;
import FensaLix.CrossfadePanel;
import FensaLix.EQPanel;
import FensaLix.OSC.OSCReceiver;
import FensaLix.OSC.OSCSender;
import FensaLix.PlayerGUI;
import FensaLix.ScrollingVFDLabel;
import FensaLix.SpectrumPanel;
import FensaLix.VFDTimerPanel;
import FensaLix.VUMeterPanel;
import FensaLix.WaveformPanel;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import DrabeRel.Audio.BpmDetector;
import DrabeRel.Audio.MicCapture;
import DrabeRel.Audio.MicPresetManager;
import DrabeRel.Audio.PortAudioOutput;
import DrabeRel.Audio.StripRack;
import DrabeRel.Config.MicStripsConfigPane;
import DrabeRel.Dj.Deck;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Filler.FillerEntry;
import java.awt.Container;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import DrabeRel.Audio.BeatGridSelfTest;
import DrabeRel.Dj.SyncSelfTest;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Hotkeys.HotkeyService;
import DrabeRel.License.LicenseManager;
import DrabeRel.Skin.LayoutConfig;
import DrabeRel.Skin.SkinDevOverlay;
import DrabeRel.Skin.SkinEngine;
import DrabeRel.Skin.SkinLoader;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.QUPDarkLaf;
import DrabeRel.Utils.SliderClickToPosition;
import FensaLix.CDG.Analysis.BuildProvenance;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.Preferences;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import DrabeRel.Config.DatabaseConfigPane;
import DrabeRel.Idle.IdleScheduler;
import DrabeRel.Plugin.PluginLoader;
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
import DrabeRel.Dj.DjVideoWindow;
import DrabeRel.Docking.WindowRegistry;
import DrabeRel.Docking.WindowSnapController;
import DrabeRel.Utils.AppIcon;
import DrabeRel.Utils.JFrameBorderless;
import DrabeRel.Utils.SkinnedOptionPane;
import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JSplitPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Docking.WindowGroup;
import DrabeRel.Player.PlayerPart;
import java.awt.Frame;
import java.awt.IllegalComponentStateException;
import java.awt.Rectangle;
import java.util.function.BooleanSupplier;
import javax.swing.Timer;
import DrabeRel.Config.TriceraConfigPane;
import DrabeRel.Database.DatabaseBackup;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import DrabeRel.Audio.BpmIdleScanner;
import DrabeRel.Audio.MicInputBus;
import DrabeRel.Config.NetworkConfigPane;
import DrabeRel.Database.SingerDatabase;
import DrabeRel.Dj.CueDevice;
import DrabeRel.Dj.DeckLibraryMenu;
import DrabeRel.License.NagDialog;
import DrabeRel.MediaLibrary.MediaLibraryNode;
import DrabeRel.Player.CdgPreviewCell;
import DrabeRel.Player.EqToggleButton;
import DrabeRel.Player.MixPanel;
import DrabeRel.Player.PlayerCell;
import DrabeRel.Player.StatusPanel;
import DrabeRel.Player.TransportPanel;
import DrabeRel.Player.WrappingStatusLabel;
import DrabeRel.Skin.SkinIds;
import DrabeRel.Skin.SkinManager;
import DrabeRel.Tour.ImportTour;
import DrabeRel.Utils.SliderGlide;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.AbstractButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 *
 * This is the main driver class for the entire project.  It creates all the
 * objects, annd places them on the screen in the correct places. It also
 *  deals witrh shutdown and saving data.
 */
public class Main {

	// ══════════════════════════════ DATA HOME ══════════════════════════
	// Engine files (settings, singer DB, photos, logs) live in a per-user data
	// folder the app can write; bundled read-only resources stay in the app
	// folder. appFile() is the single redirect seam every engine file path is
	// funneled through.
	//
	// Mapping (see appFile):
	//   data/, export/, photos/, fillerTracks/, plugins/data/,
	//   draberel-errorlog*, www/temp  ->  DATA_HOME
	//   everything else                       ->  APP_HOME
	/** Application directory: the jar's {@code app} directory when packaged,
     *  otherwise the working directory. */
	public static final String APP_HOME;
	/** Where user-writable data lives: the {@code qup.dataHome} property when
     *  set, else {@link #APP_HOME} in an unpackaged run, else a per-user
     *  directory. */
	public static final String DATA_HOME;
	/** True when the jar runs from a directory named {@code app}. */
	public static final boolean IS_PACKAGED;
	public static volatile boolean SAFE_MODE = false;

	// Engine-data prefixes that live under DATA_HOME. Anything NOT matching these
	// is a read-only bundled resource that stays under APP_HOME.
	private static final String[] DATA_PREFIXES = { "data", "export", "photos", "fillerTracks", "plugins/data",
			"draberel-errorlog", "www/temp" };

	// Seed the default config files into the per-user data dir (packaged build
	// only) when no cloud.properties is there yet.
	private static void seedDefaultConfig() {
		if (!IS_PACKAGED) return;
		try {
            File target = new File(DATA_HOME, "data/config/cloud.properties");
            // cloud.properties is the marker for "already seeded": if it exists nothing is copied,
            // so a partial config set missing that file gets every seed file rewritten over it.
            if (target.exists()) return; // never overwrite a house config
            File seedDir = new File(APP_HOME, "seed/data/config");
            File[] seeds = seedDir.listFiles();
            // listFiles() returns null when the seed folder is missing or unreadable; that is
            // treated as nothing to seed.
            if (seeds == null) return;
            File destDir = new File(DATA_HOME, "data/config");
            // mkdirs() result is not checked; a failed create surfaces as an exception from
            // Files.copy and is logged below.
            destDir.mkdirs();
            for (File f : seeds) {
                if (f.isFile()) {
                    // REPLACE_EXISTING lets a re-seed overwrite other config files already present
                    // while cloud.properties was absent.
                    Files.copy(f.toPath(), new File(destDir, f.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            System.err.println("[INIT] Seeded default config -> " + destDir);
        } catch (Exception e) {
            System.err.println("[INIT] seedDefaultConfig failed: " + e);
        }
    }

	// Seed the shipped General-MIDI soundfont into the per-user data folder
	// of a packaged build. Idempotent — never overwrites an existing font.
	private static void seedDefaultSoundfont() {
		if (!IS_PACKAGED) return;
		try {
			File seed = new File(APP_HOME, "seed/data/soundfonts/GM.sf2");
			if (!seed.isFile()) return;
			File destDir = new File(DATA_HOME, "data/soundfonts");
			File target = new File(destDir, "GM.sf2");
			// Checked before mkdirs so an existing font, whatever its origin, leaves the folder
			// untouched.
			if (target.exists()) return; // never overwrite a house/user-supplied font
			destDir.mkdirs();
			// No REPLACE_EXISTING: if a font appears after the exists() check the copy throws and
			// is only logged.
			Files.copy(seed.toPath(), target.toPath());
			System.err.println("[INIT] Seeded default SoundFont -> " + target);
		} catch (Exception e) {
			System.err.println("[INIT] seedDefaultSoundfont failed: " + e);
		}
	}

	// The per-user data directory the OS would give this app:
	//   Windows: %LOCALAPPDATA%\QUPKaraoke
	//   macOS:   ~/Library/Application Support/CyvaTix
	//   Linux:   ${XDG_DATA_HOME:-~/.local/share}/CyvaTix
	private static String userDataDir() {
		// os.name defaults to "" so an unknown OS falls through to the XDG/Linux branch.
		String os = System.getProperty("os.name", "").toLowerCase();
		String app = "CyvaTix";
		if (os.contains("win")) {
			String base = System.getenv("LOCALAPPDATA");
			// A blank LOCALAPPDATA is treated like a missing one and the data folder falls back to
			// the user's home directory.
			if (base == null || base.isBlank()) base = System.getProperty("user.home");
			return new File(base, app).getAbsolutePath();
		}
		if (os.contains("mac")) {
			return new File(System.getProperty("user.home"),
					"Library/Application Support/" + app).getAbsolutePath();
		}
		String xdg = System.getenv("XDG_DATA_HOME");
		// Per the XDG rule an unset or blank XDG_DATA_HOME means ~/.local/share.
		File base = (xdg != null && !xdg.isBlank())
				? new File(xdg) : new File(System.getProperty("user.home"), ".local/share");
		return new File(base, app).getAbsolutePath();
	}

	public static File appFile(String relativePath) {
		String norm = relativePath.replace('\\', '/');
		for (String p : DATA_PREFIXES) {
			// Prefix match is plain startsWith with no separator check, so any path that begins
			// with a listed prefix (e.g. "database.xml" starts with "data") is sent to DATA_HOME
			// too. Backslashes are normalized only for matching; the File is still built from the
			// original string.
			if (norm.startsWith(p)) return new File(DATA_HOME, relativePath);
		}
		return new File(APP_HOME, relativePath);
	}

	// Idempotent one-shot migration: copy a legacy working-dir-relative file/dir
	// into its appFile location when the target is missing. The legacy copy is
	// left in place. Skips if the source is absent or already is the target.
	public static File appFileMigrating(String relativePath) {
		File target = appFile(relativePath);
		try {
			File legacy = new File(relativePath).getAbsoluteFile();
			// Comparing canonical files stops a copy onto itself when the working directory
			// already is the data home; canonicalization can throw, which lands in the catch and
			// still returns the target.
			if (!target.exists() && legacy.exists() && !legacy.getCanonicalFile().equals(target.getCanonicalFile())) {
				// A directory is migrated one level deep: only plain files directly inside it are
				// copied, subfolders are skipped.
				if (legacy.isDirectory()) {
					target.mkdirs();
					File[] kids = legacy.listFiles();
					if (kids != null)
						for (File k : kids) {
							if (k.isFile())
								Files.copy(k.toPath(), new File(target, k.getName()).toPath());
						}
				} else {
					// getParentFile() is non-null here because appFile always builds the target
					// under APP_HOME or DATA_HOME.
					target.getParentFile().mkdirs();
					// Files.copy without REPLACE_EXISTING fails if the target appears between the
					// exists() check and the copy; that failure is logged and the target is still
					// returned.
					Files.copy(legacy.toPath(), target.toPath());
				}
				System.err.println("[DATA_HOME] migrated " + legacy + " -> " + target);
			}
		} catch (Exception e) {
			System.err.println("[DATA_HOME] migration of " + relativePath + " skipped: " + e);
		}
		// Returned even when migration failed, so callers always get the appFile location and
		// never the legacy path.
		return target;
	}

	// The served-temp dir, always on the writable per-user data path (appFile).
	public static File wwwTempDir() {
		File d = appFile("www/temp");
		// mkdirs() failure is ignored; callers get the path whether or not the folder could be
		// created.
		try { d.mkdirs(); } catch (Exception e) { /* best-effort */ }
		return d;
	}

	private int lastCloseTime = 0;
	public static JFrame f;
	public static Main instance;

	private JPanel mainContentPanel;
	JPanel mp;
	public static PlaylistPane pp; /* Playlist Pane */
	public static PlaylistEngine pe;
	RotationPane rp; /* Rotation Pane */
	RotationEngine re;
	public static FilelistPane fp; /* Filelist Pane */
	public static EnqueueEngine ee; /* Enqueue Engine */
	TricerasoftHandler th; /* Tricerasoft Handler */
	public static ConfigPane cp; /* Config Pane */
	DatabaseManager dbm; /* Database Manager */
	/** Library length backfiller; stopped in closeDown before the database
     *  closes. */
	private LibraryLengthBackfiller lengthBackfiller; /* Library length backfill */
	public static FillerPlaylistEngine fillerPlaylist;
	public static FillerPlayer fillerPlayer;
	public static HeadphoneCueBus headphoneCueBus;
	public static CloudSync cloudSync;
	public static SimulationEngine simulationEngine; /* Simulation driver */
	/** Per-session event logger. */
	public static SessionLogger sessionLogger;       /* Session recorder */
	public static SessionPlaybackEngine playbackEngine; /* Session replayer */
	SingerDatabaseFrame sp; /* Singer Database Frame */
	SingerDatabasePane sdp; /* Singer Database Pane */

	/* Begin UI Elements */
	public JPanel menuButtons;
	public JLabel statusLabel;
	public JLabel timeLeftLabel;
	private static JLabel nowSingingLabel;

	// Whether the main frame has been shown.

	// Status capsule in the control bar
	private static JLabel statusVFDLabel;
	/** Status capsules showing the queue size and the wait time; updateDisplay() drives them. */
	private static JLabel queueVFDLabel;
	private static JLabel waitVFDLabel;
	private static JTextPane triceraLog;
	/** Log text pane handed to the About dialog. */
	private static JTextPane errorLog;

	JPanel p;

	/* Player Control Panel */
	public static JPanel playerControlPanel;

	private JPanel rowNowPlaying;
	private JPanel rowLists;
	private JPanel rowWave;
	private JPanel rowTransport;

	/** The player window. */
	public static PlayerWindow playerWindow;
	/** The playlist window (karaoke mode). */
	public static PlaylistWindow playlistWindow;
	/** The media library window. */
	public static MediaLibraryWindow mediaLibrary;
	public static PlaylistLibraryPane playlistLibraryPane;
	public static DeckStripPanel deckStripA;
	public static DeckStripPanel deckStripB;
	// waveform scrolling overview
	public static DeckScrollStrip deckScrollStrip;

	public static EQPanel eqPanel;
	public static CrossfadePanel crossfadePanel;
	public static EQPanel fillerEqPanel;
	public static VUMeterPanel vuMeter;
	public static EQPresetDatabase eqdb;

	public static JPanel fillerControlPanel; /* Filler Control Panel */

	public DatabaseManager getDbm() {
		return dbm;
	}

	public RotationEngine getRotationEngine() {
		return re;
	}

	JPanel fillerVolumePanel = new JPanel(new MigLayout());

	JPanel fillerMetaPanel;


	JPanel statsPanel;
	static JButton triceraButton;
	static JButton errorButton;
	static JButton systemLogsButton;
	private static JDialog systemLogsFrame;
	private static AboutPane aboutPane;
	private static JLabel addSongsHintLabel;

	JLabel queueCreditsLabel = new JLabel("Queue $ Spent");
	JLabel songPurchaseLabel = new JLabel("Song Purchase $");
	JLabel songProfitLabel = new JLabel("Song Purchase Profit");
	JLabel dbvCreditsLabel = new JLabel("DBV $ Added");
	JLabel barCreditsLabel = new JLabel("Bar $ Added");
	JLabel bribeCreditsLabel = new JLabel("Bribe $ Spent");

	JLabel queueCredits = new JLabel("$0.00");
	JLabel songPurchase = new JLabel("$0.00");
	JLabel songProfit = new JLabel("$0.00");
	JLabel dbvCredits = new JLabel("$0.00");
	JLabel barCredits = new JLabel("$0.00");
	JLabel bribeCredits = new JLabel("$0.00");

	public SkinButton nextFillerButton; // Next Filler
	public SkinButton stopFillerButton; // Stop Filler
	public SkinButton prevFillerButton; // Prev Filler
	public SkinButton playFillerButton; // Play Filler
	public SkinButton pauseFillerButton; // Pause Filler 
	/* HTTP / HTTPS servers */
	public static HTTPSServer https;
	public static HTTPServer http;
	public static HTTP_Client httpClient;
	private Yaler yaler;
	/** The karaoke player. */
	public static PlayerGUI mpg;

	/* DJ mode — decks + crate + perform pane */
	/** The DJ mode's Deck A and Deck B playlist panes. */
	public static DeckPlaylistPane djDeckA; /*Dj Deck Left*/
	public static DeckPlaylistPane djDeckB; /*Dj Deck Right*/
	/** The DJ mode's AutoDJ crate pane. */
	public static AutoDjCratePane autoDjCratePane;
	/** The DJ mode's perform panes for Deck A and Deck B. */
	public static PerformPane performPane;
	/* playTest failure count */

	/* Open Sound Control sender */
	public static OSCSender oscSender;

	/* Open Sound Control receiver */
	public static OSCReceiver oscReceiver;

	/* End UI Elements */

	public static Logger tricerasoftLogger;
	public static Logger logNoticeToWebserver;

	/* Authenticated mail sender */
	public static SendMailUsingAuthentication sendMailUsingAuth;
	ImageIcon img;

	/**
	 * Builds the main window and sets every part going: the logs and the
	 * database, Preferences, the rotation, playlist and enqueue engines with
	 * their panes, the media library, the player (or, in DJ mode, the decks),
	 * the docked layout, the web servers, the plugins and the background work.
	 */
	public Main() {
		instance = this;
		uiBuildThread = Thread.currentThread().getName();
		boolean dj = RunMode.isDj();

		// Logs first, so everything after can report into them.
		new ErrorLogger();
		tricerasoftLogger = Logger.getLogger("Tricerasoft");
		logNoticeToWebserver = Logger.getLogger("NoticeToWebserver");
		errorLog = new JTextPane();
		triceraLog = new JTextPane();

		String appTitle = dj ? "QUP DJ ENGINE" : "QUP KARAOKE ENGINE";
		f = new JFrame(appTitle);
		f.setIconImages(AppIcon.images());
		JPanel frameContent = SkinnedTitleBar.install(f, appTitle, BuildInfo.version, true);

		// Preferences before anything reads the settings.
		cp = new ConfigPane(f, "Preferences", false);

		dbm = new DatabaseManager();
		eqdb = dbm.eqdb;
		cp.registerDatabaseManager(dbm);
		openSessionMarker();
		sessionLogger = new SessionLogger();
		sessionLogger.startSession();
		cloudSync = new CloudSync();
		if (CloudConfigPane.CLOUD_ENABLED) httpClient = new HTTP_Client(httpClientAddress);

		// Engines and their panes. The media database knows the library pane, and the
		// library pane its database and playlist engine, before the enqueue engine.
		rp = new RotationPane(f);
		re = new RotationEngine(true, rp);
		pp = new PlaylistPane(f);
		pe = new PlaylistEngine(true);
		fp = new FilelistPane(re, f);
		dbm.mdb.registerFilelistPane(fp);
		dbm.qdb.registerFilelistPane(fp);
		fp.registerDatabaseManager(dbm);
		fp.registerPlaylistEngine(pe);
		ee = new EnqueueEngine(re, pe, dbm);
		fp.registerEnqueueEngine(ee);
		fp.updateFilelistPane();
		fp.updateFillerPane();
		re.registerPlaylistEngine(pe);
		re.registerDatabaseManager(dbm);
		rp.registerRotationEngine(re);
		rp.registerDatabaseManager(dbm);
		pe.registerRotationEngine(re);
		pe.registerPlaylistPane(pp);
		pe.registerDatabaseManager(dbm);
		pe.registerFilelistPane(fp);
		pe.setSessionLogger(sessionLogger);
		ee.setSessionLogger(sessionLogger);
		pp.registerPlaylistEngine(pe);
		pp.registerFilelistPane(fp);
		pp.registerRotationEngine(re);
		sdp = new SingerDatabasePane(dbm, false, re);
		SingerDatabase.sdp = sdp;
		sdp.updateDatabaseUserList();

		// The player face. In DJ mode its two transports drive Deck A and Deck B.
		kjMiniWave = new WaveformPanel();
		flMiniWave = new WaveformPanel();
		kjSpectrumReal = new SpectrumPanel(false);
		flSpectrumReal = new SpectrumPanel(!dj);
		cutSlider = new JSlider(0, 100, 0);
		vuMeter = new VUMeterPanel();
		crossfadePanel = new CrossfadePanel();
		mpg = new PlayerGUI(null, 0);
		mpg.registerPlaylistEngine(pe);
		pe.registerMainPlayer(mpg);
		PlayerGUI.volumeBar.setToolTipText("Karaoke Volume");
		fillerVolumeBar.setToolTipText("Filler Volume");
		eqPanel = new EQPanel("karaoke");
		fillerEqPanel = new EQPanel("filler");
		DeckMixer mix = dj ? DeckMixer.create() : null;
		if (dj) {
			DeckPlaylistPane.migrateLegacyLayout();
			PerformPane.migrateLegacyLayout();
			deckStripA = new DeckStripPanel(mix, mix.a());
			deckStripB = new DeckStripPanel(mix, mix.b());
			deckScrollStrip = new DeckScrollStrip(mix);
			djDeckA = new DeckPlaylistPane(mix, mix.a());
			djDeckB = new DeckPlaylistPane(mix, mix.b());
			autoDjCratePane = new AutoDjCratePane(mix.autoDj());
			performPane = new PerformPane(mix);
			DeckLibraryMenu.install();
			CueDevice.restore();
			PlayerGUI.volumeBar.addChangeListener(e -> applyDeckVolume(Deck.Id.A, PlayerGUI.volumeBar.getValue()));
			fillerVolumeBar.addChangeListener(e -> applyDeckVolume(Deck.Id.B, fillerVolumeBar.getValue()));
			karaokeBalanceBar.addChangeListener(e -> applyDeckBalance(Deck.Id.A, karaokeBalanceBar.getValue()));
			fillerBalanceBar.addChangeListener(e -> applyDeckBalance(Deck.Id.B, fillerBalanceBar.getValue()));
			new Timer(100, e -> {
				updateDeckPlayhead(mix.a(), kjMiniWave);
				updateDeckPlayhead(deckB(), flMiniWave);
				updateDeckCountdown(mix.a(), mpg.vfdTimer);
				updateDeckCountdown(deckB(), fillerTimerVFD);
				syncClusterLitState(mix);
				deckStripA.refresh();
				deckStripB.refresh();
			}).start();
		} else {
			fillerPlaylist = new FillerPlaylistEngine();
			fillerPlaylist.load();
			fillerPlayer = new FillerPlayer(fillerPlaylist, dbm.fdb);
			karaokeBalanceBar.addChangeListener(e -> mpg.playerEngine.setBalance(karaokeBalanceBar.getValue()));
			fillerBalanceBar.addChangeListener(e -> fillerPlayer.setBalance(fillerBalanceBar.getValue()));
			// The filler's countdown (or elapsed time, after a click on it), as the decks' in DJ mode.
			new Timer(250, e -> {
				boolean elapsed = fillerTimerVFD.isShowingElapsed();
				int left = fillerPlayer.getTimeRemainingSeconds();
				int secs = elapsed ? fillerPlayer.getElapsedSeconds() : left;
				fillerTimerVFD.setTime(left < 0 ? "0:00" : String.format("%s%d:%02d", elapsed ? "+" : "-", secs / 60, secs % 60));
			}).start();
		}
		// The library measures song lengths with the karaoke player, or in DJ mode with Deck A's.
		fp.registerBassPlayer(dj ? mix.a().player() : mpg.playerEngine.bassPlayer);
		lengthBackfiller = new LibraryLengthBackfiller(dbm, fp);
		lengthBackfiller.start();
		fillerVolumeBar.addChangeListener(new VolumeBarListener());
		SliderGlide.onDoubleClick(karaokeBalanceBar, 0);
		SliderGlide.onDoubleClick(fillerBalanceBar, 0);
		String second = dj ? "Deck B" : "Filler";
		prevFillerButton = new SkinButton(SkinButton.Icon.PREV, 32, "Restart " + second + " Track");
		playFillerButton = new SkinButton(SkinButton.Icon.PLAY, 32, "Play " + second);
		stopFillerButton = new SkinButton(SkinButton.Icon.STOP, 32, "Stop " + second);
		pauseFillerButton = new SkinButton(SkinButton.Icon.PAUSE, 32, "Pause " + second);
		nextFillerButton = new SkinButton(SkinButton.Icon.NEXT, 32, "Next " + second);
		fillerControlPanel = new JPanel(new MigLayout("insets 0, gap 2"));
		fillerControlPanel.setBackground(SkinTheme.get().panelBg);
		for (SkinButton b : new SkinButton[] { prevFillerButton, playFillerButton, stopFillerButton,
				pauseFillerButton, nextFillerButton }) {
			b.addActionListener(e -> fillerButton(e.getSource()));
			fillerControlPanel.add(b);
		}

		// Status row (DJ: the scrolling waveforms), then the transport row and the EQ row.
		statusLabel = new WrappingStatusLabel("Status: We're ready for singers", JLabel.LEFT);
		statusLabel.setFont(new Font("SansSerif", Font.BOLD, 13));
		timeLeftLabel = new JLabel("");
		StatusPanel statusPanel = new StatusPanel();
		statusPanel.add(dj ? deckScrollStrip : statusLabel, "growx");
		if (dj) statusPanel.fillHeight();
		menuButtons = statusPanel;
		TransportPanel kjBlock = new TransportPanel(mpg.vfdTimer, kjSpectrumReal, kjNowSingingVFD,
				PlayerGUI.volumeBar, karaokeBalanceBar, kjMiniWave, mpg.controlPanel);
		TransportPanel flBlock = new TransportPanel(fillerTimerVFD, flSpectrumReal, fillerVFD,
				fillerVolumeBar, fillerBalanceBar, flMiniWave, fillerControlPanel);
		MixPanel mixPanel = new MixPanel(mpg.pitchTempoPanel, cutSlider, vuMeter, crossfadePanel);
		CdgPreviewCell preview = new CdgPreviewCell();
		preview.setPreview(dj ? DjVideoWindow.get().previewComponent() : mpg.CDGDisplay1.getVideoPreviewPanel());
		rowTransport = new JPanel(new MigLayout("insets 0, gap 0", "[][grow,fill][]", "[grow,fill]"));
		rowWave = new JPanel(new MigLayout("insets 0, gap 0", "[][grow,fill][]", "[grow,fill]"));
		playerWindow = new PlayerWindow(menuButtons, rowTransport, rowWave);
		PlayerPart kjPart = playerPart(rowTransport, dj ? PlayerWindow.KEY_DECK_A : PlayerWindow.KEY_KARAOKE,
				dj ? "Deck A" : "Karaoke", kjBlock, true);
		PlayerPart midPart = playerPart(rowTransport, dj ? PlayerWindow.KEY_MIXER : PlayerWindow.KEY_PREVIEW,
				dj ? "Mixer" : "Preview", dj ? mixPanel : preview, false);
		PlayerPart flPart = playerPart(rowTransport, dj ? PlayerWindow.KEY_DECK_B : PlayerWindow.KEY_FILLER,
				dj ? "Deck B" : "Filler", flBlock, false);
		PlayerPart kjEqPart = playerPart(rowWave, dj ? PlayerWindow.KEY_DECK_A_STRIP : PlayerWindow.KEY_KARAOKE_EQ,
				dj ? "Deck A Strip" : "Karaoke EQ", dj ? deckStripA : eqPanel, false);
		PlayerPart lowMidPart = playerPart(rowWave, dj ? PlayerWindow.KEY_VISUALS : PlayerWindow.KEY_MIX,
				dj ? "Visuals" : "Mix", dj ? preview : mixPanel, false);
		PlayerPart flEqPart = playerPart(rowWave, dj ? PlayerWindow.KEY_DECK_B_STRIP : PlayerWindow.KEY_FILLER_EQ,
				dj ? "Deck B Strip" : "Filler EQ", dj ? deckStripB : fillerEqPanel, false);
		PlayerPart statusPart = new PlayerPart(dj ? PlayerWindow.KEY_WAVEFORMS : PlayerWindow.KEY_STATUS,
				dj ? "Waveforms" : "Status", menuButtons, playerWindow.statusCell(), 840, 0, true, false);
		playerTitleStrips.put(statusPart.getKey(), playerWindow.statusTitleStrip());
		// The status window follows the label's line count once the new lines are laid out.
		statusLabel.addPropertyChangeListener(WrappingStatusLabel.PROP_LINES, e -> SwingUtilities.invokeLater(() -> {
			menuButtons.invalidate();
			statusPart.fitHeightToContent();
		}));
		List<PlayerPart> others = List.of(statusPart, midPart, flPart, kjEqPart, lowMidPart, flEqPart);
		playerWindow.setParts(kjPart, others, new String[][] { { statusPart.getKey() },
				{ kjPart.getKey(), midPart.getKey(), flPart.getKey() },
				{ kjEqPart.getKey(), lowMidPart.getKey(), flEqPart.getKey() } }, new String[3]);
		AbstractButton kjEqButton = new EqToggleButton(kjEqPart);
		AbstractButton flEqButton = new EqToggleButton(flEqPart);
		kjBlock.addTrailing(kjEqButton);
		flBlock.addTrailing(flEqButton);

		// The media library, and the playlist window (DJ mode: the deck panes instead).
		mediaLibrary = new MediaLibraryWindow();
		playlistLibraryPane = new PlaylistLibraryPane();
		mediaLibrary.addLocalLibraryLeaf(new MediaLibraryNode("karaoke", "Karaoke", null,
				fp.getKaraokePanel(), fp.getKaraokeSearch(), null));
		mediaLibrary.addLocalLibraryLeaf(new MediaLibraryNode("filler", "Filler", null,
				fp.getFillerPanel(), fp.getFillerSearch(), null));
		mediaLibrary.addLocalLibraryLeaf(new MediaLibraryNode("playlist", "Playlists", null,
				playlistLibraryPane, null, null));
		if (!dj) {
			mediaLibrary.addSingerMgmtLeaf(new MediaLibraryNode("rotation", "Rotation", null, rp, null, null));
			mediaLibrary.addSingerMgmtLeaf(new MediaLibraryNode("singers", "Singer Database", null, sdp, null, null));
			playlistWindow = new PlaylistWindow(pp);
		}
		mediaLibrary.addPluginNode("Mic Effects", new MicStripsConfigPane(), null, MediaLibraryWindow.FOLDER_AUDIO);

		// Every pane joins the workspace; the Player before its parts, the owner part first.
		List<DockablePane> panes = new ArrayList<>(List.of(playerWindow, kjPart));
		panes.addAll(others);
		panes.add(mediaLibrary);
		if (dj) {
			panes.addAll(List.of(djDeckA, djDeckB, autoDjCratePane, performPane.pane('A'), performPane.pane('B')));
		} else {
			panes.add(playlistWindow);
		}
		for (DockablePane pane : panes) registerWorkspacePane(pane, pane.getKey());

		// The status bar under the docked panes.
		nowSingingLabel = new JLabel("Song Status: No song currently playing");
		statusVFDLabel = makeStatusCapsule("SONG", "STOPPED", SkinTheme.get().textDim);
		queueVFDLabel = makeStatusCapsule("QUEUE", "0", SkinTheme.get().textPrimary);
		waitVFDLabel = makeStatusCapsule("WAIT", "0h 0m", SkinTheme.get().textPrimary);
		addSongsHintLabel = new JLabel();
		addSongsHintLabel.setVisible(false);
		playerControlPanel = new JPanel(new MigLayout("insets 0, gap 2"));
		systemLogsFrame = new JDialog(f, "System Logs");
		JTabbedPane logTabs = new JTabbedPane();
		logTabs.addTab("Errors", new JScrollPane(errorLog));
		logTabs.addTab("Tricera", new JScrollPane(triceraLog));
		systemLogsFrame.add(logTabs);
		systemLogsFrame.setSize(700, 400);
		systemLogsButton = new JButton("System Logs");
		systemLogsButton.addActionListener(e -> {
			systemLogsButton.setForeground(null);
			systemLogsFrame.setVisible(true);
		});
		statsPanel = new JPanel(new MigLayout("insets 2 6 2 6, gap 8", "[grow,fill][][][][][][][]"));
		statsPanel.setBackground(SkinTheme.get().panelBg);
		for (JComponent c : new JComponent[] { nowSingingLabel, timeLeftLabel, playerControlPanel, statusVFDLabel,
				queueVFDLabel, waitVFDLabel, addSongsHintLabel, systemLogsButton }) {
			statsPanel.add(c);
		}

		// The main frame holds whatever is docked; it is rebuilt on every dock change.
		p = new JPanel(new MigLayout("insets 0, gap 0, fill", "[grow,fill]"));
		mainContentPanel = new JPanel(new BorderLayout());
		mainContentPanel.add(p, BorderLayout.CENTER);
		mainContentPanel.add(statsPanel, BorderLayout.SOUTH);
		frameContent.add(mainContentPanel, BorderLayout.CENTER);
		DockablePane.setLayoutRebuilder(this::rebuildMainLayout);
		SkinManager.get().setLayoutRebuilder(this::rebuildMainLayout);
		rebuildMainLayout();
		f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		f.addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) { EXIT_WITH_CONFIRM.run(); }
		});
		f.setSize(1280, 900);
		f.setLocationRelativeTo(null);
		mainFrameShown = true;
		if (!workspaceUndocked()) {
			WindowSnapController.registerAnchor(f);
			showMainFrame();
		}
		SkinIds.registerPlayer(dj, kjBlock, flBlock, mixPanel, preview, PlayerGUI.volumeBar, fillerVolumeBar,
				kjEqButton, flEqButton, playerTitleStrips);
		SkinIds.registerPanes(dj);
		installSystemTray();

		// The web server (pages, kiosk requests, catalog zips, photos, www) on the Network settings' port.
		int port = safeParseInt(NetworkConfigPane.HTTP_PORT);
		if (port <= 0) port = 80;
		try {
			http = new HTTPServer(port, this);
			https = http;
			https.registerFilelistPane(fp);
			https.registerDatabaseManager(dbm);
			https.registerPlaylistEngine(pe);
			https.registerRotationEngine(re);
			https.registerEnqueueEngine(ee);
			https.registerPlayerGUI(mpg);
		} catch (IOException | IllegalArgumentException e) {
			System.err.println("[HTTP] web server not started on port " + port + ": " + e.getMessage());
		}
		if (CloudConfigPane.RELAY_ENABLED) startYaler();

		// Plugins once Preferences and the library exist, then the background work.
		PluginLoader.loadPlugins();
		PluginLoader.registerVisualizationPanes();
		if (dj) {
			DjVideoWindow.get().setVisualization(PluginLoader.getActiveVisualization());
			DjVideoWindow.get().showWindow();
		}
		DrabeRel.PluginBrowser.PluginBrowserLeaf.install(mediaLibrary, BuildInfo.version);
		new Timer(1000, new updateListener()).start();
		if (httpClient != null) new Timer(60000, new updateServerStatsListener()).start();
		Thread micBusInit = new Thread(() -> {
			MicInputBus.get().init();
			StripRack.get().init();
			MicPresetManager.get().init();
		}, "MicInputBus-Init");
		micBusInit.setDaemon(true);
		micBusInit.start();
		IdleScheduler.get().start();
		BpmIdleScanner.get().start();
		LinuxDesktopIntegration.maybeInstallShortcuts();

		// The licence nag once the window is up, keeping a minimized workspace minimized while
		// it shows; then the offer of the import tour. The nag has no owner window, so the main
		// frame hiding and showing again on dock changes never re-opens it.
		SwingUtilities.invokeLater(() -> {
			boolean[] nagDone = { false };
			if (WindowLayoutConfig.get().getBool(KEY_WORKSPACE_MINIMIZED, false)) {
				minimizeWorkspace();
				keepMinimized(() -> nagDone[0], 2000);
			}
			NagDialog.showIfNeeded(null);
			SkinEngine.noticeIfNeeded(f);
			nagDone[0] = true;
			if (!HARNESS) ImportTour.maybeAskAtStartup();
			// The new-version notice after the nag, so the modal nag does not hold it.
			DrabeRel.Update.UpdateChecker.checkAtStartup();
		});
		uiConstructionComplete = true;
	}

	/** Each Player section's docked title strip by part key, for the skin registry. */
	private static final java.util.Map<String, Component> playerTitleStrips = new java.util.LinkedHashMap<>();

	/** A Player part in its titled cell, added to the given row of the Player; every part is one
	 *  280 px column of the status strip above (3 x 280). */
	private static PlayerPart playerPart(JPanel row, String key, String title, JComponent content, boolean owner) {
		PlayerCell cell = PlayerCell.titled(title, content);
		row.add(cell, "grow");
		playerTitleStrips.put(key, cell.titleStrip());
		return new PlayerPart(key, title, content, cell.holder(), 280, 0, false, owner);
	}

	/** The second transport: the filler in karaoke mode, Deck B in DJ mode. */
	private void fillerButton(Object src) {
		if (RunMode.isDj()) {
			Deck d = deckB();
			if (d == null) return;
			yieldAutoDj();
			if (src == playFillerButton) {
				if (d.loadedPath() == null) DeckMixer.get().loadNext(Deck.Id.B);
				if (d.player().isPaused()) d.resume(); else d.play();
			} else if (src == pauseFillerButton) {
				d.pause();
			} else if (src == stopFillerButton) {
				d.stop();
			} else if (src == nextFillerButton) {
				d.stop();
				DeckMixer.get().loadNext(Deck.Id.B);
				d.play();
			} else if (src == prevFillerButton) {
				d.stop();
				d.play();
			}
			return;
		}
		if (src == playFillerButton) {
			fillerPlayer.setEnabled(true);
			fillerPlayer.play();
		} else if (src == pauseFillerButton) {
			fillerPlayer.pauseCountdown();
		} else if (src == stopFillerButton) {
			fillerPlayer.stop();
			fillerPlayer.setEnabled(false);
		} else if (src == nextFillerButton) {
			new GetNextFiller().execute();
		} else if (src == prevFillerButton) {
			fillerPlayer.seekTo(0);
		}
	}

    /** Right-click each Media Library view (Karaoke + Filler), check that the popup it builds fits
     *  karaoke mode (keeps its Enqueue item, has no "Queue to Deck"), then dismiss it WITHOUT using it.
     */
    private static void playTestLibraryPopup() {
        try {
            // A missing pane counts as a failure, unlike an empty table below, which is only
            // reported and skipped.
            if (fp == null) { playTestFailures++; System.err.println("[playTest] FAIL: no Media Library pane to right-click"); return; }
            /* Check every node; right-click the first row only if there is one, and say so otherwise. */
            String[][] nodes = { { "table", "karaoke", "Enqueue Song" }, { "fillerTable", "filler", "Enqueue Selected" } };
            for (String[] n : nodes) {
                // The tables are private fields of FilelistPane read by reflection; renaming
                // "table" or "fillerTable" there makes this throw and count one failure for the
                // whole check.
                Field f = fp.getClass().getDeclaredField(n[0]);
                f.setAccessible(true);
                JTable t = (JTable) f.get(fp);
                if (t == null || t.getRowCount() == 0) {
                    System.err.println("[playTest] library " + n[1] + ": no rows to right-click");
                    continue;
                }
                // The view is switched before the click so the popup comes from the table under
                // test; the sleep gives the switch time to settle off the EDT.
                if (mediaLibrary != null) mediaLibrary.selectLeaf(n[1]); /* show the view under test */
                Thread.sleep(400);
                final JTable tt = t;
                // Events are dispatched on the EDT and waited for, so the row is selected before
                // the popup logic reads the selection.
                SwingUtilities.invokeAndWait(() -> {
                    tt.setRowSelectionInterval(0, 0);
                    long when = System.currentTimeMillis();
                    tt.dispatchEvent(new MouseEvent(tt, MouseEvent.MOUSE_PRESSED, when, 0,
                        8, tt.getRowHeight() / 2, 1, true, MouseEvent.BUTTON3));
                    tt.dispatchEvent(new MouseEvent(tt, MouseEvent.MOUSE_RELEASED, when + 1, 0,
                        8, tt.getRowHeight() / 2, 1, true, MouseEvent.BUTTON3));
                });
                // The popup is shown asynchronously; 250 ms is the allowance before searching the
                // windows for it.
                Thread.sleep(250);
                /* Find the popup the browser built among the showing windows. */
                JPopupMenu shown = null;
                for (Window w : Window.getWindows()) {
                    if (!w.isShowing()) continue;
                    shown = findVisiblePopup(w);
                    if (shown != null) break;
                }
                if (shown == null) { playTestFailures++; System.err.println("[playTest] FAIL: " + n[1] + " right-click opened no menu"); continue; }
                StringBuilder sb = new StringBuilder();
                for (Component c : shown.getComponents()) {
                    if (!(c instanceof JMenuItem)) continue;
                    String s = ((JMenuItem) c).getText();
                    if (s == null || s.isEmpty()) continue;
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(s);
                }
                String items = sb.toString();
                System.err.println("[playTest] " + n[1].toUpperCase() + " popup: " + items);
                // Plain substring match on the joined item texts, so any item whose text contains
                // the expected label passes.
                if (!items.contains(n[2]))
                    { playTestFailures++; System.err.println("[playTest] FAIL: karaoke mode LOST \"" + n[2]
                        + "\" from the " + n[1] + " menu -- the DJ-mode trim leaked"); }
                if (items.contains("Queue to Deck"))
                    { playTestFailures++; System.err.println("[playTest] FAIL: \"Queue to Deck\" is on the "
                        + n[1] + " menu in KARAOKE mode -- there are no decks here"); }
                /* Hide the popup so the next node's lookup doesn't find this menu. */
                final JPopupMenu popup = shown;
                SwingUtilities.invokeAndWait(() -> popup.setVisible(false));
                Thread.sleep(120); /* let the popup leave the window list */
            }
        } catch (Throwable t) {
            // Any throw ends the loop early and counts one failure, so later nodes go unchecked.
            playTestFailures++; System.err.println("[playTest] FAIL: library popup check threw " + t);
        }
    }

    /** Check that the Media Library and Playlist panes agree with the Player's docked state, that an
     *  undocked workspace leaves the main frame hidden, and that the main frame keeps its fixed title.
     */
    private static void playTestDockingParent() {
        try {
            DockablePane player = playerWindow;
            DockablePane library = mediaLibrary;
            DockablePane playlist = playlistWindow;
            if (player == null) { playTestFailures++; System.err.println("[playTest] FAIL: no Player pane to check chrome against"); return; }
            // Logged before the checks so the states are on record even when one of them fails.
            System.err.println("[playTest] docked: player=" + player.isDocked() + " library="
                    + (library != null && library.isDocked()) + " playlist=" + (playlist != null && playlist.isDocked())
                    + "  mainFrameVisible=" + (f != null && f.isVisible()));
            // A null Media Library or Playlist pane is skipped rather than counted, unlike a null
            // Player.
            if (library != null && library.isDocked() != player.isDocked())
                { playTestFailures++; System.err.println("[playTest] FAIL: Media Library disagrees with Player's docked state (player="
                    + player.isDocked() + " library=" + library.isDocked() + ")"); }
            if (playlist != null && playlist.isDocked() != player.isDocked())
                { playTestFailures++; System.err.println("[playTest] FAIL: Playlist disagrees with Player's docked state (player="
                    + player.isDocked() + " playlist=" + playlist.isDocked() + ")"); }
            // An undocked Player with the main frame still showing is a failure; a null frame
            // passes this check.
            if (!player.isDocked() && f != null && f.isVisible())
                { playTestFailures++; System.err.println("[playTest] FAIL: workspace is undocked but the main frame is still visible -- nothing should be left to own the group bar"); }
            if (f != null) {
                String title = SkinnedTitleBar.getTitleText(f);
                // The title must match exactly, including case.
                if (!"QUP KARAOKE ENGINE".equals(title))
                    { playTestFailures++; System.err.println("[playTest] FAIL: main frame title is not the fixed karaoke title (got: "
                        + title + ")"); }
            }
        } catch (Throwable t) {
            playTestFailures++; System.err.println("[playTest] FAIL: docking parent check threw " + t);
        }
    }

    /** Register a brand-new pane through the shared workspace path and check that it takes the
     *  Player's docked state and leaves the main frame's title alone.
     */
    private static void playTestSyntheticPaneRegression() {
        try {
            DockablePane player = playerWindow;
            if (player == null) { playTestFailures++; System.err.println("[playTest] FAIL: no Player pane to check chrome against"); return; }
            // Anonymous pane with a fixed key; each run registers the same key again through
            // registerWorkspacePane.
            DockablePane synthetic = new DockablePane() {
                @Override
                public String getKey() {
                    return "synthetic-test-pane-karaoke";
                }

                @Override
                public String getTitle() {
                    return "Synthetic Test Pane";
                }

                @Override
                public JComponent getContent() {
                    return new JPanel();
                }

                @Override
                public boolean isResizable() {
                    return true;
                }

                @Override
                public Dimension getFloatPreferredSize() {
                    return new Dimension(200, 120);
                }
            };
            registerWorkspacePane(synthetic, synthetic.getKey());
            // Docking state is applied after registration, so the check waits 300 ms before
            // comparing with the Player.
            Thread.sleep(300);
            // The new pane must end up with the Player's docked state, whichever that is.
            if (synthetic.isDocked() != player.isDocked())
                { playTestFailures++; System.err.println("[playTest] FAIL: a brand-new pane registered through the real shared path disagrees with Player (player="
                    + player.isDocked() + " synthetic=" + synthetic.isDocked() + ")"); }
            if (f != null) {
                String title = SkinnedTitleBar.getTitleText(f);
                if (!"QUP KARAOKE ENGINE".equals(title))
                    { playTestFailures++; System.err.println("[playTest] FAIL: docking the synthetic pane moved the main frame's title (got: "
                        + title + ")"); }
            }
        } catch (Throwable t) {
            playTestFailures++; System.err.println("[playTest] FAIL: synthetic pane regression check threw " + t);
        }
    }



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


    public static void main(String[] args) {
        System.err.println("[STARTUP] main_entry_ms=" + System.currentTimeMillis());
        // Default to the 120 Hz JavaFX pulse on Windows, honouring any user override.
        // Must run before the JavaFX toolkit first reads the property.
        if (System.getProperty("javafx.animation.pulse") == null
                && System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            System.setProperty("javafx.animation.pulse", "120");
        }
        // Set up the session log first so every later diagnostic is captured.
        installSessionLog();
        // Build provenance stamp as the first session line.
        try {
            System.err.println(BuildProvenance.describe(
                    new File(APP_HOME),
                    new File(APP_HOME, "plugins"),
                    new File(APP_HOME, "plugins/data/com.cyvatix.cdgenhance/templates")));
        } catch (Throwable ignored) {
            System.err.println("[BUILD] provenance unavailable: " + ignored);
        }
        System.err.println("[INIT] APP_HOME: " + APP_HOME);
        System.err.println("[INIT] user.dir: " + System.getProperty("user.dir"));

        // Hidden harness hook: mic latency matrix, then exit.
        if (System.getProperty("qup.micMatrix") != null) {
            runMicMatrix(System.getProperty("qup.micMatrix"));
            System.exit(0);
        }

        // Hidden test hook: run the BPM detector over an audio file or a
        // directory without launching the GUI, then exit.
        if (System.getProperty("qup.bpmTest") != null) {
            runBpmTest(System.getProperty("qup.bpmTest"));
            System.exit(0);
        }

        // Hidden harness hook: DJ Sync self-test. See SyncSelfTest.
        if (System.getProperty("qup.syncTest") != null) {
            // Unlike the neighbouring hooks, this one does not call System.exit, so startup
            // continues after the self-test.
            SyncSelfTest.run();
        }

        // Hidden harness hook: beat grid self-test, then exit.
        if (System.getProperty("qup.beatgridTest") != null) {
            BeatGridSelfTest.run(System.getProperty("qup.beatgridTest"));
            System.exit(0);
        }

        // Hidden harness hook: mic effects capture, then exit.
        if (System.getProperty("qup.micEffectsShot") != null) {
            runMicEffectsShot(System.getProperty("qup.micEffectsShot"));
            System.exit(0);
        }

        // ---- Safe mode detection ----
        // Any of: -Dqup.safeMode / --safe-mode / /safe skip all plugin activation.
        if (Boolean.getBoolean("qup.safeMode")) {
            SAFE_MODE = true;
        }
        if (args != null) {
            for (String a : args) {
                if (a == null) continue;
                if (a.equalsIgnoreCase("--safe-mode") || a.equalsIgnoreCase("/safe")) {
                    SAFE_MODE = true;
                }
            }
        }
        if (SAFE_MODE) {
            System.err.println("[INIT] SAFE MODE — all plugins disabled for this session");
        }

        // Harness runs must hold the single-instance lock or die with a nonzero
        // exit; plain GUI runs show a dialog instead.
        boolean harnessRun = System.getProperty("qup.djTest") != null
                || System.getProperty("qup.exitTest") != null
                || System.getProperty("qup.paneShot") != null
                || System.getProperty("qup.skinShot") != null
                || System.getProperty("qup.paintProbe") != null
                || System.getProperty("qup.hotkeyReach") != null
                || System.getProperty("qup.hotkeyPanelShot") != null
                || System.getProperty("qup.hotkeyKeyReach") != null
                || System.getProperty("qup.videoStage4") != null
                || System.getProperty("qup.xfDiag") != null
                || System.getProperty("qup.xfGain") != null
                || System.getProperty("qup.xfPrefCheck") != null
                || System.getProperty("qup.perform1Test") != null
                || System.getProperty("qup.paletteTest") != null
                || System.getProperty("qup.videoShotTest") != null
                || System.getProperty("qup.importSongTest") != null
                || System.getProperty("qup.mediaTabShot") != null
                || System.getProperty("qup.sourceSearchShot") != null
                || System.getProperty("qup.sourceRotationTest") != null
                || System.getProperty("qup.playerSplitTest") != null
                || System.getProperty("qup.ytE2E") != null
                || System.getProperty("qup.cdgE2E") != null;
        // HARNESS also covers cpanelShot, selfTest and playTest runs, which do not take the
        // single-instance lock; harnessRun is only the subset that must hold it.
        HARNESS = harnessRun || Boolean.getBoolean("qup.harness")
                || System.getProperty("qup.cpanelShot") != null
                || System.getProperty("qup.selfTest") != null
                || System.getProperty("qup.playTest") != null;
        if (harnessRun) {
            // A failed lock here exits with code 2 rather than showing a dialog, since harness
            // runs may have no one watching the screen.
            if (!acquireSingleInstanceLock()) {
                // Exit nonzero so a caller cannot mistake a skipped run for a passing one.
                System.err.println("[INIT] FATAL: another QUP is already running, so this "
                        + "harness run did NOT happen. Close it and re-run \u2014 do not trust "
                        + "any results file on disk.");
                System.exit(2);
            }
        }
        else if (System.getProperty("qup.cpanelShot") == null && System.getProperty("qup.selfTest") == null
                && System.getProperty("qup.playTest") == null && System.getProperty("qup.skipTest") == null
                && !acquireSingleInstanceLock()) {
            // Only GUI runs reach here; the dialog is kept on top so it is not hidden
            // behind the already running instance.
            JOptionPane pane = new JOptionPane("QUP IS ALREADY RUNNING, THIS ONE WILL EXIT", JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION);
            JDialog d = pane.createDialog(null,"QUP Karaoke Engine");
            // The dialog is kept always on top so it is not hidden behind the window of the
            // instance that is already running.
            d.setAlwaysOnTop(true);
            d.setVisible(true);
            d.dispose();
            System.exit(0);
        }

        // An args array that is null passes the safe-mode loop but throws here, because args is
        // dereferenced without a null check.
        if (args.length >= 1) {
            for (int i = 0; i < args.length; i++) {
                // "/ms:<address>" passes the HTTP client address
                if (args[i].contains("/ms:")) {
                    String a = args[i].toString();
                    httpClientAddress = a.substring(4);
                }
            }
        }

        Date date = new Date();
        Main.bootTime = date.getTime();
        String dateString = date.toString();
        // Colons are replaced because they cannot appear in a Windows file name; the result is
        // used as the error-log file suffix.
        dateString = dateString.replace(":", "-");

        // Clean up error logs older than 7 days
        try {
            File appDir = new File(DATA_HOME);
            // 7 days is 604,800,000 ms; the 7L forces long arithmetic, although this product would
            // also fit in an int.
            long cutoff = System.currentTimeMillis() - (7L * 24 * 60 * 60 * 1000); // 7 days in ms
            File[] oldLogs = appDir.listFiles((dir, name) ->
                    name.startsWith("draberel-errorlog-") && name.endsWith(".txt"));
            if (oldLogs != null) {
                for (File log : oldLogs) {
                    if (log.lastModified() < cutoff) {
                        log.delete();
                    }
                }
            }
        } catch (Exception ignored) {}

        try {
            // From here on System.out goes to the dated error log, so the later println
            // diagnostics land in that file instead of the console. If the file cannot be opened,
            // output stays on the original stream.
            System.setOut(new PrintStream(new FileOutputStream(
                    appFile("draberel-errorlog-" + dateString + ".txt"))));
        } catch (FileNotFoundException e1) {
        }

        // First-run resource extraction — runs before any UI is created.
        firstrun = ResourceExtractor.extractResources();
        if (firstrun) {
            System.out.println("[INIT] First run — resources extracted, continuing startup...");
        }

        // Linux window-manager diagnostics and application class name.
        LinuxWm.logEnvironment();
        LinuxWm.applyAppClassName();

        // Install the dark L&F defaults so dialogs built outside the live UI tree
        // still come up themed.
        QUPDarkLaf.install();
        System.out.println("[LAF] Active: " + UIManager.getLookAndFeel().getName() + " (" + UIManager.getLookAndFeel().getClass().getName() + ")");

        // Register global hotkeys. Errors here must never block startup.
        try { HotkeyService.start(); }
        catch (Throwable t) { System.err.println("[Hotkeys] failed to start: " + t); }

        // Click-to-position behaviour for Swing sliders.
        SliderClickToPosition.install();

        // Install bundled skins before the active skin is loaded.
        SkinLoader.installBundledSkins();

        // Load skin before any panes are constructed
        WindowLayoutConfig cfg0 = WindowLayoutConfig.get();
        // A value of null means the layout config has never stored a skin, which triggers the
        // one-time migration below. Afterwards the config key is set, so the Preferences node is
        // no longer read.
        String lastSkin = cfg0.getString("activeSkin", null);
        if (lastSkin == null) {
            // Migrate from old registry-based preference
            Preferences skinPrefs =
                    Preferences.userNodeForPackage(Main.class);
            // "ead_ovation" is the skin used when neither the config nor the Preferences node has
            // a value.
            lastSkin = skinPrefs.get("activeSkin", "ead_ovation");
            cfg0.setString("activeSkin", lastSkin);
            System.out.println("[Main] Migrated active skin from registry: " + lastSkin);
        }
        SkinTheme loadedTheme =
                SkinLoader.loadByDirName(lastSkin);
        SkinTheme.setActive(loadedTheme);

        // SkinEngine is initialised after the active theme is set, so the theme it reads is the
        // one just loaded.
        SkinEngine.init(RunMode.isDj());
        SkinDevOverlay.registerAction();

        Properties lp = new Properties();
        // This path is relative to user.dir, not to APP_HOME, so it depends on the working
        // directory at launch. If the file is missing or unreadable, lp stays empty and
        // LayoutConfig reads defaults from it.
        File lpf = new File(System.getProperty("user.dir") + "/skins/" + lastSkin + "/skin.properties");
        if (lpf.exists()) {
            try (Reader lr = new InputStreamReader(new FileInputStream(lpf), "UTF-8")) { lp.load(lr); }
            catch (Exception ignored) {
                System.err.println("[WARN] " + ignored.getMessage());
            }
        }

        LayoutConfig lc = new LayoutConfig();
        lc.readFrom(lp);
        LayoutConfig.setActive(lc);

        // Read saved volumes from the karaoke config pane's properties file.
        // Keys: KARAOKE_MUSIC_VOLUME and FILLER_MUSIC_VOLUME.
        int savedKaraokeVol = 50;
        int savedFillerVol  = 40;
        File propFile = appFile("data/config/gui/KaraokeConfigPane.properties");
        if (propFile.exists()) {
            try (InputStream is = new FileInputStream(propFile)) {
                Properties p = new Properties();
                p.load(is);
                String k = p.getProperty("KARAOKE_MUSIC_VOLUME");
                // This local f shadows the static frame field f within this block only.
                String f = p.getProperty("FILLER_MUSIC_VOLUME");
                // Values that do not parse leave the defaults of 50 and 40 in place; out-of-range
                // numbers are clamped further down.
                if (k != null) try { savedKaraokeVol = Integer.parseInt(k.trim()); } catch (NumberFormatException ignored) {}
                if (f != null) try { savedFillerVol  = Integer.parseInt(f.trim()); } catch (NumberFormatException ignored) {}
            } catch (Exception ignored) { /* keep defaults */ }
        }

        // The license manager is created before the UI is built on the event thread.
        LicenseManager.get();

        // Clamp karaoke volume so it can never start at 0 (muted)
        final int karaokeVol0 = Math.max(1, Math.min(100, savedKaraokeVol));
        final int fillerVol0  = Math.max(0, Math.min(100, savedFillerVol));

        try {
            // The sliders and the Main instance are built on the event dispatch thread, and
            // invokeAndWait blocks until they exist, so nothing after this runs before the UI is
            // constructed.
            SwingUtilities.invokeAndWait(() -> {
                // The minimum of 1 matches the clamp above, so the karaoke slider can never be
                // dragged to mute either.
                PlayerGUI.volumeBar = new JSlider (0, 1, 100, karaokeVol0); // karaoke start (clamped ≥1)
                fillerVolumeBar   = new JSlider (0, 0, 100, fillerVol0);
                // Balance runs from -100 to 100 and starts centred at 0, regardless of any saved
                // value.
                karaokeBalanceBar = new JSlider (0, -100, 100, 0);
                fillerBalanceBar  = new JSlider (0, -100, 100, 0);
                new Main();
            });
        } catch (InvocationTargetException ex) {
            // invokeAndWait wraps any exception thrown by the lambda; the cause is unwrapped so
            // startupFailure and the stack trace show the real error rather than the wrapper.
            Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
            startupFailure = cause;
            cause.printStackTrace();
            // Rethrow the real cause instead of the InvocationTargetException wrapper.
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (InterruptedException ex) {
            // Re-setting the interrupt flag keeps the interruption visible to code that catches
            // the RuntimeException.
            Thread.currentThread().interrupt(); // preserve the signal for our callers
            throw new RuntimeException("startup interrupted before the UI was built", ex);
        }

        // Save the karaoke config pane preferences on any JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // Every reference is null-checked because the hook can fire after a startup
                // failure or an early exit, before the config pane exists.
                if (instance != null && cp != null && ConfigPane.kcp != null) ConfigPane.kcp.savePreferences();
            } catch (Throwable t) {
                // Failures are caught and printed so that an exception in the hook does not hide
                // the cause of the exit.
                System.err.println("[ShutdownHook] savePreferences failed: " + t);
            }
        }, "QUP-Save-On-Exit"));

        // Harness hooks that drive the built UI: each runs, then the run exits.
        DrabeRel.Audio.ExitPathTest.startIfRequested();
        runHook("qup.skinShot", a -> DrabeRel.Skin.SkinShot.run(new File(a)));
        runHook("qup.paintProbe", a -> DrabeRel.Skin.PaintProbe.run(new File(a)));
        runHook("qup.paneShot", a -> DrabeRel.Utils.PaneShot.run(new File(a)));
        runHook("qup.cpanelShot", a -> cp.captureAllPanes(new File(a)));
        runHook("qup.hotkeyPanelShot", a -> DrabeRel.Hotkeys.HotkeyPanelShot.run(cp, cp.hkcp, new File(a)));
        // qup.hotkeyKeyReach=<out.tsv>;<key>,<key>... with keys in KeyStroke.getKeyStroke form.
        runHook("qup.hotkeyKeyReach", a -> {
            String[] s = a.split(";", 2);
            List<javax.swing.KeyStroke> keys = new ArrayList<>();
            if (s.length > 1) for (String k : s[1].split(",")) keys.add(javax.swing.KeyStroke.getKeyStroke(k.trim()));
            DrabeRel.Hotkeys.HotkeyKeyReach.run(new File(s[0]), keys);
        });
        runHook("qup.playerSplitTest", DrabeRel.Player.PlayerSplitTest::run);
        runHook("qup.sourceRotationTest", DrabeRel.Filelist.SourceRotationTest::run);
        runHook("qup.sourceSearchShot", DrabeRel.Filelist.SourceSearchShot::run);
        runHook("qup.importSongTest", a -> DrabeRel.Plugin.ImportSongSelfTest.run());
        runHook("qup.mediaTabShot", DrabeRel.Plugin.MediaTabShot::run);
        runHook("qup.ytE2E", DrabeRel.Plugin.YouTubeE2ETest::run);
        runHook("qup.cdgE2E", DrabeRel.Plugin.CdgRipperE2ETest::run);
        runHook("qup.djTest", DrabeRel.Dj.DjTransportSelfTest::run);
        runHook("qup.perform1Test", DrabeRel.Dj.PerformRigTest::run);
        runHook("qup.paletteTest", DrabeRel.Dj.PaletteRigTest::run);
        runHook("qup.videoStage4", a -> DrabeRel.Dj.DjVideoPipelineTest.run());
        runHook("qup.videoShotTest", DrabeRel.Dj.DjVideoScreenshotTest::run);
        runHook("qup.xfDiag", a -> DrabeRel.Diag.CrossfaderDiag.run());
        runHook("qup.xfGain", DrabeRel.Diag.CrossfaderGainHarness::run);
        runHook("qup.xfPrefCheck", a -> DrabeRel.Diag.CrossfadePrefDiag.run());
        runHook("qup.selfTest", a -> playTest(false));
        runHook("qup.playTest", a -> playTest(true));
    }

    private interface Hook { void run(String arg) throws Exception; }

    /** Runs {@code hook} with the value of {@code property} when it is set, then exits. */
    private static void runHook(String property, Hook hook) {
        String arg = System.getProperty(property);
        if (arg == null) return;
        try {
            hook.run(arg);
        } catch (Throwable t) {
            System.err.println("[" + property + "] threw " + t);
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /** Main's own checks on the built UI; {@code play} adds the filler FLAC/OGG playback check.
     *  Exits 0 when every check passed, 1 otherwise. */
    private static void playTest(boolean play) throws Exception {
        Thread.sleep(2000); // let the startup layout settle
        System.err.println("[playTest] main window=" + (f != null) + " preferences=" + (cp != null)
                + " player=" + (mpg != null && playerWindow != null) + " library=" + (mediaLibrary != null && fp != null));
        if (f == null || cp == null || mpg == null || playerWindow == null || mediaLibrary == null || fp == null)
            { playTestFailures++; System.err.println("[playTest] FAIL: the main window, Preferences, the player or the library was not built"); }
        playTestDockingParent();
        playTestSyntheticPaneRegression();
        playTestLibraryPopup();
        if (play) playTestFillerFormat();
        System.err.println(playTestFailures == 0 ? "[playTest] ALL PASS" : "[playTest] " + playTestFailures + " FAILED");
        System.exit(playTestFailures == 0 ? 0 : 1);
    }

    
    //** Filler playlist engine and player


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



    // Public Final Values


    static {
        // Defaults to the working directory; only a jar whose parent directory is named app counts
        // as packaged.
        String home = System.getProperty("user.dir");
        boolean packaged = false;
        try {
            // Any failure resolving the code location, for example a non-file URI, is only logged
            // and leaves the unpackaged defaults in place.
            File jarFile = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File appDir = jarFile.getParentFile();
            if (appDir != null && appDir.getName().equals("app")) {
                home = appDir.getAbsolutePath();
                packaged = true;
            }
        } catch (Exception ex) {
            System.err.println("[WARN] Caught " + ex.getMessage());
        }
        APP_HOME = home;
        IS_PACKAGED = packaged;
        // user.dir is reset to APP_HOME for code that reads it; relative File paths still resolve
        // against the folder the JVM started in, so the program is started in its app folder.
        System.setProperty("user.dir", APP_HOME);
        String override = System.getProperty("qup.dataHome");
        String dataHome;
        // A blank qup.dataHome is treated as unset.
        if (override != null && !override.isBlank()) {
            dataHome = override;
        } else if (!packaged) {
            dataHome = APP_HOME;
        } else {
            dataHome = userDataDir();
        }
        DATA_HOME = dataHome;
        try {
            // mkdirs returns false rather than throwing when the directory exists or cannot be
            // made; the seeding steps below run either way.
            new File(DATA_HOME).mkdirs();
        } catch (Exception ignore) { }
        seedDefaultConfig();
        seedDefaultSoundfont();
    }

    private static boolean firstrun = false;
    private static long bootTime = 0L;

	// Public Static Values
	public static Accounting accounting = new Accounting();
	/** Once true, rebuildMainLayout shows or hides the main frame to match
	 *  whether anything is docked. */
	private static boolean mainFrameShown = false;
    private static String httpClientAddress = "remote-host.example";

    // Current damn Panes   

    /* Filler Volume Bar */
    public static JSlider fillerVolumeBar = null;
    /* Karaoke Balance Bar */
    public static JSlider karaokeBalanceBar = null;
    /* Filler Balance Bar */
    public static JSlider fillerBalanceBar = null;
    /** "Volume: NN" label. */
    /* Filler Volume Text Label */
    public static JLabel fillerVolumeLabel = new JLabel("<html><FONT COLOR=#4169E1>Volume: 40</FONT></html>");
    public static JSlider cutSlider = null;
    /* Filler VFD Track Data */
    public static ScrollingVFDLabel fillerVFD = new ScrollingVFDLabel();
    /* Filler VFD Time Data */
    public static VFDTimerPanel fillerTimerVFD = new VFDTimerPanel();
    public static ScrollingVFDLabel kjNowSingingVFD = new ScrollingVFDLabel();
    public static JLabel kjKhzLabel = null;
    public static JLabel flKhzLabel = null;
    public static WaveformPanel kjMiniWave = null;
    public static WaveformPanel flMiniWave = null;
    public static SpectrumPanel kjSpectrumReal = null;
    public static SpectrumPanel flSpectrumReal = null;
    // Shows Enabled
    public static JLabel fillerStatus = new JLabel("Filler not playing");
    // URL
    public static JLabel fillerUrl    = new JLabel("NOTHING");
    // Track Name
    public static JLabel fillerTrack  = new JLabel("No Track Playing");
    // Track Buffering
    public static JLabel fillerBuffering = new JLabel();
    
    private static int playTestFailures = 0;
    public static volatile boolean uiConstructionComplete = false;
    public static volatile String uiBuildThread = "(never started)";
    public static volatile Throwable startupFailure = null;
    /** Exit action that asks for confirmation first. */
    public static final Runnable EXIT_WITH_CONFIRM = Main::confirmAndExit;

    /** Asks for confirmation without an explicit owner, then closes down. */
    public static void confirmAndExit() {
        confirmAndExit(null);
    }

    /** Shows and fronts the Preferences window, if it exists. */
    public static void showPreferences() {
        if (cp != null) {
            cp.setVisible(true);
            cp.toFront();
            cp.requestFocus();
        }
    }

    /** Asks for confirmation ({@code owner} is the dialog's fallback owner)
     *  and closes down on Yes. */
    public static void confirmAndExit(Component owner) {
        int response = confirmOverCdg("Are you sure you want to exit QUP Karaoke Engine?", "Confirm Exit", owner);
        // Closing down needs the instance; before it exists a Yes does nothing.
        if (response == JOptionPane.YES_OPTION && instance != null) {
            instance.closeDown();
        }
    }

    /**
     * Shows a confirm dialog that stays reachable while the CDG window is
     * fullscreen: the CDG window drops to windowed mode for the prompt and
     * goes back to fullscreen unless the answer is Yes.
     * @param msg            confirm-dialog message
     * @param title          confirm-dialog title
     * @param fallbackOwner  owner used when {@code mpg} is not showing; when
     *                       null, the main frame is used
     * @return the dialog's answer
     */
    public static int confirmOverCdg(String msg, String title, Component fallbackOwner) {
        final JFrameBorderless cdg = (mpg != null && mpg.CDGDisplay1 != null)
                ? mpg.CDGDisplay1.external : null;
        final boolean cdgShowing   = cdg != null && cdg.isVisible();
        // Only a visible CDG window that is not in windowed mode counts as fullscreen; it alone is
        // switched back afterwards.
        final boolean wasFullscreen = cdgShowing && ! cdg.windowedMode;
        if (wasFullscreen) {
            try { cdg.goToWindowedMode(); } catch (Exception ignore) { }
        }
        // The player is preferred as owner while it is showing, so the dialog appears over the
        // player rather than over a hidden or background frame.
        Component owner = (mpg != null && mpg.isShowing()) ? mpg
                        : (fallbackOwner != null ? fallbackOwner : f);
        int response = SkinnedOptionPane.showConfirmDialog(owner, msg, title);
        // On Yes the CDG window stays windowed, since the application is about to close; any other
        // answer restores fullscreen.
        if (wasFullscreen && response != JOptionPane.YES_OPTION) {
            try { cdg.goToFullScreen(); } catch (Exception ignore) { }
        }
        return response;
    }

    /**
     * Build the "Windows" menu.
     *
     * Sections:
     *   1. Each {@link DockablePane#listedInWindowsMenu() listed} pane as a
     *      checkbox driven by {@link DockablePane#isWindowShowing()};
     *      clicking toggles show / hide.  Disabled while the pane is docked.
     *   2. DJ Visuals — toggle + reset-position, only when
     *      {@link DjVideoWindow#peek()} returns a window.
     *   3. "Reset layout", only when the Player window is split.
     *   4. "Drag snapped windows together".
     */
    static JMenu buildWindowsMenu() {
        JMenu m = new JMenu("Windows");
        for (DockablePane p : WindowRegistry.all()) {
            if (!p.listedInWindowsMenu()) continue;
            JCheckBoxMenuItem it = new JCheckBoxMenuItem(
                    p.getTitle(), p.isWindowShowing());
            // A docked pane cannot be toggled from here, so the item is disabled rather than
            // hidden to keep the list stable.
            it.setEnabled(!p.isDocked());
            it.addActionListener(a -> {
                // The window's state is read at click time, not when the menu was built, so a
                // stale checkbox still toggles the right way.
                if (p.isWindowShowing()) p.hideFloatingWindow();
                else                     p.showFloatingWindow();
            });
            m.add(it);
        }
        // peek() only; the DJ Visuals window is not created just for the menu.
        DjVideoWindow dv = DjVideoWindow.peek();
        if (dv != null) {
            // Separators are added only after existing items, so the menu never starts with one.
            if (m.getMenuComponentCount() > 0) m.addSeparator();
            JCheckBoxMenuItem vis = new JCheckBoxMenuItem(
                    "DJ Visuals", dv.isWindowShowing());
            vis.addActionListener(a -> {
                if (dv.isWindowShowing()) dv.hideWindow();
                else                      dv.showWindow();
            });
            m.add(vis);
            JMenuItem reset = new JMenuItem("Reset DJ Visuals position");
            reset.addActionListener(a -> dv.resetPosition());
            m.add(reset);
        }
        if (playerWindow != null && playerWindow.isSplit()) {
            JMenuItem reset = new JMenuItem("Reset layout");
            reset.setToolTipText(playerWindow.isDocked()
                    ? "Forget where the Player's windows were; the next undock lays them out fresh"
                    : "Put the Player's windows back side by side, shown and unrolled");
            reset.addActionListener(a -> playerWindow.resetLayout());
            if (m.getMenuComponentCount() > 0) m.addSeparator();
            m.add(reset);
        }
        if (m.getMenuComponentCount() > 0) m.addSeparator();
        JCheckBoxMenuItem cluster = new JCheckBoxMenuItem(
                "Drag snapped windows together", WindowSnapController.clusterFromAnyWindow());
        cluster.setToolTipText("Hold Shift while dragging to move one window on its own");
        // Cluster dragging only applies while snapping is on, so the item is greyed out otherwise.
        cluster.setEnabled(WindowSnapController.snappingEnabled());
        cluster.addActionListener(a ->
                WindowSnapController.setClusterFromAnyWindow(cluster.isSelected()));
        m.add(cluster);
        return m;
    }

    static void showAllWindows() {
        for (DockablePane p : WindowRegistry.all()) p.showFloatingWindow();
    }

    /** Build a SystemTray icon with a popup menu: "Show All Windows",
     *  "Dock Windows", a "Show <name>" item per listed {@link DockablePane},
     *  and "Exit".  Does nothing when SystemTray is unsupported or no icon
     *  image is available. */
    static void installSystemTray() {
        if (!SystemTray.isSupported()) {
            System.err.println("[Tray] SystemTray not supported on this platform");
            return;
        }
        try {
            List<Image> imgs = AppIcon.images();
            // The first image from AppIcon is used; without any image no tray icon is installed.
            Image icon = (imgs == null || imgs.isEmpty()) ? null : imgs.get(0);
            if (icon == null) return;
            PopupMenu popup = new PopupMenu();
            MenuItem showAll = new MenuItem("Show All Windows");
            showAll.addActionListener(e -> showAllWindows());
            popup.add(showAll);
            MenuItem dockAll = new MenuItem("Dock Windows");
            dockAll.addActionListener(e ->
                    DockablePane.setAllDocked(true));
            popup.add(dockAll);
            popup.addSeparator();
            for (DockablePane p : WindowRegistry.all()) {
                if (!p.listedInWindowsMenu()) continue;
                MenuItem mi = new MenuItem("Show " + p.getTitle());
                mi.addActionListener(e -> p.showFloatingWindow());
                popup.add(mi);
            }
            popup.addSeparator();
            MenuItem miExit = new MenuItem("Exit");
            // Exit from the tray still asks for confirmation through the same path as the menu.
            miExit.addActionListener(e -> EXIT_WITH_CONFIRM.run());
            popup.add(miExit);

            TrayIcon trayIcon = new TrayIcon(
                    icon, "QUP Karaoke Engine", popup);
            trayIcon.setImageAutoSize(true);
            // Activating the tray icon shows every window.
            trayIcon.addActionListener(e -> showAllWindows());
            SystemTray.getSystemTray().add(trayIcon);
        } catch (Exception ex) {
            System.err.println("[Tray] install failed: " + ex.getMessage());
        }
    }

    /**
     * Rebuild the main-window layout from the current dock state, then show
     * or hide the main frame depending on whether anything is docked.
     */
    private void rebuildMainLayout() {
        p.removeAll();
        Component arranged = arrangedDockLayout();
        if (arranged != null) {
            p.add(arranged, "wrap");
        } else {
            // Put borrowed cells back in their original parents first.
            returnBorrowedCells();
            if (playerWindow != null)
                p.add(playerWindow.getDockedSlot(), "growx, growy 0, hmax pref, wrap, hidemode 3");

            // Bottom band: Media Library beside the Playlist, or in DJ mode
            // beside the two decks.
            Component bottomRightSlot = RunMode.isDj()
                    ? pairSlot(djDeckA, djDeckB)
                    : (playlistWindow != null && playlistWindow.isDocked()
                            ? playlistWindow.getDockedSlot() : null);
            boolean mlDocked = mediaLibrary != null && mediaLibrary.isDocked();
            boolean plDocked = bottomRightSlot != null;
            if (mlDocked && plDocked) {
                JSplitPane bottomSplit = new JSplitPane(
                        JSplitPane.HORIZONTAL_SPLIT,
                        mediaLibrary.getDockedSlot(), bottomRightSlot);
                bottomSplit.setBorder(null);
                bottomSplit.setContinuousLayout(true);
                // Extra width goes 60% to the Media Library side and 40% to the right side when
                // the split is resized.
                bottomSplit.setResizeWeight(0.6);
                bottomSplit.setOneTouchExpandable(false);
                int persistedPos = WindowLayoutConfig.get().getInt("docked.splitPos", -1);
                JSplitPane bs = bottomSplit;
                int persisted = persistedPos;
                // Apply the saved (or 60%) divider once the split has a width,
                // keeping room for the right side.
                bottomSplit.addComponentListener(new ComponentAdapter() {
                    private boolean applied = false;
                    @Override public void componentResized(ComponentEvent e) {
                        int w = bs.getWidth();
                        // Runs only on the first resize with a real width, because before layout
                        // the width is 0 and any divider position would be meaningless; later
                        // resizes leave the divider to resizeWeight and the user.
                        if (!applied && w > 0) {
                            applied = true;
                            int minRight = RunMode.isDj() ? 700 : 160;
                            // Caps the divider so the right side keeps at least 700 px in DJ mode
                            // or 160 px otherwise, never below 1; with w = 1200 outside DJ mode
                            // and a 10 px divider, maxDiv is 1030.
                            int maxDiv = Math.max(1, w - minRight - bs.getDividerSize());
                            // A saved position of 0 or less means none was stored (the default is
                            // -1), so 60% of the width is used; w = 1200 gives 720.
                            int pos = persisted > 0 ? persisted : (int) (w * 0.6);
                            bs.setDividerLocation(Math.min(pos, maxDiv));
                        }
                    }
                });
                bottomSplit.addPropertyChangeListener(
                        JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> {
                    Object nv = e.getNewValue();
                    // Only positive positions are saved, so a collapsed or unset divider never
                    // overwrites the stored value.
                    if (nv instanceof Integer iv && iv.intValue() > 0)
                        WindowLayoutConfig.get().setInt("docked.splitPos", iv);
                });
                p.add(bottomSplit, "grow, push, wrap");
            } else if (mlDocked) {
                p.add(mediaLibrary.getDockedSlot(), "grow, push, wrap");
            } else if (plDocked) {
                p.add(bottomRightSlot, "grow, push, wrap");
            }

            if (RunMode.isDj() && autoDjCratePane != null && autoDjCratePane.isDocked()) {
                p.add(autoDjCratePane.getDockedSlot(), "growx, growy, hmax 450, wrap, hidemode 3");
            }
            Component performSlot = RunMode.isDj() && performPane != null
                    ? pairSlot(performPane.pane('A'), performPane.pane('B')) : null;
            if (performSlot != null) {
                p.add(performSlot, "growx, growy, hmax 320, wrap, hidemode 3");
            }
        }

        // The DJ panes are checked even outside DJ mode; any docked pane keeps the main frame
        // shown.
        boolean anyDocked = (playerWindow != null && playerWindow.isDocked())
                || (mediaLibrary != null && mediaLibrary.isDocked())
                || (playlistWindow != null && playlistWindow.isDocked())
                || (djDeckA != null && djDeckA.isDocked())
                || (djDeckB != null && djDeckB.isDocked())
                || (autoDjCratePane != null && autoDjCratePane.isDocked())
                || (performPane != null && (performPane.pane('A').isDocked()
                                          || performPane.pane('B').isDocked()));
        // Once the main frame has been shown, keep it visible only while
        // something is docked.
        if (mainFrameShown && f != null) {
            if (anyDocked) {
                if (!f.isVisible()) showMainFrame();
            } else {
                if (f.isVisible()) f.setVisible(false);
            }
        }
        p.revalidate();
        p.repaint();
        // The frame is fitted only for an arrangement; the fit is posted with invokeLater so it
        // runs after the revalidate above has laid things out.
        if (arranged != null) {
            if (arranged.isShowing()) {
                SwingUtilities.invokeLater(this::fitMainFrameToArrangement);
            } else {
                // Fit the frame once the arrangement is first showing.
                arranged.addHierarchyListener(new HierarchyListener() {
                    @Override public void hierarchyChanged(HierarchyEvent e) {
                        // The listener removes itself on the first SHOWING change where the
                        // arrangement is showing, so the frame is fitted once, not on every later
                        // hierarchy change.
                        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                                && arranged.isShowing()) {
                            arranged.removeHierarchyListener(this);
                            SwingUtilities.invokeLater(Main.this::fitMainFrameToArrangement);
                        }
                    }
                });
            }
        }
    }

    /** A component taken from its parent, remembering its index and layout
     *  constraints there so it can be put back. */
    private static final class BorrowedCell {
        final Component c;
        final Container parent;
        final int index;
        final Object constraints;
        BorrowedCell(Component c) {
            this.c = c;
            this.parent = c.getParent();
            // Index of c among its parent's children; if c is missing the loop ends with i equal
            // to the child count, which returnBorrowedCells clamps.
            int i = 0;
            if (parent != null) for (Component k : parent.getComponents()) {
                if (k == c) break; i++;
            }
            this.index = i;
            LayoutManager lm = (parent == null) ? null : parent.getLayout();
            if (lm instanceof MigLayout mig) this.constraints = mig.getComponentConstraints(c);
            else if (lm instanceof BorderLayout bl) this.constraints = bl.getConstraints(c);
            else this.constraints = null;
        }
    }
    /** Cells currently borrowed from their original parents. */
    private final List<BorrowedCell> borrowedCells = new ArrayList<>();
    private Point arrangedOrigin;
    private JPanel arrangedPanel;

    // Public Static Values needed
    public static volatile boolean HARNESS = false;

    static final String KEY_WORKSPACE_MINIMIZED = "workspace.minimized";

    private static Window shadeTitleTarget;
    private static String currentNowSinging;
    static SimpleAttributeSet BLACK = new SimpleAttributeSet();
    static SimpleAttributeSet RED = new SimpleAttributeSet();

    static {
        StyleConstants.setForeground(BLACK, Color.black);
        StyleConstants.setFontFamily(BLACK, "Helvetica");
        StyleConstants.setFontSize(BLACK, 14);
        StyleConstants.setForeground(RED, Color.red);
        StyleConstants.setFontFamily(RED, "Helvetica");
        StyleConstants.setFontSize(RED, 14);
    }

    /** Records where {@code c} sits, once, so returnBorrowedCells can put it back. */
    private void borrowCell(Component c) {
        // A cell already recorded is left alone, so a second borrow while it sits in the
        // arrangement does not overwrite its original parent with the arrangement panel.
        for (BorrowedCell b : borrowedCells) {
            if (b.c == c) return;
        }
        // A cell with no parent has nowhere to return to and is not recorded.
        if (c.getParent() != null) {
            borrowedCells.add(new BorrowedCell(c));
        }
    }

    /** Puts every borrowed cell back into its parent, lowest index first. */
    private void returnBorrowedCells() {
        if (borrowedCells.isEmpty()) return;
        List<BorrowedCell> l = new ArrayList<>(borrowedCells);
        l.sort((x, y) -> Integer.compare(x.index, y.index));
        // Sorting by original index before re-inserting keeps siblings in their old order: adding
        // the lower index first means each later index still counts the cells already put back, so
        // two cells borrowed at 2 and 4 land at 2 and 4 again.
        for (BorrowedCell b : l) {
            if (b.parent == null) continue;
            // The parent may have lost children since the cell was borrowed, so the index is
            // clamped to the current count; an index past the end would make add throw.
            int at = Math.min(b.index, b.parent.getComponentCount());
            // Constraints read from a MigLayout or BorderLayout are passed back so the cell keeps
            // its grid placement or border region; without them a BorderLayout child would default
            // to the center.
            if (b.constraints != null) {
                b.parent.add(b.c, b.constraints, at);
            } else {
                b.parent.add(b.c, at);
            }
            b.parent.revalidate();
        }
        // Cleared only after every cell is back, so a later borrow records the restored position
        // rather than a stale one.
        borrowedCells.clear();
    }


    // ── Arranged dock view ────────────────────────────────────────────────────
    // The docked view reuses the undocked windows' recorded geometry, normalised
    // to a top-left origin, so docked and undocked show the same arrangement.

    /** Builds a docked panel that places each visible section at the bounds
     *  recorded for its floating window, shifted to a top-left origin. The
     *  returned panel has a fixed size.
     *
     *  <p>Returns null when the player is not split and docked, when nothing
     *  is visible, or when a visible section has no recorded bounds.
     *
     *  <p>Disabled with {@code -Dqup.dock.arranged=false}. */
    private Component arrangedDockLayout() {
        // Only the literal "false" (any case) turns the arranged view off; a missing or other
        // value leaves it on.
        if ("false".equalsIgnoreCase(System.getProperty("qup.dock.arranged"))) return null;
        if (playerWindow != null && playerWindow.isSplit() && playerWindow.isDocked()) {
            WindowLayoutConfig cfg = WindowLayoutConfig.get();
            List<Object[]> items = new ArrayList<>(); // {Component, Rectangle, Boolean playerPart}
            for (PlayerPart part : playerWindow.parts()) {
                if (!cfg.isFloatVisible(part.getKey())) continue;
                Rectangle r = cfg.getFloatBounds(part.getKey());
                // One visible section without recorded bounds drops the whole arranged view, so a
                // partial arrangement is never shown.
                if (r == null) return null; // incomplete record: fall back whole
                items.add(new Object[]{part.dockedCellComponent(), r, Boolean.TRUE});
            }
            List<DockablePane> panes = new ArrayList<>();
            panes.add(mediaLibrary);
            if (RunMode.isDj()) {
                panes.add(djDeckA);
                panes.add(djDeckB);
                panes.add(autoDjCratePane);
                if (performPane != null) {
                    panes.add(performPane.pane('A'));
                    panes.add(performPane.pane('B'));
                }
            } else {
                panes.add(playlistWindow);
            }
            for (DockablePane pane : panes) {
                // Undocked panes live in their own windows and take no space in the main frame.
                if (pane == null || !pane.isDocked()) continue;
                if (!cfg.isFloatVisible(pane.getKey())) continue;
                Rectangle r = cfg.getFloatBounds(pane.getKey());
                if (r == null) return null; // incomplete record: fall back whole
                items.add(new Object[]{pane.getDockedSlot(), r, Boolean.FALSE});
            }
            if (items.isEmpty()) return null;
            // The bounding box of all recorded rectangles becomes the panel size; sections at x
            // 100..500 and 300..700 give a width of 600 and an origin x of 100.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (Object[] it : items) {
                Rectangle r = (Rectangle) it[1];
                minX = Math.min(minX, r.x);
                minY = Math.min(minY, r.y);
                maxX = Math.max(maxX, r.x + r.width);
                maxY = Math.max(maxY, r.y + r.height);
            }
            // A null layout keeps each section at exactly the bounds set below instead of letting
            // a layout manager move it.
            javax.swing.JPanel panel = new javax.swing.JPanel(null);
            panel.setBackground(SkinTheme.get().panelBg);
            Dimension size = new Dimension(maxX - minX, maxY - minY);
            panel.setPreferredSize(size);
            panel.setMinimumSize(size);
            // Equal preferred, minimum and maximum sizes keep an enclosing layout from stretching
            // or shrinking the arrangement.
            panel.setMaximumSize(size);
            for (Object[] it : items) {
                Component c = (Component) it[0];
                Rectangle r = (Rectangle) it[1];
                c.setVisible(true);
                if (Boolean.TRUE.equals(it[2])) {
                    // A player-part cell is taken from its part window and given a themed border.
                    borrowCell(c);
                    JPanel framed = new JPanel(new BorderLayout());
                    framed.setBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder, 2));
                    framed.add(c, BorderLayout.CENTER);
                    c = framed;
                }
                panel.add(c);
                // Bounds are shifted by the origin, so the top-left section lands at 0,0 inside
                // the panel.
                c.setBounds(r.x - minX, r.y - minY, r.width, r.height);
            }
            // The origin is kept so fitMainFrameToArrangement can move the frame back to where the
            // windows were on screen.
            arrangedOrigin = new Point(minX, minY);
            arrangedPanel = panel;
            System.out.println("[Main] docked, arranged like the undocked windows: "
                    + items.size() + " sections, " + size.width + "x" + size.height);
            return panel;
        }
        return null;
    }

    /** Packs the main frame around the arranged panel and moves it so the panel
     *  sits where the undocked windows were. */
    private void fitMainFrameToArrangement() {
        // getLocationOnScreen needs a showing panel, so nothing happens until the arranged panel
        // is displayed.
        if (f != null && arrangedPanel != null && arrangedOrigin != null && arrangedPanel.isShowing()) {
            if ((f.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) {
                // A maximized frame ignores pack() and setBounds, so the maximized bits are
                // cleared first.
                f.setExtendedState(f.getExtendedState() & ~Frame.MAXIMIZED_BOTH);
            }
            f.pack();
            try {
                Point at = arrangedPanel.getLocationOnScreen();
                // Shifts the frame by the gap between the panel's screen position and the recorded
                // origin; with the panel at 120,80 and the origin at 100,50, the frame moves 20
                // left and 30 up.
                Rectangle want = new Rectangle(f.getX() + arrangedOrigin.x - at.x, f.getY() + arrangedOrigin.y - at.y,
                        f.getWidth(), f.getHeight());
                // Clamping keeps the moved frame on a visible part of the desktop.
                f.setBounds(WindowLayoutConfig.clampToVisibleDesktop(want));
            } catch (IllegalComponentStateException e) {
                // Panel not on screen after all: leave the frame where pack() put it.
            }
        }
    }

    /** The visible main frame plus every visible frame of the window group. */
    static List<Frame> workspaceFrames() {
        List<Frame> out = new ArrayList<>();
        if (f != null && f.isVisible()) {
            out.add(f);
        }
        for (Window w : WindowGroup.windows()) {
            // The main frame can also be in the window group, so the contains check keeps it from
            // being listed twice.
            if (w instanceof Frame && w.isVisible() && !out.contains(w)) {
                out.add((Frame) w);
            }
        }
        return out;
    }

    /** True when there is at least one workspace frame and all of them are iconified. */
    static boolean workspaceMinimized() {
        List<Frame> frames = workspaceFrames();
        // No visible frames counts as not minimized, so callers never treat an empty workspace as
        // iconified.
        if (frames.isEmpty()) {
            return false;
        }
        for (Frame fr : frames) {
            if ((fr.getExtendedState() & Frame.ICONIFIED) == 0) {
                return false;
            }
        }
        return true;
    }

    public static void minimizeWorkspace() {
        for (Frame fr : workspaceFrames()) {
            fr.setExtendedState(fr.getExtendedState() | Frame.ICONIFIED);
        }
    }

    /** Re-iconifies any workspace frame that gets restored, every 250 ms, until
     *  {@code done} reports true or {@code settleMs} have passed since the first
     *  re-iconify. */
    static void keepMinimized(BooleanSupplier done, long settleMs) {
        // The array lets the timer lambda update the timestamp, since captured locals must be
        // effectively final.
        long[] firstAt = {0L};
        Timer t = new Timer(250, null);
        t.addActionListener(ev -> {
            // The settle window only starts at the first re-iconify; until some frame is restored,
            // the timer runs until done reports true.
            if (!done.getAsBoolean() && (firstAt[0] == 0L || System.currentTimeMillis() - firstAt[0] <= settleMs)) {
                boolean any = false;
                for (Frame fr : workspaceFrames()) {
                    if ((fr.getExtendedState() & Frame.ICONIFIED) == 0) {
                        fr.setExtendedState(fr.getExtendedState() | Frame.ICONIFIED);
                        any = true;
                    }
                }
                if (any) {
                    System.out.println("[Nag] minimized " + workspaceFrames().size() + " QUP window(s)");
                }
                if (any && firstAt[0] == 0L) {
                    firstAt[0] = System.currentTimeMillis();
                }
                return;
            }
            // Reached once done is true or the settle window has passed, ending the polling.
            t.stop();
        });
        t.start();
    }

    public static void restoreWorkspace() {
        List<Frame> frames = workspaceFrames();
        // All frames are restored before any is raised, so one frame coming forward does not hide
        // another still being restored.
        for (Frame fr : frames) {
            fr.setExtendedState(fr.getExtendedState() & ~Frame.ICONIFIED);
        }
        for (Frame fr : frames) {
            fr.toFront();
        }
    }

    /** The docked slot of whichever of the two panes is docked, both side by side
     *  when both are, or null when neither is. */
    private static Component pairSlot(DockablePane a, DockablePane b) {
        boolean ad = a != null && a.isDocked();
        boolean bd = b != null && b.isDocked();
        if (!ad && !bd) {
            return null;
        }
        if (ad && !bd) {
            return a.getDockedSlot();
        }
        if (bd && !ad) {
            return b.getDockedSlot();
        }
        // Two equal growing columns split the space evenly between the docked panes.
        JPanel pair = new JPanel(new MigLayout("insets 0, gap 0, fill", "[grow,fill][grow,fill]", "[grow,fill]"));
        pair.setOpaque(false);
        pair.add(a.getDockedSlot(), "grow");
        pair.add(b.getDockedSlot(), "grow");
        return pair;
    }

    /** Shown in the main frame when every window is undocked: a notice and a button to re-dock all. */
    private JPanel buildAllUndockedFailsafe() {
        JPanel panel = new JPanel(new MigLayout("insets 20, gap 10, align center center", "[pref!]",
                "[pref!][pref!][pref!][pref!]"));
        panel.setBackground(SkinTheme.get().panelBg);
        JLabel hdr = new JLabel("All windows are undocked.");
        hdr.setForeground(SkinTheme.get().textPrimary);
        hdr.setFont(new Font("SansSerif", Font.BOLD, 14));
        panel.add(hdr, "wrap");
        JButton dockAll = new JButton("Re-dock all windows");
        dockAll.addActionListener(e -> {
            // Re-docking changes what the main frame holds, so the layout is rebuilt right away.
            DockablePane.setAllDocked(true);
            rebuildMainLayout();
        });
        panel.add(dockAll, "growx, wrap");
        return panel;
    }

    /** True when the player, the media library and the playlist (or, in DJ mode,
     *  Deck A and the AutoDJ crate) are all configured undocked. */
    private static boolean workspaceUndocked() {
        WindowLayoutConfig c = WindowLayoutConfig.get();
        // The third required window differs by mode: Deck A in DJ mode, the playlist otherwise.
        String thirdKey = RunMode.isDj() ? "djDeckA" : "playlist";
        // Windows with no saved dock state use the platform default from LinuxWm.
        boolean dflt = LinuxWm.defaultDocked();
        boolean baseUndocked = !c.isDocked("player", dflt) && !c.isDocked("medialibrary", dflt)
                && !c.isDocked(thirdKey, dflt);
        if (!RunMode.isDj()) {
            return baseUndocked;
        }
        return baseUndocked && !c.isDocked("autodj_crate", dflt);
    }

    public static void restoreWorkspacePaneState(DockablePane pane, String key) {
        if (workspaceUndocked()) {
            // Deferred so the pane is undocked after the current setup on the event thread has
            // finished.
            SwingUtilities.invokeLater(pane::undock);
        }
        if (WindowLayoutConfig.get().isAlwaysOnTop(key)) {
            pane.setAlwaysOnTop(true);
        }
    }

    public static void registerWorkspacePane(DockablePane pane, String key) {
        // The pane is registered before its saved state is applied.
        WindowRegistry.register(pane);
        restoreWorkspacePaneState(pane, key);
    }

    /** Shows the main frame in normal state, re-maximizing it afterwards if it was maximized. */
    private static void showMainFrame() {
        if (f == null) {
            return;
        }
        int st = f.getExtendedState();
        boolean wantMax = (st & Frame.MAXIMIZED_BOTH) != 0;
        // The frame is shown in normal state first, and maximizing is deferred to a later event,
        // so the frame becomes visible before it is maximized.
        f.setExtendedState(st & ~Frame.MAXIMIZED_BOTH & ~Frame.ICONIFIED);
        f.setVisible(true);
        f.toFront();
        if (wantMax) {
            SwingUtilities.invokeLater(() -> {
                if (f != null) {
                    f.setExtendedState(f.getExtendedState() | Frame.MAXIMIZED_BOTH);
                }
            });
        }
    }

    /** Refreshes the session state, the automatic session restart and the status line. */
    private void updateDisplay() {
        // DJ mode has no session or queue status, so both labels are blanked and the session logic
        // is skipped.
        if (RunMode.isDj()) {
            if (statusLabel != null) {
                statusLabel.setText("");
            }
            if (timeLeftLabel != null) {
                timeLeftLabel.setText("");
            }
            return;
        }
        // A changed closing time reopens the session.
        if (lastCloseTime != KaraokeConfigPane.CLOSING_TIME) {
            lastCloseTime = KaraokeConfigPane.CLOSING_TIME;
            PlaylistEngine.sessionClosed = false;
            accounting.clearSessionEnd();
        }
        // A session end time of "0" means the session has not ended yet.
        if (accounting.getSessionEndTime().equals("0")) {
            // A closed session ends only once the queue has drained to zero songs.
            if (PlaylistEngine.sessionClosed && Main.pe.getPlaylistSize() == 0) {
                accounting.setSessionEnd();
                updateServerStats();
                Main.pe.updatePlaylist();
            }
        }
        Date date = new Date();
        String s = formatter.format(date);
        String[] fields = s.split(patternStr);
        // Seconds since midnight from the HH:mm:ss text; 14:05:30 gives 50730.
        int currentTime = Integer.parseInt(fields[0]) * 3600 + Integer.parseInt(fields[1]) * 60
                + Integer.parseInt(fields[2]);
        // The restart setting is in minutes since midnight; 1440 minutes would be 86400 seconds,
        // which the seconds of a day never reach.
        int restartTime = KaraokeConfigPane.RESTART_SESSION_TIME * 60;
        // Restart within 30 seconds of the configured time, at most once a minute.
        if ((lastAutoRestartSessionTime == -1 || (int) (date.getTime() / 1000L) >= lastAutoRestartSessionTime + 60)
                && currentTime < restartTime + 30 && currentTime > restartTime - 30) {
            lastAutoRestartSessionTime = (int) (date.getTime() / 1000L);
            restartSession();
        }
        SkinTheme _st = SkinTheme.get();
        int _waitH = 0;
        int _waitM = 0;
        // The capsules are skipped while the engine is null, and the wait text then reads 0h 0m.
        if (Main.pe != null) {
            int qSize = Main.pe.getPlaylistSize();
            int totalMins = Main.pe.getTotalSongQueuedTimeMinutes();
            _waitH = totalMins / 60;
            _waitM = totalMins % 60;
            updateStatusCapsule(queueVFDLabel, String.valueOf(qSize), _st.textPrimary);
            updateStatusCapsule(waitVFDLabel, _waitH + "h " + _waitM + "m", _st.textPrimary);
        }
        String _waitStr = _waitH + "h " + _waitM + "m";
        // With no closing time the session is reopened every refresh, so it never stays ended.
        if (KaraokeConfigPane.NEVER_CLOSES) {
            if (!accounting.getSessionEndTime().equals("0")) {
                accounting.clearSessionEnd();
            }
            statusLabel.setForeground(_st.textActive);
            statusLabel.setText("Status: We're ready for singers  -  " + Main.pe.getPlaylistSize()
                    + " songs in queue  -  total time " + Main.pe.getTotalSongQueuedTimeMinutes() / 60 + "h "
                    + Main.pe.getTotalSongQueuedTimeMinutes() % 60 + "m  -  wait " + _waitStr);
            timeLeftLabel.setText("");
        } else {
            int sq = Main.pe.songQueuesLeft();
            // One free queue slot or fewer is already shown as sold out.
            if (sq <= 1) {
                statusLabel.setForeground(_st.vuRed);
                statusLabel.setText("Status: SOLD OUT!  -  " + Main.pe.getPlaylistSize()
                        + " songs in queue  -  total time " + Main.pe.getTotalSongQueuedTimeMinutes() / 60 + "h "
                        + Main.pe.getTotalSongQueuedTimeMinutes() % 60 + "m  -  wait " + _waitStr);
                timeLeftLabel.setText("");
            } else {
                // With room left, any recorded session end is cleared so the session counts as
                // open again.
                if (!accounting.getSessionEndTime().equals("0")) {
                    accounting.clearSessionEnd();
                }
                // More than ten free slots uses the active colour; two to ten uses the VFD colour
                // as a warning.
                if (sq > 10) {
                    statusLabel.setForeground(_st.textActive);
                } else {
                    statusLabel.setForeground(_st.vfdOn);
                }
                statusLabel.setText("Status: We have room for " + Main.pe.songQueuesLeft() + " more singers  -  "
                        + Main.pe.getPlaylistSize() + " songs in queue  -  total time "
                        + Main.pe.getTotalSongQueuedTimeMinutes() / 60 + "h "
                        + Main.pe.getTotalSongQueuedTimeMinutes() % 60 + "m  -  wait " + _waitStr);
                timeLeftLabel.setText("");
            }
        }
        updateAccountingLabels();
    }

    static private boolean loadResources() {
        ArrayList<String> resources = new ArrayList<String>();
        resources.add("AbsoluteLayout.jar");
        resources.add("jl1.0.jar");
        resources.add("miglayout-3.7.1.jar");
        resources.add("mp3spi1.9.4.jar");
        resources.add("commons-compress-1.5.jar");
        resources.add("commons-io-2.4.jar");
        resources.add("mail.jar");
        resources.add("tritonus_share.jar");
        resources.add("qupkaraokeks");
        resources.add("playlist_style.css");
        resources.add("frame_style.css");
        resources.add("rotation.css");
        resources.add("update.js");
        resources.add("javaosc.jar");
        resources.add("javaoscfull.jar");
        resources.add("gson-2.2.1.jar");
        resources.add("playlist.m3u");
        resources.add("salade.ttf");
        
        // The target folders must exist before files are written into them; mkdir does nothing if
        // they already exist.
        appFile("lib").mkdir();
        appFile("www").mkdir();
        appFile("fillerTracks").mkdir();

        for (int i = 0; i < resources.size(); i++) {
            try {
                InputStream is = (Main.class.getResourceAsStream("res/" + resources.get(i)));
                // A resource missing from the classpath is skipped without error.
                if (is != null) {
                    // Determine destination based on file extension
                    File f;
                    if (resources.get(i).endsWith(".dll")) {
                        f = new File(resources.get(i)); // libs into working dir
                    } else if (resources.get(i).endsWith(".css") || resources.get(i).endsWith(".js")) {
                        f = appFile("www/" + resources.get(i)); // www assets (css + page scripts)
                    } else if (resources.get(i).endsWith(".m3u")) {
                        f = appFile("fillerTracks/" + resources.get(i)); // fillerTracks
                    } else {
                        f = appFile("lib/" + resources.get(i)); // default into lib
                        
                    }
                    // Any missing non-CSS target marks this as a first run, before the file is
                    // written below.
                    if (!f.toString().endsWith(".css") && !f.exists()) { // missing css assets do not count as a first run
                        firstrun = true;
                    }
                    // Always overwrite CSS and JS files
                    boolean alwaysOverwrite = resources.get(i).endsWith(".css") || resources.get(i).endsWith(".js");
                    // Other files are written only when absent or empty, so existing copies are
                    // kept.
                    if (alwaysOverwrite || !f.exists() || f.length() <= 0) {
                        OutputStream os;
                        if (resources.get(i).endsWith(".dll")) {
                            os = new FileOutputStream(resources.get(i));
                        } else if (resources.get(i).endsWith(".css") || resources.get(i).endsWith(".js")) {
                            os = new FileOutputStream(appFile("www/" + resources.get(i)));
                        } else if (resources.get(i).endsWith(".m3u")) {
                            os = new FileOutputStream(appFile("fillerTracks/" + resources.get(i)));
                        } else {
                            os = new FileOutputStream(appFile("lib/" + resources.get(i))); //default into lib
                        }
                        byte[] buffer = new byte[4096];
                        int length;
                        // A read of 0 or -1 ends the copy.
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                        os.close();
                    }
                    is.close();
                }
            } catch (Exception e) {
                // A failure on one resource is logged and the loop goes on with the rest.
                e.printStackTrace(System.err);
            }
        }
        // Extract the www/ and skins/ directories from the bundled JAR, which also picks up
        // files not listed above.
        extractBundledDir("www");
        // This runs after the listed copies, and existing files are skipped, so the www files
        // written above are not overwritten.
        extractBundledDir("skins");
        return true;
    }

    /**
     * Extracts all files under a directory of the running JAR into the user data directory,
     * skipping any file that already exists. Does nothing when not running from a JAR.
     *
     * @param dirName the JAR-internal directory name (e.g. {@code "skins"} or {@code "www"})
     */
    private static void extractBundledDir(String dirName) {
        try {
            java.io.File jarFile = new java.io.File(
                Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // When run from a class directory the code source is a folder, not a JAR file.
            if (!jarFile.isFile()) {
                // Not running from a JAR, nothing to extract.
                return;
            }
            try (java.util.jar.JarFile jar = new java.util.jar.JarFile(jarFile)) {
                java.util.Enumeration<java.util.jar.JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    java.util.jar.JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // Only files under the named folder are copied; folder entries are skipped
                    // because mkdirs below creates parents.
                    if (!name.startsWith(dirName + "/") || entry.isDirectory()) continue;
                    java.io.File outFile = appFile(name);
                    if (outFile.exists()) continue; // already present — do not overwrite
                    // Parent folders are created for nested entries such as a skin's subfolders.
                    outFile.getParentFile().mkdirs();
                    try (java.io.InputStream is = jar.getInputStream(entry);
                         java.io.FileOutputStream os = new java.io.FileOutputStream(outFile)) {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = is.read(buf)) > 0) {
                            os.write(buf, 0, len);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure stops the extraction of this folder, and it is only logged.
            System.out.println("extractBundledDir(" + dirName + "): " + e.getMessage());
        }
    }


    // Status labels are static so updateNowSingingLabel() can update them


// 	log components:



    // Karaoke Jock panel widgets — static so updateNowSingingLabel() can refresh them
    // without needing an instance reference (same pattern as pe, fillerPlayer).


    // Accounting totals


    public void updateAccountingLabels()
    {
        queueCredits.setText("$" + accounting.getTotalSongCreditsUsed());
        songPurchase.setText("$" + accounting.getTotalSongPurchaseCreditsUsed());
        songProfit.setText("$" + accounting.getSongPurchaseProfit());
        dbvCredits.setText("$" + accounting.getTotalDBVCreditsAdded());
        barCredits.setText("$" + accounting.getTotalBarCreditsAdded());
        bribeCredits.setText("$" + accounting.getTotalBribeCredits());
        if (aboutPane != null) {
            aboutPane.queueCredits.setText(queueCredits.getText());
            aboutPane.dbvCredits.setText(dbvCredits.getText());
            aboutPane.barCredits.setText(barCredits.getText());
            aboutPane.bribeCredits.setText(bribeCredits.getText());
        }
    }

    /**
     * Ends the current session and starts a new one: clears the playlist,
     * rotation and accounting, optionally refreshes Tricera, and restarts
     * the session log.
     *
     * @return always true
     */
    private boolean restartSession(){

        // End previous session and start a new one
        if (sessionLogger != null && sessionLogger.isActive()) {
            sessionLogger.endSession();
        }


        // The playlist is cleared before accounting is reset, and then updatePlaylist() runs after
        // the optional Tricera refresh so the new session starts from the refreshed data.
        pe.clearCurrentPlaylist();

        if (re != null) {
            re.clearCurrentRotation();
        }
        // This reopens the session flag, so the playlist engine accepts entries again after a
        // closed session.
        PlaylistEngine.sessionClosed = false;
        
        accounting.reset();
         
         
        // Do we update Tricera on a new session?
         TriceraConfigPane tcp = cp.tcp;
        if(tcp.UPDATE_TRICERA_ON_NEW_SESSION ){
            cp.tcp.updateTriceraDatabaseFromExternal();
        }
          
          pe.updatePlaylist();
         
         
          // The new log session starts only after the playlist and accounting are cleared, so
          // nothing from the old session gets into it.
          if (sessionLogger != null) sessionLogger.startSession();

        return true;
    }

    /**
     * Restarts the session; callable from outside this class.
     * 
     * @return always true
     */
    public boolean restartSessionExternal(){
       // The result is ignored because restartSession() always returns true.
       restartSession();
       return true;
    }


    /** Set the window whose title bar this engine should keep filled
     *  with the current now-singing line. Null disables it. */
    public static void setShadeTitleTarget(Window w) {
        shadeTitleTarget = w;
        pushShadeTitle();
    }

    private static void pushShadeTitle() {
        Window w = shadeTitleTarget;
        if (w == null) return;
        // The now-singing text is cached in currentNowSinging so that a window set later with
        // setShadeTitleTarget can be given the current line at once.
        String t = (currentNowSinging != null && !currentNowSinging.isEmpty())
                ? currentNowSinging
                : "Playlist — nothing playing";
        SkinnedTitleBar.setTitleText(w, t);
    }

    /**
     * Updates the "Now singing" label and the status capsule in the main
     * control bar. The same text goes to the player's "Now Singing" VFD
     * and to the Karaoke Jock panel, so a KJ sees the singer from either window.
     */
    public static void updateNowSingingLabel(String text) {
        // An empty string is stored as null, so the shade title falls back to its default text.
        currentNowSinging = (text != null && !text.isEmpty()) ? text : null;
        pushShadeTitle();
        SkinTheme _st = SkinTheme.get();
        if (text != null && !text.isEmpty()) {
            nowSingingLabel.setText(text);
            nowSingingLabel.setForeground(_st.textActive);
            updateStatusCapsule(statusVFDLabel, "PLAYING", _st.vuGreen);
            if (mpg != null) {
                mpg.nowSingingVFD.setText(text);
            }
            // Mirror to the Karaoke Jock panel's unified now-singing VFD — static, no GUI reference needed
            kjNowSingingVFD.setText(text);
            // Update KHz label and register the mini waveform panel so it tracks the playback clock
            if (kjKhzLabel != null && mpg != null && mpg.playerEngine != null) {
                // The sample rate is in Hz and is rounded to whole kHz, so 44100 shows as "44 kHz"
                // and 48000 as "48 kHz".
                int khz = Math.round(mpg.playerEngine.getPlaybackSampleRate() / 1000.0f);
                kjKhzLabel.setText(khz + " kHz");
            }
            if (kjMiniWave != null && mpg != null && mpg.playerEngine != null) {
                kjMiniWave.registerPlayerEngine(mpg.playerEngine);
            }
        } else {
            nowSingingLabel.setText("Song Status: No song currently playing");
            nowSingingLabel.setForeground(_st.textDim);
            updateStatusCapsule(statusVFDLabel, "STOPPED", _st.textDim);
            if (mpg != null) {
                mpg.nowSingingVFD.setText("");
            }
            kjNowSingingVFD.setText("");
        }
    }

    // ── Per-session DB backups + session marker (.session-open) ──────

    private static File sessionMarker() {
        return appFile("data/db/.session-open");
    }

    /**
     * Session start. If the marker is already present from the previous
     * launch, that launch never closed cleanly, so a backup is started now
     * (unless backups are switched off in settings) without waiting for it.
     *
     * Then (re)write the marker for the session this instance started;
     * its mtime doubles as the session-start timestamp.
     */
    @SuppressWarnings("UseOfSystemOutOrSystemErr")
    public static void openSessionMarker() {
        File marker = sessionMarker();
        // A marker left over from an earlier launch means that launch never reached
        // clearSessionMarker(true), so its data was never backed up.
        boolean unclean = marker.isFile();
        if (unclean) {
            String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date(marker.lastModified()));
            System.err.println("[backup] the session started " + when
                    + " never closed cleanly, so it was never backed up. "
                    + "Taking that backup now.");
            // When the config pane or its database pane is not built yet, the setting cannot be
            // consulted, so the backup runs anyway rather than being skipped.
            if (cp != null && cp.dcp != null) {
                if (!DatabaseConfigPane.SAVE_ON_EXIT) {
                    System.err.println("[backup] ...except backups are "
                            + "switched off in settings, so nothing was written.");
                } else {
                    // Zero means start the backup and return at once; startup never waits on it.
                    backupDB(0);
                }
            } else {
                backupDB(0);
            }
        }
        try {
            File dir = marker.getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            // An existing marker is kept and only has its mtime bumped, so the file's timestamp
            // always marks this session's start.
            if (!marker.isFile()) {
                new FileOutputStream(marker).close();
            }
            marker.setLastModified(System.currentTimeMillis());
        } catch (Exception e) {
            System.err.println("[backup] could not write " + marker
                    + " (" + e + "); a crash this session will NOT be "
                    + "noticed at the next launch.");
        }
    }

    /**
     * Clean shutdown closes the session — but only after a current backup
     * actually verified. If the shutdown backup failed or timed out, the
     * marker stays, so the next launch still notices the database was
     * never saved.
     */
    @SuppressWarnings("UseOfSystemOutOrSystemErr")
    public static void clearSessionMarker(boolean backupWritten) {
        File marker = sessionMarker();
        // No marker means nothing to close, whether or not a backup was written.
        if (!marker.isFile()) return;
        // The marker stays unless a verified backup was written, so a failed or timed-out shutdown
        // backup makes the next launch take one.
        if (!backupWritten) {
            System.err.println("[backup] leaving " + marker.getName()
                    + " in place: this shutdown wrote no verified backup, "
                    + "so the next launch will take one.");
            return;
        }
        if (!marker.delete()) {
            System.err.println("[backup] could not delete " + marker
                    + "; the next launch will take a backup it does not need.");
        }
    }

    /**
     * Back up the live database (data/db/AKDJDB.sqlite) into data/db/backups
     * on a daemon thread, and log the outcome either way.
     *
     * @param waitMillis 0 or less = never wait; otherwise the most to wait
     *                   for the backup before moving on. The thread is a
     *                   daemon, so a late backup never holds the app open.
     * @return true only if a verified backup was written within the wait.
     */
    @SuppressWarnings("UseOfSystemOutOrSystemErr")
    public static boolean backupDB(long waitMillis) {
        final File db = appFile("data/db/AKDJDB.sqlite");
        final File dir = appFile("data/db/backups");
        AtomicReference<DatabaseBackup.Result> out =
                new AtomicReference<>();

        // The result is handed back through an AtomicReference because the backup runs on another
        // thread; null means it has not finished yet.
        Thread t = new Thread(() -> {
            DatabaseBackup.Result res = DatabaseBackup.run(db, dir);
            out.set(res);
            System.err.println("[backup] " + res.message);

            // This only counts old empty zips and reports them; it never deletes them.
            int n = DatabaseBackup.legacyEmptyZips(dir);
            if (n > 0) {
                System.err.println("[backup] note: " + n + " empty .zip backups "
                        + "from before this fix are still in " + dir + ". "
                        + "They contain nothing. Nothing here deletes a KJ's "
                        + "files, so they stay until you remove them.");
            }
        }, "db-backup");
        // As a daemon, this thread cannot keep the JVM alive at exit; a backup still running when
        // the app closes is abandoned.
        t.setDaemon(true);
        t.start();
        // With no wait there is no way to know the outcome here, so false is returned even if the
        // backup later succeeds.
        if (waitMillis <= 0) return false;

        try {
            t.join(waitMillis);
        } catch (InterruptedException ie) {
            // Re-sets the interrupt flag for the caller; the result is still read below, and a
            // backup that has not finished counts as failed.
            Thread.currentThread().interrupt();
        }
        DatabaseBackup.Result r = out.get();
        if (r == null) {
            // After the grace period, say so; the daemon may still finish.
            System.err.println("[backup] DID NOT FINISH within "
                    + waitMillis + "ms -- no verified backup was written");
            return false;
        }
        // A backup that finished in time can still report failure through ok.
        return r.ok;
    }

    /**
     * Folder Zipper class.
     *
     * <p>Zips up a directory and commits it do a zipFile output
     * stream.</p>
     *
     * @param dir2zip The directory to compress and zip.
     * @param zos zipped arhive output stream.
     */
    public static void zipDir(String dir2zip, ZipOutputStream zos) {

        try {
            File zipDir = new File(dir2zip);
            // get a listing of the directory content
            String[] dirList = zipDir.list();
            if (dirList == null) {
                return; //nothing to do here
            }
            // The recursive call below writes into the same stream, so the whole tree goes into
            // one archive.
            byte[] readBuffer = new byte[2156];
            int bytesIn = 0;
            // loop through dirList, and zip the files
            for (int i = 0; i < dirList.length; i++) {
                File f = new File(zipDir, dirList[i]);
                if (f.isDirectory()) {
                    String filePath = f.getPath();
                    zipDir(filePath, zos);
                    //loop again
                    continue;
                }
                FileInputStream fis = new FileInputStream(f);
                // Each entry is named by the file's path as built from dir2zip, so a relative
                // dir2zip gives relative entry names and an absolute one gives absolute names.
                ZipEntry anEntry = new ZipEntry(f.getPath());
                zos.putNextEntry(anEntry);
                while ((bytesIn = fis.read(readBuffer)) != -1) {
                    zos.write(readBuffer, 0, bytesIn);
                }
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err );
        }
    }


    // Parses an int, returning 0 if the string is not a number.
    private int safeParseInt(String s) {
        int i = 0;
        try {
            // Any failure, including null, maps to 0, so a real 0 and bad input look the same.
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }
    
  
   public static void addEntryToTriceraLog(String entry, boolean error) {
        // Error entries turn the Tricera and System Logs buttons red; normal entries never reset
        // that color.
        Document doc = triceraLog.getDocument();

        try {
            if (error) {
                // Unlike the error log, no newline is added here, so callers supply their own line
                // breaks.
                doc.insertString(doc.getLength(), entry, RED);
                if (triceraButton != null) {
                    triceraButton.setForeground(Color.red);
                }
                if (systemLogsButton != null) {
                    systemLogsButton.setForeground(Color.red);
                }
            } else {
                doc.insertString(doc.getLength(), entry, BLACK);
            }

        } catch (BadLocationException ex) {
            System.out.println("addEntryToTriceralog exception");
            ex.printStackTrace(System.err );
        }

    }


       public static void addEntryToErrorLog(String entry, boolean error) {
        Document doc = errorLog.getDocument();

        try {
            if (error) {
                // A newline is added to every entry, so callers pass a single line.
                doc.insertString(doc.getLength(), entry + "\n", RED);
                if (errorButton != null) {
                    errorButton.setForeground(Color.red);
                }
                if (systemLogsButton != null) {
                    systemLogsButton.setForeground(Color.red);
                }
            } else {
                doc.insertString(doc.getLength(), entry + "\n", BLACK);
            }

        } catch (BadLocationException ex) {
            System.out.println("addEntryToErrorlog exception");
            ex.printStackTrace(System.err );
        }

    }


      public void updateServerStats() {
        try {
            // The stats call runs on its own thread so the network request does not block the
            // caller.
            CallServer cs = new CallServer();
            Thread t = new Thread(cs, "Server-Stats-Update");
            t.start();

        } catch (Exception e) {
            e.printStackTrace(System.err );
        }
    }

    class CallServer implements Runnable {

        @Override
        public void run() {

            try {
                if (re != null) {
                    // Stats are sent only once the rotation engine exists; until then the call
                    // does nothing.
                    httpClient.updateStats(re.getRotationSize());
                }

            } catch (Exception e) {
                e.printStackTrace(System.err );
            }
        }
    }


    public void startYaler() {
        try {
            RunYaler ry = new RunYaler();
            Thread ryt = new Thread(ry, "Yaler-Relay");
            ryt.start();

        } catch (Exception e) {
            e.printStackTrace(System.err );
        }
    }


    class RunYaler implements Runnable {

        @Override
        public void run() {
            // The Yaler is built on this thread so that any blocking in its constructor stays off
            // the caller's thread.
            yaler = new Yaler();
         }
    }
    
     public static long getUptime() {
        long upTime = 0;

        // Before bootTime is set, the uptime is 0 instead of the time since the epoch.
        if (bootTime < 1) {
            return 0;
        }

        try {
            Date date = new Date();
            // The result is in milliseconds.
            upTime = date.getTime() - bootTime;
        } catch (Exception e) {
            upTime = 0;
        }

        return upTime;

    }
    
     public static void updateFillerUrl(String url) {
        // Anything over 45 characters is cut to its first 44; a string of exactly 45 is left
        // alone. A null url throws here.
        if (url.length() > 45) {
            url = url.substring(0, 44);
        }
        fillerUrl.setText(url);
    }
    
    public static void updateFillerTrack(String track) {
        // The same 45/44 cut as for the filler URL; the cut text also goes to the filler VFD.
        if (track.length() > 45) {
            track = track.substring(0, 44);
        }
        fillerTrack.setText(track);
        if (fillerVFD != null) {
            fillerVFD.setText(track);
        }
    }

      /*
     * This is swingworker thread that moves the filler player on to
     * the next track in the background.
     */
    class GetNextFiller extends SwingWorker<String, Void>  {

        @Override
        protected String doInBackground() throws Exception {
            if(fillerPlayer != null) fillerPlayer.next(); // get the next filler song 
            // The return value is a placeholder that nothing reads.
            return "FALSE"; // not used.
        }
 
    @Override
    protected void done() {
       // Nothing to see here.
    }
    }


       // listener for the volume bar 
    public class VolumeBarListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            
            int vol = Main.fillerVolumeBar.getValue();
            // The label is HTML, so the volume is shown in a fixed blue whatever the skin.
            Main.fillerVolumeLabel.setText("<html><FONT COLOR=#4169E1>Volume: " + vol + "</FONT></html>");
            if(fillerPlayer != null) fillerPlayer.setVolume(vol);
             // Send the OSC to the player client.
            if(oscSender != null) {
             Object os[] = {vol};
             // The new volume is sent to the player client over OSC, so both sides keep the same
             // filler level.
             oscSender.sendOSCMessage(cp.ncp.OSC_FILLER_VOLUME_MESSAGE, os);
            }

            
        }
        
    }
    
 

}
