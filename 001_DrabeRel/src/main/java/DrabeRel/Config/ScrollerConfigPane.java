/*
 * Provides a Swing panel that edits the look and behaviour of the scrolling "Up Next" strip on the
 * CDG display, and holds every setting in public static fields that other code reads directly. The
 * constructor builds the sections, loads the properties file into the statics, and copies them
 * into the widgets while the loading flag mutes listeners; only then are the listeners attached.
 * After that, a widget change copies all widgets back into the statics, rewrites the whole file,
 * and pushes the result to the live scroller, to the CDG layout, or to both. Gradient presets come
 * from built-ins plus .ggr files in a gradients folder; they are cached in a static list and
 * stored in the settings as a spec string that is resolved by name. Static helpers turn 1..10
 * slider steps into pixel sizes relative to the CDG height.
 */
package DrabeRel.Config;

import DrabeRel.Main;
import DrabeRel.Utils.ColorAnimator;
import DrabeRel.Utils.GradientStops;
import DrabeRel.Utils.ScrollPosition;
import DrabeRel.Utils.ScrollStyle;
import DrabeRel.Utils.ScrollText;
import DrabeRel.Utils.SkinnedOptionPane;
import DrabeRel.Utils.TextFill;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Editor for the CDG "Up Next" scroller.
 *
 * <p>All scroller settings are STATIC fields persisted to
 * {@code data/config/gui/ScrollerConfig.properties}. Changes apply LIVE to the
 * running {@code ScrollText} (found via {@code Main.mpg.CDGDisplay1}) so the user
 * sees results immediately, and are saved on every change.</p>
 */
public class ScrollerConfigPane extends JPanel {

    // =====================================================================
    // STATIC SETTINGS
    // =====================================================================
    public static ScrollStyle STYLE = ScrollStyle.HORIZONTAL;
    /**
     * Loaded without clamping, so a hand-edited file can hold a value outside 1..10 until it
     * passes through the slider.
     */
    public static int ANIMATION_SPEED = 5;            // 1..10
    public static Color TEXT_COLOR = Color.ORANGE;
    public static Color BACKGROUND_COLOR = Color.BLACK;
    public static ScrollPosition SCROLL_POSITION = ScrollPosition.TOP;
    /**
     * Raw pixel size from the spinner; effectiveFontSize replaces it with the derived size while
     * proportional scaling is on.
     */
    public static int FONT_SIZE = 140;
    /** Colour ANIMATION mode (animated fill only); STATIC = the chosen solid colour. */
    public static ColorAnimator.Mode COLOR_MODE = ColorAnimator.Mode.STATIC;
    /** Nature of the glyph fill (independent of COLOR_MODE animation). */
    public static TextFill TEXT_FILL = TextFill.SOLID;
    /** Active built-in/imported gradient preset, persisted as a spec string. */
    public static String GRADIENT_SPEC = GradientStops.defaultPreset().toSpec();
    /**
     * Only editable in the UI when COLOR_MODE is GRADIENT_SCROLL and TEXT_FILL is ANIMATED; it is
     * still saved and pushed to the scroller otherwise.
     */
    public static Color GRADIENT_END_COLOR = Color.WHITE; // GRADIENT_SCROLL end colour
    /**
     * When false, STROKE_COLOR and STROKE_STEP are kept and saved, but their controls are
     * disabled.
     */
    public static boolean STROKE_ENABLED = false;     // outline glyphs
    public static Color STROKE_COLOR = Color.BLACK;
    /**
     * Clamped to 1..10 by clampStep on both load and save; strokeWidth turns it into pixels for a
     * given glyph size.
     */
    public static int STROKE_STEP = 4;                // outline thickness 1..10 (stepped)
    public static boolean OVERLAY_MODE = true;
    public static boolean SHOW_QR_CODE = true;
    /**
     * Normalised on load and save: any value other than exactly "RIGHT" becomes "LEFT".
     */
    public static String QR_POSITION = "LEFT";       // LEFT | RIGHT
    public static Color QR_FG_COLOR = Color.WHITE;
    public static Color QR_BG_COLOR = Color.BLACK;
    /**
     * Stored as "" both when the combo shows the default-font entry and when the user clears the
     * editable field.
     */
    public static String FONT_FAMILY = "";            // "" = default font (no override)
    public static boolean SHOW_SINGER_NAME = true;
    public static boolean SHOW_SONG_TITLE = true;
    public static boolean SHOW_WAIT_TIME = false;
    /**
     * Joins the fields of one entry; an empty text field is saved as an empty string, because
     * nullSafe only replaces null.
     */
    public static String SEPARATOR = " - ";
    public static String ENTRY_SEPARATOR = " ....... ";   // gap/joiner between entries in the strip
    /**
     * The spinner bounds this to 1..100 in the UI, but the loaded value is not clamped before it
     * reaches the spinner.
     */
    public static int ENTRIES_TO_SHOW = 3;
    /**
     * When true, the entries spinner is disabled, both on load and when the checkbox is toggled.
     */
    public static boolean SHOW_ALL_ENTRIES = false;
    public static int TIMER_FONT_SIZE = 36;
    public static Color TIMER_COLOR = Color.RED;
    /**
     * Normalised to "CENTER" unless the value is exactly "LEFT" or "RIGHT".
     */
    public static String TIMER_POSITION = "CENTER";
    public static ScrollPosition TIMER_VERTICAL_POSITION = ScrollPosition.BOTTOM;
    public static boolean TIMER_USE_COUNTDOWN_COLORS = true;
    /**
     * MESSAGE_1..MESSAGE_5 mirror tf_messages[0..4] in order, so a sixth message would need a
     * field, a widget, and lines in save, load and applyStaticsToUI.
     */
    public static String MESSAGE_1 = "";
    public static String MESSAGE_2 = "";
    public static String MESSAGE_3 = "";
    public static String MESSAGE_4 = "";
    public static String MESSAGE_5 = "";
    /** True when no ScrollerConfig file existed at load, or it could not be read. */
    public static boolean wasEmpty = false;

    // ---- Proportional sizing (1..10, HIGH step = big) ------------------
    public static boolean SCROLLER_PROPORTIONAL = true;
    /**
     * Higher steps give a larger strip: see proportionalDenominator, where step 1 divides the CDG
     * height by 10 and step 10 divides it by 6.
     */
    public static int SCROLLER_PROP_STEP = 5;
    /**
     * Loaded with a default of false, while SCROLLER_PROPORTIONAL defaults to true.
     */
    public static boolean TIMER_PROPORTIONAL = false;
    public static int TIMER_PROP_STEP = 5;

    // ---- QR float mode -------------------------------------------------
    public static boolean QR_FLOAT = true;
    /**
     * Validated on load against the four corner names and reset to "BOTTOM_RIGHT" if it matches
     * none.
     */
    public static String QR_FLOAT_POSITION = "BOTTOM_RIGHT"; // TOP_LEFT | TOP_RIGHT | BOTTOM_LEFT | BOTTOM_RIGHT
    /**
     * Passed to qrFloatSize: step 1 gives 1/12 of the CDG height and step 10 gives 1/3.
     */
    public static int QR_FLOAT_STEP = 5;                      // 1..10, HIGH step = big

    /**
     * Resolves the fill kind for configs that may lack TEXT_FILL. A non-blank saved value always
     * wins through TextFill.parse; otherwise a non-STATIC colour mode means the old file used
     * animation. Example: TEXT_FILL absent and COLOR_MODE GRADIENT_SCROLL gives ANIMATED, while
     * absent and STATIC, or absent and null, gives SOLID.
     */
    public static TextFill migrateTextFill(String savedTextFill, ColorAnimator.Mode savedColorMode) {
        if (savedTextFill != null && !savedTextFill.trim().isEmpty()) return TextFill.parse(savedTextFill);
        return (savedColorMode != null && savedColorMode != ColorAnimator.Mode.STATIC)
                ? TextFill.ANIMATED : TextFill.SOLID;
    }

    // ---- Gradient palettes (GIMP .ggr) ---------------------------------
    public static File gradientDir() { return Main.appFile("data/config/gradients"); }

    /**
     * Shared cache of the parsed .ggr presets, null until the first call. It is volatile so a list
     * published by one thread is seen whole by another; the list itself is unmodifiable.
     */
    private static volatile List<GradientStops> importedGradients;

    /**
     * Returns the cached list unless reload is true or nothing is cached yet. A rescan parses each
     * .ggr file, renames clashes, and replaces the cache with the new list even when it is empty.
     * A file that fails to parse is logged and skipped, so one bad file never hides the others.
     */
    public static List<GradientStops> importedGradients(boolean reload) {
        List<GradientStops> cached = importedGradients;
        if (cached != null && !reload) return cached;
        List<GradientStops> out = new ArrayList<>();
        File[] files = null;
        // The filter is case-insensitive on the extension; a missing folder makes listFiles return
        // null, and any thrown error is swallowed, leaving files null.
        try { files = gradientDir().listFiles((dir, fileName) -> fileName.toLowerCase().endsWith(".ggr")); }
        catch (Throwable ignore) { /* dir may not exist yet */ }
        if (files != null) {
            // Sorting by path makes the order stable, and with it which of two same-named files
            // keeps the plain name and which gets the suffix.
            Arrays.sort(files);
            Set<String> taken = new HashSet<>();
            // Built-in names are reserved up front, so an imported file can never shadow a
            // built-in preset when a spec is resolved by name.
            for (GradientStops b : GradientStops.builtins()) taken.add(b.name());
            for (File f : files) {
                try {
                    GradientStops g = GradientStops.fromGgr(f);
                    String name = g.name();
                    while (taken.contains(name)) name = name + " (imported)";
                    // Appends " (imported)" until the name is free. Example: a built-in "X" and
                    // two files both named "X" become "X (imported)" and "X (imported)
                    // (imported)". Only a renamed preset is rebuilt, with its stops left
                    // unchanged.
                    if (!name.equals(g.name())) g = new GradientStops(name, g.fractions(), g.colors());
                    taken.add(name);
                    out.add(g);
                } catch (Exception e) {
                    System.out.println("[ScrollerConfig] skipping gradient " + f.getName() + ": " + e.getMessage());
                }
            }
        }
        // The unmodifiable wrapper is stored before it is returned, so every caller shares one
        // read-only snapshot.
        importedGradients = Collections.unmodifiableList(out);
        return importedGradients;
    }

