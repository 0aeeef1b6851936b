package DrabeRel;
import DrabeRel.Accounting.Accounting;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Dj.AutoDjCratePane;
import DrabeRel.Dj.DeckPlaylistPane;
import DrabeRel.Dj.PerformPane;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowGroup;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Docking.WindowRegistry;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.Player.PlayerPart;
import DrabeRel.Player.PlayerWindow;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistWindow;
import DrabeRel.Skin.SkinTheme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

public class Main {

    public static JFrame f;
    public static PlaylistEngine pe;
    public static Accounting accounting;
    /** The player window. */
    public static PlayerWindow playerWindow;
    /** The playlist window (karaoke mode). */
    public static PlaylistWindow playlistWindow;
    /** The media library window. */
    public static MediaLibraryWindow mediaLibrary;
    /** The DJ mode's Deck A and Deck B playlist panes. */
    public static DeckPlaylistPane djDeckA;
    public static DeckPlaylistPane djDeckB;
    /** The DJ mode's AutoDJ crate pane. */
    public static AutoDjCratePane autoDjCratePane;
    /** The DJ mode's perform panes for Deck A and Deck B. */
    public static PerformPane performPane;
    public JLabel statusLabel;
    public JLabel timeLeftLabel;
    /** Status capsules showing the queue size and the wait time; updateDisplay() drives them. */
    private static JLabel queueVFDLabel;
    private static JLabel waitVFDLabel;

    private int lastCloseTime = 0;
    public static ConfigPane cp;
    static private boolean firstrun;

    int lastAutoRestartSessionTime = -1;

    Format formatter = new SimpleDateFormat("HH:mm:ss");
    String patternStr = "\\:";

    // ── Arranged dock view ────────────────────────────────────────────────────
    // The docked view reuses the undocked windows' recorded geometry, normalised
    // to a top-left origin, so docked and undocked show the same arrangement.
    private Point arrangedOrigin;
    private javax.swing.JPanel arrangedPanel;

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
}
