package DrabeRel;

import DrabeRel.About.AboutPane;
import DrabeRel.Accounting.Accounting;
import DrabeRel.Audio.HeadphoneCueBus;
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
	public static final String APP_HOME;
	public static final String DATA_HOME;
	public static final boolean IS_PACKAGED;
	public static volatile boolean SAFE_MODE = false;

	// Engine-data prefixes that live under DATA_HOME. Anything NOT matching these
	// is a read-only bundled resource that stays under APP_HOME.
	private static final String[] DATA_PREFIXES = { "data", "export", "photos", "fillerTracks", "plugins/data",
			"draberel-errorlog", "www/temp" };
	private static boolean firstrun;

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
	private static long bootTime;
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
	private LibraryLengthBackfiller lengthBackfiller; /* Library length backfill */
	public static FillerPlaylistEngine fillerPlaylist;
	public static FillerPlayer fillerPlayer;
	public static HeadphoneCueBus headphoneCueBus;
	public static CloudSync cloudSync;
	public static SimulationEngine simulationEngine; /* Simulation driver */
	public static SessionLogger sessionLogger;       /* Session recorder */
	public static SessionPlaybackEngine playbackEngine; /* Session replayer */
	SingerDatabaseFrame sp; /* Singer Database Frame */
	SingerDatabasePane sdp; /* Singer Database Pane */
	public static Accounting accounting;

	/* Begin UI Elements */
	public JPanel menuButtons;
	public JLabel statusLabel;
	public JLabel timeLeftLabel;
	private static JLabel nowSingingLabel;

	// Whether the main frame has been shown.
	private static boolean mainFrameShown;

	private static JLabel statusVFDLabel;
	private static JLabel queueVFDLabel;
	private static JLabel waitVFDLabel;
	private static JTextPane triceraLog;
	private static JTextPane errorLog;
	private static String httpClientAddress;

	JPanel p;

	/* Player Control Panel */
	public static JPanel playerControlPanel;

	private JPanel rowNowPlaying;
	private JPanel rowLists;
	private JPanel rowWave;
	private JPanel rowTransport;

	public static PlayerWindow playerWindow;
	public static PlaylistWindow playlistWindow;
	public static MediaLibraryWindow mediaLibrary;
	public static PlaylistLibraryPane playlistLibraryPane;
	public static DeckStripPanel deckStripA;
	public static DeckStripPanel deckStripB;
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

	public static JSlider fillerVolumeBar; /* Filler Volume Bar */
	public static JSlider karaokeBalanceBar; /* Karaoke Balance Bar */
	public static JSlider fillerBalanceBar; /* Filler Balance Bar */
	public static JLabel fillerVolumeLabel; /* Filler Volume Text Label */
	public static JSlider cutSlider;

	public static ScrollingVFDLabel fillerVFD; 	/* Filler VFD Track Data */
	public static VFDTimerPanel fillerTimerVFD; /* Filler VFD Time Data */
	public static ScrollingVFDLabel kjNowSingingVFD;
	public static JLabel kjKhzLabel;
	public static JLabel flKhzLabel;
	public static WaveformPanel kjMiniWave;
	public static WaveformPanel flMiniWave;

	public static SpectrumPanel kjSpectrumReal;
	public static SpectrumPanel flSpectrumReal;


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

	public static JLabel fillerStatus; // Shows Enabled
	public static JLabel fillerUrl; // URL
	public static JLabel fillerTrack; // Track Name
	public static JLabel fillerBuffering; // Track Buffering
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
	public static PlayerGUI mpg;

	/* DJ mode — decks + crate + perform pane */
	public static DeckPlaylistPane djDeckA; /*Dj Deck Left*/
	public static DeckPlaylistPane djDeckB; /*Dj Deck Right*/
	public static AutoDjCratePane autoDjCratePane;
	public static PerformPane performPane;
	/* playTest failure count */
	private static int playTestFailures;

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
}