    /**
     * Maps a stored spec back to a preset by name only: built-ins are checked first, then the
     * cached imports, without a rescan. An unparsable spec or an unknown name falls back to the
     * default preset, so this never returns null unless GradientStops.defaultPreset does.
     */
    public static GradientStops resolveGradient(String spec) {
        GradientStops parsed = GradientStops.parseSpec(spec);
        if (parsed == null) return GradientStops.defaultPreset();
        // The parsed spec is used only for its name; the matching live preset is returned instead
        // of the parsed stops.
        for (GradientStops b : GradientStops.builtins()) if (b.name().equals(parsed.name())) return b;
        for (GradientStops g : importedGradients(false)) if (g.name().equals(parsed.name())) return g;
        return GradientStops.defaultPreset();
    }

    /**
     * Reads the static GRADIENT_SPEC on each call, so it follows the latest save without any extra
     * state.
     */
    public static GradientStops activeGradient() { return resolveGradient(GRADIENT_SPEC); }

    /** Stepped stroke width (1..10) -> pixels for a given glyph size. Uses ScrollText.strokeWidth. */
    public static float strokeWidth(float fontSize, int step) { return ScrollText.strokeWidth(fontSize, step); }

    // ---- Effective sizes: the proportionally derived value when set, else the raw one ----
    public static int PROP_DERIVED_FONT_SIZE = 0;
    /**
     * Set elsewhere when a proportional size is computed; 0 means "not derived yet", and the
     * effective-size methods then fall back to the raw setting.
     */
    public static int PROP_DERIVED_TIMER_FONT_SIZE = 0;

    /**
     * Example: proportional on with PROP_DERIVED_FONT_SIZE 0 (CDG not laid out yet) still returns
     * FONT_SIZE, for instance 140.
     */
    public static int effectiveFontSize() {
        return (SCROLLER_PROPORTIONAL && PROP_DERIVED_FONT_SIZE > 0) ? PROP_DERIVED_FONT_SIZE : FONT_SIZE;
    }
    /**
     * Same rule as effectiveFontSize, but for the countdown timer's raw and derived sizes.
     */
    public static int effectiveTimerFontSize() {
        return (TIMER_PROPORTIONAL && PROP_DERIVED_TIMER_FONT_SIZE > 0) ? PROP_DERIVED_TIMER_FONT_SIZE : TIMER_FONT_SIZE;
    }

    /** Stepped heights: step 1 -> 1/10, step 10 -> 1/6, linear in between. */
    public static double proportionalDenominator(int step) {
        // Steps outside 1..10 are clamped first, so step 0 acts as 1 and step 15 acts as 10.
        int s = Math.max(1, Math.min(10, step));
        // Linear from 10 down to 6 over nine intervals. Example: step 5 gives 10 - 4*4/9, about
        // 8.22, and step 10 gives exactly 6.
        return 10.0 - ((s - 1) * (10.0 - 6.0) / 9.0);
    }
    /**
     * Divides the CDG height by the stepped denominator and rounds. Example: height 480 at step 5
     * gives round(480 / 8.22) = 58.
     */
    public static int proportionalHeight(int cdgHeight, int step) {
        // A CDG height that is zero or negative, for instance before the window has a size, yields
        // the 30-pixel floor.
        if (cdgHeight <= 0) return 30;
        // The 30-pixel floor also covers small windows: height 200 at step 1 gives 20, which is
        // raised to 30.
        return Math.max(30, (int) Math.round(cdgHeight / proportionalDenominator(step)));
    }

    /** Float-mode QR square side: a step-controlled fraction of the CDG height, step 1 -> 1/12, step 10 -> 1/3. */
    public static int qrFloatSize(int cdgHeight, int step) {
        // As in proportionalHeight, an unsized CDG gives 30 here, which is above this method's own
        // 24-pixel floor.
        if (cdgHeight <= 0) return 30;
        int s = Math.max(1, Math.min(10, step));
        // The denominator falls linearly from 12 to 3; step 5 gives 12 - 4*9/9 = 8.
        double denom = 12.0 - ((s - 1) * (12.0 - 3.0) / 9.0);
        // Example: height 480 gives 40 at step 1, 60 at step 5 and 160 at step 10; height 200 at
        // step 1 gives 17, which is raised to 24.
        return Math.max(24, (int) Math.round(cdgHeight / denom));
    }

    // =====================================================================
    // UI
    // =====================================================================
    private static final Color BG = Color.WHITE;
    /**
     * FG, like BG, is applied explicitly to each control instead of coming from the look and feel.
     */
    private static final Color FG = Color.BLACK;
    private static final Color FG_HDR = new Color(0, 58, 122);
    private static final Color ACCENT = new Color(0, 95, 179);

    /**
     * Widgets declared without an initialiser here are created in the constructor before buildUI,
     * which places them.
     */
    private final JComboBox<ScrollStyle> cb_style;
    private final JSlider sl_speed;
    private final JButton btn_textColor, btn_bgColor, btn_gradientEnd;
    private final JLabel lbl_textSwatch = new JLabel(), lbl_bgSwatch = new JLabel(), lbl_gradientEndSwatch = new JLabel();
    /**
     * Kept as a field so updateGradientEndVisibility can hide the row's title along with its
     * swatch and button.
     */
    private final JLabel lbl_gradientEndTitle;
    private final javax.swing.JCheckBox cb_stroke = new javax.swing.JCheckBox("Outline Text");
    private final JButton btn_strokeColor = new JButton("Choose...");
    private final JLabel lbl_strokeSwatch = new JLabel();
    /**
     * Initialised at 4, matching the STROKE_STEP default; the value loaded from the file replaces
     * it in applyStaticsToUI.
     */
    private final javax.swing.JSlider sl_strokeStep = new javax.swing.JSlider(1, 10, 4);
    private final javax.swing.JSpinner sp_fontSize;
    private final JComboBox<ColorAnimator.Mode> cb_colorMode;
    private final JComboBox<TextFill> cb_textFill = new JComboBox<>(TextFill.values());
    /**
     * Typed as Object because it holds GradientStops entries plus the divider and import sentinel
     * strings; code must check instanceof before casting a selection.
     */
    private final JComboBox<Object> cb_gradient = new JComboBox<>(); // GradientStops + sentinels
    private final GradientPreview gradientPreview = new GradientPreview();
    private final javax.swing.JCheckBox cb_overlay = new javax.swing.JCheckBox("Transparent Overlay");
    private final javax.swing.JCheckBox cb_showQr = new javax.swing.JCheckBox("Show QR Code");
    private final JComboBox<String> cb_qrPosition = new JComboBox<>(new String[]{"LEFT", "RIGHT"});
    private final JButton btn_qrFgColor, btn_qrBgColor;
    private final JLabel lbl_qrFgSwatch = new JLabel(), lbl_qrBgSwatch = new JLabel();
    private final JComboBox<String> cb_fontFamily;
    private final JComboBox<ScrollPosition> cb_position;
    private final javax.swing.JCheckBox cb_showSinger = new javax.swing.JCheckBox("Show Singer Name");
    private final javax.swing.JCheckBox cb_showSong = new javax.swing.JCheckBox("Show Song Title");
    private final javax.swing.JCheckBox cb_showWait = new javax.swing.JCheckBox("Show Wait Time");
    private final JTextField tf_separator = new JTextField(8);
    private final JTextField tf_entrySeparator = new JTextField(12);
    private final javax.swing.JSpinner sp_entries = new javax.swing.JSpinner(
            new javax.swing.SpinnerNumberModel(3, 1, 100, 1));
    private final javax.swing.JCheckBox cb_showAll = new javax.swing.JCheckBox("Show all upcoming");
    private final javax.swing.JSpinner sp_timerFont = new javax.swing.JSpinner(
            new javax.swing.SpinnerNumberModel(36, 12, 200, 2));
    private final JComboBox<String> cb_timerPos = new JComboBox<>(new String[]{"LEFT", "CENTER", "RIGHT"});
    private final JComboBox<ScrollPosition> cb_timerVertPos;
    private final JButton btn_timerColor;
    private final JLabel lbl_timerSwatch = new JLabel();
    private final javax.swing.JCheckBox cb_timerCountdownColors = new javax.swing.JCheckBox("Use countdown colors (green → yellow → red)");
    /**
     * Indices 0..4 pair with btn_messageSend and with MESSAGE_1..MESSAGE_5.
     */
    private final JTextField[] tf_messages = new JTextField[5];
    private final JButton[] btn_messageSend = new JButton[5];

    // ---- proportional ----
    private final javax.swing.JCheckBox cb_scrollerProp = new javax.swing.JCheckBox("Use proportional scaling (scales with CDG window)");
    private final javax.swing.JSlider sl_scrollerProp = new javax.swing.JSlider(1, 10, 5);
    private final javax.swing.JCheckBox cb_timerProp = new javax.swing.JCheckBox("Use proportional scaling (scales with CDG window)");
    private final javax.swing.JSlider sl_timerProp = new javax.swing.JSlider(1, 10, 5);

    // ---- QR float ----
    private final javax.swing.JCheckBox cb_qrFloat = new javax.swing.JCheckBox("Float QR over CDG (independent of scroller)");
    private final JComboBox<String> cb_qrFloatPos = new JComboBox<>(new String[]{"TOP_LEFT", "TOP_RIGHT", "BOTTOM_LEFT", "BOTTOM_RIGHT"});
    private final javax.swing.JSlider sl_qrFloatStep = new javax.swing.JSlider(1, 10, 5);

    /** Suppresses save/apply re-entrancy while populating widgets from loaded prefs. */
    private boolean loading = false;

    /**
     * Sentinel item always added last to the gradient combo; choosing it opens the import dialog
     * instead of selecting a preset.
     */
    private static final String GRADIENT_IMPORT = "Import .ggr...";
    /**
     * Non-selectable separator inserted only when at least one imported preset exists; choosing it
     * snaps the combo back to the active gradient.
     */
    private static final String GRADIENT_DIVIDER = "-- Imported --";

