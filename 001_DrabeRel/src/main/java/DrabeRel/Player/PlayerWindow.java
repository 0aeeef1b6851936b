package DrabeRel.Player;

import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Docking.WindowSnapController;
import DrabeRel.Main;
import DrabeRel.RunMode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Player panel that can float as its own window. Once split into parts, an owner part stands
 * for the Player and the other parts float as their own windows, laid out in rows of part keys.
 */
public class PlayerWindow extends DockablePane {

    public static final String KEY = "player";

    private final JComponent statusRow;

    /** Titled cell holding the status row. */
    private final PlayerCell statusCell = PlayerCell.titled(RunMode.isDj() ? "Waveforms" : "Status", null);
    private final JComponent rowTransport;
    private final JComponent rowWave;
    private JPanel content;

    // --- Split mode ---
    /** The owner part; null means the Player is still its own window. */
    private PlayerPart ownerPart;
    /** All parts, owner first. */
    private final List<PlayerPart> parts = new ArrayList<>();
    /** Where the Player's content sat on screen at undock time, if known. */
    private Point dockedOrigin;
    /** Parts without a saved float position, still to be laid out. */
    private final List<PlayerPart> unplaced = new ArrayList<>();
    /** Layout rows of part keys, top to bottom. */
    private String[][] rows;
    /** Per row, the key of the part whose height sets the row height, or null for the tallest. */
    private String[] rowRefs;

    public static final String KEY_STATUS = "status";
    public static final String KEY_KARAOKE = "karaokeTransport";
    public static final String KEY_FILLER = "fillerTransport";
    public static final String KEY_MIX = "mix";
    public static final String KEY_KARAOKE_EQ = "karaokeEq";
    public static final String KEY_FILLER_EQ = "fillerEq";
    public static final String KEY_PREVIEW = "cdgPreview";
    public static final String KEY_WAVEFORMS = "waveforms";
    public static final String KEY_DECK_A = "deckA";
    public static final String KEY_MIXER = "mixer";
    public static final String KEY_DECK_B = "deckB";
    public static final String KEY_DECK_A_STRIP = "deckAStrip";
    public static final String KEY_VISUALS = "visuals";
    public static final String KEY_DECK_B_STRIP = "deckBStrip";

    public PlayerWindow(JComponent statusRow, JComponent rowTransport, JComponent rowWave) {
        this.statusRow = statusRow;
        this.rowTransport = rowTransport;
        this.rowWave = rowWave;

        statusCell.holder().add(statusRow, BorderLayout.CENTER);

        // The status title strip carries the pane's context menu.
        attachContextMenu(statusCell.titleStrip());
    }

    /** The status cell's content host. */
    public JPanel statusCell() { return statusCell.holder(); }

    /** The status cell's title strip. */
    public PlayerTitleStrip statusTitleStrip() { return statusCell.titleStrip(); }

    /**
     * Wire the Player's parts for split mode. {@code layoutRows} lists part keys top-to-bottom;
     * {@code layoutRowRefs} names each row's height reference part (or null).
     */
    public void setParts(PlayerPart owner, List<PlayerPart> others, String[][] layoutRows, String[] layoutRowRefs) {
        // The owner goes first in parts, and isSplit() depends only on ownerPart being non-null.
        // The row arrays are kept as given.
        this.ownerPart = owner;
        this.rows = layoutRows;
        this.rowRefs = layoutRowRefs;
        parts.clear();
        parts.add(owner);
        for (PlayerPart p : others) {
            // The owner's window is resolved on each call, because it may not exist yet when the
            // parts are wired.
            p.setOwnerWindow(owner::getFloatingWindow);
            parts.add(p);
        }
    }

    public boolean isSplit() { return ownerPart != null; }

    /** All parts, owner first (unmodifiable). */
    public List<PlayerPart> parts() { return Collections.unmodifiableList(parts); }

    /** Layout rows of part keys. */
    public String[][] layoutRows() { return rows; }

    /** Key of the owner part, or null while the Player is still its own window. */
    public String ownerKey() { return ownerPart == null ? null : ownerPart.getKey(); }

