/*
 * Builds a modeless settings dialog that puts every settings pane behind a card, chooses the card
 * from a tree on the left, and repaints the panes in a light palette whatever the application's
 * current look. The constructor switches a set of UIManager keys to light colours, builds the
 * panes, restores the old keys, wraps each pane in a scroll pane card, then restores the last tree
 * selection from WindowLayoutConfig. The tree's selection listener maps a leaf's name to the card
 * of the same name, so tree labels, card names and the names passed to showPane must match
 * exactly. applyLightTheme walks a component tree and swaps UIs, colours, icons and renderers; it
 * runs at build time, whenever a plugin pane is added, and each time the dialog is shown. Settings
 * are saved pane by pane whenever the dialog is hidden and again from closeDown, with each pane's
 * failure caught and logged.
 */
package DrabeRel.Config;

import DrabeRel.BuildInfo;
import DrabeRel.Cloud.CloudConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Hotkeys.HotkeysConfigPane;
import DrabeRel.LinuxWm;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Simulation.SimulationConfigPane;
import DrabeRel.Skin.SkinConfigPane;
import DrabeRel.Skin.SkinManager;
import DrabeRel.Utils.CpanelLightDefaults;
import DrabeRel.Utils.SkinnedTitleBar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Settings dialog: a JTree of groups and leaves on the left, a CardLayout panel on the right, and
 * plugin hooks (addPane, setSectionPane, setLeafBadge) that add more cards and tree nodes after
 * construction.
 */
public class ConfigPane extends JDialog {

    // ── light palette for this dialog ────────────────────────────────────
    public static final Color BG           = new Color(0xf0,0xf0,0xf0);
    /**
     * Darker grey used behind the tree's scroll pane, scroll-bar tracks, table headers and the
     * tree entry in LIGHT_DEFAULTS.
     */
    public static final Color BG_DARK      = new Color(0xe4,0xe4,0xe4);
    public static final Color BG_WHITE     = new Color(0xff,0xff,0xff);
    public static final Color FG           = new Color(0x1e,0x1e,0x1e);
    /**
     * Dimmed text for disabled labels, buttons and inactive text fields in LIGHT_DEFAULTS.
     */
    static final Color FG_DIM       = new Color(0x66,0x66,0x66);
    /**
     * Focus and progress colour in LIGHT_DEFAULTS; the checked icons use CHK_ON, which is set to
     * the same value.
     */
    static final Color ACCENT       = new Color(0x00,0x5e,0xb8);
    public static final Color SEL_BG       = new Color(0x00,0x5e,0xb8);
    public static final Color SEL_FG       = new Color(0xff,0xff,0xff);
    public static final Color BORDER       = new Color(0xc0,0xc0,0xc0);
    static final Color BTN_HOVER    = new Color(0xe0,0xee,0xf9);
    static final Color BTN_HOVER_BD = new Color(0x00,0x78,0xd4);
    /**
     * Fill of a selected check box or radio icon and the outline drawn on rollover.
     */
    private static final Color CHK_ON       = new Color(0x00,0x5e,0xb8);
    private static final Color CHK_OFF_BG   = new Color(0xf3,0xf3,0xf3);
    /**
     * Leaves are drawn in the plain font and group rows in the smaller bold font by the tree
     * renderer.
     */
    private static final Font  TREE_FONT    = new Font("SansSerif", Font.PLAIN, 12);
    private static final Font  HEAD_FONT    = new Font("SansSerif", Font.BOLD,  11);
    /**
     * Nimbus-style key table for the light look, filled once in the static block below; the dialog
     * itself themes through applyLightTheme and CpanelLightDefaults instead.
     */
    public static final UIDefaults LIGHT_DEFAULTS = new UIDefaults();

    /**
     * Wraps a colour as a ColorUIResource, which Swing treats as a look-and-feel default that a
     * later UI install may replace, unlike a plain Color set by code.
     */
    private static ColorUIResource cr(Color c) { return new ColorUIResource(c); }

    private static ColorUIResource cr(int r, int g, int b) { return new ColorUIResource(r, g, b); }

    static {
        // Keys without a component prefix ("control", "nimbusBase", "text", ...) are Nimbus's base
        // palette; the per-component keys after them override single component types.
        LIGHT_DEFAULTS.put("control", cr(BG));
        LIGHT_DEFAULTS.put("nimbusBase", cr(214, 217, 223));
        LIGHT_DEFAULTS.put("nimbusBlueGrey", cr(176, 184, 192));
        LIGHT_DEFAULTS.put("nimbusLightBackground", cr(BG_WHITE));
        LIGHT_DEFAULTS.put("text", cr(FG));
        LIGHT_DEFAULTS.put("nimbusDisabledText", cr(FG_DIM));
        LIGHT_DEFAULTS.put("nimbusFocus", cr(ACCENT));
        LIGHT_DEFAULTS.put("nimbusSelectedText", cr(SEL_FG));
        LIGHT_DEFAULTS.put("nimbusSelectionBackground", cr(SEL_BG));
        LIGHT_DEFAULTS.put("nimbusInfoBackground", cr(BG));
        LIGHT_DEFAULTS.put("info", cr(BG));
        LIGHT_DEFAULTS.put("Panel.background", cr(BG));
        LIGHT_DEFAULTS.put("Label.foreground", cr(FG));
        LIGHT_DEFAULTS.put("Label.disabledForeground", cr(FG_DIM));
        LIGHT_DEFAULTS.put("Button.background", cr(BG));
        LIGHT_DEFAULTS.put("Button.foreground", cr(FG));
        LIGHT_DEFAULTS.put("Button.disabledText", cr(FG_DIM));
        LIGHT_DEFAULTS.put("ToggleButton.background", cr(BG));
        LIGHT_DEFAULTS.put("ToggleButton.foreground", cr(FG));
        LIGHT_DEFAULTS.put("CheckBox.background", cr(BG));
        LIGHT_DEFAULTS.put("CheckBox.foreground", cr(FG));
        LIGHT_DEFAULTS.put("RadioButton.background", cr(BG));
        LIGHT_DEFAULTS.put("RadioButton.foreground", cr(FG));
        LIGHT_DEFAULTS.put("ComboBox.background", cr(BG_WHITE));
        LIGHT_DEFAULTS.put("ComboBox.foreground", cr(FG));
        LIGHT_DEFAULTS.put("ComboBox.selectionBackground", cr(SEL_BG));
        LIGHT_DEFAULTS.put("ComboBox.selectionForeground", cr(SEL_FG));
        LIGHT_DEFAULTS.put("TextField.background", cr(BG_WHITE));
        LIGHT_DEFAULTS.put("TextField.foreground", cr(FG));
        LIGHT_DEFAULTS.put("TextField.caretForeground", cr(FG));
        LIGHT_DEFAULTS.put("TextField.selectionBackground", cr(SEL_BG));
        LIGHT_DEFAULTS.put("TextField.selectionForeground", cr(SEL_FG));
        LIGHT_DEFAULTS.put("TextField.inactiveForeground", cr(FG_DIM));
        LIGHT_DEFAULTS.put("TextArea.background", cr(BG_WHITE));
        LIGHT_DEFAULTS.put("TextArea.foreground", cr(FG));
        LIGHT_DEFAULTS.put("TextArea.caretForeground", cr(FG));
        LIGHT_DEFAULTS.put("TextArea.selectionBackground", cr(SEL_BG));
        LIGHT_DEFAULTS.put("TextPane.background", cr(BG_WHITE));
        LIGHT_DEFAULTS.put("TextPane.foreground", cr(FG));
        LIGHT_DEFAULTS.put("TextPane.caretForeground", cr(FG));
        LIGHT_DEFAULTS.put("Table.background", cr(BG_WHITE));
        LIGHT_DEFAULTS.put("Table.foreground", cr(FG));
        LIGHT_DEFAULTS.put("Table.selectionBackground", cr(SEL_BG));
        LIGHT_DEFAULTS.put("Table.selectionForeground", cr(SEL_FG));
        LIGHT_DEFAULTS.put("Table.gridColor", cr(BORDER));
        LIGHT_DEFAULTS.put("TableHeader.background", cr(BG_DARK));
        LIGHT_DEFAULTS.put("TableHeader.foreground", cr(FG));
        LIGHT_DEFAULTS.put("Tree.background", cr(BG_DARK));
        LIGHT_DEFAULTS.put("Tree.foreground", cr(FG));
        LIGHT_DEFAULTS.put("Tree.textForeground", cr(FG));
        LIGHT_DEFAULTS.put("Tree.textBackground", cr(BG_DARK));
        LIGHT_DEFAULTS.put("Tree.selectionBackground", cr(SEL_BG));
        LIGHT_DEFAULTS.put("Tree.selectionForeground", cr(SEL_FG));
        LIGHT_DEFAULTS.put("List.background", cr(BG_WHITE));
        LIGHT_DEFAULTS.put("List.foreground", cr(FG));
        LIGHT_DEFAULTS.put("List.selectionBackground", cr(SEL_BG));
        LIGHT_DEFAULTS.put("List.selectionForeground", cr(SEL_FG));
        LIGHT_DEFAULTS.put("ScrollPane.background", cr(BG));
        LIGHT_DEFAULTS.put("ScrollBar.background", cr(BG_DARK));
        LIGHT_DEFAULTS.put("ScrollBar.foreground", cr(FG));
        LIGHT_DEFAULTS.put("Spinner.background", cr(BG_WHITE));
        LIGHT_DEFAULTS.put("Spinner.foreground", cr(FG));
        LIGHT_DEFAULTS.put("SplitPane.background", cr(BG));
        LIGHT_DEFAULTS.put("TabbedPane.background", cr(BG));
        LIGHT_DEFAULTS.put("TabbedPane.foreground", cr(FG));
        LIGHT_DEFAULTS.put("EditorPane.background", cr(BG_WHITE));
        LIGHT_DEFAULTS.put("EditorPane.foreground", cr(FG));
        LIGHT_DEFAULTS.put("EditorPane.caretForeground", cr(FG));
        LIGHT_DEFAULTS.put("TitledBorder.titleColor", cr(FG));
        // The only non-colour entry: titled borders get a one-pixel line in BORDER grey.
        LIGHT_DEFAULTS.put("TitledBorder.border", BorderFactory.createLineBorder(BORDER));
        LIGHT_DEFAULTS.put("ToolTip.background", cr(BG));
        LIGHT_DEFAULTS.put("ToolTip.foreground", cr(FG));
        LIGHT_DEFAULTS.put("ProgressBar.background", cr(BG_DARK));
        LIGHT_DEFAULTS.put("ProgressBar.foreground", cr(ACCENT));
        LIGHT_DEFAULTS.put("Slider.background", cr(BG));
        LIGHT_DEFAULTS.put("MenuBar.background", cr(BG));
        LIGHT_DEFAULTS.put("Menu.background", cr(BG));
        LIGHT_DEFAULTS.put("Menu.foreground", cr(FG));
        LIGHT_DEFAULTS.put("Menu.selectionBackground", cr(SEL_BG));
        LIGHT_DEFAULTS.put("Menu.selectionForeground", cr(SEL_FG));
        LIGHT_DEFAULTS.put("MenuItem.background", cr(BG));
        LIGHT_DEFAULTS.put("MenuItem.foreground", cr(FG));
        LIGHT_DEFAULTS.put("MenuItem.selectionBackground", cr(SEL_BG));
        LIGHT_DEFAULTS.put("MenuItem.selectionForeground", cr(SEL_FG));
        LIGHT_DEFAULTS.put("PopupMenu.background", cr(BG));
    }

