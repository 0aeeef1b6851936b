package DrabeRel;
import DrabeRel.Accounting.Accounting;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Dj.AutoDjCratePane;
import DrabeRel.Dj.DeckPlaylistPane;
import DrabeRel.Dj.DjVideoWindow;
import DrabeRel.Dj.PerformPane;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Docking.WindowRegistry;
import DrabeRel.Docking.WindowSnapController;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.Player.PlayerWindow;
import DrabeRel.Playlist.PlaylistWindow;
import DrabeRel.Utils.AppIcon;
import DrabeRel.Utils.JFrameBorderless;
import DrabeRel.Utils.SkinnedOptionPane;
import FensaLix.PlayerGUI;
import FensaLix.ScrollingVFDLabel;
import FensaLix.SpectrumPanel;
import FensaLix.VFDTimerPanel;
import FensaLix.WaveformPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import net.miginfocom.swing.MigLayout;

public class Main {

    // Public Final Values
    /** Application directory: the jar's {@code app} directory when packaged,
     *  otherwise the working directory. */
    public static final String APP_HOME;
    /** Where user-writable data lives: the {@code qup.dataHome} property when
     *  set, else {@link #APP_HOME} in an unpackaged run, else a per-user
     *  directory. */
    public static final String DATA_HOME;
    /** True when the jar runs from a directory named {@code app}. */
    public static final boolean IS_PACKAGED;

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
        // user.dir is reset to APP_HOME so later relative File paths resolve against the
        // application directory.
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
	public static JFrame f;
	public static Main instance;
	public static ConfigPane cp;
	public static Accounting accounting = new Accounting();
	/** Once true, rebuildMainLayout shows or hides the main frame to match
	 *  whether anything is docked. */
	private static boolean mainFrameShown = false;
    private static String httpClientAddress = "remote-host.example";

    // Current damn Panes   
    JPanel p;

    public static PlayerWindow playerWindow;
    public static PlaylistWindow playlistWindow;
    public static MediaLibraryWindow mediaLibrary;
    public static JSlider fillerVolumeBar = null;
    public static JSlider karaokeBalanceBar = null;
    public static JSlider fillerBalanceBar = null;
    /** "Volume: NN" label. */
    public static JLabel fillerVolumeLabel = new JLabel("<html><FONT COLOR=#4169E1>Volume: 40</FONT></html>");
    public static JSlider cutSlider = null;
    public static ScrollingVFDLabel fillerVFD = new ScrollingVFDLabel();
    public static VFDTimerPanel fillerTimerVFD = new VFDTimerPanel();
    public static ScrollingVFDLabel kjNowSingingVFD = new ScrollingVFDLabel();
    public static JLabel kjKhzLabel = null;
    public static JLabel flKhzLabel = null;
    public static WaveformPanel kjMiniWave = null;
    public static WaveformPanel flMiniWave = null;
    public static SpectrumPanel kjSpectrumReal = null;
    public static SpectrumPanel flSpectrumReal = null;
    public static JLabel fillerStatus = new JLabel("Filler not playing");
    public static JLabel fillerUrl    = new JLabel("NOTHING");
    public static JLabel fillerTrack  = new JLabel("No Track Playing");
    public static JLabel fillerBuffering = new JLabel();
    /** The karaoke player. */
    public static PlayerGUI mpg;
    public static DeckPlaylistPane djDeckA;
    public static DeckPlaylistPane djDeckB;
    public static AutoDjCratePane autoDjCratePane;
    public static PerformPane performPane;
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

}