    @Override
    public String getKey() { return KEY; }

    @Override
    public String getTitle() { return "Player"; }

    @Override
    public boolean isResizable() { return false; }

    @Override
    public FloatClose floatCloseAction() { return FloatClose.QUIT; }

    @Override
    public Dimension getFloatPreferredSize() { return null; }

    @Override
    public boolean isAnchor() { return true; }

    /** Only unsplit does the Player float as a window of its own. */
    @Override
    protected boolean hasOwnFloatingWindow() { return !isSplit(); }

    @Override
    public JComponent getContent() {
        // The content is built once on first request and reused after that.
        if (content == null) {
            // Status cell spans three fixed 280 px columns, centered between growing spacers.
            JPanel statusRowWrapper = new JPanel(new MigLayout("insets 0, gap 0",
                    "[grow,fill][280!][280!][280!][grow,fill]", "[pref!]"));
            statusRowWrapper.setOpaque(false);
            JPanel _statusSpL = new JPanel(); _statusSpL.setOpaque(false);
            JPanel _statusSpR = new JPanel(); _statusSpR.setOpaque(false);
            statusRowWrapper.add(_statusSpL, "grow");
            // Spanning three 280 px columns gives an 840 px status strip. arrangeUnplaced assumes
            // that width.
            statusRowWrapper.add(statusCell, "span 3, growx");
            statusRowWrapper.add(_statusSpR, "grow");

            // Three rows, separated by 2 px gaps.
            content = new JPanel(new MigLayout("insets 0, gap 0", "[grow,fill]", "[]2[]2[]"));
            content.setOpaque(false);
            content.add(statusRowWrapper, "growx, wrap");
            content.add(rowTransport, "growx, wrap");
            content.add(rowWave, "growx");
        }
        return content;
    }

    /** In split mode the Player counts as showing while docked or while the owner part shows. */
    @Override
    public boolean isWindowShowing() {
        if (!isSplit()) return super.isWindowShowing();
        return isDocked() || ownerPart.isWindowShowing();
    }

    @Override
    public void hideFloatingWindow() {
        if (!isSplit()) { super.hideFloatingWindow(); return; }
        ownerPart.hideFloatingWindow();
        // The owner part's window changed rather than the Player's own window, so listeners are
        // told here.
        fireShowingChanged();
    }

    @Override
    public void showFloatingWindow() {
        if (!isSplit()) { super.showFloatingWindow(); return; }
        ownerPart.showFloatingWindow();
        fireShowingChanged();
    }

    /** In split mode, record the docked screen origin and which parts have no saved position. */
    @Override
    protected void beforeUndock() {
        if (!isSplit()) return;
        // The origin is cleared first so a stale origin from an earlier undock is never reused.
        dockedOrigin = null;
        try {
            // getLocationOnScreen throws when the component is not on screen. The isShowing check
            // alone may not prevent that, hence the catch.
            if (content != null && content.isShowing()) dockedOrigin = content.getLocationOnScreen();
        } catch (IllegalComponentStateException ignored) {
            // No on-screen origin; arrangeUnplaced falls back to other positions.
        }
        unplaced.clear();
        WindowLayoutConfig cfg = WindowLayoutConfig.get();
        for (PlayerPart p : parts) {
            // Heights must be captured before undocking, while the cells still show; otherwise
            // they are stored as 0.
            p.rememberDockedHeight();
            if (cfg.getFloatBounds(p.getKey()) == null) unplaced.add(p);
        }
    }

    /** The main frame stops being an anchor; in split mode the unplaced parts are laid out
     *  later on the event thread, otherwise the Player's floating window becomes the anchor. */
    @Override
    protected void onUndocked() {
        if (isSplit()) {
            // The main frame stops being an anchor in both branches.
            if (Main.f != null) WindowSnapController.unregisterAnchor(Main.f);
            // Deferred so layout runs after the current undock work, when the parts' floating
            // windows can be read.
            SwingUtilities.invokeLater(this::arrangeUnplaced);
        }
        else {
            if (Main.f != null) WindowSnapController.unregisterAnchor(Main.f);
            Window fw = getFloatingWindow();
            if (fw != null) WindowSnapController.registerAnchor(fw);
        }
    }