    /**
     * The order below matters. Widgets must exist before buildUI places them. Preferences load
     * before listeners are wired, so filling the widgets cannot trigger saves. The theme runs last
     * so it can style the editor components and renderers of widgets that are already configured.
     */
    public ScrollerConfigPane() {
        // One grow-and-fill column with wrap puts each section panel on its own full-width row.
        setLayout(new MigLayout("insets 12, fillx, wrap", "[grow,fill]", ""));
        setBackground(BG);
        setForeground(FG);
        cb_style = new JComboBox<>(ScrollStyle.values());
        sl_speed = new JSlider(1, 10, 5);
        cb_position = new JComboBox<>(ScrollPosition.values());
        cb_colorMode = new JComboBox<>(ColorAnimator.Mode.values());
        sp_fontSize = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(140, 12, 200, 2));
        btn_textColor = new JButton("Choose...");
        btn_bgColor = new JButton("Choose...");
        btn_gradientEnd = new JButton("Choose...");
        btn_timerColor = new JButton("Choose...");
        btn_qrFgColor = new JButton("Choose...");
        btn_qrBgColor = new JButton("Choose...");
        cb_timerVertPos = new JComboBox<>(ScrollPosition.values());
        // Editable so the user can type any installed family not in the dropdown list.
        String[] sysFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        // One slot more than the system list, so the default-font entry sits at index 0 ahead of
        // every installed family.
        String[] all = new String[sysFonts.length + 1];
        // This label is mapped to FONT_FAMILY "" in savePreferences and back again in
        // applyStaticsToUI; the three strings must match exactly.
        all[0] = "QUP Default (Salade)";
        System.arraycopy(sysFonts, 0, all, 1, sysFonts.length);
        cb_fontFamily = new JComboBox<>(all);
        cb_fontFamily.setEditable(true);
        lbl_gradientEndTitle = label("Gradient End Color:");
        // Exactly five message rows; the loop bounds here, in buildMessagesPanel and in
        // wireListeners all assume the array length 5.
        for (int i = 0; i < 5; i++) { tf_messages[i] = new JTextField(); btn_messageSend[i] = new JButton("Send"); }