    /**
     * Card panel that holds the Karaoke pane's scroll pane; set in the constructor.
     */
    public JPanel mainConfigPanel = null;
    /** Button row shown below the Karaoke pane; filled by the host. */
    public JPanel kcpButtonRow = null;
    public static Color BACKGROUND_COLOR = Color.BLACK;
    public static Color FOREGROUND_COLOR = new Color(30, 30, 30);

    private static final boolean SHOW_TRICERASOFT_TAB = false;

    /**
     * The panes held in static fields are shared by every ConfigPane, so constructing a second
     * dialog replaces these references for all code that reads them.
     */
    public static KaraokeConfigPane kcp;
    public static NetworkConfigPane ncp;
    /**
     * Instance panes: each dialog keeps its own, unlike the static ones above.
     */
    public DatabaseConfigPane dcp;
    public static KioskConfigPane kicp;
    public static ScrollerConfigPane scp;
    public BribeConfigPane bcp;
    public TriceraConfigPane tcp;
    public MediaConfigPane mcp;
    public static OutputConfigPane ocp;
    public static CloudConfigPane ccp;
    public SimulationConfigPane simcp;
    public SongPurchaseConfigPane spcp;
    public StartupModeConfigPane smcp;
    public static KioskSecurityConfigPane kscp;
    public HotkeysConfigPane hkcp;

    /** Plugin-contributed panes, in registration order. */
    private final LinkedHashMap<String, JComponent> addedPanes = new LinkedHashMap<>();

    /**
     * Cards are registered under the same strings the tree shows, so a card is found by the node's
     * text.
     */
    private final CardLayout cardLayout = new CardLayout();
    /**
     * Names of top-level groups that have a card of their own (see setSectionPane); selecting such
     * a group shows its card even though the node has children.
     */
    private final Set<String> sectionCards = new HashSet<>();
    /**
     * Assigned in the constructor before addPane is first called; addPane, setSectionPane,
     * showPane and paneNames read its model and must run after construction.
     */
    private JTree tree;
    /**
     * The right-hand side of the split; one card per leaf or section name.
     */
    private final JPanel cardPanel = new JPanel(cardLayout);

    /** True while selecting a tree node programmatically (startup restore),
        so restoring the persisted section doesn't rewrite the saved value. */
    private boolean suppressPersist = false;
    /** Content panel when QUP draws its own title bar; null otherwise. */
    private JPanel skinContent = null;

    /**
     * Components go into the skinned content panel when the dialog draws its own title bar,
     * otherwise into the ordinary content pane; every add and layout call below goes through here
     * so both modes share one path.
     */
    private Container host() { return skinContent != null ? skinContent : getContentPane(); }