    /** Re-docking makes the main frame the anchor again. */
    @Override
    protected void onDocked() {
        if (Main.f != null) WindowSnapController.registerAnchor(Main.f);
    }

    /** {@link #arrangeUnplaced(Point)} with the layout's own default position. */
    void arrangeUnplaced() { arrangeUnplaced(null); }

    /**
     * Forget the saved float state of every part and, while floating, show every part again
     * (unshaded, resizable ones at their preferred size) and lay them all out anew, anchored
     * at the current position of the first layout part or the owner part when showing.
     * No-op unless split.
     */
    public void resetLayout() {
        if (!isSplit()) return;
        WindowLayoutConfig cfg = WindowLayoutConfig.get();
        // Saved float state is cleared even while docked; docked, nothing else changes.
        for (PlayerPart p : parts) cfg.clearFloatState(p.getKey());
        if (isDocked()) return;
        Point playerPos = null;
        // The first layout part is tried before the owner, and the first showing window wins. This
        // needs rows[0] to be non-empty.
        for (String k : new String[]{rows[0][0], ownerPart.getKey()}) {
            PlayerPart p = partByKey(k);
            Window w = p != null ? p.getFloatingWindow() : null;
            if (playerPos == null && w != null && w.isShowing()) {
                playerPos = w.getLocation();
                if (k.equals(ownerPart.getKey())) {
                    // The owner sits one row below the first layout part.
                    PlayerPart st = partByKey(rows[0][0]);
                    Window sw = st != null ? st.getFloatingWindow() : null;
                    // The owner sits below the first layout part, so its height is subtracted. For
                    // example, an owner at y 300 below a 60 px part gives y 240.
                    if (sw != null) playerPos.y -= sw.getHeight();
                }
            }
        }
        // The owner is shown before the others so their floatOwner() can resolve its window.
        ownerPart.showFloatingWindow();
        for (PlayerPart p : parts) {
            if (p.isShaded()) p.toggleShade();
            if (!p.isWindowShowing()) p.showFloatingWindow();
            java.awt.Window w = p.getFloatingWindow();
            if (w != null && p.isResizable()) {
                // Only resizable parts are reset to their preferred size; fixed ones keep their
                // size.
                w.setSize(w.getPreferredSize());
            }
        }
        unplaced.clear();
        // Every part counts as unplaced, so all of them are moved.
        unplaced.addAll(parts);
        arrangeUnplaced(playerPos);
    }

