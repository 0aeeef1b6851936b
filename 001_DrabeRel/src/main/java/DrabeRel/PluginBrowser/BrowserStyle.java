/*
 * Holds the Plugin Browser's colours as final fields of one shared instance, SITE, which callers
 * read them through.
 */
package DrabeRel.PluginBrowser;

import java.awt.Color;

/**
 * Palette for the Plugin Browser UI.
 */
final class BrowserStyle {
    /** The one palette this page uses. */
    static final BrowserStyle SITE = new BrowserStyle();

    // ── Surfaces ───────────────────────────────────────────────────────────
    final Color panelBg      = new Color(0x0d, 0x0d, 0x1a);
    /**
     * Each channel sits three steps below panelBg (0x0d to 0x0a), giving a slightly darker
     * surface.
     */
    final Color panelBgDark  = new Color(0x0a, 0x0a, 0x18);
    final Color panelBorder  = new Color(0x1a, 0x1a, 0x3a);
    /**
     * Same RGB as panelBorder and buttonBg, yet kept as a separate field so each can be changed
     * alone.
     */
    final Color rowBorder    = new Color(0x1a, 0x1a, 0x3a);
    final Color ptcValueBg   = new Color(0x12, 0x12, 0x2a);
    final Color buttonBg     = new Color(0x1a, 0x1a, 0x3a);
    final Color buttonBgTop  = new Color(0x12, 0x12, 0x2a);

    // ── Accent ─────────────────────────────────────────────────────────────
    final Color accentMid    = new Color(0x2a, 0x5a, 0x9f);
    /**
     * Lighter than accentMid in every channel: 0x2a to 0x3a, 0x5a to 0x6a, 0x9f to 0xbf.
     */
    final Color accentLeft   = new Color(0x3a, 0x6a, 0xbf);

    // ── Links ──────────────────────────────────────────────────────────────
    final Color link         = new Color(0x7f, 0xc7, 0xff);

    // ── Type ───────────────────────────────────────────────────────────────
    final Color textActive   = new Color(0xe8, 0xec, 0xf0);
    /**
     * Text brightness steps down from textActive through textPrimary to textDim.
     */
    final Color textPrimary  = new Color(0xc8, 0xcd, 0xd3);
    final Color textDim      = new Color(0x88, 0x99, 0xaa);

    // ── VU colours ─────────────────────────────────────────────────────────
    final Color vuRed        = new Color(0x9f, 0x2a, 0x3a);
    final Color vuYellow     = new Color(0xe0, 0xb0, 0x40);

    /**
     * Private, so SITE stays the only instance.
     */
    private BrowserStyle() { }
}