        // Builds the sections and adds them to this panel; no values are loaded yet.
        buildUI();
        // Called while no listeners are attached, so widget updates here fire nothing.
        loadPreferences();
        // Attached after loading, so each later change comes from the user or from code that sets
        // loading itself.
        wireListeners();
        // LAST: explicit white/black override so the panel doesn't inherit dark L&F colours.
        applyExplicitLightTheme();
    }

    /** Force an explicit solid white background + black foreground on every control. Runs once at
     *  the end of construction; the dropdown lists are additionally styled per-item via a renderer. */
    private void applyExplicitLightTheme() {
        // Each spinner's inner text field needs styling too, which styleSpinner reaches through
        // its default editor.
        for (javax.swing.JSpinner sp : new javax.swing.JSpinner[]{sp_fontSize, sp_entries, sp_timerFont}) styleSpinner(sp);
        // Every combo also gets the custom renderer, so list items and the selection highlight
        // stay light whatever the look and feel.
        for (JComboBox<?> cb : new JComboBox[]{cb_style, cb_colorMode, cb_textFill, cb_gradient, cb_position,
                cb_qrPosition, cb_timerPos, cb_timerVertPos, cb_fontFamily, cb_qrFloatPos}) styleCombo(cb);
        for (javax.swing.JCheckBox cb : new javax.swing.JCheckBox[]{cb_overlay, cb_showQr, cb_showSinger,
                cb_showSong, cb_showWait, cb_showAll, cb_timerCountdownColors, cb_scrollerProp, cb_timerProp, cb_qrFloat, cb_stroke}) {
            cb.setBackground(BG); cb.setForeground(FG);
        }
        // The three proportional and size sliders snap to whole steps and show the same end
        // labels, "1/10" and "1/6".
        for (javax.swing.JSlider s : new javax.swing.JSlider[]{sl_scrollerProp, sl_timerProp, sl_qrFloatStep}) {
            s.setBackground(BG); s.setForeground(FG);
            s.setMajorTickSpacing(1); s.setPaintTicks(true); s.setSnapToTicks(true);
            java.util.Hashtable<Integer, javax.swing.JComponent> labels = new java.util.Hashtable<>();
            labels.put(1, new JLabel("1/10")); labels.put(10, new JLabel("1/6"));
            s.setLabelTable(labels); s.setPaintLabels(true);
        }
        // The stroke slider gets the same tick and snap setup but its own labels, Thin and Thick.
        sl_strokeStep.setBackground(BG); sl_strokeStep.setForeground(FG);
        sl_strokeStep.setMajorTickSpacing(1); sl_strokeStep.setPaintTicks(true); sl_strokeStep.setSnapToTicks(true);
        java.util.Hashtable<Integer, javax.swing.JComponent> strokeLabels = new java.util.Hashtable<>();
        strokeLabels.put(1, new JLabel("Thin")); strokeLabels.put(10, new JLabel("Thick"));
        sl_strokeStep.setLabelTable(strokeLabels); sl_strokeStep.setPaintLabels(true);
        // Text fields are styled again here, even though the build methods styled the separators
        // already, so all fields end with the same colours.
        for (JTextField tf : tf_messages) styleField(tf);
        styleField(tf_separator);
        styleField(tf_entrySeparator);
    }

    private void styleSpinner(javax.swing.JSpinner sp) {
        sp.setBackground(Color.WHITE); sp.setForeground(Color.BLACK);
        // Only a DefaultEditor exposes the formatted text field; a custom editor keeps only the
        // outer spinner colours.
        javax.swing.JComponent editor = sp.getEditor();
        if (editor instanceof javax.swing.JSpinner.DefaultEditor) {
            javax.swing.JFormattedTextField ftf = ((javax.swing.JSpinner.DefaultEditor) editor).getTextField();
            ftf.setBackground(Color.WHITE); ftf.setForeground(Color.BLACK); ftf.setCaretColor(Color.BLACK);
        }
    }

    private void styleCombo(JComboBox<?> cb) {
        cb.setBackground(Color.WHITE); cb.setForeground(Color.BLACK);
        // Only editable combos, here the font family, have a text editor component that needs its
        // own colours and caret.
        if (cb.isEditable() && cb.getEditor() != null) {
            java.awt.Component ed = cb.getEditor().getEditorComponent();
            if (ed instanceof JTextField) { ed.setBackground(Color.WHITE); ed.setForeground(Color.BLACK); ((JTextField) ed).setCaretColor(Color.BLACK); }
        }
        // Replaces the renderer of each styled combo. It draws white rows with black text, or a
        // blue highlight with white text when selected.
        cb.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                java.awt.Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Only the colour-mode combo ever holds this enum value; it is shown under a
                // friendlier label while the stored name stays unchanged.
                if (value == ColorAnimator.Mode.GRADIENT_SCROLL) setText("Two-Color Sweep");
                if (isSelected) { c.setBackground(new Color(0, 94, 184)); c.setForeground(Color.WHITE); }
                else { c.setBackground(Color.WHITE); c.setForeground(Color.BLACK); }
                return c;
            }
        });
    }

    private void buildUI() {
        JLabel title = new JLabel("Up Next Scroller");
        title.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        title.setForeground(FG_HDR);
        // MigLayout's wrap puts the title, the description and each section on a separate row.
        add(title, "gapbottom 4");

        JLabel desc = new JLabel("<html><div style='color:#555555;font-size:11px'>Choose how the upcoming-singers scroller looks and behaves on the CDG window. All changes apply immediately and are saved automatically.</div></html>");
        add(desc, "gapbottom 8");

        // Sections are added top to bottom in the order they appear on screen.
        add(buildStylePanel(), "growx");
        add(buildAppearancePanel(), "growx");
        add(buildColorPanel(), "growx");
        add(buildOutlinePanel(), "growx");
        add(buildPositionPanel(), "growx");
        add(buildQrPanel(), "growx");
        add(buildContentPanel(), "growx");
        add(buildEntriesPanel(), "growx");
        add(buildTimerPanel(), "growx");
        add(buildMessagesPanel(), "growx");
    }

    private JPanel buildStylePanel() {
        JPanel p = section("Scroll Style");
        // A fixed 140-pixel label column keeps the labels of every section aligned.
        p.setLayout(new MigLayout("insets 8, fillx, wrap 2", "[140!][grow,fill]", "[]6[]"));
        p.add(label("Scroll Style:")); p.add(cb_style, "growx");
        p.add(label("Animation Speed:"));
        sl_speed.setMajorTickSpacing(1); sl_speed.setPaintTicks(true); sl_speed.setSnapToTicks(true);
        sl_speed.setBackground(BG); sl_speed.setForeground(FG);
        p.add(sl_speed, "growx");
        return p;
    }

    private JPanel buildAppearancePanel() {
        JPanel p = section("Appearance");
        // Row constraints list seven rows with 6-pixel gaps; extra constraints for unused rows are
        // harmless.
        p.setLayout(new MigLayout("insets 8, fillx, wrap 2", "[140!][grow,fill]", "[]6[]6[]6[]6[]6[]6[]"));
        p.add(label("Font:")); p.add(cb_fontFamily, "growx");
        // Disabled by applyStaticsToUI and the proportional checkbox while proportional scaling is
        // on.
        p.add(label("Font Size:")); p.add(sp_fontSize, "w 80!");
        cb_overlay.setBackground(BG); cb_overlay.setForeground(FG); cb_overlay.setOpaque(true);
        p.add(cb_overlay, "spanx 2");
        cb_scrollerProp.setBackground(BG); cb_scrollerProp.setForeground(FG); cb_scrollerProp.setOpaque(true);
        p.add(cb_scrollerProp, "spanx 2");
        p.add(label("Scale:")); p.add(sl_scrollerProp, "growx");
        return p;
    }

    private JPanel buildColorPanel() {
        // Fill kind decides which of Animation / Gradient is usable; Text Color is disabled for a
        // Gradient fill.
        JPanel p = section("Colors");
        // The middle 24-pixel column holds colour swatches; rows without a swatch fill it with an
        // empty label so the grid stays aligned.
        p.setLayout(new MigLayout("insets 8, fillx, wrap 3", "[140!][24!][grow,fill]", "[]6[]6[]"));
        p.add(label("Fill:")); p.add(new JLabel(""), "w 24!"); p.add(cb_textFill, "w 160!");
        p.add(label("Gradient:")); p.add(new JLabel(""), "w 24!"); p.add(cb_gradient, "growx");
        // Two empty cells push the preview under the gradient combo in the third column.
        p.add(new JLabel("")); p.add(new JLabel(""), "w 24!"); p.add(gradientPreview, "growx, h 24!");
        p.add(label("Animation (Animated fill):")); p.add(new JLabel(""), "w 24!"); p.add(cb_colorMode, "growx");
        // Swatches are opaque so setBackground shows the chosen colour.
        for (JLabel sw : new JLabel[]{lbl_textSwatch, lbl_bgSwatch, lbl_gradientEndSwatch}) {
            sw.setOpaque(true); sw.setPreferredSize(new Dimension(20, 20));
            sw.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        }
        p.add(label("Text Color:")); p.add(lbl_textSwatch, "w 24!, h 20!"); p.add(btn_textColor, "growx");
        p.add(label("Background Color:")); p.add(lbl_bgSwatch, "w 24!, h 20!"); p.add(btn_bgColor, "growx");
        // This row is shown only for an animated two-colour sweep; see
        // updateGradientEndVisibility.
        p.add(lbl_gradientEndTitle); p.add(lbl_gradientEndSwatch, "w 24!, h 20!"); p.add(btn_gradientEnd, "growx");
        return p;
    }

    private JPanel buildOutlinePanel() {
        // Outline (stroke) around the scrolling glyphs.
        JPanel p = section("Outline");
        p.setLayout(new MigLayout("insets 8, fillx, wrap 3", "[140!][24!][grow,fill]", "[]6[]6[]"));
        // Opaque so its white background paints, matching the other checkboxes.
        cb_stroke.setOpaque(true);
        p.add(cb_stroke, "spanx 3");
        lbl_strokeSwatch.setOpaque(true); lbl_strokeSwatch.setPreferredSize(new Dimension(20, 20));
        lbl_strokeSwatch.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        p.add(label("Outline Color:")); p.add(lbl_strokeSwatch, "w 24!, h 20!"); p.add(btn_strokeColor, "growx");
        // An empty swatch cell keeps the slider in the third column, in line with the colour
        // button above it.
        p.add(label("Thickness:")); p.add(new JLabel(""), "w 24!");
        p.add(sl_strokeStep, "growx");
        return p;
    }

    private JPanel buildPositionPanel() {
        JPanel p = section("Position");
        p.setLayout(new MigLayout("insets 8, fillx, wrap 2", "[140!][grow,fill]"));
        p.add(label("Scroll Position:")); p.add(cb_position, "growx");
        return p;
    }

    private JPanel buildQrPanel() {
        JPanel p = section("Cloud QR Code");
        // Holds both the docked QR settings and the floating mode, which disables the docked
        // position combo when on.
        p.setLayout(new MigLayout("insets 8, fillx, wrap 3", "[140!][24!][grow,fill]", "[]6[]6[]6[]"));
        cb_showQr.setBackground(BG); cb_showQr.setForeground(FG); cb_showQr.setOpaque(true);
        p.add(cb_showQr, "spanx 3");
        p.add(label("QR Position:")); p.add(new JLabel(""), "w 24!"); p.add(cb_qrPosition, "w 120!");
        for (JLabel sw : new JLabel[]{lbl_qrFgSwatch, lbl_qrBgSwatch}) {
            sw.setOpaque(true); sw.setPreferredSize(new Dimension(20, 20));
            sw.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        }
        p.add(label("QR Foreground:")); p.add(lbl_qrFgSwatch, "w 24!, h 20!"); p.add(btn_qrFgColor, "growx");
        p.add(label("QR Background:")); p.add(lbl_qrBgSwatch, "w 24!, h 20!"); p.add(btn_qrBgColor, "growx");

        // When this checkbox is ticked, the corner and size controls below are enabled and the
        // docked position combo is disabled.
        cb_qrFloat.setBackground(BG); cb_qrFloat.setForeground(FG); cb_qrFloat.setOpaque(true);
        p.add(cb_qrFloat, "spanx 3");
        p.add(label("Corner:")); p.add(new JLabel(""), "w 24!"); p.add(cb_qrFloatPos, "w 160!");
        p.add(label("QR Size:")); p.add(new JLabel(""), "w 24!"); p.add(sl_qrFloatStep, "growx");
        return p;
    }

    private JPanel buildContentPanel() {
        JPanel p = section("Display Content");
        // Two columns, with the content checkboxes spanning both.
        p.setLayout(new MigLayout("insets 8, fillx, wrap 2", "[140!][grow,fill]", "[]4[]4[]4[]4[]"));
        p.add(cb_showSinger, "spanx 2");
        p.add(cb_showSong, "spanx 2");
        p.add(cb_showWait, "spanx 2");
        // The separator fields are styled here and again by applyExplicitLightTheme.
        p.add(label("Field Separator:")); styleField(tf_separator); p.add(tf_separator, "w 120!");
        p.add(label("Entry Separator:")); styleField(tf_entrySeparator); p.add(tf_entrySeparator, "w 200!");
        for (javax.swing.JCheckBox cb : new javax.swing.JCheckBox[]{cb_showSinger, cb_showSong, cb_showWait}) {
            cb.setBackground(BG); cb.setForeground(FG); cb.setOpaque(true);
        }
        return p;
    }

    private JPanel buildEntriesPanel() {
        JPanel p = section("Number of Entries");
        p.setLayout(new MigLayout("insets 8, fillx, wrap 2", "[140!][grow,fill]"));
        // The spinner's model limits the count to 1..100 in steps of 1.
        p.add(label("Entries to show:")); p.add(sp_entries, "w 80!");
        cb_showAll.setBackground(BG); cb_showAll.setForeground(FG); cb_showAll.setOpaque(true);
        p.add(cb_showAll, "spanx 2");
        return p;
    }

    private JPanel buildTimerPanel() {
        JPanel p = section("Countdown Timer");
        p.setLayout(new MigLayout("insets 8, fillx, wrap 3", "[140!][24!][grow,fill]", "[]6[]6[]6[]"));
        p.add(label("Timer Font Size:")); p.add(new JLabel(""), "w 24!"); p.add(sp_timerFont, "w 80!");
        p.add(label("Timer Vertical:")); p.add(new JLabel(""), "w 24!"); p.add(cb_timerVertPos, "w 140!");
        p.add(label("Timer Horizontal:")); p.add(new JLabel(""), "w 24!"); p.add(cb_timerPos, "w 140!");
        lbl_timerSwatch.setOpaque(true); lbl_timerSwatch.setPreferredSize(new Dimension(20, 20));
        lbl_timerSwatch.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        p.add(label("Timer Color:")); p.add(lbl_timerSwatch, "w 24!, h 20!"); p.add(btn_timerColor, "growx");
        cb_timerCountdownColors.setBackground(BG); cb_timerCountdownColors.setForeground(FG); cb_timerCountdownColors.setOpaque(true);
        p.add(cb_timerCountdownColors, "spanx 3");
        cb_timerProp.setBackground(BG); cb_timerProp.setForeground(FG); cb_timerProp.setOpaque(true);
        p.add(cb_timerProp, "spanx 3");
        p.add(label("Scale:")); p.add(new JLabel(""), "w 24!"); p.add(sl_timerProp, "growx");
        return p;
    }

    private JPanel buildMessagesPanel() {
        JPanel p = section("Custom Messages");
        // A growing text column and a fixed 80-pixel button column give one message and its Send
        // button per row.
        p.setLayout(new MigLayout("insets 8, fillx, wrap 2", "[grow,fill][80!]", ""));
        for (int i = 0; i < 5; i++) {
            styleField(tf_messages[i]);
            p.add(tf_messages[i], "growx");
            p.add(btn_messageSend[i], "w 80!");
        }
        return p;
    }

    // =====================================================================
    // WIRING: every control saves + applies live
    // =====================================================================
    private void wireListeners() {
        // Shared handler for widgets that affect only the scroller itself. The loading guard skips
        // programmatic updates made by applyStaticsToUI and the gradient reloads.
        java.awt.event.ActionListener saveAndApply = e -> {
            if (loading) return;
            savePreferences();
            applyToScroller();
        };

        cb_style.addActionListener(saveAndApply);

        // A fill change also re-enables the matching controls and re-checks whether the gradient
        // end row should show, since that depends on the fill.
        cb_textFill.addActionListener(e -> {
            if (loading) return;
            savePreferences(); applyToScroller(); updateFillControls(); updateGradientEndVisibility();
        });
        // Outline controls.
        cb_stroke.addActionListener(e -> {
            if (loading) return;
            savePreferences(); applyToScroller(); updateStrokeControls();
        });
        // The colour buttons do not check loading, because only a user click fires them; a
        // cancelled chooser returns null and changes nothing.
        btn_strokeColor.addActionListener(e -> {
            Color c = SkinnedOptionPane.showColorChooser(this, "Outline Color", STROKE_COLOR);
            if (c != null) { STROKE_COLOR = c; lbl_strokeSwatch.setBackground(c); savePreferences(); applyToScroller(); }
        });
        sl_strokeStep.addChangeListener(e -> {
            // Skips events while the slider is being dragged, so the file is written once on
            // release rather than at each pixel.
            if (loading || sl_strokeStep.getValueIsAdjusting()) return;
            savePreferences(); applyToScroller();
        });
        // Routes the three kinds of item in the gradient combo: the import sentinel opens a file
        // chooser, the divider string restores the active preset, and a real preset is saved and
        // previewed.
        cb_gradient.addActionListener(e -> {
            if (loading) return;
            Object sel = cb_gradient.getSelectedItem();
            if (GRADIENT_IMPORT.equals(sel)) { importGradient(); return; }
            // selectGradientInCombo sets loading itself, so reselecting here does not re-enter
            // this listener's save path.
            if (!(sel instanceof GradientStops)) { selectGradientInCombo(activeGradient()); return; }
            savePreferences(); applyToScroller(); gradientPreview.setStops((GradientStops) sel);
        });

        // GRADIENT_SCROLL needs the end-colour row, so visibility is recomputed from the statics
        // just saved.
        cb_colorMode.addActionListener(e -> {
            if (loading) return;
            savePreferences(); applyToScroller(); updateGradientEndVisibility();
        });
        // Position changes where the strip sits, so the CDG layout is re-applied as well as the
        // scroller settings.
        cb_position.addActionListener(e -> {
            if (loading) return;
            savePreferences(); applyToScroller(); applyLayoutToCdg();
        });
        // Overlay mode also changes the CDG layout, so this updates both the scroller and the
        // layout.
        cb_overlay.addActionListener(e -> {
            if (loading) return;
            savePreferences(); applyToScroller(); applyLayoutToCdg();
        });

        cb_showQr.addActionListener(saveAndApply);
        cb_qrPosition.addActionListener(saveAndApply);
        btn_qrFgColor.addActionListener(e -> {
            Color c = SkinnedOptionPane.showColorChooser(this, "QR Foreground", QR_FG_COLOR);
            if (c != null) { QR_FG_COLOR = c; lbl_qrFgSwatch.setBackground(c); savePreferences(); applyToScroller(); }
        });
        btn_qrBgColor.addActionListener(e -> {
            Color c = SkinnedOptionPane.showColorChooser(this, "QR Background", QR_BG_COLOR);
            if (c != null) { QR_BG_COLOR = c; lbl_qrBgSwatch.setBackground(c); savePreferences(); applyToScroller(); }
        });

        // Fires for picks from the list and for typed names confirmed in the editable field.
        cb_fontFamily.addActionListener(e -> { if (loading) return; savePreferences(); applyToScroller(); });
        sl_speed.addChangeListener(e -> {
            if (loading || sl_speed.getValueIsAdjusting()) return;
            savePreferences(); applyToScroller();
        });
        // Spinners have no adjusting state, so each arrow click saves once.
        sp_fontSize.addChangeListener(e -> {
            if (loading) return;
            savePreferences(); applyToScroller(); applyLayoutToCdg();
        });

        // Content: keep at least one of singer/song/wait enabled.
        cb_showSinger.addActionListener(e -> { ensureAtLeastOneContentChecked(cb_showSinger); saveAndApply.actionPerformed(null); });
        // Each content checkbox passes the singer checkbox as fallback. Example: unticking Song
        // while Singer and Wait are already off ticks Singer again; setSelected fires no
        // ActionEvent, so there is no second save.
        cb_showSong.addActionListener(e -> { ensureAtLeastOneContentChecked(cb_showSinger); saveAndApply.actionPerformed(null); });
        cb_showWait.addActionListener(e -> { ensureAtLeastOneContentChecked(cb_showSinger); saveAndApply.actionPerformed(null); });

        attachFieldSave(tf_separator);
        attachFieldSave(tf_entrySeparator);
        for (JTextField tf : tf_messages) attachFieldSave(tf);

        // The entries spinner updates the scroller only and leaves the CDG layout alone.
        sp_entries.addChangeListener(e -> { if (!loading) { savePreferences(); applyToScroller(); } });
        cb_showAll.addActionListener(e -> {
            // The spinner's enabled state follows the checkbox even while loading;
            // applyStaticsToUI sets it explicitly anyway.
            sp_entries.setEnabled(!cb_showAll.isSelected());
            if (!loading) { savePreferences(); applyToScroller(); }
        });

        // Timer: re-apply the CDG layout.
        sp_timerFont.addChangeListener(e -> { if (loading) return; savePreferences(); applyLayoutToCdg(); });
        // Timer settings are read by the CDG display, so these listeners save and re-apply the
        // layout but skip applyToScroller.
        cb_timerPos.addActionListener(e -> { if (loading) return; savePreferences(); applyLayoutToCdg(); });
        cb_timerVertPos.addActionListener(e -> { if (loading) return; savePreferences(); applyLayoutToCdg(); });
        // The timer colour is stored, then the layout is re-applied; the scroller is not touched.
        btn_timerColor.addActionListener(e -> {
            Color c = SkinnedOptionPane.showColorChooser(this, "Timer Color", TIMER_COLOR);
            if (c != null) { TIMER_COLOR = c; lbl_timerSwatch.setBackground(c); savePreferences(); applyLayoutToCdg(); }
        });
        cb_timerCountdownColors.addActionListener(e -> { if (loading) return; savePreferences(); applyLayoutToCdg(); });

        btn_textColor.addActionListener(e -> {
            Color c = SkinnedOptionPane.showColorChooser(this, "Text Color", TEXT_COLOR);
            if (c != null) { TEXT_COLOR = c; lbl_textSwatch.setBackground(c); savePreferences(); applyToScroller(); }
        });
        btn_bgColor.addActionListener(e -> {
            Color c = SkinnedOptionPane.showColorChooser(this, "Background Color", BACKGROUND_COLOR);
            if (c != null) { BACKGROUND_COLOR = c; lbl_bgSwatch.setBackground(c); savePreferences(); applyToScroller(); }
        });
        btn_gradientEnd.addActionListener(e -> {
            Color c = SkinnedOptionPane.showColorChooser(this, "Gradient End Color", GRADIENT_END_COLOR);
            if (c != null) { GRADIENT_END_COLOR = c; lbl_gradientEndSwatch.setBackground(c); savePreferences(); applyToScroller(); }
        });

        // The index is copied into a final local so each lambda sends its own row's message.
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            btn_messageSend[i].addActionListener(e -> {
                String msg = tf_messages[idx].getText();
                // Blank or whitespace-only text sends nothing and does not save.
                if (msg == null || msg.trim().isEmpty()) return;
                ScrollText st = liveScroller();
                // With no CDG window yet, the message is not shown but is still saved below.
                if (st != null) st.showTemporaryMessage(msg);
                savePreferences();
            });
        }

        // ---- proportional: rescale immediately ----
        cb_scrollerProp.addActionListener(e -> {
            if (loading) return;
            // Proportional mode and the raw font size exclude each other, so only one of the
            // slider and spinner is enabled at a time.
            sl_scrollerProp.setEnabled(cb_scrollerProp.isSelected());
            sp_fontSize.setEnabled(!cb_scrollerProp.isSelected());
            // Only the layout is re-applied; the scroller's font size follows once the CDG display
            // recomputes the derived size.
            savePreferences(); applyLayoutToCdg();
        });
        sl_scrollerProp.addChangeListener(e -> {
            if (loading || sl_scrollerProp.getValueIsAdjusting()) return;
            savePreferences(); applyLayoutToCdg();
        });
        cb_timerProp.addActionListener(e -> {
            if (loading) return;
            // Same exclusive pairing for the timer: the proportional slider or the raw timer font
            // spinner.
            sl_timerProp.setEnabled(cb_timerProp.isSelected());
            sp_timerFont.setEnabled(!cb_timerProp.isSelected());
            savePreferences(); applyLayoutToCdg();
        });
        sl_timerProp.addChangeListener(e -> {
            if (loading || sl_timerProp.getValueIsAdjusting()) return;
            savePreferences(); applyLayoutToCdg();
        });

        // ---- QR float ----
        cb_qrFloat.addActionListener(e -> {
            if (loading) return;
            // Float mode enables the corner and size controls and disables the docked QR position,
            // which does not apply while floating.
            cb_qrFloatPos.setEnabled(cb_qrFloat.isSelected());
            sl_qrFloatStep.setEnabled(cb_qrFloat.isSelected());
            cb_qrPosition.setEnabled(!cb_qrFloat.isSelected());
            // Float mode changes both how the scroller draws the QR and where the CDG places it,
            // so both are refreshed.
            savePreferences(); applyToScroller(); applyLayoutToCdg();
        });
        cb_qrFloatPos.addActionListener(e -> { if (loading) return; savePreferences(); applyLayoutToCdg(); });
        sl_qrFloatStep.addChangeListener(e -> {
            if (loading || sl_qrFloatStep.getValueIsAdjusting()) return;
            savePreferences(); applyLayoutToCdg();
        });
    }

    /**
     * Text fields commit on Enter and again on focus loss, so a user who just clicks away still
     * has the edit saved and applied.
     */
    private void attachFieldSave(JTextField tf) {
        tf.addActionListener(e -> { if (!loading) { savePreferences(); applyToScroller(); } });
        tf.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override public void focusLost(java.awt.event.FocusEvent e) {
                if (!loading) { savePreferences(); applyToScroller(); }
            }
        });
    }

    /**
     * If all three content boxes are off, the fallback box is ticked; with at least one on,
     * nothing changes.
     */
    private void ensureAtLeastOneContentChecked(javax.swing.JCheckBox fallback) {
        if (!cb_showSinger.isSelected() && !cb_showSong.isSelected() && !cb_showWait.isSelected()) {
            fallback.setSelected(true);
        }
    }

    // =====================================================================
    // LIVE APPLY / SAVE / LOAD
    // =====================================================================
    /** The live ScrollText, or null if the CDG window isn't built yet. */
    private ScrollText liveScroller() {
        // Any failure while reaching the CDG display, including a Throwable, is turned into null
        // so callers can simply skip the live update.
        try {
            if (Main.mpg == null || Main.mpg.CDGDisplay1 == null) return null;
            return Main.mpg.CDGDisplay1.getScrollText();
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Asks the CDG display to re-read the static settings; it does nothing if the display does not
     * exist yet, and errors are swallowed.
     */
    private void applyLayoutToCdg() {
        try {
            if (Main.mpg != null && Main.mpg.CDGDisplay1 != null) Main.mpg.CDGDisplay1.applyScrollerConfig();
        } catch (Throwable ignored) { }
    }

    /** Re-apply the docked strip's sizing on the CDG display. */
    private void refreshCdgStripSizing() {
        // Same guard and error swallowing as applyLayoutToCdg, but this re-runs only the strip
        // sizing.
        try {
            if (Main.mpg != null && Main.mpg.CDGDisplay1 != null) Main.mpg.CDGDisplay1.refreshStripSizing();
        } catch (Throwable ignored) { }
    }

    /**
     * Reads the statics, not the widgets, so callers must save first; the listeners do.
     */
    private void updateGradientEndVisibility() {
        boolean show = (COLOR_MODE == ColorAnimator.Mode.GRADIENT_SCROLL
                && TEXT_FILL == TextFill.ANIMATED);
        lbl_gradientEndTitle.setVisible(show);
        lbl_gradientEndSwatch.setVisible(show);
        btn_gradientEnd.setVisible(show);
    }

    /**
     * Enables the outline colour, swatch and thickness only while outlining is on; their values
     * are kept either way.
     */
    private void updateStrokeControls() {
        boolean on = cb_stroke.isSelected();
        btn_strokeColor.setEnabled(on);
        lbl_strokeSwatch.setEnabled(on);
        sl_strokeStep.setEnabled(on);
    }

    /**
     * Reads the fill combo directly. A null selection is treated as SOLID, which enables only the
     * text colour button.
     */
    private void updateFillControls() {
        TextFill fill = (TextFill) cb_textFill.getSelectedItem();
        if (fill == null) fill = TextFill.SOLID;
        cb_gradient.setEnabled(fill == TextFill.GRADIENT);
        gradientPreview.setEnabled(fill == TextFill.GRADIENT);
        cb_colorMode.setEnabled(fill == TextFill.ANIMATED);
        // A gradient fill takes its colours from the preset, so the solid text colour is disabled
        // only in that case.
        btn_textColor.setEnabled(fill != TextFill.GRADIENT);
    }

    /**
     * Rebuilds the gradient combo from built-ins, a fresh disk scan and the sentinels. It saves
     * and restores the loading flag instead of clearing it, so a call from applyStaticsToUI stays
     * muted to the end.
     */
    private void reloadGradientCombo(GradientStops select) {
        boolean was = loading;
        loading = true;
        try {
            // Removing and adding items fires action events, which the loading flag set above
            // turns into no-ops.
            cb_gradient.removeAllItems();
            for (GradientStops b : GradientStops.builtins()) cb_gradient.addItem(b);
            // Passes true, so files added or removed on disk since the last scan are picked up and
            // the shared cache is refreshed.
            java.util.List<GradientStops> imports = importedGradients(true);
            if (!imports.isEmpty()) {
                cb_gradient.addItem(GRADIENT_DIVIDER);
                for (GradientStops g : imports) cb_gradient.addItem(g);
            }
            // The import entry always comes last, after the built-ins and any imported presets.
            cb_gradient.addItem(GRADIENT_IMPORT);
            selectGradientInCombo(select);
        } finally { loading = was; }
    }

    /**
     * Selects the item whose name matches; a null argument means the default preset. Like
     * reloadGradientCombo, it restores the previous loading state on exit.
     */
    private void selectGradientInCombo(GradientStops g) {
        boolean was = loading;
        loading = true;
        try {
            GradientStops target = (g == null) ? GradientStops.defaultPreset() : g;
            for (int i = 0; i < cb_gradient.getItemCount(); i++) {
                Object it = cb_gradient.getItemAt(i);
                // Matches by name because the combo holds objects rebuilt on each reload, not the
                // instance passed in.
                if (it instanceof GradientStops && ((GradientStops) it).name().equals(target.name())) {
                    cb_gradient.setSelectedIndex(i);
                    gradientPreview.setStops((GradientStops) it);
                    return;
                }
            }
            // If no name matches, the first item is selected, which is the first built-in, while
            // the preview shows the default preset.
            cb_gradient.setSelectedIndex(0);
            gradientPreview.setStops(GradientStops.defaultPreset());
        } finally { loading = was; }
    }

    /**
     * Imports one .ggr file: it is validated, copied into the gradients folder, the list is
     * rescanned, and the new preset becomes active if it is found.
     */
    private void importGradient() {
        // Captured before the dialog so that a cancel or a failure can restore the selection shown
        // before the import sentinel was picked.
        GradientStops keep = activeGradient();
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setDialogTitle("Import GIMP gradient");
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("GIMP gradients (*.ggr)", "ggr"));
        // Any result other than approve, including a closed dialog, counts as cancel.
        if (fc.showOpenDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) {
            selectGradientInCombo(keep); // Cancel leaves the combo showing the active gradient
            return;
        }
        File src = fc.getSelectedFile();
        try {
            // Parsing the source first means a file that fails to parse is never copied into the
            // gradients folder.
            GradientStops.fromGgr(src); // validate WITHOUT writing
            File dir = gradientDir();
            dir.mkdirs();
            // Characters outside letters, digits, space and . _ ( ) - become underscores. Example:
            // "my grad!.GGR" becomes "my grad_.GGR", which already ends in .ggr when lower-cased,
            // so no extension is appended.
            String base = src.getName().replaceAll("[^A-Za-z0-9 ._()-]", "_");
            File dst = new File(dir, base.toLowerCase().endsWith(".ggr") ? base : base + ".ggr");
            // A file with the same sanitised name in the folder is overwritten.
            java.nio.file.Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // The copy is re-parsed so that its stops can be compared with the rescanned list
            // below.
            GradientStops copied = GradientStops.fromGgr(dst);
            GradientStops imported = null;
            // Matches by stops rather than by name, because the rescan may have given the preset
            // an " (imported)" suffix; if several presets match, the last one wins.
            for (GradientStops g : importedGradients(true)) {
                if (java.util.Arrays.equals(g.fractions(), copied.fractions())
                        && java.util.Arrays.equals(g.colors(), copied.colors())) imported = g;
            }
            // The combo is rebuilt either way; if no match is found, the previous gradient stays
            // selected and the settings are not saved.
            reloadGradientCombo(imported != null ? imported : keep);
            // GRADIENT_SPEC is set before the save, and savePreferences then re-derives it from
            // the selected combo item, which is the same preset.
            if (imported != null) { GRADIENT_SPEC = imported.toSpec(); savePreferences(); applyToScroller(); }
        } catch (IOException ex) {
            // Only an IOException is reported here; the dialog shows the source file's name and
            // the error text.
            SkinnedOptionPane.showMessageDialog(this, "Could not import " + src.getName() + ":\n" + ex.getMessage(), "Import Gradient");
            selectGradientInCombo(keep);
        }
    }

    /** Small mini-preview painting a gradient preset full-width + dimmed when disabled. */
    private static final class GradientPreview extends javax.swing.JComponent {
        /**
         * Starts with the default preset, so the component can paint before any setStops call.
         */
        private GradientStops stops = GradientStops.defaultPreset();
        GradientPreview() { setPreferredSize(new Dimension(160, 24)); }
        /**
         * A null argument falls back to the default preset; each call repaints at once.
         */
        void setStops(GradientStops s) { this.stops = (s == null) ? GradientStops.defaultPreset() : s; repaint(); }
        @Override protected void paintComponent(java.awt.Graphics g) {
            int w = getWidth(), h = getHeight();
            // Skips painting while the component has no usable size, so LinearGradientPaint never
            // gets a start and end point that coincide.
            if (w < 2 || h < 1) return;
            // Paints on a copy of the Graphics, disposed in finally, so paint and colour changes
            // do not leak to other painting.
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
            try {
                // LinearGradientPaint requires strictly increasing fractions in 0..1 and a colour
                // for each, so the preset's stops must meet that or painting throws.
                g2.setPaint(new java.awt.LinearGradientPaint(0, 0, w, 0, stops.fractions(), stops.colors()));
                g2.fillRect(0, 0, w, h);
                // When disabled, a translucent white layer dims the gradient instead of hiding it.
                if (!isEnabled()) { g2.setColor(new Color(255, 255, 255, 150)); g2.fillRect(0, 0, w, h); }
                g2.setColor(Color.GRAY);
                g2.drawRect(0, 0, w - 1, h - 1);
            } finally { g2.dispose(); }
        }
    }

    /** Push the static settings into the live ScrollText so edits show immediately. */
    public void applyToScroller() {
        // With no CDG window yet, the call does nothing; the statics are still current, so a later
        // call catches up.
        ScrollText st = liveScroller();
        if (st == null) return;
        // Every setting is pushed on each call, whichever widget changed.
        st.setStyle(STYLE);
        st.setSpeed(ANIMATION_SPEED);
        st.setTextColor(TEXT_COLOR);
        st.setBackgroundColor(BACKGROUND_COLOR);
        st.setGradientEndColor(GRADIENT_END_COLOR);
        st.setColorMode(COLOR_MODE);
        st.setTextFill(TEXT_FILL);
        // The preset is resolved again from GRADIENT_SPEC, so a spec whose name is gone yields the
        // default preset.
        st.setGradientStops(activeGradient());
        st.setStroke(STROKE_ENABLED, STROKE_COLOR, STROKE_STEP);
        st.setPosition(SCROLL_POSITION);
        st.setFontSize(effectiveFontSize());             // scaled px when proportional, else raw
        refreshCdgStripSizing();                         // rescale the strip now (height may have changed)
        // Overlay mode and the QR settings are pushed after the strip has been resized.
        st.setOverlayMode(OVERLAY_MODE);
        st.setShowQrCode(SHOW_QR_CODE);
        st.setQrPosition(QR_POSITION);
        st.setQrColors(QR_FG_COLOR, QR_BG_COLOR);
        // "" selects the bundled default font; anything else is a system family name.
        st.setFontFamily(FONT_FAMILY);
    }

    /**
     * Two phases. First every widget is copied into the statics, with null or non-numeric values
     * replaced by defaults. Then all statics are written to the properties file. The colour
     * statics are not read from widgets here; only the chooser buttons set them.
     */
    public void savePreferences() {
        STYLE = (ScrollStyle) cb_style.getSelectedItem();
        if (STYLE == null) STYLE = ScrollStyle.HORIZONTAL;
        ANIMATION_SPEED = sl_speed.getValue();
        SCROLL_POSITION = (ScrollPosition) cb_position.getSelectedItem();
        // A null position falls back to BOTTOM here, although the field's default and the load
        // default are TOP.
        if (SCROLL_POSITION == null) SCROLL_POSITION = ScrollPosition.BOTTOM;
        Object fsVal = sp_fontSize.getValue();
        // The spinner value is an Object; anything that is not a Number falls back to 140.
        FONT_SIZE = (fsVal instanceof Number) ? ((Number) fsVal).intValue() : 140;
        COLOR_MODE = (ColorAnimator.Mode) cb_colorMode.getSelectedItem();
        if (COLOR_MODE == null) COLOR_MODE = ColorAnimator.Mode.STATIC;
        TEXT_FILL = (TextFill) cb_textFill.getSelectedItem();
        if (TEXT_FILL == null) TEXT_FILL = TextFill.SOLID;
        Object gradSel = cb_gradient.getSelectedItem();
        // If a sentinel string is selected, GRADIENT_SPEC keeps its previous value rather than
        // being cleared.
        if (gradSel instanceof GradientStops) GRADIENT_SPEC = ((GradientStops) gradSel).toSpec();
        STROKE_ENABLED = cb_stroke.isSelected();
        // The slider already limits the value to 1..10; clampStep enforces the same range on the
        // saved number.
        STROKE_STEP = clampStep(sl_strokeStep.getValue());
        OVERLAY_MODE = cb_overlay.isSelected();
        SHOW_QR_CODE = cb_showQr.isSelected();
        QR_POSITION = String.valueOf(cb_qrPosition.getSelectedItem());
        // Same normalisation as on load: anything but "RIGHT" is saved as "LEFT".
        if (!"RIGHT".equals(QR_POSITION)) QR_POSITION = "LEFT";
        Object fontSel = cb_fontFamily.getSelectedItem();
        String fontStr = (fontSel != null) ? fontSel.toString().trim() : "";
        // "QUP Default (Salade)" and blank both resolve to "" -> bundled font at use time.
        FONT_FAMILY = ("QUP Default (Salade)".equals(fontStr) || fontStr.isEmpty()) ? "" : fontStr;
        SHOW_SINGER_NAME = cb_showSinger.isSelected();
        SHOW_SONG_TITLE = cb_showSong.isSelected();
        SHOW_WAIT_TIME = cb_showWait.isSelected();
        // nullSafe replaces only null; an empty field is saved as an empty separator.
        SEPARATOR = nullSafe(tf_separator.getText(), " - ");
        ENTRY_SEPARATOR = nullSafe(tf_entrySeparator.getText(), " ....... ");
        Object spVal = sp_entries.getValue();
        ENTRIES_TO_SHOW = (spVal instanceof Number) ? ((Number) spVal).intValue() : 3;
        SHOW_ALL_ENTRIES = cb_showAll.isSelected();
        Object tfVal = sp_timerFont.getValue();
        TIMER_FONT_SIZE = (tfVal instanceof Number) ? ((Number) tfVal).intValue() : 36;
        TIMER_POSITION = String.valueOf(cb_timerPos.getSelectedItem());
        // The timer position is normalised the same way as on load, so the file only ever holds
        // LEFT, CENTER or RIGHT.
        if (!"LEFT".equals(TIMER_POSITION) && !"RIGHT".equals(TIMER_POSITION)) TIMER_POSITION = "CENTER";
        TIMER_VERTICAL_POSITION = (ScrollPosition) cb_timerVertPos.getSelectedItem();
        if (TIMER_VERTICAL_POSITION == null) TIMER_VERTICAL_POSITION = ScrollPosition.BOTTOM;
        TIMER_USE_COUNTDOWN_COLORS = cb_timerCountdownColors.isSelected();
        // The message fields are copied as typed, including blank ones; only the Send buttons skip
        // blank text.
        MESSAGE_1 = tf_messages[0].getText();
        MESSAGE_2 = tf_messages[1].getText();
        MESSAGE_3 = tf_messages[2].getText();
        MESSAGE_4 = tf_messages[3].getText();
        MESSAGE_5 = tf_messages[4].getText();
        SCROLLER_PROPORTIONAL = cb_scrollerProp.isSelected();
        SCROLLER_PROP_STEP = sl_scrollerProp.getValue();
        TIMER_PROPORTIONAL = cb_timerProp.isSelected();
        TIMER_PROP_STEP = sl_timerProp.getValue();
        QR_FLOAT = cb_qrFloat.isSelected();
        // Not validated here, because the combo only offers the four corner names; load validates
        // it.
        QR_FLOAT_POSITION = String.valueOf(cb_qrFloatPos.getSelectedItem());
        QR_FLOAT_STEP = sl_qrFloatStep.getValue();

        // A fresh Properties object means keys dropped from this list would vanish from the file
        // on the next save.
        Properties p = new Properties();
        p.setProperty("STYLE", STYLE.name());
        p.setProperty("ANIMATION_SPEED", Integer.toString(ANIMATION_SPEED));
        // Colours are stored as the signed decimal of getRGB, which includes alpha. Example:
        // opaque black is stored as -16777216, and parseColor reads it back with alpha kept.
        p.setProperty("TEXT_COLOR", Integer.toString(TEXT_COLOR.getRGB()));
        p.setProperty("BACKGROUND_COLOR", Integer.toString(BACKGROUND_COLOR.getRGB()));
        p.setProperty("GRADIENT_END_COLOR", Integer.toString(GRADIENT_END_COLOR.getRGB()));
        p.setProperty("SCROLL_POSITION", SCROLL_POSITION.name());
        p.setProperty("FONT_SIZE", Integer.toString(FONT_SIZE));
        p.setProperty("COLOR_MODE", COLOR_MODE.name());
        p.setProperty("TEXT_FILL", TEXT_FILL.name());
        p.setProperty("GRADIENT_SPEC", GRADIENT_SPEC);
        p.setProperty("STROKE_ENABLED", Boolean.toString(STROKE_ENABLED));
        p.setProperty("STROKE_COLOR", Integer.toString(STROKE_COLOR.getRGB()));
        p.setProperty("STROKE_STEP", Integer.toString(STROKE_STEP));
        p.setProperty("OVERLAY_MODE", Boolean.toString(OVERLAY_MODE));
        p.setProperty("SHOW_QR_CODE", Boolean.toString(SHOW_QR_CODE));
        p.setProperty("QR_POSITION", QR_POSITION);
        p.setProperty("QR_FG_COLOR", Integer.toString(QR_FG_COLOR.getRGB()));
        p.setProperty("QR_BG_COLOR", Integer.toString(QR_BG_COLOR.getRGB()));
        p.setProperty("FONT_FAMILY", FONT_FAMILY);
        p.setProperty("SHOW_SINGER_NAME", Boolean.toString(SHOW_SINGER_NAME));
        p.setProperty("SHOW_SONG_TITLE", Boolean.toString(SHOW_SONG_TITLE));
        p.setProperty("SHOW_WAIT_TIME", Boolean.toString(SHOW_WAIT_TIME));
        p.setProperty("SEPARATOR", SEPARATOR);
        p.setProperty("ENTRY_SEPARATOR", ENTRY_SEPARATOR);
        p.setProperty("ENTRIES_TO_SHOW", Integer.toString(ENTRIES_TO_SHOW));
        p.setProperty("SHOW_ALL_ENTRIES", Boolean.toString(SHOW_ALL_ENTRIES));
        p.setProperty("TIMER_FONT_SIZE", Integer.toString(TIMER_FONT_SIZE));
        p.setProperty("TIMER_COLOR", Integer.toString(TIMER_COLOR.getRGB()));
        p.setProperty("TIMER_POSITION", TIMER_POSITION);
        p.setProperty("TIMER_VERTICAL_POSITION", TIMER_VERTICAL_POSITION.name());
        p.setProperty("TIMER_USE_COUNTDOWN_COLORS", Boolean.toString(TIMER_USE_COUNTDOWN_COLORS));
        p.setProperty("MESSAGE_1", nullSafe(MESSAGE_1, ""));
        p.setProperty("MESSAGE_2", nullSafe(MESSAGE_2, ""));
        p.setProperty("MESSAGE_3", nullSafe(MESSAGE_3, ""));
        p.setProperty("MESSAGE_4", nullSafe(MESSAGE_4, ""));
        p.setProperty("MESSAGE_5", nullSafe(MESSAGE_5, ""));
        p.setProperty("SCROLLER_PROPORTIONAL", Boolean.toString(SCROLLER_PROPORTIONAL));
        p.setProperty("SCROLLER_PROP_STEP", Integer.toString(SCROLLER_PROP_STEP));
        p.setProperty("TIMER_PROPORTIONAL", Boolean.toString(TIMER_PROPORTIONAL));
        p.setProperty("TIMER_PROP_STEP", Integer.toString(TIMER_PROP_STEP));
        p.setProperty("QR_FLOAT", Boolean.toString(QR_FLOAT));
        p.setProperty("QR_FLOAT_POSITION", QR_FLOAT_POSITION);
        p.setProperty("QR_FLOAT_STEP", Integer.toString(QR_FLOAT_STEP));

        // The folder is created if needed, and the whole file is rewritten on each save; an
        // IOException is printed and the statics keep the new values.
        try {
            File dir = Main.appFile("data/config/gui");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(
                    new File(dir, "ScrollerConfig.properties"))) {
                p.store(out, "QUP Karaoke Engine - Scroller Config");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Being final, this cannot be overridden, so the constructor's call always runs this body.
     * Each key falls back to the field's usual default when it is missing or malformed.
     */
    public final void loadPreferences() {
        Properties p = new Properties();
        File f = Main.appFile("data/config/gui/ScrollerConfig.properties");
        // With no file, wasEmpty is set, the current static defaults are shown in the widgets, and
        // an immediate save creates the file.
        if (!f.exists()) { wasEmpty = true; applyStaticsToUI(); savePreferences(); return; }
        // If reading fails, the Properties object keeps only what it loaded before the error, and
        // the defaults below fill every missing key.
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException ex) {
            ex.printStackTrace();
            wasEmpty = true;
        }
        // The enum parse methods receive either the stored text or the named default; how they
        // treat unknown text is decided by those enums.
        STYLE = ScrollStyle.parse(p.getProperty("STYLE", "HORIZONTAL"));
        ANIMATION_SPEED = parseInt(p.getProperty("ANIMATION_SPEED", "5"), 5);
        TEXT_COLOR = parseColor(p.getProperty("TEXT_COLOR"), Color.ORANGE);
        BACKGROUND_COLOR = parseColor(p.getProperty("BACKGROUND_COLOR"), Color.BLACK);
        GRADIENT_END_COLOR = parseColor(p.getProperty("GRADIENT_END_COLOR"), Color.WHITE);
        SCROLL_POSITION = ScrollPosition.parse(p.getProperty("SCROLL_POSITION", "TOP"));
        FONT_SIZE = parseInt(p.getProperty("FONT_SIZE", "140"), 140);
        COLOR_MODE = ColorAnimator.Mode.parse(p.getProperty("COLOR_MODE", "STATIC"));
        // TEXT_FILL: fall back to COLOR_MODE for configs written before the fill axis existed.
        TEXT_FILL = migrateTextFill(p.getProperty("TEXT_FILL"), COLOR_MODE);
        // The spec is kept as text here and resolved by name only when used, through
        // activeGradient.
        GRADIENT_SPEC = p.getProperty("GRADIENT_SPEC", GradientStops.defaultPreset().toSpec());
        STROKE_ENABLED = parseBool(p.getProperty("STROKE_ENABLED"), false);
        STROKE_COLOR = parseColor(p.getProperty("STROKE_COLOR"), Color.BLACK);
        // The step settings are clamped to 1..10 after parsing. Example: a stored 0 becomes 1 and
        // a stored 15 becomes 10.
        STROKE_STEP = clampStep(parseInt(p.getProperty("STROKE_STEP"), 4));
        OVERLAY_MODE = parseBool(p.getProperty("OVERLAY_MODE"), true);
        SHOW_QR_CODE = parseBool(p.getProperty("SHOW_QR_CODE"), true);
        QR_POSITION = p.getProperty("QR_POSITION", "LEFT");
        // The same normalisation as in savePreferences: anything but "RIGHT" becomes "LEFT".
        if (!"RIGHT".equals(QR_POSITION)) QR_POSITION = "LEFT";
        QR_FG_COLOR = parseColor(p.getProperty("QR_FG_COLOR"), Color.WHITE);
        QR_BG_COLOR = parseColor(p.getProperty("QR_BG_COLOR"), Color.BLACK);
        FONT_FAMILY = p.getProperty("FONT_FAMILY", "");
        SHOW_SINGER_NAME = parseBool(p.getProperty("SHOW_SINGER_NAME"), true);
        SHOW_SONG_TITLE = parseBool(p.getProperty("SHOW_SONG_TITLE"), true);
        SHOW_WAIT_TIME = parseBool(p.getProperty("SHOW_WAIT_TIME"), false);
        SEPARATOR = p.getProperty("SEPARATOR", " - ");
        ENTRY_SEPARATOR = p.getProperty("ENTRY_SEPARATOR", " ....... ");
        ENTRIES_TO_SHOW = parseInt(p.getProperty("ENTRIES_TO_SHOW", "3"), 3);
        SHOW_ALL_ENTRIES = parseBool(p.getProperty("SHOW_ALL_ENTRIES"), false);
        TIMER_FONT_SIZE = parseInt(p.getProperty("TIMER_FONT_SIZE", "36"), 36);
        TIMER_COLOR = parseColor(p.getProperty("TIMER_COLOR"), Color.RED);
        TIMER_POSITION = p.getProperty("TIMER_POSITION", "CENTER");
        if (!"LEFT".equals(TIMER_POSITION) && !"RIGHT".equals(TIMER_POSITION)) TIMER_POSITION = "CENTER";
        TIMER_VERTICAL_POSITION = ScrollPosition.parse(p.getProperty("TIMER_VERTICAL_POSITION", "BOTTOM"));
        TIMER_USE_COUNTDOWN_COLORS = parseBool(p.getProperty("TIMER_USE_COUNTDOWN_COLORS"), true);
        MESSAGE_1 = p.getProperty("MESSAGE_1", "");
        MESSAGE_2 = p.getProperty("MESSAGE_2", "");
        MESSAGE_3 = p.getProperty("MESSAGE_3", "");
        MESSAGE_4 = p.getProperty("MESSAGE_4", "");
        MESSAGE_5 = p.getProperty("MESSAGE_5", "");
        SCROLLER_PROPORTIONAL = parseBool(p.getProperty("SCROLLER_PROPORTIONAL"), true);
        SCROLLER_PROP_STEP = clampStep(parseInt(p.getProperty("SCROLLER_PROP_STEP"), 5));
        TIMER_PROPORTIONAL = parseBool(p.getProperty("TIMER_PROPORTIONAL"), false);
        TIMER_PROP_STEP = clampStep(parseInt(p.getProperty("TIMER_PROP_STEP"), 5));
        QR_FLOAT = parseBool(p.getProperty("QR_FLOAT"), true);
        QR_FLOAT_POSITION = p.getProperty("QR_FLOAT_POSITION", "BOTTOM_RIGHT");
        // Any value that is not one of the four corner names, including a change in letter case,
        // resets to BOTTOM_RIGHT.
        if (!"TOP_LEFT".equals(QR_FLOAT_POSITION) && !"TOP_RIGHT".equals(QR_FLOAT_POSITION)
                && !"BOTTOM_LEFT".equals(QR_FLOAT_POSITION) && !"BOTTOM_RIGHT".equals(QR_FLOAT_POSITION)) {
            QR_FLOAT_POSITION = "BOTTOM_RIGHT";
        }
        QR_FLOAT_STEP = clampStep(parseInt(p.getProperty("QR_FLOAT_STEP"), 5));
        // Safety net: if all three are false, force singer back on.
        if (!SHOW_SINGER_NAME && !SHOW_SONG_TITLE && !SHOW_WAIT_TIME) SHOW_SINGER_NAME = true;

        // Pushes the loaded statics into the widgets; nothing is saved on this path.
        applyStaticsToUI();
    }

    /** Push STATIC fields into the widgets without re-triggering their listeners. */
    private void applyStaticsToUI() {
        // Set before any widget is touched, so listeners that check the flag return early; reset
        // in finally even if a setter throws.
        loading = true;
        try {
            cb_style.setSelectedItem(STYLE);
            sl_speed.setValue(ANIMATION_SPEED);
            cb_position.setSelectedItem(SCROLL_POSITION);
            sp_fontSize.setValue(FONT_SIZE);
            cb_colorMode.setSelectedItem(COLOR_MODE);
            cb_textFill.setSelectedItem(TEXT_FILL);
            // Rescans the gradients folder and selects the preset named by GRADIENT_SPEC, or the
            // default preset if the name is gone.
            reloadGradientCombo(activeGradient()); // also re-selects + updates the preview
            cb_stroke.setSelected(STROKE_ENABLED);
            lbl_strokeSwatch.setBackground(STROKE_COLOR);
            sl_strokeStep.setValue(STROKE_STEP);
            cb_overlay.setSelected(OVERLAY_MODE);
            cb_showQr.setSelected(SHOW_QR_CODE);
            cb_qrPosition.setSelectedItem(QR_POSITION);
            lbl_qrFgSwatch.setBackground(QR_FG_COLOR);
            lbl_qrBgSwatch.setBackground(QR_BG_COLOR);
            // An empty family is shown as the default-font label; a family not in the list still
            // shows because the combo is editable.
            cb_fontFamily.setSelectedItem(FONT_FAMILY.isEmpty() ? "QUP Default (Salade)" : FONT_FAMILY);
            lbl_textSwatch.setBackground(TEXT_COLOR);
            lbl_bgSwatch.setBackground(BACKGROUND_COLOR);
            lbl_gradientEndSwatch.setBackground(GRADIENT_END_COLOR);
            cb_showSinger.setSelected(SHOW_SINGER_NAME);
            cb_showSong.setSelected(SHOW_SONG_TITLE);
            cb_showWait.setSelected(SHOW_WAIT_TIME);
            tf_separator.setText(SEPARATOR);
            tf_entrySeparator.setText(ENTRY_SEPARATOR);
            sp_entries.setValue(ENTRIES_TO_SHOW);
            cb_showAll.setSelected(SHOW_ALL_ENTRIES);
            // The entries spinner is enabled explicitly, because the checkbox's own listener is
            // muted or not yet attached here.
            sp_entries.setEnabled(!SHOW_ALL_ENTRIES);
            sp_timerFont.setValue(TIMER_FONT_SIZE);
            cb_timerVertPos.setSelectedItem(TIMER_VERTICAL_POSITION);
            cb_timerPos.setSelectedItem(TIMER_POSITION);
            lbl_timerSwatch.setBackground(TIMER_COLOR);
            cb_timerCountdownColors.setSelected(TIMER_USE_COUNTDOWN_COLORS);
            tf_messages[0].setText(MESSAGE_1);
            tf_messages[1].setText(MESSAGE_2);
            tf_messages[2].setText(MESSAGE_3);
            tf_messages[3].setText(MESSAGE_4);
            tf_messages[4].setText(MESSAGE_5);
            cb_scrollerProp.setSelected(SCROLLER_PROPORTIONAL);
            // The proportional sliders and size spinners are paired as in their listeners: one
            // side enabled, the other disabled.
            sl_scrollerProp.setValue(SCROLLER_PROP_STEP); sl_scrollerProp.setEnabled(SCROLLER_PROPORTIONAL);
            sp_fontSize.setEnabled(!SCROLLER_PROPORTIONAL);
            cb_timerProp.setSelected(TIMER_PROPORTIONAL);
            sl_timerProp.setValue(TIMER_PROP_STEP); sl_timerProp.setEnabled(TIMER_PROPORTIONAL);
            sp_timerFont.setEnabled(!TIMER_PROPORTIONAL);
            cb_qrFloat.setSelected(QR_FLOAT);
            cb_qrFloatPos.setSelectedItem(QR_FLOAT_POSITION); cb_qrFloatPos.setEnabled(QR_FLOAT);
            sl_qrFloatStep.setValue(QR_FLOAT_STEP); sl_qrFloatStep.setEnabled(QR_FLOAT);
            // In float mode the docked QR position has no effect, so its combo is disabled.
            cb_qrPosition.setEnabled(!QR_FLOAT);
            // These three helpers read the statics and widgets set above, so they must run after
            // them.
            updateGradientEndVisibility(); // reflect the loaded COLOR_MODE immediately
            updateFillControls();          // reflect the loaded TEXT_FILL immediately
            updateStrokeControls();        // reflect the loaded STROKE_ENABLED immediately
        } finally {
            // Reset to false, not to a saved value, so this method must not be called while an
            // outer caller has set loading.
            loading = false;
        }
    }

    /**
     * A final save on shutdown copies whatever the widgets hold into the statics and the file,
     * including text fields whose edits never lost focus.
     */
    public void closeDown() { savePreferences(); }

    // =====================================================================
    // Helpers
    // =====================================================================
    private JPanel section(String title) {
        // Each section is a white panel with a grey line border and a bold title in the header
        // colour; the caller sets the layout.
        JPanel p = new JPanel();
        p.setBackground(BG);
        TitledBorder tb = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(192, 192, 192)), title);
        tb.setTitleColor(FG_HDR);
        tb.setTitleFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        p.setBorder(tb);
        return p;
    }

    /**
     * Creates labels with the panel colours and a fixed 12-point sans-serif font.
     */
    private JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(FG);
        l.setBackground(BG);
        l.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        return l;
    }

    /** Force an explicit solid white background + black foreground and caret on a text field. */
    private void styleField(JTextField tf) {
        tf.setBackground(Color.WHITE);
        tf.setForeground(Color.BLACK);
        tf.setCaretColor(Color.BLACK);
    }

    /**
     * Returns the default only for null; an empty string passes through unchanged.
     */
    private static String nullSafe(String s, String def) { return (s == null) ? def : s; }

    /**
     * Surrounding whitespace is trimmed, and any parse failure returns the default. Example: " 7 "
     * gives 7, and "abc" gives def.
     */
    private static int parseInt(String s, int def) {
        if (s == null) return def;
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    /**
     * Keeps a step in 1..10 for the sliders and the stored settings.
     */
    private static int clampStep(int v) { return Math.max(1, Math.min(10, v)); }

    /**
     * A missing value gives the default, but any present value other than "true" (in any case)
     * gives false. Example: "yes" gives false even when def is true.
     */
    private static boolean parseBool(String s, boolean def) {
        if (s == null) return def;
        return "true".equalsIgnoreCase(s.trim());
    }

    /**
     * Parses a signed decimal ARGB integer and keeps its alpha; null or unparsable text gives def.
     */
    private static Color parseColor(String s, Color def) {
        if (s == null) return def;
        try { return new Color(Integer.parseInt(s.trim()), true); } catch (Exception e) { return def; }
    }
}