    /** @param origin forced top-left of the layout, or null to derive it from the placed parts,
     *  the docked origin, the saved Player bounds, or the screen, in that order. */
    private void arrangeUnplaced(Point origin) {
        if (!isSplit() || isDocked() || unplaced.isEmpty()) return;
        Map<String, Window> w = new LinkedHashMap<String, Window>();
        for (PlayerPart p : parts) {
            Window win = p.getFloatingWindow();
            // Parts without a floating window are left out of the layout: they neither move nor
            // advance x.
            if (win != null) w.put(p.getKey(), win);
        }
        String[] rowRef = rowRefs;
        // Width of the second row, used as the width of the first row's first part.
        int rowW = 0;
        // Needs at least two rows. For example, three 280 px parts in the second row give rowW =
        // 840.
        for (String k : rows[1]) if (w.get(k) != null) rowW += w.get(k).getWidth();
        Point anchored = origin == null ? originFromPlaced(w, rowRef) : null;
        // Precedence: the forced origin, then the origin implied by placed parts, then the docked
        // origin.
        Point o = origin != null ? origin : anchored != null ? anchored : dockedOrigin;
        if (anchored != null) {
            System.err.println("[Player] split windows: laying out " + unplaced.size()
                    + " part(s) around the " + (parts.size() - unplaced.size())
                    + " already placed");
        } else if (o == null) {
            // Falls back to where the unsplit Player last floated.
            Rectangle old = WindowLayoutConfig.get().getFloatBounds(KEY);
            if (old != null) o = new Point(old.x, old.y);
        }
        if (o == null) {
            Rectangle s = GraphicsEnvironment.getLocalGraphicsEnvironment()
                              .getMaximumWindowBounds();
            // Centers the layout width on the screen, one fifth of the way down. For example,
            // 1920×1040 at 0,0 with rowW 840 gives 540,208.
            o = new Point(s.x + (s.width - rowW) / 2, s.y + s.height / 5);
        } else if (origin == null && dockedOrigin != null && o == dockedOrigin) {
            // Shift to where the centered 840 px status strip sat in the docked content.
            int stripX = (content.getWidth() - 840) / 2;
            // For example, 1200 px of content gives an offset of 180. Narrower content gives no
            // shift.
            o = new Point(o.x + Math.max(0, stripX), o.y);
        }
        System.err.println("[Player] split windows: default layout at " + o.x + "," + o.y
                + (dockedOrigin != null ? " (where the docked Player was)" : "")
                + " for " + unplaced.size() + " unplaced part(s)");
        int y = o.y;
        for (int ri = 0; ri < rows.length; ri++) {
            String[] row = rows[ri];
            int rowH = 0;
            // rowRefs needs one entry per row. The reference part's height sets the row height;
            // without one, the tallest window does.
            if (rowRef[ri] != null && w.get(rowRef[ri]) != null) {
                rowH = w.get(rowRef[ri]).getHeight();
            } else {
                for (String k : row) {
                    if (w.get(k) != null) rowH = Math.max(rowH, w.get(k).getHeight());
                }
            }
            int x = o.x;
            for (String k : row) {
                Window win = w.get(k);
                if (win == null) continue;
                // Only unplaced parts are moved; placed ones just advance the x cursor.
                PlayerPart part = partByKey(k);
                if (part != null && unplaced.contains(part)) {
                    // The first part of the first row is widened to span the second row.
                    int width = k.equals(rows[0][0]) && rowW > 0 ? rowW : win.getWidth();
                    // Every moved part in a row gets the same height.
                    win.setSize(width, rowH);
                    win.setLocation(x, y);
                }
                // x advances by the window's width as it is now, including any resize just made.
                x += win.getWidth();
            }
            y += rowH;
        }
        // Clearing the list stops a later call from moving these windows again.
        unplaced.clear();
    }

    /** The layout origin implied by the first already placed part with saved float bounds,
     *  or null when all or none of the parts are unplaced or no such part is found. */
    private Point originFromPlaced(Map<String, Window> w, String[] rowRef) {
        // Null when nothing is placed yet, or when every part is unplaced.
        if (unplaced.isEmpty() || unplaced.size() >= parts.size()) return null;
        int rowW = 0;
        for (String k : rows[1]) if (w.get(k) != null) rowW += w.get(k).getWidth();
        int y = 0;
        // Walks the same grid from 0,0. The first placed part with saved bounds gives the origin
        // as its saved position minus its grid offset. For example, saved at 500,400 with offset
        // 280,60 gives 220,340.
        for (int ri = 0; ri < rows.length; ri++) {
            String[] row = rows[ri];
            int rowH = 0;
            if (rowRef[ri] != null && w.get(rowRef[ri]) != null) rowH = w.get(rowRef[ri]).getHeight();
            else for (String k : row) if (w.get(k) != null) rowH = Math.max(rowH, w.get(k).getHeight());
            int x = 0;
            for (String k : row) {
                Window win = w.get(k);
                if (win == null) continue;
                PlayerPart part = partByKey(k);
                if (part != null && !unplaced.contains(part)) {
                    Rectangle at = WindowLayoutConfig.get().getFloatBounds(k);
                    if (at != null) return new java.awt.Point(at.x - x, at.y - y);
                }
                int width = k.equals(rows[0][0]) && rowW > 0 ? rowW : win.getWidth();
                x += width;
            }
            y += rowH;
        }
        return null;
    }

    private PlayerPart partByKey(String k) {
        // Returns the first part with that key, or null if there is none.
        for (PlayerPart p : parts) if (p.getKey().equals(k)) return p;
        return null;
    }
}
