/*
 * Wraps one DeckPanel in a dockable pane whose key and title depend on whether the deck is A or B,
 * so each deck gets its own window. Layout settings stored under the older combined key can be
 * copied to the per-deck keys by migrateLegacyLayout. registerSkinIds tags the plate and passes a
 * per-deck prefix on to the panel.
 */
package DrabeRel.Dj;

import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Skin.SkinTheme;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Dockable DJ deck playlist window, one per deck.
 */
public final class DeckPlaylistPane extends DockablePane {

    /**
     * These keys double as prefixes in the layout config, as in "djDeckA.docked" and
     * "djDeckA.visible".
     */
    public static final String KEY_A = "djDeckA";
    public static final String KEY_B = "djDeckB";
    public static final String LEGACY_KEY = "dj_workspace";

    private final String      key;
    private final String      title;
    private final DeckPanel   panel;
    private final JPanel      root = new JPanel();

    public DeckPlaylistPane(DeckMixer mixer, Deck deck) {
        // Any deck that is not A gets the B key and title.
        boolean a = deck.id() == Deck.Id.A;
        this.key = a ? KEY_A : KEY_B;
        this.title = a ? "Deck A Playlist" : "Deck B Playlist";
        this.panel = new DeckPanel(mixer, deck);

        root.setLayout(new MigLayout("insets 0, fill", "[grow,fill]", "[grow,fill]"));
        root.setBackground(SkinTheme.get().panelBg);
        root.add(panel, "grow");
    }

    public Deck deck() { return panel.deck(); }

    @Override public String getKey()   { return key; }
    @Override public String getTitle() { return title; }
    @Override public JComponent getContent() { return root; }
    @Override public boolean isResizable() { return true; }
    @Override public java.awt.Dimension getFloatPreferredSize() {
        return new java.awt.Dimension(430, 520);
    }

    public void refreshAll() { panel.refresh(); }

    /**
     * Copies the old combined dj_workspace window's docked/visible settings to
     * the per-deck keys that have none configured yet.
     */
    public static void migrateLegacyLayout() {
        WindowLayoutConfig cfg = WindowLayoutConfig.get();
        String oldDocked = cfg.getString(LEGACY_KEY + ".docked", null);
        // Without a legacy docked setting nothing is copied, even if a legacy visible setting
        // exists.
        if (oldDocked == null) return;
        for (String k : new String[] { KEY_A, KEY_B }) {
            // Only keys that are still unset are filled. Existing per-deck settings are kept, so
            // once both are set, calling again changes nothing.
            if (cfg.getString(k + ".docked", null) == null)
                cfg.setString(k + ".docked", oldDocked);
            String oldVis = cfg.getString(LEGACY_KEY + ".visible", null);
            if (oldVis != null && cfg.getString(k + ".visible", null) == null)
                cfg.setString(k + ".visible", oldVis);
        }
    }

    // ── Skin override IDs ─────────────────────────────────────────────────────

    public void registerSkinIds() {
        // The prefix "dj.a" or "dj.b" starts every skin id for this deck, e.g.
        // "dj.a.playlist.plate".
        String p = deck().id() == Deck.Id.A ? "dj.a" : "dj.b";
        DrabeRel.Skin.SkinIds.reg(root, p + ".playlist.plate",
                DrabeRel.Skin.SkinKind.PLATE, DrabeRel.Skin.SkinState.STATIC);
        panel.registerSkinIds(p);
    }
}
