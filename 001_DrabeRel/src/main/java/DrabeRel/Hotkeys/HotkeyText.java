package DrabeRel.Hotkeys;

import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.KeyStroke;

/** Plain-text names for hotkey bindings: modifiers spelled out,
 *  KeyEvent names for the main block, hand-named arrows and media
 *  keys, hex fallback. */
public final class HotkeyText {
    private HotkeyText() {}

    /** "Ctrl + Shift + Page Up". OS-appropriate for the super
     *  modifier (Cmd + on macOS, Win + elsewhere). Empty for null. */
    public static String render(KeyStroke ks) {
        if (ks == null) return "";
        int mods = ks.getModifiers();
        StringBuilder sb = new StringBuilder();
        // Modifiers are appended in a fixed order (super, Ctrl, Shift, Alt, AltGr) whatever order
        // they were pressed in, so equal strokes always render the same text.
        if ((mods & KeyEvent.META_DOWN_MASK) != 0) sb.append(isMac() ? "Cmd + " : "Win + ");
        if ((mods & KeyEvent.CTRL_DOWN_MASK) != 0) sb.append("Ctrl + ");
        if ((mods & KeyEvent.SHIFT_DOWN_MASK) != 0) sb.append("Shift + ");
        if ((mods & KeyEvent.ALT_DOWN_MASK) != 0) sb.append(isMac() ? "Option + " : "Alt + ");
        if ((mods & KeyEvent.ALT_GRAPH_DOWN_MASK) != 0) sb.append("AltGr + ");
        // A stroke with no modifiers renders as the key name alone, e.g. "F5".
        sb.append(keyName(ks.getKeyCode()));
        return sb.toString();
    }

    /** Key name for a bare key code: arrows get arrow glyphs, media
     *  keys get hand names, other unnameable codes get hex so they
     *  never render blank. */
    static String keyName(int code) {
        return switch (code) {
            case KeyEvent.VK_UP -> "↑";
            case KeyEvent.VK_DOWN -> "↓";
            case KeyEvent.VK_LEFT -> "←";
            case KeyEvent.VK_RIGHT -> "→";
            default -> {
                String t = KeyEvent.getKeyText(code);
                // Codes Java can't name come back as "Unknown keyCode: 0x..."; those fall through
                // to the media table, then to hex, e.g. 0xE9 renders as "0xE9".
                if (t == null || t.isEmpty() || t.startsWith("Unknown")) {
                    String media = mediaName(code);
                    // %02X pads to at least two hex digits, so code 7 renders as "0x07".
                    yield media != null ? media : String.format("0x%02X", code);
                }
                yield t;
            }
        };
    }

    /** Hand names for the Windows browser/volume/media/launch virtual-key
     *  codes (0xA6..0xB7), which KeyEvent has no names for; null when the
     *  code isn't one. */
    static String mediaName(int code) {
        return switch (code) {
            case 166 -> "Browser Back";
            case 167 -> "Browser Forward";
            case 168 -> "Browser Refresh";
            case 169 -> "Browser Stop";
            case 170 -> "Browser Search";
            case 171 -> "Browser Favorites";
            case 172 -> "Browser Home";
            case 173 -> "Volume Mute";
            case 174 -> "Volume Down";
            case 175 -> "Volume Up";
            case 176 -> "Next Track";
            case 177 -> "Previous Track";
            case 178 -> "Media Stop";
            case 179 -> "Play/Pause";
            case 180 -> "Mail";
            case 181 -> "Media Select";
            case 182 -> "Launch App 1";
            case 183 -> "Launch App 2";
            default -> null;
        };
    }

    private static boolean isMac() {
        // The empty default keeps a missing property from throwing; Locale.ROOT keeps lower-casing
        // independent of the user's locale.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.startsWith("mac") || os.startsWith("darwin");
    }
}