    /**
     * The modal argument is not read; the dialog is made modeless below regardless of its value.
     */
    public ConfigPane(JFrame parent, String title, boolean modal) {

        // Title text is also handed to the skinned title bar when one is installed.
        super(parent, title);
        // MODELESS: the rest of the app stays usable while the dialog is open.
        setModalityType(Dialog.ModalityType.MODELESS);

        // On Linux window managers that draw no frame, QUP draws the title bar itself.
        if (LinuxWm.needsOwnChrome()) {
            // Installs a drawn title bar with resizing on all edges and returns the panel that
            // takes the place of the content pane.
            skinContent = SkinnedTitleBar.install(this, title, BuildInfo.version, false,
                    SkinnedTitleBar.ResizeMode.ALL_EDGES);
            // The title bar is looked up by client property and marked so that applyLightTheme,
            // which later walks the whole root pane, leaves the bar and its children untouched.
            Object bar = getRootPane().getClientProperty("skinTitleBar");
            if (bar instanceof javax.swing.JComponent)
                ((javax.swing.JComponent) bar).putClientProperty("qup.noLightTheme",
                        Boolean.TRUE); // bar keeps its own skin
            // Logged once per dialog so the chosen window-decoration mode shows in the console
            // output.
            System.out.println("[LinuxWm] Preferences: using QUP's own title bar"
                    + " (compositor draws none)");
        }

        // Set before the panes exist so the area is light even before the themed content is laid
        // out.
        host().setBackground(BG);

        // The panes read these UIManager keys while they are built, so they are
        // switched to the light palette for construction and restored afterwards.
        String[] uiKeys = new String[] {
            "ComboBox.background","ComboBox.foreground",
            "ComboBox.selectionBackground","ComboBox.selectionForeground",
            "Spinner.background","Spinner.foreground",
            "TextField.background","TextField.foreground","TextField.caretForeground",
            "FormattedTextField.background","FormattedTextField.foreground",
            "FormattedTextField.caretForeground",
            "TextArea.background","TextArea.foreground",
            "CheckBox.background","CheckBox.foreground",
            "RadioButton.background","RadioButton.foreground",
            "Panel.background","Label.foreground",
            "Button.background","Button.foreground",
            "List.background","List.foreground",
            "Table.background","Table.foreground",
            "ScrollPane.background",
            "Slider.background",
            "TabbedPane.background","TabbedPane.foreground"
        };
        // Original values are captured first so the global UIManager state can be put back after
        // the panes are built; other windows read the same keys.
        Map<String,Object> savedUi = new HashMap<>();
        for (String k : uiKeys) savedUi.put(k, UIManager.get(k));

        // The contains checks are case-sensitive, so "selectionBackground" does not match
        // "background": "ComboBox.selectionBackground" gets SEL_BG, "TextField.caretForeground"
        // falls to the caret branch and gets FG, "TextArea.background" gets BG_WHITE, and
        // "Label.foreground" gets FG; every key in the list matches one branch.
        for (String k : uiKeys) {
            if (k.contains("selectionBackground"))      UIManager.put(k, SEL_BG);
            else if (k.contains("selectionForeground")) UIManager.put(k, SEL_FG);
            else if (k.contains("background"))          UIManager.put(k, BG_WHITE);
            else if (k.contains("caret"))               UIManager.put(k, FG);
            else if (k.contains("foreground"))          UIManager.put(k, FG);
        }
        // These three keys were just set to white by the loop; containers, sliders and buttons are
        // moved back to the grey dialog background.
        UIManager.put("Panel.background", BG);
        UIManager.put("Slider.background", BG);
        UIManager.put("Button.background", BG);

        // All pane constructors run inside the swapped palette window; a pane created after the
        // restore below would pick up the application's own colours instead.
        kcp = new KaraokeConfigPane();
        ncp = new NetworkConfigPane();
        dcp = new DatabaseConfigPane(null);
        kicp = new KioskConfigPane();
        scp = new ScrollerConfigPane();
        bcp = new BribeConfigPane();
        tcp = new TriceraConfigPane(null);
        mcp = new MediaConfigPane();
        ocp = new OutputConfigPane();
        ccp = new CloudConfigPane();
        kscp = new KioskSecurityConfigPane();
        simcp = new SimulationConfigPane();
        spcp = new SongPurchaseConfigPane();
        smcp = new StartupModeConfigPane();

        // restore the app's palette
        for (Map.Entry<String,Object> e : savedUi.entrySet()) {
            // Both branches call put; with a null value UIDefaults removes the key, so a key that
            // had no value before construction ends up absent again rather than left holding a
            // light colour.
            if (e.getValue() != null) UIManager.put(e.getKey(), e.getValue());
            else UIManager.put(e.getKey(), null);
        }

        // Each card is a grey panel holding one scroll pane, which in turn holds one settings
        // pane.
        JPanel startupModeConfig = darkPanel(new MigLayout("fill"));
        JPanel mainConfig = darkPanel(new BorderLayout());
        JPanel networkConfig = darkPanel(new MigLayout("fill"));
        JPanel bribeConfig = darkPanel(new MigLayout("fill"));
        JPanel databaseConfig = darkPanel(new MigLayout("fill"));
        JPanel kioskConfig = darkPanel(new MigLayout("fill"));
        JPanel scrollerConfig = darkPanel(new MigLayout("fill"));
        JPanel triceraConfig = darkPanel(new MigLayout("fill"));
        JPanel mediaConfig = darkPanel(new MigLayout("fill"));
        // wrapper keeps the button row below kcp
        JPanel kcpWrapper = new JPanel(
                new MigLayout("insets 0, flowy, fillx", "[grow]", "[]0[]"));
        // Stacks the Karaoke pane and the button row top to bottom (flowy) with no gap between the
        // two rows, both stretched to the full width.
        kcpWrapper.setBackground(BG);
        kcpWrapper.add(kcp, "growx");
        // Left-aligned row with 6 px horizontal and 4 px vertical gaps; it starts empty.
        kcpButtonRow = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 4));
        kcpButtonRow.setBackground(BG);
        // filled by the host
        kcpWrapper.add(kcpButtonRow, "growx");
        // Exposed so outside code can reach the Karaoke card directly.
        mainConfigPanel = mainConfig;
        // Scroll panes keep tall panes usable when the dialog is smaller than the pane's preferred
        // size.
        JScrollPane mainSP = darkScroll();
        mainSP.getViewport().add(kcpWrapper);
        mainConfig.add(mainSP, BorderLayout.CENTER);
        JScrollPane netSP = darkScroll();
        netSP.getViewport().add(ncp);
        networkConfig.add(netSP);
        JScrollPane bribeSP = darkScroll();
        bribeSP.getViewport().add(bcp);
        bribeConfig.add(bribeSP, "grow");
        JScrollPane dbSP = darkScroll();
        dbSP.getViewport().add(dcp);
        databaseConfig.add(dbSP);
        JScrollPane kioskSP = darkScroll();
        kioskSP.getViewport().add(kicp);
        kioskConfig.add(kioskSP);
        JScrollPane scrollerSP = darkScroll();
        scrollerSP.getViewport().add(scp);
        scrollerConfig.add(scrollerSP, "grow");
        JScrollPane tricSP = darkScroll();
        tricSP.getViewport().add(tcp);
        triceraConfig.add(tricSP);

        JScrollPane mediaSP = darkScroll();
        mediaSP.getViewport().add(mcp);
        mediaConfig.add(mediaSP, "grow");

        JPanel outputConfig = darkPanel(new MigLayout("fill"));
        JScrollPane outputSP = darkScroll();
        outputSP.getViewport().add(ocp);
        outputConfig.add(outputSP, "grow");

        JPanel cloudConfig = darkPanel(new MigLayout("fill"));
        JScrollPane cloudSP = darkScroll();
        cloudSP.getViewport().add(ccp);
        cloudConfig.add(cloudSP, "grow");

        JPanel kioskSecurityConfig = darkPanel(new MigLayout("fill"));
        JScrollPane ksSP = darkScroll();
        ksSP.getViewport().add(kscp);
        kioskSecurityConfig.add(ksSP, "grow");

        JPanel simulationConfig = darkPanel(new MigLayout("fill"));
        JScrollPane simSP = darkScroll();
        simSP.getViewport().add(simcp);
        simulationConfig.add(simSP, "grow");

        JPanel songPurchaseConfig = darkPanel(new MigLayout("fill"));
        JScrollPane spSP = darkScroll();
        spSP.getViewport().add(spcp);
        songPurchaseConfig.add(spSP, "grow");

        JScrollPane smSP = darkScroll();
        smSP.getViewport().add(smcp);
        startupModeConfig.add(smSP, "grow");

        // These card names are the lookup keys used by the tree listener and showPane; renaming
        // one requires renaming the matching tree node, and the persisted selection path stored
        // under the old name will then fall back to Startup Mode.
        cardPanel.setBackground(BG);
        cardPanel.add(startupModeConfig, "Startup Mode");
        cardPanel.add(mainConfig,       "Karaoke");
        cardPanel.add(networkConfig,    "Network");
        cardPanel.add(bribeConfig,      "Bribe");
        cardPanel.add(databaseConfig,   "Database");
        cardPanel.add(kioskConfig,      "Kiosk");
        cardPanel.add(scrollerConfig,   "Scroller");
        cardPanel.add(mediaConfig,      "Media");
        cardPanel.add(outputConfig,     "Input/Outputs");
        cardPanel.add(cloudConfig,      "Cloud");
        cardPanel.add(kioskSecurityConfig, "Kiosk Security");
        cardPanel.add(simulationConfig,    "Simulation");
        cardPanel.add(songPurchaseConfig,  "Song Purchases");

        // build the tree: General = everyday settings; Display = kiosk and scroller;
        // Misc = bribes, song purchases and simulation.
        DefaultMutableTreeNode root     = new DefaultMutableTreeNode("Settings");
        // The leaf order below is the order shown in the tree and the order paneNames returns.
        DefaultMutableTreeNode nodeGeneral = new DefaultMutableTreeNode("General");
        nodeGeneral.add(new DefaultMutableTreeNode("Startup Mode"));
        nodeGeneral.add(new DefaultMutableTreeNode("Karaoke"));
        nodeGeneral.add(new DefaultMutableTreeNode("Network"));
        nodeGeneral.add(new DefaultMutableTreeNode("Media"));
        nodeGeneral.add(new DefaultMutableTreeNode("Database"));
        nodeGeneral.add(new DefaultMutableTreeNode("Input/Outputs"));
        nodeGeneral.add(new DefaultMutableTreeNode("Cloud"));
        DefaultMutableTreeNode nodeDisplay = new DefaultMutableTreeNode("Display");
        nodeDisplay.add(new DefaultMutableTreeNode("Kiosk"));
        nodeDisplay.add(new DefaultMutableTreeNode("Kiosk Security"));
        nodeDisplay.add(new DefaultMutableTreeNode("Scroller"));
        DefaultMutableTreeNode nodeMisc = new DefaultMutableTreeNode("Misc");
        nodeMisc.add(new DefaultMutableTreeNode("Bribe"));
        nodeMisc.add(new DefaultMutableTreeNode("Song Purchases"));
        nodeMisc.add(new DefaultMutableTreeNode("Simulation"));
        root.add(nodeGeneral);
        root.add(nodeDisplay);
        root.add(nodeMisc);

        // The tree is built from the root node, so its default model is a DefaultTreeModel, which
        // addPane and setSectionPane cast to.
        tree = new JTree(root);
        // hide the "Settings" root so the groups show at the top level
        tree.setRootVisible(false);
        // With the root hidden, handles are still needed to collapse and expand the three groups.
        tree.setShowsRootHandles(true);
        // BasicTreeUI so the renderer colours set below are the ones painted.
        tree.setBackground(Color.WHITE);
        // The UI is set after setBackground; the renderer installed below supplies the row colours
        // either way.
        tree.setUI(new BasicTreeUI());
        tree.setForeground(FG);
        tree.setFont(TREE_FONT);
        tree.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        // getRowCount is read on every pass, so rows revealed by expanding an earlier group are
        // also reached and every group ends up expanded.
        for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
        // The skin and hotkey pages are mounted before the saved section is restored below, so
        // either can be reopened; the Alt+S hotkey and HotkeyPanelShot ask for these card names.
        addPane("Display", "Skin & Layout", new SkinConfigPane(SkinManager.get()));
        // The hotkeys pane is also kept in hkcp; it is saved only through the reflective
        // plugin-pane path in saveAllPanes.
        addPane("General", "Hotkeys", hkcp = new HotkeysConfigPane());

        // One renderer instance paints every row, so each call resets all colours and the font
        // rather than relying on what the previous row left.
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override public java.awt.Component getTreeCellRendererComponent(
                    JTree t, Object val, boolean sel, boolean expanded,
                    boolean leaf, int row, boolean focus) {
                // The superclass call fills in the text and default state; the overrides below
                // replace its colours.
                super.getTreeCellRendererComponent(t, val, sel, expanded, leaf, row, focus);
                // White rows, accent selection, bold groups, no icons.
                Color treeBg2 = Color.WHITE;
                // Opaque white rows make the row background come from this renderer instead of the
                // tree's own background.
                setBackground(sel ? SEL_BG : treeBg2);
                setForeground(sel ? SEL_FG : FG);
                // A leaf gets the plain font and a group the bold one; a section group with no
                // children counts as a leaf here.
                setFont(leaf ? TREE_FONT : HEAD_FONT);
                setOpaque(true);
                setBorderSelectionColor(null);
                setBackgroundSelectionColor(SEL_BG);
                setBackgroundNonSelectionColor(treeBg2);
                setTextSelectionColor(SEL_FG);
                setTextNonSelectionColor(FG);
                // Removes the folder and leaf icons the default renderer would otherwise show.
                setIcon(null);
                // A leaf with a badge (see setLeafBadge) shows it after its name,
                // in red unless selected.
                String badge = leaf && val != null ? leafBadges.get(val.toString()) : null;
                // Example: leaf "Cloud" with badge "2" renders as "Cloud  2" (two spaces), in red
                // text when unselected and in SEL_FG when selected; groups never show a badge
                // because the lookup only runs for leaves.
                if (badge != null) {
                    setText(val + "  " + badge);
                    if (!sel) setForeground(new Color(0xc0,0x1e,0x1e));
                }
                return this;
            }
        });

        // Runs on every selection change, including programmatic ones from startup restore and
        // showPane; suppressPersist tells the two apart.
        tree.addTreeSelectionListener(e -> {
            TreePath path = tree.getSelectionPath();
            if (path == null) return;
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            // The node's text doubles as the card name.
            String name = node.getUserObject().toString();
            if (!node.isLeaf()) {
                // a section node opens its own card; plain groups do nothing
                if (sectionCards.contains(name)) cardLayout.show(cardPanel, name);
                return;
            }
            // Showing a name with no matching card leaves the current card in place, since
            // CardLayout.show ignores unknown names.
            cardLayout.show(cardPanel, name);
            if (!suppressPersist) {
                // full path below the hidden root, "/"-joined (unambiguous
                // even when a group and a leaf share a name).
                StringBuilder key = new StringBuilder();
                // Starts at index 1 to skip the hidden root; selecting "Input/Outputs" under
                // "General" stores "General/Input/Outputs".
                for (int k = 1; k < path.getPathCount(); k++) {
                    if (k > 1) key.append('/');
                    key.append(path.getPathComponent(k).toString());
                }
                // Saved under one key, so only the most recent user selection is kept.
                WindowLayoutConfig.get().setString("configpane.tree.selected", key.toString());
            }
        });

        // Restore the last-selected tree node (by full path). Falls back to
        // Startup Mode when nothing is saved or the saved pane is gone.
        suppressPersist = true;
        // suppressPersist is set before the try so the fallback and restored selections fire the
        // listener without rewriting the stored key; finally clears it even if the lookup throws.
        try {
            // The fallback selection runs first, so the Startup Mode card is showing even when the
            // saved path cannot be matched.
            tree.setSelectionRow(1); // Startup Mode fallback (row 0 is the General group)
            String saved = WindowLayoutConfig.get().getString("configpane.tree.selected", null);
            if (saved != null) {
                // groups hold only leaves, so everything after the first '/' is the
                // leaf name, which may itself contain '/' ("Input/Outputs")
                String[] parts = saved.split("/", 2);
                // Example: "General/Input/Outputs" splits with limit 2 into ["General",
                // "Input/Outputs"], and each part is matched against the children of the previous
                // node, starting from the root.
                DefaultMutableTreeNode cur = root;
                java.util.List<Object> pathList = new java.util.ArrayList<>();
                pathList.add(cur);
                // Names are matched by exact text against the node's user object, one tree level
                // per part.
                for (String part : parts) {
                    DefaultMutableTreeNode child = null;
                    for (int i = 0; i < cur.getChildCount(); i++) {
                        DefaultMutableTreeNode c = (DefaultMutableTreeNode) cur.getChildAt(i);
                        if (part.equals(c.getUserObject().toString())) { child = c; break; }
                    }
                    // A part with no matching child stops the walk, leaving pathList shorter than
                    // expected.
                    if (child == null) break;
                    pathList.add(child);
                    cur = child;
                }
                // Only a complete match is applied: for "General/Karaoke" that is the root plus
                // two nodes, 3 = 2 + 1; a path naming a removed pane or renamed group fails this
                // check and the fallback stays selected.
                if (pathList.size() == parts.length + 1) {
                    TreePath restored = new TreePath(pathList.toArray());
                    tree.setSelectionPath(restored);
                    tree.scrollPathToVisible(restored);
                }
            }
        } finally {
            // Cleared here so user clicks from now on are persisted again.
            suppressPersist = false;
        }

        // The tree sits in a scroll pane with a one-pixel BORDER line on its right edge only,
        // separating it from the cards.
        JScrollPane treeSP = new JScrollPane(tree);
        treeSP.setBackground(BG_DARK);
        treeSP.getViewport().setBackground(BG_DARK);
        treeSP.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, BORDER));
        treeSP.setPreferredSize(new Dimension(170, 0));
        // Tree on the left, cards on the right; the 170 px divider location matches the tree's
        // preferred width.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeSP, cardPanel);
        // both sides may shrink to zero
        treeSP.setMinimumSize(new Dimension(0, 0));
        cardPanel.setMinimumSize(new Dimension(0, 0));
        // A one-pixel divider with the BORDER background reads as a thin rule rather than a
        // draggable bar.
        split.setDividerLocation(170);
        split.setDividerSize(1);
        split.setBackground(BORDER);
        split.setBorder(null);
        split.setContinuousLayout(true);

        // Initial position and size; captureAllPanes resizes and recentres it.
        setBounds(200, 200, 760, 700);
        setVisible(false);

        // Layout is set on host() so it goes to the skinned content panel when present.
        host().setLayout(new BorderLayout());
        host().add(split, BorderLayout.CENTER);

        // Each pane is themed by reference here; the final two calls reach the card panel, split,
        // tree and, in skinned mode, everything under the root pane except the marked title bar.
        applyLightTheme(kcp); applyLightTheme(ncp); applyLightTheme(dcp); applyLightTheme(kicp);
        applyLightTheme(scp); applyLightTheme(bcp); applyLightTheme(tcp); applyLightTheme(mcp);
        applyLightTheme(ocp); applyLightTheme(simcp); applyLightTheme(spcp); applyLightTheme(ccp); applyLightTheme(kscp);
        applyLightTheme(host()); applyLightTheme(getRootPane());
        // Flush pane settings when the dialog hides so settings
        // persist even if closeDown() is never called.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            // Fires on every hide, whether by the close button, setVisible(false) or dispose of a
            // visible dialog, so saves can run many times per session.
            @Override public void componentHidden(java.awt.event.ComponentEvent e) {
                saveAllPanes();
            }
        });

    }

    /**
     * Saves every pane's settings. Each pane saves through {@link #savePane},
     * so one throwing pane does not stop the rest.
     */
    public void saveAllPanes() {
        // Each pane is saved in its own savePane call, so an exception in one lambda is logged and
        // the next pane still saves.
        savePane("Startup Mode", () -> smcp.savePreferences());
        savePane("Karaoke", () -> kcp.savePreferences());
        savePane("Network", () -> ncp.savePreferences());
        savePane("Kiosk", () -> kicp.savePreferences());
        savePane("Scroller", () -> scp.savePreferences());
        savePane("Database", () -> dcp.savePreferences());
        savePane("Tricerasoft", () -> tcp.savePreferences());
        savePane("Bribe", () -> bcp.savePreferences());
        savePane("Song Purchases", () -> spcp.savePreferences());
        savePane("Media", () -> mcp.savePreferences());
        savePane("Input/Outputs", () -> ocp.savePreferences());
        // Cloud and Kiosk Security expose savePanelState rather than savePreferences.
        savePane("Cloud", () -> ccp.savePanelState());
        savePane("Kiosk Security", () -> kscp.savePanelState());

        // Plugin panes with a public no-arg savePreferences() are saved reflectively.
        for (Map.Entry<String, JComponent> e : addedPanes.entrySet())
            savePaneReflectively(e.getKey(), e.getValue());
        // Plugins are told after all panes, including plugin panes, have saved.
        savePane("plugins", PluginLoader::notifyConfigPanelClosed);
    }

    /** Runs one pane's save; a failure is logged and does not propagate. */
    private void savePane(String name, Runnable save) {
        // Catches Throwable, not only Exception, so an Error from a pane is logged as well.
        try {
            save.run();
        } catch (Throwable t) {
            System.err.println("[ConfigPane] saving '" + name + "' failed: " + t);
        }
    }

    /** Calls the pane's public no-arg savePreferences(), if it has one. */
    private void savePaneReflectively(String name, JComponent pane) {
        // Plugin panes are typed only as JComponent, so the save method is found by reflection.
        if (pane == null) return;
        try {
            // getMethod finds only public methods, including inherited ones; a pane without a
            // public savePreferences() is skipped silently via NoSuchMethodException.
            java.lang.reflect.Method m = pane.getClass().getMethod("savePreferences");
            m.invoke(pane);
        } catch (NoSuchMethodException skip) {
        } catch (Throwable t) {
            System.err.println("[ConfigPane] saving '" + name + "' failed: " + t);
        }
    }

    /** JPanel with the given layout on the dialog's background colour. */
    private JPanel darkPanel(java.awt.LayoutManager lm) {
        // BG rather than CpanelLightDefaults.BG; applyLightTheme later recolours JPanels with the
        // latter.
        JPanel p = new JPanel(lm);
        p.setBackground(BG);
        return p;
    }

    /** Borderless JScrollPane in the dialog's background colours. */
    private JScrollPane darkScroll() {
        // The viewport carries the background too, because a scrolled pane smaller than the
        // viewport leaves the viewport's own colour visible around it.
        JScrollPane sp = new JScrollPane();
        sp.setBackground(BG);
        sp.getViewport().setBackground(BG);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getVerticalScrollBar().setBackground(BG_DARK);
        sp.getHorizontalScrollBar().setBackground(BG_DARK);
        return sp;
    }

    /* ── two-tone bevel colours ───────────────────────────────────────── */
    private static final Color SHADOW_OUTER = new Color(0xa0,0xa0,0xa0);
    /**
     * Outer and inner shadow and highlight shades, shared by the bevel borders and the unchecked
     * check box and radio icons.
     */
    private static final Color SHADOW_INNER = new Color(0xc8,0xc8,0xc8);
    private static final Color HILITE_INNER = new Color(0xf8,0xf8,0xf8);
    private static final Color HILITE_OUTER = new Color(0xff,0xff,0xff);

    /** Lowered two-tone bevel with a small inner padding. */
    static Border sunkenBorder() {
        // BevelBorder insets are 2 px on each side, so with the padding the content sits 3 px from
        // the top and bottom and 5 px from the sides.
        return BorderFactory.createCompoundBorder(
                BorderFactory.createBevelBorder(BevelBorder.LOWERED,
                        HILITE_OUTER, HILITE_INNER, SHADOW_OUTER, SHADOW_INNER),
                BorderFactory.createEmptyBorder(1, 3, 1, 3));
    }

    /** Raised two-tone bevel with button padding. */
    static Border raisedBorder() {
        // With the 2 px bevel, button content sits 4 px from the top and bottom and 8 px from the
        // sides.
        return BorderFactory.createCompoundBorder(
                BorderFactory.createBevelBorder(BevelBorder.RAISED,
                        HILITE_OUTER, HILITE_INNER, SHADOW_OUTER, SHADOW_INNER),
                BorderFactory.createEmptyBorder(2, 6, 2, 6));
    }

    /**
     * Applies the light theme to a component and, recursively, its children.
     * Public so hosts outside this dialog can apply the same look. Components
     * carrying the "qup.noLightTheme" client property are skipped with their children.
     */
    public static void applyLightTheme(Component c) {
        // A marked component returns before anything is changed, and before the recursion at the
        // end, so its whole subtree keeps its existing look.
        if (c instanceof JComponent jc && jc.getClientProperty("qup.noLightTheme") != null)
            return;
        // Nimbus reads this client property as per-component UI defaults; InheritDefaults true
        // merges them with the global defaults instead of replacing them.
        if (c instanceof JComponent jc) {
            jc.putClientProperty("Nimbus.Overrides", CpanelLightDefaults.INSTANCE);
            jc.putClientProperty("Nimbus.Overrides.InheritDefaults", true);
        }
        // Each call builds new icon objects, so re-theming a check box replaces its icons rather
        // than reusing the old ones.
        if (c instanceof JCheckBox cb) {
            // custom painted check box icons
            cb.setOpaque(false);
            WacupCheckIcon off = new WacupCheckIcon(false);
            WacupCheckIcon on  = new WacupCheckIcon(true);
            cb.setIcon(off);
            cb.setSelectedIcon(on);
            cb.setRolloverIcon(off);
            cb.setRolloverSelectedIcon(on);
            // The pressed icon is the unchecked one, regardless of the current state.
            cb.setPressedIcon(off);
        } else if (c instanceof JRadioButton rb) {
            rb.setOpaque(false);
            WacupRadioIcon off = new WacupRadioIcon(false);
            WacupRadioIcon on  = new WacupRadioIcon(true);
            rb.setIcon(off);
            rb.setSelectedIcon(on);
            rb.setRolloverIcon(off);
            rb.setRolloverSelectedIcon(on);
            rb.setPressedIcon(off);
        } else if (c instanceof JComboBox<?> combo) {
            // editable combos host a separate editor component
            if (combo.isEditable() && combo.getEditor() != null) {
                // The editor is a separate component from the combo, so the overrides set on the
                // combo above do not reach it.
                java.awt.Component ed = combo.getEditor().getEditorComponent();
                if (ed instanceof JComponent ejc) {
                    ejc.putClientProperty("Nimbus.Overrides", CpanelLightDefaults.INSTANCE);
                    ejc.putClientProperty("Nimbus.Overrides.InheritDefaults", true);
                }
            }
        } else if (c instanceof JSpinner) {
            // The spinner's editor and its inner text field each get the overrides; setting them
            // only on the spinner would not reach the field that draws the number.
            javax.swing.JComponent editor = ((JSpinner) c).getEditor();
            if (editor != null) {
                editor.putClientProperty("Nimbus.Overrides", CpanelLightDefaults.INSTANCE);
                editor.putClientProperty("Nimbus.Overrides.InheritDefaults", true);
            }
            if (editor instanceof JSpinner.DefaultEditor) {
                javax.swing.JFormattedTextField ftf =
                        ((JSpinner.DefaultEditor) editor).getTextField();
                ftf.putClientProperty("Nimbus.Overrides", CpanelLightDefaults.INSTANCE);
                ftf.putClientProperty("Nimbus.Overrides.InheritDefaults", true);
            }
        } else if (c instanceof JTable) {
            // The header is not a child of the table, so the recursion at the end would not reach
            // it through the table.
            JTableHeader th = ((JTable) c).getTableHeader();
            if (th != null) {
                th.putClientProperty("Nimbus.Overrides", CpanelLightDefaults.INSTANCE);
                th.putClientProperty("Nimbus.Overrides.InheritDefaults", true);
            }
        }

        // From here on colours come from CpanelLightDefaults rather than this class's palette,
        // except the selection colours and FG for titled borders.
        Color FG_LIGHT       = CpanelLightDefaults.FG;
        Color BG_WHITE_L     = CpanelLightDefaults.BG_WHITE;
        Color BG_LIGHT       = CpanelLightDefaults.BG;

        // text
        if (c instanceof JLabel || c instanceof AbstractButton
                || c instanceof JTabbedPane || c instanceof JTableHeader) {
            // Text colour only; these components keep their backgrounds at this step.
            c.setForeground(FG_LIGHT);
        }
        // Views that fill their area get a white background as well as dark text.
        if (c instanceof JTable || c instanceof JList || c instanceof JTree) {
            c.setBackground(BG_WHITE_L);
            c.setForeground(FG_LIGHT);
        }
        // BasicTableUI so the colours set on the table are the ones painted.
        if (c instanceof JTable) ((JTable) c).setUI(new BasicTableUI());
        // Combos also get white here; read-only combos get further styling below.
        if (c instanceof JTextField || c instanceof JTextArea
                || c instanceof JTextPane || c instanceof JComboBox) {
            c.setBackground(BG_WHITE_L);
            c.setForeground(FG_LIGHT);
        }
        // Plain text fields get a basic UI and a sunken border; fields inside
        // combos and spinners are styled with their host below.
        if (c instanceof JTextField && !isInsideComboOrSpinner(c)) {
            // The basic UI is installed before the colours, because installing a UI may reset
            // colours that are still UI defaults.
            JTextField textField = (JTextField) c;
            // Password fields keep a password UI so their text stays masked.
            if (textField instanceof javax.swing.JPasswordField) {
                textField.setUI(new javax.swing.plaf.basic.BasicPasswordFieldUI());
            } else {
                textField.setUI(new javax.swing.plaf.basic.BasicTextFieldUI());
            }
            textField.setOpaque(true);
            textField.setBackground(BG_WHITE_L);
            textField.setForeground(FG_LIGHT);
            // Grey text for disabled fields, which a plain setForeground would not cover.
            textField.setDisabledTextColor(new Color(0x80,0x80,0x80));
            textField.setCaretColor(FG_LIGHT);
            textField.setBorder(sunkenFieldBorder());
        }
        // Progress bar: basic UI, light track, green fill.
        if (c instanceof JProgressBar) {
            // Basic UI so the fill and track colours below are the ones painted.
            JProgressBar pb = (JProgressBar) c;
            pb.setUI(new javax.swing.plaf.basic.BasicProgressBarUI());
            pb.setOpaque(true);
            pb.setBackground(new Color(0xe8,0xe8,0xe8));
            pb.setForeground(new Color(0x22,0x88,0x22));
        }
        // Slider: BasicSliderUI paints the track and thumb in the colours set here.
        if (c instanceof JSlider) {
            // Colours are set before the UI swap and the slider is made non-opaque, so the panel
            // behind it shows through.
            JSlider js = (JSlider) c;
            js.setBackground(BG);
            js.setForeground(new Color(0x88, 0x88, 0x88));
            // The UI is constructed with the slider it paints, as BasicSliderUI requires.
            js.setUI(new javax.swing.plaf.basic.BasicSliderUI(js));
            js.setOpaque(false);
        }
        // Scroll bars: light track and grey thumb.
        if (c instanceof JScrollBar) {
            // configureScrollBarColors is called by BasicScrollBarUI while it installs, so the
            // fields set in the override take effect as the UI is set.
            JScrollBar sb = (JScrollBar) c;
            sb.setUI(new BasicScrollBarUI() {
                @Override protected void configureScrollBarColors() {
                    this.thumbColor           = new Color(0xb6, 0xb6, 0xb6);
                    this.thumbHighlightColor  = new Color(0xcf, 0xcf, 0xcf);
                    this.thumbLightShadowColor= new Color(0xc2, 0xc2, 0xc2);
                    this.thumbDarkShadowColor = new Color(0x8c, 0x8c, 0x8c);
                    this.trackColor           = new Color(0xec, 0xec, 0xec);
                    this.trackHighlightColor  = new Color(0xdc, 0xdc, 0xdc);
                }
            });
            // The track colour is also set as the component background.
            sb.setBackground(new Color(0xec,0xec,0xec));
        }
        if (c instanceof JSpinner) {
            // The spinner itself only gets text colour; its editor's text field below gets the
            // full light treatment.
            c.setForeground(FG_LIGHT);
            javax.swing.JComponent editor = ((JSpinner) c).getEditor();
            if (editor instanceof JSpinner.DefaultEditor) {
                javax.swing.JFormattedTextField ftf =
                        ((JSpinner.DefaultEditor) editor).getTextField();
                // A fresh basic UI plus a one-pixel line border in place of the sunken bevel used
                // for free-standing fields.
                ftf.setUI(new javax.swing.plaf.basic.BasicTextFieldUI());
                ftf.setOpaque(true);
                ftf.setBackground(BG_WHITE_L);
                ftf.setForeground(FG_LIGHT);
                ftf.setCaretColor(FG_LIGHT);
                ftf.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(CpanelLightDefaults.BORDER),
                        BorderFactory.createEmptyBorder(1, 3, 1, 3)));
            } else if (editor != null) {
                // custom editor: make it opaque so the light colours show
                if (editor instanceof javax.swing.JComponent) {
                    // The instanceof check is always true for a JComponent-typed editor; opaque is
                    // needed for the background set next to be painted.
                    editor.setOpaque(true);
                }
                editor.setBackground(BG_WHITE_L);
                editor.setForeground(FG_LIGHT);
            }
        }
        // Combo boxes: editable ones get their editor styled; read-only ones get
        // a BasicComboBoxUI with a white value area, a sunken border and a light renderer.
        if (c instanceof JComboBox) {
            // Runs in addition to the text-field step above, which already set the combo's
            // colours.
            JComboBox<?> combo = (JComboBox<?>) c;
            // An editable combo is styled through its editor text field; its UI and renderer are
            // left alone.
            if (combo.isEditable() && combo.getEditor() != null) {
                java.awt.Component ed = combo.getEditor().getEditorComponent();
                // Only a light border inside the combo; the combo's own frame comes from its
                // current UI.
                if (ed instanceof JTextField) {
                    JTextField tf = (JTextField) ed;
                    tf.setUI(new javax.swing.plaf.basic.BasicTextFieldUI());
                    tf.setOpaque(true);
                    tf.setBackground(BG_WHITE_L);
                    tf.setForeground(FG_LIGHT);
                    tf.setCaretColor(FG_LIGHT);
                    tf.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
                } else if (ed != null) {
                    if (ed instanceof javax.swing.JComponent) {
                        ((javax.swing.JComponent) ed).setOpaque(true);
                    }
                    ed.setBackground(BG_WHITE_L);
                    ed.setForeground(FG_LIGHT);
                }
            } else if (!combo.isEditable()) {
                // A new UI is installed on each call, so re-theming a read-only combo replaces the
                // previous custom UI with an equal one.
                combo.setUI(new BasicComboBoxUI() {
                    @Override public void paintCurrentValueBackground(
                            Graphics g, Rectangle bounds, boolean hasFocus) {
                        // always white, whatever the focus state
                        g.setColor(BG_WHITE_L);
                        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    }
                });
                // The colours come after setUI, because installing a UI can reset colours that
                // came from UI defaults.
                combo.setOpaque(true);
                combo.setBackground(BG_WHITE_L);
                combo.setForeground(FG_LIGHT);
                combo.setBorder(sunkenFieldBorder());
                // replace only the look-and-feel's default renderer, not a custom one
                if (combo.getRenderer() instanceof javax.swing.plaf.UIResource) {
                    // A renderer already set by a pane's own code is not a UIResource and is kept,
                    // so custom cell drawing survives theming.
                    combo.setRenderer(new DefaultListCellRenderer() {
                        @Override public Component getListCellRendererComponent(
                                JList<?> list, Object value, int index,
                                boolean isSelected, boolean cellHasFocus) {
                            Component cc = super.getListCellRendererComponent(
                                    list, value, index, isSelected, cellHasFocus);
                            // Selected rows use CpanelLightDefaults selection colours; other rows
                            // are white with dark text.
                            if (isSelected) {
                                cc.setBackground(CpanelLightDefaults.SEL_BG);
                                cc.setForeground(CpanelLightDefaults.SEL_FG);
                            } else {
                                cc.setBackground(BG_WHITE_L);
                                cc.setForeground(FG_LIGHT);
                            }
                            return cc;
                        }
                    });
                }
            }
            // style the popup list and its scroll pane
            try {
                // BasicComboBoxUI returns its popup as accessible child 0; other UIs may return
                // something else, which the instanceof check filters out.
                javax.accessibility.Accessible pa =
                        combo.getUI().getAccessibleChild(combo, 0);
                if (pa instanceof javax.swing.plaf.basic.ComboPopup) {
                    JList<?> plist = ((javax.swing.plaf.basic.ComboPopup) pa).getList();
                    plist.setOpaque(true);
                    plist.setBackground(BG_WHITE_L);
                    plist.setForeground(FG_LIGHT);
                    plist.setSelectionBackground(CpanelLightDefaults.SEL_BG);
                    plist.setSelectionForeground(CpanelLightDefaults.SEL_FG);
                    java.awt.Container psp = javax.swing.SwingUtilities.getAncestorOfClass(
                            JScrollPane.class, plist);
                    // The popup's scroll pane is themed recursively, which also reaches its scroll
                    // bars.
                    if (psp instanceof JComponent) applyLightTheme(psp);
                }
            } catch (Throwable ignore) { /* popup is optional */ }
        }
        // Tables: white cells, grey grid lines, light header, custom check box cells.
        if (c instanceof JTable) {
            // Tables are handled in this later block; the earlier blocks only set colours and the
            // header overrides.
            JTable tbl = (JTable) c;
            // Row height is read here so a height set by the pane survives the UI swap on the next
            // line; a height of 0 or less is not restored.
            int rowHeight = tbl.getRowHeight();
            try { tbl.setUI(new BasicTableUI()); }
            catch (Throwable ignore) { /* keep the current UI */ }
            if (rowHeight > 0) tbl.setRowHeight(rowHeight); // the UI swap may reset it
            tbl.setOpaque(true);
            tbl.setBackground(BG_WHITE_L);
            tbl.setForeground(FG_LIGHT);
            tbl.setSelectionBackground(SEL_BG);
            tbl.setSelectionForeground(SEL_FG);
            tbl.setGridColor(new Color(0xc8,0xc8,0xc8));
            // Makes the white table fill the viewport below the last row instead of showing the
            // viewport colour there.
            tbl.setFillsViewportHeight(true);
            // the enclosing viewport and scroll pane get the same white
            Container vp2 = tbl.getParent();
            // Example: a table in a JScrollPane has a JViewport parent whose parent is the
            // JScrollPane; both are turned white and opaque, and a table not in a viewport skips
            // this step.
            if (vp2 instanceof JViewport) {
                vp2.setBackground(BG_WHITE_L);
                ((JComponent) vp2).setOpaque(true);
                Container sp = vp2.getParent();
                if (sp instanceof JScrollPane) {
                    sp.setBackground(BG_WHITE_L);
                    ((JComponent) sp).setOpaque(true);
                }
            }
            // Header colours and renderer use CpanelLightDefaults.BG_HEADER.
            JTableHeader th = ((JTable) c).getTableHeader();
            if (th != null) {
                th.setBackground(CpanelLightDefaults.BG_HEADER);
                th.setForeground(FG_LIGHT);
                // A new default header renderer is installed each time a table is themed.
                th.setDefaultRenderer(new DefaultTableCellRenderer() {
                    @Override public Component getTableCellRendererComponent(
                            JTable table, Object value, boolean isSelected,
                            boolean hasFocus, int row, int col) {
                        Component rc = super.getTableCellRendererComponent(
                                table, value, isSelected, hasFocus, row, col);
                        rc.setBackground(CpanelLightDefaults.BG_HEADER);
                        rc.setForeground(FG_LIGHT);
                        if (rc instanceof JLabel) {
                            JLabel lbl = (JLabel) rc;
                            lbl.setOpaque(true);
                            lbl.setHorizontalAlignment(SwingConstants.LEADING);
                            lbl.setBorder(BorderFactory.createCompoundBorder(
                                    BorderFactory.createMatteBorder(
                                            0, 0, 1, 1,
                                            CpanelLightDefaults.BORDER),
                                    BorderFactory.createEmptyBorder(3, 6, 3, 6)));
                            // keep the header's own font
                            java.awt.Font hf = table.getTableHeader().getFont();
                            // The header's font is applied to every header cell label.
                            if (hf != null) lbl.setFont(hf);
                        }
                        return rc;
                    }
                });
            }
            JTable jt = (JTable) c;
            // One renderer instance is shared by the Object, String and Number columns, so all
            // three paint the same way.
            DefaultTableCellRenderer neutralCell = new DefaultTableCellRenderer() {
                @Override public Component getTableCellRendererComponent(
                        JTable table, Object value, boolean isSelected,
                        boolean hasFocus, int row, int col) {
                    Component rc = super.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, row, col);
                    rc.setBackground(isSelected ? SEL_BG : BG_WHITE_L);
                    rc.setForeground(isSelected ? SEL_FG : FG_LIGHT);
                    if (rc instanceof JLabel) ((JLabel) rc).setOpaque(true);
                    return rc;
                }
            };
            // Columns whose class is more specific than these (such as Boolean) look up their own
            // renderer.
            jt.setDefaultRenderer(Object.class, neutralCell);
            jt.setDefaultRenderer(String.class, neutralCell);
            jt.setDefaultRenderer(Number.class, neutralCell);
            // Boolean cells: a hand-drawn check box with a green tick.
            jt.setDefaultRenderer(Boolean.class, new DefaultTableCellRenderer() {
                // Written in getTableCellRendererComponent and read in paintComponent; a renderer
                // is painted directly after being configured for a cell, so one shared instance
                // serves every Boolean cell.
                private boolean checked;
                @Override public Component getTableCellRendererComponent(
                        JTable table, Object value, boolean isSelected,
                        boolean hasFocus, int row, int col) {
                    // Any value other than Boolean.TRUE, including null, draws as unchecked.
                    checked = Boolean.TRUE.equals(value);
                    super.getTableCellRendererComponent(
                            table, "", isSelected, hasFocus, row, col);
                    // The text is cleared so only the drawn box shows.
                    setText("");
                    setOpaque(true);
                    setBackground(isSelected ? SEL_BG : BG_WHITE_L);
                    setForeground(isSelected ? SEL_FG : FG_LIGHT);
                    return this;
                }
                @Override protected void paintComponent(java.awt.Graphics g) {
                    // The superclass paints the opaque background in the selection or white
                    // colour.
                    super.paintComponent(g); // cell background / selection band
                    // The box is 13 px and centred: in a 40 x 20 cell x = (40 - 13) / 2 = 13 and y
                    // = (20 - 13) / 2 = 3; drawRect(x, y, s, s) covers 14 pixels per side.
                    final int s = 13;
                    int x = (getWidth() - s) / 2, y = (getHeight() - s) / 2;
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(Color.WHITE);
                    g2.fillRect(x, y, s, s);
                    g2.setColor(new Color(0x60,0x60,0x60));
                    g2.drawRect(x, y, s, s);
                    // The tick is drawn only for a checked cell; an unchecked cell shows just the
                    // empty box.
                    if (checked) {
                        g2.setColor(new Color(0x1e,0x88,0x1e));
                        g2.setStroke(new java.awt.BasicStroke(2f));
                        // short down-stroke, then the long up-stroke
                        g2.drawLine(x + 3,  y + 7, x + 6, y + 10);
                        // With x = 13, y = 3 the tick runs (16, 10) to (19, 13) to (24, 6), inside
                        // the box's 13..26 by 3..16 area.
                        g2.drawLine(x + 6,  y + 10, x + 11, y + 3);
                    }
                    g2.dispose();
                }
            });
        }

        // container backgrounds
        if (c instanceof JPanel) {
            // The recursion themes a parent before its children, so colours a child step set on
            // its ancestors (the table's viewport and scroll pane set white above) were applied
            // earlier and are not overwritten here; a JScrollPane visited afterwards as a fresh
            // component does get this grey.
            c.setBackground(BG_LIGHT);
        } else if (c instanceof JScrollPane) {
            c.setBackground(BG_LIGHT);
            JViewport vp = ((JScrollPane) c).getViewport();
            if (vp != null) vp.setBackground(BG_LIGHT);
        } else if (c instanceof JViewport) {
            c.setBackground(BG_LIGHT);
        }

        // Swing's basic spinner and combo UIs name their arrow buttons "Spinner.nextButton",
        // "Spinner.previousButton" and "ComboBox.arrowButton", which is how the buttons below are
        // recognised.
        if (c instanceof JButton && !(c instanceof JToggleButton)) {
            JButton btn = (JButton) c;
            String name = btn.getName();
            // Spinner and combo arrow buttons get the arrow UI; other buttons
            // outside combos and spinners get the shared button UI.
            if ("Spinner.nextButton".equals(name)) {
                // The up arrow goes on the spinner's increment button and the down arrow on its
                // decrement button.
                installWacupArrow(btn, WacupArrowButtonUI.up());
            } else if ("Spinner.previousButton".equals(name)) {
                installWacupArrow(btn, WacupArrowButtonUI.down());
            } else if ("ComboBox.arrowButton".equals(name)) {
                installWacupArrow(btn, WacupArrowButtonUI.down());
            } else if (!isInsideComboOrSpinner(btn)) {
                // Other buttons nested in a combo or spinner keep their current UI.
                btn.setUI(WacupButtonUI.getInstance());
            }
        }

        // Only the component's own border is checked, with compound borders followed by the
        // helper.
        if (c instanceof JComponent) fixTitledBorderColor(((JComponent) c).getBorder());

        // Children are taken as they are now; components added later need another call, which
        // addPane's hierarchy listener and setVisible(true) provide.
        if (c instanceof Container) {
            for (java.awt.Component child : ((Container) c).getComponents()) {
                applyLightTheme(child);
            }
        }
    }

    /** True if any ancestor of the component is a JComboBox or JSpinner. */
    private static boolean isInsideComboOrSpinner(Component c) {
        // Walks every ancestor up to the window, not only the direct parent, so a field wrapped in
        // an editor panel inside a spinner is still found.
        for (Container p = c.getParent(); p != null; p = p.getParent()) {
            if (p instanceof JComboBox || p instanceof JSpinner) return true;
        }
        return false;
    }

    /**
     * The given UI instance is kept in the listener, and a new listener is added on every call, so
     * theming the same button twice registers two listeners.
     */
    private static void installWacupArrow(JButton btn, WacupArrowButtonUI ui) {
        btn.setUI(ui);
        // If anything later swaps this button's UI, put the arrow UI back.
        btn.addPropertyChangeListener("UI", evt -> {
            // The arrow UI's own reinstallation fires this event again with the arrow UI as the
            // new value, which is ignored, so the re-set does not loop.
            if (evt.getNewValue() != ui) {
                javax.swing.SwingUtilities.invokeLater(() -> {
                    // Deferred and checked again, so the UI swap that triggered the event
                    // completes before the arrow UI is put back.
                    if (btn.getUI() != ui) btn.setUI(ui);
                });
            }
        });
    }

    /** Sets the title colour of titled borders, including ones nested in compound borders. */
    private static void fixTitledBorderColor(Border border) {
        // Recurses through both halves of a compound border, so a titled border nested at any
        // depth gets the FG title colour.
        if (border instanceof javax.swing.border.TitledBorder) {
            ((javax.swing.border.TitledBorder) border).setTitleColor(FG);
        } else if (border instanceof javax.swing.border.CompoundBorder) {
            fixTitledBorderColor(((javax.swing.border.CompoundBorder) border).getOutsideBorder());
            fixTitledBorderColor(((javax.swing.border.CompoundBorder) border).getInsideBorder());
        }
    }

    /**
     * Check box icon: filled accent square with a white tick when selected,
     * a light bevelled square otherwise, and an accent outline on rollover.
     */
    private static class WacupCheckIcon implements Icon {
        /**
         * Two instances per check box, one for each state; the state is fixed at construction and
         * the rollover look is read from the button model at paint time.
         */
        private final boolean selected;
        WacupCheckIcon(boolean selected) { this.selected = selected; }
        /**
         * The icon reports 14 x 14 while the box fills 13 x 13; the extra pixel on the right and
         * bottom holds the highlight edge.
         */
        @Override public int getIconWidth()  { return 14; }
        @Override public int getIconHeight() { return 14; }
        @Override public void paintIcon(Component c, Graphics g0, int x, int y) {
            // Works on a copy of the Graphics so the hints and stroke set here do not leak into
            // the button's painting.
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (selected) {
                g.setColor(CHK_ON);
                // Rounded 13 px square with 2 px arc corners.
                g.fillRoundRect(x, y, 13, 13, 2, 2);
                g.setColor(Color.WHITE);
                g.setStroke(new java.awt.BasicStroke(2f,
                        java.awt.BasicStroke.CAP_ROUND,
                        java.awt.BasicStroke.JOIN_ROUND));
                // short down-stroke, then up to the tip
                g.drawLine(x + 3,  y + 7, x + 5,  y + 10);
                // Round caps and joins with a 2 px stroke; the tick runs (x+3, y+7) to (x+5, y+10)
                // to (x+10, y+3).
                g.drawLine(x + 5,  y + 10, x + 10, y + 3);
            } else {
                // light field with a sunken two-tone edge
                g.setColor(CHK_OFF_BG);
                // Unchecked: a flat square with a darker outer edge top and left, a highlight
                // right and bottom, and a lighter inner line inside the dark edge.
                g.fillRect(x, y, 13, 13);
                g.setColor(SHADOW_OUTER);                                   // outer shadow, top and left
                g.drawLine(x, y, x + 12, y);
                g.drawLine(x, y, x, y + 12);
                g.setColor(HILITE_OUTER);                                   // highlight, right and bottom
                // The highlight lines sit at x+13 and y+13, the extra pixel the 14 px icon size
                // allows.
                g.drawLine(x + 13, y, x + 13, y + 13);
                g.drawLine(x, y + 13, x + 13, y + 13);
                g.setColor(SHADOW_INNER);                                   // inner shadow, top and left
                g.drawLine(x + 1, y + 1, x + 11, y + 1);
                g.drawLine(x + 1, y + 1, x + 1, y + 11);
            }
            // rollover: outline only
            if (c instanceof AbstractButton) {
                ButtonModel m = ((AbstractButton) c).getModel();
                // A disabled button shows no rollover outline.
                if (m.isRollover() && m.isEnabled()) {
                    g.setStroke(new java.awt.BasicStroke(1f));
                    g.setColor(CHK_ON);
                    // A one-pixel outline spanning x-1 to x+13 and y-1 to y+13 around the box.
                    g.drawRect(x - 1, y - 1, 14, 14);
                }
            }
            g.dispose();
        }
    }

    /**
     * Radio counterpart of WacupCheckIcon: the same states, size and rollover outline, drawn as
     * discs and arcs.
     */
    private static class WacupRadioIcon implements Icon {
        private final boolean selected;
        WacupRadioIcon(boolean selected) { this.selected = selected; }
        @Override public int getIconWidth()  { return 14; }
        @Override public int getIconHeight() { return 14; }
        @Override public void paintIcon(Component c, Graphics g0, int x, int y) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (selected) {
                // accent disc with a white dot
                g.setColor(CHK_ON);
                // 13 px accent disc for the selected state.
                g.fillOval(x, y, 13, 13);
                g.setColor(Color.WHITE);
                // The 5 px dot spans x+4 to x+9, so its centre at x+6.5 matches the disc's centre
                // at x + 13 / 2.
                g.fillOval(x + 4, y + 4, 5, 5);
            } else {
                // light disc with a sunken two-tone edge
                g.setColor(CHK_OFF_BG);
                g.fillOval(x, y, 13, 13);
                g.setColor(SHADOW_OUTER);                                   // upper-left outer shadow
                // Arc angles count counter-clockwise from three o'clock, so 45 to 225 degrees is
                // the upper-left half and 225 to 405 the lower-right half.
                g.drawArc(x, y, 13, 13, 45, 180);
                g.setColor(HILITE_OUTER);                                   // lower-right highlight
                g.drawArc(x, y, 13, 13, 225, 180);
                g.setColor(SHADOW_INNER);                                   // upper-left inner shadow
                g.drawArc(x + 1, y + 1, 11, 11, 45, 180);
            }
            // rollover: outline only
            if (c instanceof AbstractButton) {
                ButtonModel m = ((AbstractButton) c).getModel();
                if (m.isRollover() && m.isEnabled()) {
                    g.setStroke(new java.awt.BasicStroke(1f));
                    g.setColor(CHK_ON);
                    // The 14 px circle starts one pixel outside the disc on the left and top.
                    g.drawOval(x - 1, y - 1, 14, 14);
                }
            }
            g.dispose();
        }
    }

    // Optional text shown after a leaf's name in the tree, keyed by leaf name.
    private final Map<String,String> leafBadges = new ConcurrentHashMap<>();

    /**
     * Badges are keyed by leaf name alone, so every leaf that shares a name shows the same badge;
     * a null or empty badge removes it.
     */
    public void setLeafBadge(String leafName, String badge) {
        if (badge == null || badge.isEmpty()) leafBadges.remove(leafName);
        else leafBadges.put(leafName, badge);
        // The repaint is posted to the event thread, so callers on other threads can set badges;
        // the ConcurrentHashMap covers those writes.
        javax.swing.SwingUtilities.invokeLater(() -> { if (tree != null) tree.repaint(); });
    }

    /**
     * Returns null for a leaf with no badge.
     */
    public String leafBadge(String leafName) { return leafBadges.get(leafName); }

    /**
     * Adds a card and a leaf; the group is looked up by name among the top-level groups and
     * created at the end of the tree if it is missing.
     */
    public void addPane(String groupName, String leafName, JComponent pane) {
        // A second pane added under the same leaf name replaces the first in this map, so only the
        // later pane is saved reflectively.
        addedPanes.put(leafName, pane);
        // Theme the pane now and re-theme anything added to it later.
        applyLightTheme(pane);
        // On each change that carries the HIERARCHY_CHANGED flag, the component reported by the
        // event is themed again along with its children.
        pane.addHierarchyListener(new java.awt.event.HierarchyListener() {
            @Override public void hierarchyChanged(java.awt.event.HierarchyEvent e) {
                if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.HIERARCHY_CHANGED) != 0) {
                    Component changed = e.getChanged();
                    if (changed != null) applyLightTheme(changed);
                }
            }
        });
        // Same card structure as the built-in panes: grey panel, scroll pane, pane.
        JScrollPane sp = darkScroll();
        sp.getViewport().add(pane);
        JPanel wrapper = darkPanel(new MigLayout("fill"));
        wrapper.add(sp, "grow");
        // The card name is the leaf name, which is what the tree listener shows on selection.
        cardPanel.add(wrapper, leafName);

        DefaultMutableTreeNode root = (DefaultMutableTreeNode)
                ((javax.swing.tree.DefaultTreeModel) tree.getModel()).getRoot();
        DefaultMutableTreeNode group = null;
        // Only direct children of the root are checked, so a group name matches top-level groups
        // only.
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) root.getChildAt(i);
            if (child.getUserObject().toString().equals(groupName)) {
                group = child;
                break;
            }
        }
        // Example: addPane("Tools", "Logs", pane) with no "Tools" group appends "Tools" after
        // "Misc" and puts "Logs" inside it.
        if (group == null) {
            group = new DefaultMutableTreeNode(groupName);
            root.add(group);
        }
        // Leaves are appended, so plugin pages come after the built-in ones in their group.
        group.add(new DefaultMutableTreeNode(leafName));

        ((javax.swing.tree.DefaultTreeModel) tree.getModel()).reload();
        // reload collapses every row, so all rows are expanded again.
        for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
    }

    /** Adds a top-level section whose own card is the given pane: a card plus a
     *  tree node of the same name (reused if the group already exists). Selecting
     *  the node shows the card even when the node has children. */
    public void setSectionPane(String groupName, JComponent pane) {
        // Registered in addedPanes like addPane, so a public savePreferences() on the pane is
        // called by saveAllPanes.
        addedPanes.put(groupName, pane);
        applyLightTheme(pane);
        // Re-theme anything added to the pane later (see addPane above).
        pane.addHierarchyListener(new java.awt.event.HierarchyListener() {
            @Override public void hierarchyChanged(java.awt.event.HierarchyEvent e) {
                if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.HIERARCHY_CHANGED) != 0) {
                    Component changed = e.getChanged();
                    if (changed != null) applyLightTheme(changed);
                }
            }
        });
        JScrollPane sp = darkScroll();
        sp.getViewport().add(pane);
        JPanel wrapper = darkPanel(new MigLayout("fill"));
        wrapper.add(sp, "grow");
        // The card uses the group's name, which is what the selection listener shows for a section
        // node.
        cardPanel.add(wrapper, groupName);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)
                ((javax.swing.tree.DefaultTreeModel) tree.getModel()).getRoot();
        // An existing top-level node with this name is reused, keeping any leaves already under
        // it.
        boolean found = false;
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) root.getChildAt(i);
            if (child.getUserObject().toString().equals(groupName)) { found = true; break; }
        }
        // Only a newly added node needs the model reloaded and the rows expanded again.
        if (!found) {
            root.add(new DefaultMutableTreeNode(groupName));
            ((javax.swing.tree.DefaultTreeModel) tree.getModel()).reload();
            for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
        }
        // Without this entry, selecting the group would do nothing, as for the built-in groups.
        sectionCards.add(groupName);
    }

    /**
     * Runs the full save first, then calls closeDown on the panes that have one, each wrapped so
     * one failure does not stop the rest.
     */
    public void closeDown() {
        // Save everything first, then let each pane shut down.
        saveAllPanes();
        // savePane is reused here only for its catch-and-log wrapping; the name appears in the
        // error message.
        savePane("Karaoke closeDown", () -> kcp.closeDown());
        savePane("Network closeDown", () -> ncp.closeDown());
        savePane("Database closeDown", () -> dcp.closeDown());
        savePane("Kiosk closeDown", () -> kicp.closeDown());
        savePane("Scroller closeDown", () -> scp.closeDown());
        savePane("Tricerasoft closeDown", () -> tcp.closeDown());
        savePane("Bribe closeDown", () -> bcp.closeDown());
        savePane("Media closeDown", () -> mcp.closeDown());
        savePane("Outputs closeDown", () -> ocp.closeDown());
    }

    /** Hands the DatabaseManager to the panes that use it. */
    public void registerDatabaseManager(DatabaseManager dbm) {
        // Passes the same manager to the database, Tricerasoft and media panes in turn.
        dcp.registerDatabaseManager(dbm);
        tcp.registerDatabaseManager(dbm);
        mcp.registerDatabaseManager(dbm);
    }

    /**
     * Shows a card by name, selects its leaf in the tree and brings the dialog forward; an unknown
     * name leaves the current card and selection as they were but still shows the dialog.
     */
    public void showPane(String paneName) {
        cardLayout.show(cardPanel, paneName);
        // Select the matching leaf so the tree agrees with the shown card.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)
                ((javax.swing.tree.DefaultTreeModel) tree.getModel()).getRoot();
        // The post-order enumeration visits leaves top to bottom, so with duplicate leaf names the
        // first one in tree order is selected.
        java.util.Enumeration<?> en = root.depthFirstEnumeration();
        suppressPersist = true; // programmatic sync, not a user choice -> don't persist
        try {
            while (en.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
                // Only leaves are matched, so a section group name shows its card but is not
                // selected in the tree.
                if (node.isLeaf() && paneName.equals(node.getUserObject().toString())) {
                    TreePath path = new TreePath(node.getPath());
                    tree.setSelectionPath(path);
                    tree.scrollPathToVisible(path);
                    break;
                }
            }
        } finally {
            suppressPersist = false;
        }
        // Goes through the overridden setVisible, so all cards are re-themed before the dialog
        // appears.
        setVisible(true);
        toFront();
    }

    /**
     * BevelBorder with explicit colours, plus 1 px vertical and 4 px horizontal padding inside the
     * 2 px bevel.
     */
    private static Border sunkenFieldBorder() {
        return BorderFactory.createCompoundBorder(
                new BevelBorder(BevelBorder.LOWERED,
                        new Color(0xf2,0xf2,0xf2), new Color(0xff,0xff,0xff),
                        new Color(0x82,0x82,0x82), new Color(0xb4,0xb4,0xb4)),
                BorderFactory.createEmptyBorder(1, 4, 1, 4));
    }

    /** Re-applies the light theme to all cards; failures are ignored. */
    private void reapplyLightTheme() {
        // Theming is cosmetic, so an exception from any pane is caught and the dialog still opens.
        try {
            applyLightTheme(cardPanel);
        } catch (Throwable ignore) { }
    }

    /**
     * Hiding does no theming; showing re-themes first so components added to the cards since the
     * last pass get the light look before they are painted.
     */
    @Override
    public void setVisible(boolean b) {

        // Theming runs before super.setVisible so the first visible frame is already light.
        if (b) reapplyLightTheme();
        super.setVisible(b);
    }


    /* ── self-capture harness ─────────────────────────────────────────── */

    /** Enumerate every leaf pane name in the tree (depth-first). */
    public java.util.List<String> paneNames() {
        // Includes plugin leaves and section groups with no children, because both are leaves in
        // the model.
        java.util.List<String> out = new ArrayList<>();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)
                ((javax.swing.tree.DefaultTreeModel) tree.getModel()).getRoot();
        // Post-order, so the names come out in the order rows appear in the tree.
        java.util.Enumeration<?> en = root.depthFirstEnumeration();
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
            // Group nodes have children and are skipped; only leaf names go into the list.
            if (node.isLeaf() && node.getUserObject() != null) {
                out.add(node.getUserObject().toString());
            }
        }
        return out;
    }

    /**
     * Cycle every pane, screen-grab the dialog's on-screen bounds, and write
     * {@code <outDir>/NN_<name>.png}. The capture is taken from the screen, so
     * the image matches what a user sees.
     */
    public void captureAllPanes(java.io.File outDir) {
        // Must be called off the event thread, since it blocks on invokeAndWait and sleeps between
        // captures; creates the output directory first.
        outDir.mkdirs();
        try {
            // Resizes and centres the dialog on the event thread before any capture; a failure
            // here is ignored and capture continues at the current size.
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                setModal(false);
                setSize(1040, 780);
                setLocationRelativeTo(null);
            });
        } catch (Exception ignore) {}
        Robot robot;
        try {
            // Robot cannot be created in a headless environment, in which case nothing is
            // captured.
            robot = new Robot();
        } catch (Exception e) {
            System.err.println("[cpanelShot] no Robot: " + e);
            return;
        }
        java.util.List<String> names;
        try {
            // Names are gathered once, so panes added during the capture are not included.
            names = paneNames();
        } catch (Exception e) {
            return;
        }
        System.err.println("[cpanelShot] capturing " + names.size() + " panes -> " + outDir);
        // For a dialog this returns its owner frame, which is raised and kept on top so other
        // windows do not cover the area being captured.
        java.awt.Window win = javax.swing.SwingUtilities.getWindowAncestor(this);
        // keep the owner window on top while capturing
        if (win != null) {
            try {
                javax.swing.SwingUtilities.invokeAndWait(() -> {
                    win.setAlwaysOnTop(true);
                    win.toFront();
                });
                // Gives the window manager 300 ms to raise the window before the first capture.
                Thread.sleep(300);
            } catch (Exception ignore) {}
        }

        // Counts successful captures only, so a pane that fails is not given a number.
        int i = 0;
        for (String name : names) {
            try {
                // Show the pane on the EDT and wait, so it is shown and painted
                // before the pixels are grabbed.
                javax.swing.SwingUtilities.invokeAndWait(() -> {
                    // showPane selects the leaf and card and makes the dialog visible, which also
                    // re-themes it; a pane that fails to show is skipped.
                    showPane(name);
                    if (win != null) win.toFront();
                    repaint();
                });
            } catch (Exception e) { continue; }
            // A 350 ms pause lets the shown card finish painting before its pixels are read.
            try { Thread.sleep(350); } catch (InterruptedException ignore) {}
            try {
                // The capture rectangle is the dialog's on-screen bounds, so whatever lies over
                // the dialog at that moment is captured as well.
                Point p = getLocationOnScreen();
                BufferedImage img = robot.createScreenCapture(
                        new Rectangle(p.x, p.y, getWidth(), getHeight()));
                // Runs of characters other than ASCII letters and digits become one underscore:
                // the ninth capture, "Input/Outputs", becomes "08_Input_Outputs.png" and "Skin &
                // Layout" becomes "Skin_Layout".
                String safe = String.format("%02d_%s", i++,
                        name.replaceAll("[^a-zA-Z0-9]+", "_"));
                java.io.File f = new java.io.File(outDir, safe + ".png");
                javax.imageio.ImageIO.write(img, "png", f);
                System.err.println("[cpanelShot] " + f.getName());
            } catch (Exception e) {
                System.err.println("[cpanelShot] fail " + name + ": " + e);
            }
        }
        if (win != null) {
            // Drops the owner's always-on-top state once every pane has been tried.
            try { javax.swing.SwingUtilities.invokeAndWait(
                    () -> win.setAlwaysOnTop(false)); } catch (Exception ignore) {}
        }
        System.err.println("[cpanelShot] done");
    }

}
