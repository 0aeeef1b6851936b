/*
 * Builds a modeless About dialog whose tabs hold an animated perspective text crawl, license and
 * purchase text, an agreement text, two log viewers and a set of money counters, all forced to a
 * light gray theme. The same dialog doubles as a purchase reminder: showAsNag sets nagMode, locks
 * the tab strip to Purchase and reveals a button whose countdown advances only while the mouse
 * hovers over it, after which the button steps through "Still Evaluating" to "Close". The nagMode,
 * nagDone and static nagDismissedThisSession flags are shared by the button, window, tab and show
 * listeners, and two one-shot hooks report the still-evaluating and dismissal events, in that
 * order. Callers construct the dialog, register hooks, then call either setVisible or showAsNag.
 */
package DrabeRel.About;

import DrabeRel.About.gl.AboutGlPanel;
import DrabeRel.BuildInfo;
import DrabeRel.Config.WacupButtonUI;
import DrabeRel.License.LicenseManager;
import DrabeRel.License.NagDialog;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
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
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.Painter;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIDefaults;
import javax.swing.border.Border;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.JTableHeader;

import net.miginfocom.swing.MigLayout;

/**
 * Modeless dialog (the third super argument is false). Tab order is fixed as About 0, Purchase 1,
 * agreement 2, Errors 3, plugin log 4, Accounting 5. The nag lock and showAsNag hard-code index 1,
 * and the crawl listener and componentShown hard-code index 0, so inserting a tab before Purchase
 * changes what both select.
 */
public class AboutPane extends JDialog {

    /**
     * Light palette shared by the tab painters, the static override table, the panel builders and
     * forceLightTheme. LT_ACCENT and LT_LINK hold the same RGB value.
     */
    private static final Color LT_BG = new Color(240, 240, 240);
    private static final Color LT_BG_WHITE = Color.WHITE;
    private static final Color LT_FG = new Color(30, 30, 30);
    private static final Color LT_FG_DIM = new Color(102, 102, 102);
    private static final Color LT_ACCENT = new Color(0, 94, 184);
    private static final Color LT_LINK = new Color(0, 94, 184);
    private static final Color LT_RED = new Color(204, 34, 0);
    private static final Color LT_GREEN = new Color(34, 136, 34);

    /**
     * Caption and value label pairs for the Accounting tab. Values start as "$0.00", and the Reset
     * All button writes that same text back. The fields are public final, so code holding the
     * dialog can set their text directly.
     */
    public final JLabel queueCreditsLabel = new JLabel("Queue $ Spent");
    public final JLabel dbvCreditsLabel = new JLabel("DBV $ Added");
    public final JLabel barCreditsLabel = new JLabel("Bar $ Added");
    public final JLabel bribeCreditsLabel = new JLabel("Bribe $ Spent");
    public final JLabel queueCredits = new JLabel("$0.00");
    public final JLabel dbvCredits = new JLabel("$0.00");
    public final JLabel barCredits = new JLabel("$0.00");
    public final JLabel bribeCredits = new JLabel("$0.00");
    private JButton nagButton;
    private Timer nagTimer;
    /**
     * nextInt(5) yields 0..4, so each dialog instance starts its countdown at 5 to 9 ticks, chosen
     * independently per instance.
     */
    private int nagCount = (5 + (new Random()).nextInt(5));    // 5-9 ticks
    /**
     * Becomes true when the countdown reaches zero, or at construction when the nag was already
     * dismissed earlier in the session. Once true it is never cleared, which ends the tab lock and
     * the border pulse and permits window closing.
     */
    private boolean nagDone = false;
    /**
     * Set only by showAsNag and cleared only by the Close-button dismissal. It gates the tab lock,
     * the countdown start, the pulse and whether closing fires the hooks.
     */
    private boolean nagMode = false;

    private JTabbedPane tabs;

    /**
     * Which crawl is live: the Java2D panel, or the GL scene when opted in
     * (replaced by the Java2D panel if GL fails).
     */
    private CrawlEffect crawl;

    /**
     * The crawl currently shown in the About tab.
     */
    CrawlEffect crawlEffect() {
        // The returned object can change after construction when a GL failure swaps in the Java2D
        // panel, so callers should ask again rather than keep the reference.
        return crawl;
    }

    static boolean glCrawlOptedIn() {
        // Only the exact text "true", in any letter case, opts in. An unset property gives null,
        // equalsIgnoreCase(null) returns false, and the Java2D crawl is then the default.
        return "true".equalsIgnoreCase(
                System.getProperty("qup.about.gl"));
    }

    // Static: nag countdown persists across AboutPane recreations in a single session
    private static boolean nagDismissedThisSession = false;
    // Owner notification on real dismissal
    private Runnable onNagDismissed;
    // Fired when "Still Evaluating" is clicked or the nag is dismissed
    private Runnable onStillEvaluating;

    public void setOnNagDismissed(Runnable r) {
        // Stored until fireNagDismissed runs it once and clears it. Registering again after that
        // arms it for one more firing.
        this.onNagDismissed = r;
    }

    /**
     * Hook fired once, always before the dismiss hook.
     */
    public void setOnStillEvaluating(Runnable r) {
        // Cleared on first firing, so whichever of the button, Close or window path fires first
        // consumes it, and later calls find null and do nothing.
        this.onStillEvaluating = r;
    }

    private void fireStillEvaluating() {
        // The field is read and cleared before running, which makes the hook one-shot even though
        // several paths call this. A hook that throws is logged to stderr so the exception does
        // not escape into the Swing event handler that triggered it.
        Runnable r = onStillEvaluating;
        onStillEvaluating = null;
        if (r != null) {
            try {
                r.run();
            } catch (Throwable t) {
                System.err.println("[About] still-evaluating hook: " + t);
            }
        }
    }

    private void fireNagDismissed() {
        // Same take-then-clear pattern as fireStillEvaluating, so dismissal is reported at most
        // once per registration and failures are only logged.
        Runnable r = onNagDismissed;
        onNagDismissed = null;
        if (r != null) {
            try {
                r.run();
            } catch (Throwable t) {
                System.err.println("[About] nag-dismissed hook: " + t);
            }
        }
    }

    public void showAsNag() {
        // nagMode must be set before the tab change and the setVisible call. The lock listener,
        // the pulse timer and componentShown all read it. Selecting index 1 also makes the crawl
        // listener reset the crawl.
        nagMode = true;
        setAlwaysOnTop(true);
        // Jump to the Purchase tab; the crawl only selects itself when !nagMode
        tabs.setSelectedIndex(1);
        // Showing the dialog fires componentShown, which in nag mode reveals the button bar that
        // the constructor left hidden.
        setVisible(true);
    }

    public AboutPane(JFrame owner, JTextPane errorLog, JTextArea obsLogArea) {
        super(owner, "About DrabeRel", false);
        // Fixed initial size, centred on the owner. A null owner centres the dialog on screen.
        setSize(520, 520);
        setLocationRelativeTo(owner);
        getContentPane().setBackground(LT_BG);

        tabs = new JTabbedPane();

        // Force the light-gray look via per-component Nimbus UIDefaults overrides.
        tabs.setOpaque(true);
        // Unselected tab look: a mid-gray tile with light top and left edges and darker right and
        // bottom edges, giving a raised bevel.
        Painter<JComponent> lightTabPainter = (g, c, w, h) -> {
            g.setColor(new Color(228, 228, 228));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(248, 248, 248));
            g.drawLine(0, 0, w - 1, 0);
            g.drawLine(0, 0, 0, h - 1);
            g.setColor(new Color(176, 176, 176));
            g.drawLine(w - 1, 0, w - 1, h - 1);
            g.setColor(new Color(200, 200, 200));
            g.drawLine(0, h - 1, w, h - 1);
        };
        // Selected tab sits flush against the content pane background
        Painter<JComponent> selectedTabPainter = (g, c, w, h) -> {
            // Filled with LT_BG and drawn without a bottom edge, so the selected tab blends into
            // the content background below it.
            g.setColor(LT_BG);
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(255, 255, 255));
            g.drawLine(0, 0, w - 1, 0);
            g.drawLine(0, 0, 0, h - 1);
            g.setColor(new Color(176, 176, 176));
            g.drawLine(w - 1, 0, w - 1, h - 1);
        };
        // Tab area itself — fills the strip behind the tab pills
        Painter<JComponent> tabAreaPainter = (g, c, w, h) -> {
            // The strip behind the tabs ends with a gray rule along its bottom pixel row. The
            // selected tab covers that rule where it sits.
            g.setColor(LT_BG);
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(176, 176, 176));
            g.drawLine(0, h - 1, w, h - 1); // bottom rule under the strip
        };
        // Content area that fills around tab panes
        Painter<JComponent> contentPainter = (g, c, w, h) -> {
            g.setColor(LT_BG);
            g.fillRect(0, 0, w, h);
        };

        // Keys name Nimbus tab states. Every unselected or disabled state, including
        // Disabled+Selected, uses the raised painter, and only the enabled selected combinations
        // use the flush one. A state not listed falls back to the inherited defaults.
        UIDefaults tabOverrides = new UIDefaults();
        tabOverrides.put("TabbedPane:TabbedPaneTab[Enabled].backgroundPainter", lightTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Enabled+MouseOver].backgroundPainter", lightTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Enabled+Pressed].backgroundPainter", lightTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Selected].backgroundPainter", selectedTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Focused+Selected].backgroundPainter", selectedTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Focused+MouseOver+Selected].backgroundPainter", selectedTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Pressed+Selected].backgroundPainter", selectedTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Disabled].backgroundPainter", lightTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTab[Disabled+Selected].backgroundPainter", lightTabPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTabArea[Enabled].backgroundPainter", tabAreaPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTabArea[Enabled+MouseOver].backgroundPainter", tabAreaPainter);
        tabOverrides.put("TabbedPane:TabbedPaneTabArea[Enabled+Pressed].backgroundPainter", tabAreaPainter);
        tabOverrides.put("TabbedPane:TabbedPaneContent[Enabled].backgroundPainter", contentPainter);
        tabs.putClientProperty("Nimbus.Overrides", tabOverrides);
        // With InheritDefaults true, any key missing from tabOverrides resolves through the normal
        // Nimbus defaults instead of being left empty.
        tabs.putClientProperty("Nimbus.Overrides.InheritDefaults", true);
        tabs.setBackground(LT_BG);
        tabs.setForeground(LT_FG);
        tabs.setFont(new Font("SansSerif", Font.PLAIN, 12));

        // About: the Java2D crawl is the default; -Dqup.about.gl=true opts in to the
        // GL scene. If GL acquisition dies, that tab's Java2D fallback is swapped in place.
        if (!glCrawlOptedIn()) {
            System.out.println("[About] crawl: Java2D "
                    + "(GL scene is opt-in: -Dqup.about.gl=true)");
            // CrawlPanel starts its own timer in its constructor, so it animates before any tab
            // change calls start.
            CrawlPanel swingCrawl = new CrawlPanel();
            crawl = swingCrawl;
            tabs.addTab("About", swingCrawl);
        } else {
            System.out.println("[About] crawl: OpenGL");
            AboutGlPanel glCrawl = new AboutGlPanel();
            // Runs when the GL panel reports a fatal failure. It finds the panel's current tab. If
            // the panel is no longer in the tabs (index below 0), nothing is replaced. Otherwise
            // setComponentAt swaps in a Java2D panel at the same index, keeping the tab's position
            // and title.
            glCrawl.setOnFatalFailure(() -> {
                int idx = tabs.indexOfComponent(glCrawl);
                if (idx < 0) return;
                CrawlPanel fallback = new CrawlPanel();
                tabs.setComponentAt(idx, fallback);
                // Reassigning the field makes the tab-change listener and componentShown drive the
                // fallback from now on.
                crawl = fallback;
                // The fallback was inserted hidden; the change
                // listener's start only fires on a tab change.
                if (tabs.getSelectedIndex() == idx) fallback.start();
            });
            crawl = glCrawl;
            tabs.addTab("About", glCrawl);
        }
        tabs.addTab("Purchase", buildPurchaseTab());
        tabs.addTab("EULA", buildEulaTab());

        // Both scrollbars are always shown. errorLog must not be null, because it is dereferenced
        // unconditionally when it is restyled below.
        JScrollPane errSp = new JScrollPane(errorLog,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        errSp.getViewport().setBackground(LT_BG_WHITE);

        JScrollPane obsSp;
        // The plugin log area is optional. With null, the tab shows a read-only placeholder text
        // area so the tab count and indices stay the same.
        if (obsLogArea != null) {
            obsSp = new JScrollPane(obsLogArea,
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                    JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            obsSp.getViewport().setBackground(LT_BG_WHITE);
        } else {
            JTextArea placeholder = new JTextArea("OBS plugin not loaded.");
            placeholder.setEditable(false);
            placeholder.setBackground(LT_BG_WHITE);
            placeholder.setForeground(LT_FG_DIM);
            obsSp = new JScrollPane(placeholder);
            obsSp.getViewport().setBackground(LT_BG_WHITE);
        }

        tabs.addTab("Errors", errSp);
        tabs.addTab("OBS", obsSp);
        tabs.addTab("Accounting", buildAccountingPanel());

        // Replace each tab's plain-string label with a JLabel we can style directly,
        // so the tab text foreground is under our control.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Runs after all six tabs are added, replacing each painted title with a JLabel whose
            // colour and font this code sets directly.
            String title = tabs.getTitleAt(i);
            JLabel lbl = new JLabel(title);
            lbl.setForeground(LT_FG);
            lbl.setFont(new Font("SansSerif", Font.PLAIN, 12));
            tabs.setTabComponentAt(i, lbl);
        }

        // Restyle shared log text panes
        errorLog.setBackground(LT_BG_WHITE);
        errorLog.setForeground(LT_FG);
        errorLog.setCaretColor(LT_FG);
        // Restyled only when present. The null placeholder was already coloured when it was
        // created.
        if (obsLogArea != null) {
            obsLogArea.setBackground(LT_BG_WHITE);
            obsLogArea.setForeground(LT_FG);
            obsLogArea.setCaretColor(LT_FG);
        }

        // Nag lock: while nagMode is set and the countdown is unfinished, any selection other than
        // index 1 is immediately set back to 1. That setSelectedIndex fires a nested change event,
        // which this listener then ignores.
        tabs.addChangeListener(e -> {
            // Nag mode: lock to the Purchase tab
            if (nagMode && !nagDone && tabs.getSelectedIndex() != 1) tabs.setSelectedIndex(1);
        });
        add(tabs, BorderLayout.CENTER);

        // If the nag has already been dismissed this session, start ready-to-dismiss
        if (nagDismissedThisSession) {
            // A session-wide earlier dismissal skips the countdown. The button starts as an
            // enabled "Close", so one click takes the dismiss branch below.
            nagDone = true;
            nagButton = new JButton("Close");
            nagButton.setEnabled(true); // click → just close
        } else {
            // The bracketed number shows the ticks remaining. The timer listener rewrites it on
            // each tick.
            nagButton = new JButton("Buy Me [" + nagCount + "]");
            nagButton.setEnabled(false); // enabled once the hover countdown finishes
        }
        nagButton.setUI(WacupButtonUI.getInstance());
        nagButton.putClientProperty("wacup.darkDisabledText", Boolean.TRUE);
        nagButton.setFont(new Font("Tahoma", Font.BOLD, 12));
        nagButton.addActionListener(e -> {
            // The branch is picked by nagDone and the label. "Close" after the countdown
            // dismisses. "Still Evaluating" turns into "Close". Before the countdown ends, the
            // purchase page opens in the default browser.
            if (nagDone && "Close".equals(nagButton.getText())) {
                // Dismiss
                nagDismissedThisSession = true;
                // Clearing nagMode first releases the tab lock and idles the pulse timer before
                // the hooks run.
                nagMode = false;
                setAlwaysOnTop(false);
                setVisible(false);
                // Fire the still-evaluating hook before the dismiss hook, in that order.
                fireStillEvaluating();
                // fireStillEvaluating above is a no-op if the "Still Evaluating" click already
                // consumed that hook. The dismiss hook therefore still runs exactly once.
                fireNagDismissed();
            } else if (nagDone) {
                // Still-evaluating mode: change to Close and refocus — one-way ratchet
                nagButton.setText("Close");
                // Changing the label to "Close" is one-way: no path sets it back, so the next
                // click dismisses.
                fireStillEvaluating();
                // Deferred so the dialog comes to the front after the current click event has
                // finished.
                SwingUtilities.invokeLater(this::toFront);
            } else {
                try {
                    // A missing desktop integration or browser raises an exception, which is
                    // logged and otherwise ignored.
                    Desktop.getDesktop().browse(new URI("https://www.songhall.example/purchase"));
                } catch (Exception ignored) {
                    System.err.println("[WARN] Caught " + ignored.getMessage());
                }
            }
        });

        // Counts down only while hovered; each tick is randomized 1000-1500ms
        Random rng = new Random();
        // Created with delay 0 and no listener. The listener and delay are attached below, and the
        // timer only runs between mouseEntered and mouseExited.
        nagTimer = new Timer(0, null);
        nagTimer.addActionListener(e -> {
            // The decrement persists across hovers, because mouseExited stops the timer without
            // resetting nagCount. Progress therefore accumulates over several hovers. For example,
            // a start of 5 shows [4], [3], [2] and [1], and the fifth tick ends the countdown.
            nagCount--;
            if (nagCount > 0) {
                nagButton.setText("Buy Me [" + nagCount + "]");
                // Each tick draws a fresh gap of 1000 + 0..500 ms, that is 1000 to 1500 ms,
                // between subsequent ticks.
                nagTimer.setDelay(1000 + rng.nextInt(501)); // 1000-1500ms
            } else {
                // At zero the timer stops for good. nagDone unlocks tabs and closing, and the
                // pulse timer sees nagDone on its next tick and restores the plain border.
                nagTimer.stop();
                nagDone = true;
                nagButton.setText("Still Evaluating");
                nagButton.setEnabled(true);
            }
        });
        nagTimer.setDelay(1000 + rng.nextInt(501)); // 1000-1500ms first tick
        // Repeats until nagCount reaches zero or the mouse leaves.
        nagTimer.setRepeats(true);

        // Pulse a black-to-green border while in nag mode. Hover: solid green.
        Border plainBorder = nagButton.getBorder();
        // Brightest pulse colour. Each tick scales its RGB by t, so t=0 is black and t=1 is this
        // green.
        final Color PULSE_HI = new Color(0, 255, 64);
        // A one-element array lets the mouse listener and the pulse lambda share a mutable flag,
        // because a captured local must be effectively final.
        boolean[] hovering = {false};
        // 40 ms ticks, about 25 border updates per second.
        Timer pulse = new Timer(40, null);
        // Fixed phase origin at construction, so the sine phase depends on time since the dialog
        // was built, not since it was shown.
        long pulseStart = System.currentTimeMillis();
        pulse.addActionListener(e -> {
            // Outside nag mode or while hidden the tick returns without stopping the timer, so the
            // same timer keeps running and resumes the pulse whenever a nag show makes the dialog
            // visible.
            if (!nagMode || !isShowing()) return;
            if (nagDone) {
                pulse.stop();
                // plainBorder was captured before any pulse border was applied, so this puts back
                // the button's original border and then hides it.
                nagButton.setBorder(plainBorder);
                nagButton.setBorderPainted(false);
                return;
            }
            double t;
            if (hovering[0]) {
                // While hovered the border is held at full green instead of pulsing.
                t = 1.0;
            } else {
                double elapsed = (System.currentTimeMillis() - pulseStart) / 1000.0;
                // 0.8 cycles per second, a 1.25 s period mapped to 0..1. At 0 s t=0.5, giving
                // (0,127,32). At 0.3125 s t=1, giving (0,255,64). At 0.9375 s t=0, giving black.
                t = (Math.sin(elapsed * 2.0 * Math.PI * 0.8) + 1.0) / 2.0;
            }
            Color c = new Color(
                    (int) (PULSE_HI.getRed() * t),
                    (int) (PULSE_HI.getGreen() * t),
                    (int) (PULSE_HI.getBlue() * t));
            // A 3 px coloured line outside 3 px vertical and 12 px horizontal padding keeps the
            // label from touching the pulsing frame.
            nagButton.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(c, 3),
                    BorderFactory.createEmptyBorder(3, 12, 3, 12)));
            nagButton.setBorderPainted(true);
        });
        // When the session was already dismissed the pulse never starts, because nagDone is
        // already true.
        if (!nagDone) pulse.start();

        nagButton.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                // Hovering starts the countdown only in nag mode and only while it is unfinished.
                // In normal About mode hovering does nothing.
                hovering[0] = true;
                if (nagMode && !nagDone) nagTimer.start();
            }
            public void mouseExited(MouseEvent e) {
                hovering[0] = false;
                // Leaving pauses the countdown but keeps nagCount, so the next hover continues
                // from where it stopped.
                if (!nagDone) nagTimer.stop();
            }
        });
        // Right-aligned bar holding the nag button
        JPanel bottomBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Matches LT_BG so the bar blends with the content pane background.
        bottomBar.setBackground(LT_BG);
        bottomBar.add(nagButton);
        add(bottomBar, BorderLayout.SOUTH);
        // Window-close requests are handed to the listener below. During an unfinished nag the
        // listener does nothing, so the window stays open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // While the nag countdown is running, closing is ignored.
                if (!nagMode || nagDone) {
                    // Capture nag mode before hiding; the still-evaluating hook fires
                    // before the dismiss hook.
                    boolean wasNag = nagMode;
                    // Leaving always-on-top before hiding prevents the flag from carrying into a
                    // later normal show.
                    setAlwaysOnTop(false);
                    setVisible(false);
                    // Only closes that happen in nag mode report to the hooks. Closing a normal
                    // About view just hides it.
                    if (wasNag) {
                        fireStillEvaluating();
                        fireNagDismissed();
                    }
                }
            }
        });
        // Restart crawl on tab re-select, reset it when leaving
        tabs.addChangeListener(e -> {
            // Returning to About restarts the crawl from zero. Leaving it stops the crawl's timer
            // and drops its cached images, so a hidden crawl does not keep animating.
            if (tabs.getSelectedIndex() == 0) crawl.start();
            else                              crawl.reset();
        });
        // Intercept every show: crawl unless launching nag
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                // Every normal show lands on About — force-select tab 0 so the
                // crawl is frontmost, and start it unconditionally
                // (the change listener only fires on an actual tab change).
                if (!nagMode) {
                    // When tab 0 is already selected, setSelectedIndex fires no change event, so
                    // start is also called directly here.
                    tabs.setSelectedIndex(0);
                    crawl.start();
                }
                // Nag launch: reveal button bar
                if (nagMode) {
                    // The bar stays hidden until a nag show. Normal shows do not touch its
                    // visibility.
                    nagButton.setVisible(true);
                    bottomBar.setVisible(true);
                }
            }
        });
        // Hide nagButton/bottomBar until componentShown confirms the right mode
        nagButton.setVisible(false);
        // Hidden at construction so a normal About show never shows the nag button.
        bottomBar.setVisible(false);

        // Walk the tree and force light-gray onto any component that has Look & Feel defaults baked in
        // (TitledBorder, spinner editor, textfield, checkbox, radio, combobox, etc.)
        forceLightTheme(tabs);
        // The bottom bar is not inside tabs, so it needs its own walk. Both walks run after every
        // tab is built, so they reach all content that exists at this point.
        forceLightTheme(bottomBar);
    }

    private JPanel buildPurchaseTab() {
        // License figures and status are read once when the tab is built. Day counts, run totals
        // and the licensee name stay as they were for the life of this dialog.
        LicenseManager lm = LicenseManager.get();
        Color bg = LT_BG;
        Color fg = LT_FG;
        Color link = LT_LINK;

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(bg);
        p.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

        Font bold = new Font("Tahoma", Font.BOLD, 12);
        Font body = new Font("Tahoma", Font.PLAIN, 12);

        // 13 pt bold heading, one point larger than the body text.
        JLabel title = new JLabel("CYVATIX IS NOT FREE.");
        title.setFont(bold.deriveFont(13f));
        title.setForeground(fg);
        p.add(title);
        p.add(Box.createVerticalStrut(10));

        String[] paras = {
            "It is a paid software product.\nIf you use it more than 60 days you are required to purchase a license.",
            "You have been evaluating CYVATIX for approximately " + lm.getDaysInstalled() + " days.\n" +
            "You have run DrabeRel " + lm.getRunCount() + " times for a total of " + lm.getTotalUsageString() + ".",
            "A license is $10. One payment, one time.\nIt covers every version of DrabeRel, for life -- there are no\nupgrade fees, no subscriptions, and no renewals, ever.",
            "We are showing you this message, instead of crippling this evaluation version of\nCYVATIX, because we do not feel that technological enforcement of licensing policy\nis in the best interest of our customers."
        };

        // Each paragraph gets its own wrapping text area followed by a 10 px strut. Embedded "\n"
        // characters force line breaks within a paragraph.
        for (String para : paras) {
            JTextArea ta = makeTextArea(para, body, bg, fg);
            p.add(ta);
            p.add(Box.createVerticalStrut(10));
        }

        // Purchase link (inline, small)
        JLabel buyLink = new JLabel("<html><font color='#0663C0'><u>Purchase a lifetime license ($10) online</u></font></html>");
        // The link colour and underline come from the HTML markup, not from the LT_LINK constant.
        buyLink.setFont(body);
        buyLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A click opens the purchase page. Failures are logged and otherwise ignored.
        buyLink.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                try { Desktop.getDesktop().browse(
                        new java.net.URI("https://www.songhall.example/purchase")); }
                catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            }
        });
        p.add(buyLink);
        p.add(Box.createVerticalStrut(8));

        // Import license button when not licensed, otherwise show the licensee
        if (!lm.isLicensed()) {
            JButton importBtn = new JButton("Import license key...");
            importBtn.setFont(body);
            importBtn.setForeground(LT_ACCENT);
            importBtn.setBackground(LT_BG);
            // BoxLayout stretches components up to their maximum size, so this cap keeps the
            // button from spanning the whole panel width.
            importBtn.setMaximumSize(new Dimension(180, 28));
            // The import dialog is parented to this About dialog and receives the same
            // LicenseManager.
            importBtn.addActionListener(e -> NagDialog.showImportDialog(this, lm));
            p.add(importBtn);
        } else {
            // Shown instead of the import button when already licensed. The choice is made once at
            // build time.
            JLabel licensed = new JLabel("✓ Licensed to: " + lm.getLicenseeName());
            licensed.setFont(bold);
            licensed.setForeground(LT_GREEN);
            p.add(licensed);
        }

        return p;
    }

    private JPanel buildEulaTab() {
        Color bg = LT_BG;
        Color fg = LT_FG;
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(bg);
        Font body = new Font("Tahoma", Font.PLAIN, 12);

        // The agreement text wraps at word boundaries within the scroll pane. Blank lines come
        // from the "\n\n" separators.
        JTextArea ta = makeTextArea(
            "DrabeRel End User License Agreement\n\n" +
            "This software is provided for evaluation. " +
            "You may use it for up to 60 days without payment. " +
            "After 60 days of use, you are required to purchase a license.\n\n" +
            "A license is a one-time $10 purchase and is valid for every " +
            "version of DrabeRel, for the lifetime of the product. " +
            "There are no upgrade fees, subscriptions, or renewals.\n\n" +
            "You may install and use one copy of DrabeRel per licensed venue. " +
            "You may not distribute, sublicense, reverse engineer, or modify this software " +
            "without written permission from the author.\n\n" +
            "This software is provided 'as is' without warranty of any kind, express or " +
            "implied. The author shall not be liable for any damages arising from the " +
            "use of this software.\n\n" +
            "© 2026 QUP Karaoke. All rights reserved.\n" +
            "https://www.songhall.example",
            body, bg, fg);
        // Not editable, so the scroll pane only provides reading and scrolling.
        p.add(new JScrollPane(ta), BorderLayout.CENTER);
        return p;
    }

    // Build once, reuse. Keys match Nimbus's defaults layer so they override cleanly
    // even when system Look & Feel has modified the same keys.
    private static final UIDefaults LIGHT_NIMBUS_OVERRIDES = new UIDefaults();
    static {
        // One UIDefaults instance, built once per class, is stamped onto many components by
        // applyLightNimbus. Changing an entry here changes every component that received it.
        LIGHT_NIMBUS_OVERRIDES.put("control", cru(LT_BG));
        // Nimbus derives many of its colours from nimbusBase and nimbusBlueGrey, so light values
        // here lighten derived chrome such as scrollbar thumbs and combo arrows.
        LIGHT_NIMBUS_OVERRIDES.put("nimbusBase", new ColorUIResource(0xd6, 0xd9, 0xdf));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusBlueGrey", new ColorUIResource(0xb0, 0xb8, 0xc0));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusLightBackground", cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("text", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusDisabledText", cru(LT_FG_DIM));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusFocus", cru(LT_ACCENT));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusSelectedText", cru(Color.WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusSelectionBackground", cru(LT_ACCENT));
        LIGHT_NIMBUS_OVERRIDES.put("nimbusInfoBackground", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("info", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("Panel.background", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("Label.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("Label.disabledForeground", cru(LT_FG_DIM));
        LIGHT_NIMBUS_OVERRIDES.put("Button.background", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("Button.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("ToggleButton.background", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("ToggleButton.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("CheckBox.background", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("CheckBox.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("RadioButton.background", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("RadioButton.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("ComboBox.background", cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("ComboBox.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("ComboBox.selectionBackground", cru(LT_ACCENT));
        LIGHT_NIMBUS_OVERRIDES.put("ComboBox.selectionForeground", cru(Color.WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("TextField.background", cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("TextField.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("TextField.caretForeground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("TextArea.background", cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("TextArea.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("TextArea.caretForeground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("TextPane.background", cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("TextPane.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("TextPane.caretForeground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("Table.background", cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("Table.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("Table.selectionBackground", cru(LT_ACCENT));
        LIGHT_NIMBUS_OVERRIDES.put("Table.selectionForeground", cru(Color.WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("List.background", cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("List.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("List.selectionBackground", cru(LT_ACCENT));
        LIGHT_NIMBUS_OVERRIDES.put("List.selectionForeground", cru(Color.WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("ScrollPane.background", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("ScrollBar.background", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("Spinner.background", cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("Spinner.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("SplitPane.background", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("TabbedPane.background", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("TabbedPane.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("EditorPane.background", cru(LT_BG_WHITE));
        LIGHT_NIMBUS_OVERRIDES.put("EditorPane.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("TitledBorder.titleColor", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("ToolTip.background", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("ToolTip.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("ProgressBar.background", cru(new Color(228, 228, 228)));
        LIGHT_NIMBUS_OVERRIDES.put("ProgressBar.foreground", cru(LT_ACCENT));
        LIGHT_NIMBUS_OVERRIDES.put("Slider.background", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("Menu.background", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("Menu.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("MenuItem.background", cru(LT_BG));
        LIGHT_NIMBUS_OVERRIDES.put("MenuItem.foreground", cru(LT_FG));
        LIGHT_NIMBUS_OVERRIDES.put("PopupMenu.background", cru(LT_BG));
    }

    private static ColorUIResource cru(Color c) {
        // The ColorUIResource wrapper marks a colour as Look and Feel supplied, so Swing may
        // replace it when a component's UI is reinstalled.
        return new ColorUIResource(c);
    }

    /**
     * Stamp the light Nimbus.Overrides onto a single JComponent's client properties.
     */
    private static void applyLightNimbus(JComponent c) {
        // Each call attaches the shared table. InheritDefaults true lets keys missing from it
        // resolve through the normal Nimbus defaults.
        c.putClientProperty("Nimbus.Overrides", LIGHT_NIMBUS_OVERRIDES);
        c.putClientProperty("Nimbus.Overrides.InheritDefaults", true);
    }

    /**
     * Walk the component tree and force background/foreground on every descendant that
     * has Look & Feel-installed defaults sneaking in (combobox popup chrome, TitledBorder,
     * spinner editor, scrollbar, etc.). Stamps Nimbus.Overrides on every JComponent so
     * subcomponents (scrollbars, combo popup list) resolve to light colors at paint time,
     * then explicitly sets bg/fg on the common widget families as belt-and-suspenders.
     */
    private void forceLightTheme(Component c) {
        // The check returns before the recursion at the end, so the whole crawl subtree keeps its
        // black background.
        if (c instanceof CrawlPanel || c instanceof AboutGlPanel) return;  // the crawl stays dark
        // Every JComponent gets the overrides. Then only the first matching branch of the chain
        // below sets explicit colours, and finally the recursion visits children whether or not a
        // branch matched.
        if (c instanceof JComponent) {
            applyLightNimbus((JComponent) c);
        }
        if (c instanceof JComboBox) {
            c.setBackground(LT_BG_WHITE);
            c.setForeground(LT_FG);
        } else if (c instanceof JTextField) {
            c.setBackground(LT_BG_WHITE);
            c.setForeground(LT_FG);
            ((JTextField) c).setCaretColor(LT_FG);
            ((JTextField) c).setSelectionColor(LT_ACCENT);
            ((JTextField) c).setSelectedTextColor(Color.WHITE);
        } else if (c instanceof JTextPane) {
            c.setBackground(LT_BG_WHITE);
            c.setForeground(LT_FG);
            ((JTextPane) c).setCaretColor(LT_FG);
            ((JTextPane) c).setSelectionColor(LT_ACCENT);
            ((JTextPane) c).setSelectedTextColor(Color.WHITE);
        } else if (c instanceof JTextArea) {
            c.setBackground(LT_BG_WHITE);
            c.setForeground(LT_FG);
            ((JTextArea) c).setCaretColor(LT_FG);
            ((JTextArea) c).setSelectionColor(LT_ACCENT);
            ((JTextArea) c).setSelectedTextColor(Color.WHITE);
        } else if (c instanceof JCheckBox) {
            c.setBackground(LT_BG);
            c.setForeground(LT_FG);
            ((JCheckBox) c).setOpaque(false);
        } else if (c instanceof JRadioButton) {
            c.setBackground(LT_BG);
            c.setForeground(LT_FG);
            ((JRadioButton) c).setOpaque(false);
        } else if (c instanceof JButton) {
            JButton btn = (JButton) c;
            btn.setBackground(LT_BG);
            btn.setForeground(LT_FG);
            // Opaque with the content area filled, so the LT_BG background actually paints. This
            // branch also restyles the nag button when bottomBar is walked.
            btn.setOpaque(true);
            btn.setContentAreaFilled(true);
        } else if (c instanceof JTable) {
            JTable t = (JTable) c;
            t.setBackground(LT_BG_WHITE);
            t.setForeground(LT_FG);
            t.setSelectionBackground(LT_ACCENT);
            t.setSelectionForeground(Color.WHITE);
            t.setGridColor(new Color(0xc0, 0xc0, 0xc0));
            JTableHeader th = t.getTableHeader();
            // getTableHeader can return null when the header has been removed.
            if (th != null) {
                th.setBackground(new Color(228, 228, 228));
                th.setForeground(LT_FG);
            }
        } else if (c instanceof JList) {
            ((JList<?>) c).setBackground(LT_BG_WHITE);
            ((JList<?>) c).setForeground(LT_FG);
            ((JList<?>) c).setSelectionBackground(LT_ACCENT);
            ((JList<?>) c).setSelectionForeground(Color.WHITE);
        } else if (c instanceof JTree) {
            // Trees get the darker 228 gray rather than white.
            c.setBackground(new Color(228, 228, 228));
            c.setForeground(LT_FG);
        } else if (c instanceof JScrollPane) {
            // Paint the scrollpane's own fill light, then style its scrollbars
            // (thumb/track/arrow buttons) explicitly.
            JScrollPane sp = (JScrollPane) c;
            // The scroll pane and its viewport get the panel gray, drawn inside a thin gray line
            // border.
            sp.setBackground(LT_BG);
            sp.getViewport().setBackground(LT_BG);
            // Thin light-gray frame
            sp.setBorder(BorderFactory.createLineBorder(new Color(0xc0, 0xc0, 0xc0)));
            sp.getVerticalScrollBar().setBackground(LT_BG);
            sp.getVerticalScrollBar().setForeground(LT_FG);
            sp.getHorizontalScrollBar().setBackground(LT_BG);
            sp.getHorizontalScrollBar().setForeground(LT_FG);
            // The arrow buttons inside each scrollbar are themed here. The recursion at the end
            // also reaches the scrollbars themselves through the JScrollBar branch.
            for (JScrollBar bar : new JScrollBar[]{sp.getVerticalScrollBar(), sp.getHorizontalScrollBar()}) {
                applyLightNimbus(bar);
                for (Component child : bar.getComponents()) {
                    if (child instanceof JComponent) applyLightNimbus((JComponent) child);
                    if (child instanceof JButton) {
                        child.setBackground(new Color(228, 228, 228));
                        child.setForeground(LT_FG);
                    }
                }
            }
        } else if (c instanceof JScrollBar) {
            c.setBackground(LT_BG);
            c.setForeground(LT_FG);
            // Always true for a JScrollBar. The overrides were already stamped at the top of the
            // method, and repeating the call only sets the same table again.
            if (c instanceof JComponent) applyLightNimbus((JComponent) c);
        } else if (c instanceof JSpinner) {
            c.setBackground(LT_BG_WHITE);
            c.setForeground(LT_FG);
            // The spinner's editor and its child components, such as its text field, are coloured
            // explicitly. getEditor is checked for null before use.
            JComponent editor = ((JSpinner) c).getEditor();
            if (editor != null) {
                editor.setBackground(LT_BG_WHITE);
                editor.setForeground(LT_FG);
                for (Component ec : editor.getComponents()) {
                    ec.setBackground(LT_BG_WHITE);
                    ec.setForeground(LT_FG);
                }
            }
        } else if (c instanceof JSlider) {
            c.setBackground(LT_BG);
            c.setForeground(LT_FG);
        } else if (c instanceof JProgressBar) {
            c.setBackground(new Color(228, 228, 228));
            c.setForeground(LT_ACCENT);
        } else if (c instanceof JTabbedPane) {
            // Set opaque explicitly so the tab BG never paints transparent.
            JTabbedPane tp = (JTabbedPane) c;
            tp.setBackground(LT_BG);
            tp.setForeground(LT_FG);
            tp.setOpaque(true);
            for (int i = 0; i < tp.getTabCount(); i++) {
                // Per-tab colours are set as well as the pane's own colours. Titles still display
                // through the JLabel tab components installed by the constructor.
                tp.setBackgroundAt(i, LT_BG);
                tp.setForegroundAt(i, LT_FG);
            }
        } else if (c instanceof JPanel) {
            c.setBackground(LT_BG);
            c.setForeground(LT_FG);
        } else if (c instanceof JLabel) {
            c.setForeground(LT_FG);
        }
        // Depth-first over the current children only. A component added after this walk, such as a
        // GL fallback panel, is not themed, although a CrawlPanel would be skipped anyway.
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                forceLightTheme(child);
            }
        }
    }

    private JTextArea makeTextArea(String text, Font font, Color bg, Color fg) {
        // Read-only text that wraps at word boundaries to the area's width, with no border and a
        // caret matching the text colour.
        JTextArea ta = new JTextArea(text);
        ta.setFont(font);
        ta.setEditable(false);
        ta.setWrapStyleWord(true);
        ta.setLineWrap(true);
        ta.setBackground(bg);
        ta.setForeground(fg);
        ta.setCaretColor(fg);
        ta.setOpaque(true);
        ta.setBorder(null);
        return ta;
    }

    private JPanel buildAccountingPanel() {
        Color bg = LT_BG;
        Color accent = LT_ACCENT;
        Color fg = LT_FG;

        // With wrap 2, each caption and value pair fills one row. The first column is
        // right-aligned and the second left-aligned. Rows are 10 px apart, with a 20 px gap before
        // the Reset row.
        JPanel p = new JPanel(new MigLayout("insets 20, wrap 2, fillx",
            "[right,grow][left,grow]",
            "[]10[]10[]10[]20[]"));
        p.setBackground(bg);

        Font lf = new Font("SansSerif", Font.BOLD, 14);
        Font vf = new Font("Monospaced", Font.BOLD, 16);

        // Cash accounting rows alternate accent / plain foreground
        queueCreditsLabel.setFont(lf); queueCreditsLabel.setForeground(accent);
        dbvCreditsLabel.setFont(lf); dbvCreditsLabel.setForeground(fg);
        barCreditsLabel.setFont(lf); barCreditsLabel.setForeground(accent);
        bribeCreditsLabel.setFont(lf); bribeCreditsLabel.setForeground(fg);
        // Value labels use a larger monospaced bold font and reuse their caption's colour: accent
        // for queue and bar, plain for the other two.
        queueCredits.setFont(vf); queueCredits.setForeground(accent);
        dbvCredits.setFont(vf); dbvCredits.setForeground(fg);
        barCredits.setFont(vf); barCredits.setForeground(accent);
        bribeCredits.setFont(vf); bribeCredits.setForeground(fg);

        p.add(queueCreditsLabel); p.add(queueCredits);
        p.add(dbvCreditsLabel); p.add(dbvCredits);
        p.add(barCreditsLabel); p.add(barCredits);
        p.add(bribeCreditsLabel); p.add(bribeCredits);

        JButton reset = new JButton("Reset All");
        reset.setBackground(LT_BG);
        reset.setForeground(LT_RED);
        // Resets only the displayed text of the four value labels.
        reset.addActionListener(e -> {
            queueCredits.setText("$0.00"); dbvCredits.setText("$0.00");
            barCredits.setText("$0.00"); bribeCredits.setText("$0.00");
        });
        // The button spans both columns and is centred on its own row.
        p.add(reset, "span 2, center");

        return p;
    }

    // Star Wars-style perspective crawl ─────────────────────────────────────────────

    static class CrawlPanel extends JPanel implements CrawlEffect {

        // ── Crawl paragraphs (\n within paragraph = line break; \n\n handled via array)
        static final String[] PARAGRAPHS = {
            "Original AutoKDJ /\nRotation Engine\nAlex P\n\nJava Port\nSam T\n\nJava 21 / 2026 Updates\nChris L",
            "Features & Changes\n\nOriginal AutoKDJ engine\nRotation management\nSinger queue system\nPlaylist management\nMedia database\nFiller music player\nFiller transport controls\nFiller volume control\nPitch / Tempo / CDG\nSmart crossfade engine\nVFD countdown timers\nScrolling VFD displays\nNow playing scroller\nWaveform display\nVU meter\n10-band EQ\nEQ memory presets\nEQ per-song presets\nSkin / theme system\n14 bundled skins\nLive skin switching\nLayout config\nDark VFD colour tokens\nColumn visibility\nBribe system\nKiosk mode\nOSC network control\nOBS recording support\nSinger database\nSinger history\nSession management\nJava 21 port\nJava 21 build system\nmacOS compatible build\nAbout / credits dialog\nStar Wars crawl\nConfig tabbed pane\nSkinned scrollbars\nSkinned config panes\n2026 UI overhaul"
        };

        /**
         * Margin in pixels kept around the square crawl viewport. The version line is drawn in the
         * bottom margin.
         */
        static final int PAD = 24;           // canvas padding around the crawl viewport
        /**
         * 320 is only the value before the first paint. Every paint recomputes both to the same
         * side length, the smaller usable panel dimension.
         */
        int vw = 320, vh = 320;              // crawl viewport (square, in window coords)

        /**
         * Seconds on the elapsed clock. Intro text shows from 1 to 7 s, the logo from 9 to 18 s,
         * and the crawl starts at 13 s and scrolls for 67.5 s, ending at 80.5 s. The paint code
         * restarts the sequence at 82.5 s.
         */
        static final float INTRO_DELAY  = 1.0f;
        static final float INTRO_DUR    = 6.0f;
        static final float LOGO_DELAY   = 9.0f;
        static final float LOGO_DUR     = 9.0f;
        static final float TITLES_DELAY = 13.0f;
        static final float TITLES_DUR   = 67.5f;

        // CSS: perspective:300px, rotateX(25deg), container width 513px
        // d = reference distance from viewer to the container's centre plane
        static final float CSS_PERSPECTIVE = 300f;
        /**
         * The three geometry constants describe a virtual plane tilted 25 degrees.
         * drawPerspectiveTitles scales the distance and height by vw/513 so the geometry stays
         * proportional to the viewport size.
         */
        static final float ROTATE_X_DEG    = 25f;
        static final float CSS_TITLES_W    = 513f;

        // Stars
        static final int   NSTARS = 160;
        /**
         * Parallel arrays indexed by star: sx and sy are positions as fractions of the viewport,
         * sb is base brightness, and stw is a twinkle phase in radians that tick keeps advancing.
         */
        final float[] sx = new float[NSTARS];
        final float[] sy = new float[NSTARS];
        final float[] sb = new float[NSTARS];
        final float[] stw = new float[NSTARS];

        /**
         * Animation clock in seconds. lastMs stores the previous tick time for the delta.
         */
        float elapsed = 0f;
        long  lastMs  = System.currentTimeMillis();

        /**
         * Cached renders and their built flags. reset clears both so the next frames rebuild them,
         * and the crawl image is also discarded when the viewport width changes.
         */
        BufferedImage textImg;  boolean textBuilt = false;
        BufferedImage logoImg;  boolean logoBuilt = false;

        Font crawlFont, introFont, logoTitleFont;
        Timer timer;

        CrawlPanel() {
            setBackground(Color.BLACK);
            // Fixed seed 42, so every panel gets the same star layout. Brightness is 0.3 to 1.0
            // and phase is 0 to about 2π.
            Random r = new Random(42);
            for (int i = 0; i < NSTARS; i++) {
                sx[i]  = r.nextFloat();
                sy[i]  = r.nextFloat();
                sb[i]  = 0.3f + r.nextFloat() * 0.7f;
                stw[i] = r.nextFloat() * 6.283f;
            }
            // A 16 ms timer gives roughly 60 ticks and repaints per second. It starts here, so the
            // panel animates as soon as it is built.
            timer = new Timer(16, e -> { tick(); repaint(); });
            timer.start();
        }

        // Reset and hold blank until explicitly started
        @Override
        public void reset() {
            // Stopping the timer halts ticks and repaints. elapsed goes back to 0, and the cached
            // images are dropped and rebuilt lazily when next needed.
            timer.stop();
            elapsed = 0f;
            lastMs  = System.currentTimeMillis();
            textBuilt = false; logoBuilt = false;
            textImg   = null;  logoImg   = null;
        }

        // Start (or restart) the crawl from the beginning
        @Override
        public void start() {
            // Restarts the clock without clearing the cached images. lastMs is refreshed so the
            // first tick's delta does not include the stopped time.
            elapsed = 0f;
            lastMs  = System.currentTimeMillis();
            timer.start();
        }

        // ── Easing ─────────────────────────────────────────────────────────────────
        static float easeOut(float t) { t = clamp01(t); float u = 1f - t; return 1f - u*u*u; }
        /**
         * Bounds its input to 0..1. easeOut above clamps t, then returns 1-(1-t)^3, which rises
         * fast then settles. For example, t=0.5 gives 0.875.
         */
        static float clamp01(float t) { return Math.max(0f, Math.min(1f, t)); }

        // ── Tick ───────────────────────────────────────────────────────────────────
        void tick() {
            long now = System.currentTimeMillis();
            // The delta is capped at 0.05 s, so a long stall between ticks advances the animation
            // by at most 50 ms.
            float dt = Math.min((now - lastMs) / 1000f, 0.05f);
            lastMs = now;
            elapsed += dt;
            for (int i = 0; i < NSTARS; i++)
                stw[i] += dt * (1f + (i % 7) * 0.28f);
        }

        // ── Build crawl text image ────────────────────────────────────────────────
        // Image width matches vw (viewport width); lines are centred in it.
        void buildTextImage(Graphics2D ref) {
            // Created once and never cleared, so rebuilding the image after a resize reuses the
            // same 28 pt font.
            if (crawlFont == null) crawlFont = new Font("Serif", Font.BOLD, 28);
            FontMetrics fm = ref.getFontMetrics(crawlFont);
            // Line pitch is 1.35 font heights and the paragraph gap is 1.85. With a font height of
            // 33 px, that gives a 44 px pitch and a 61 px gap.
            int lineH    = (int)(fm.getHeight() * 1.35f);
            int paraGap  = (int)(fm.getHeight() * 1.85f);

            // Pre-measure total height so the image is exactly the right size, plus vh headroom
            int totalH = 0;
            for (String para : PARAGRAPHS) {
                String[] lines = para.split("\n");
                // split drops trailing empty strings but keeps inner ones, so each "\n\n" inside a
                // paragraph contributes a blank line of full pitch.
                totalH += (lines.length * lineH) + paraGap;
            }
            // vh of blank space is added below the last paragraph.
            totalH += vh;

            // Width matches viewport
            int imgW = vw;
            // The image is exactly the viewport width. paintComponent discards it when vw changes,
            // so lines are re-centred for the new size.
            textImg = new BufferedImage(imgW, totalH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = textImg.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                               RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);
            g.setFont(crawlFont);
            g.setColor(new Color(0xFFFF66)); // Star Wars yellow

            // The first baseline sits one ascent down, so the first line's tops touch the image
            // top.
            int y = fm.getAscent(); // first baseline starts at top of image
            for (String para : PARAGRAPHS) {
                for (String line : para.split("\n")) {
                    int sw = fm.stringWidth(line);
                    // Each line is centred horizontally within the image.
                    g.drawString(line, (imgW - sw) / 2, y);
                    y += lineH;
                }
                y += paraGap;
            }
            g.dispose();
            textBuilt = true;
        }

        // ── Build logo image ──────────────────────────────────────────────────────
        void buildLogoImage() {
            // Size font so "CYVATIX" spans ~180px
            int fontSize = 32;
            // Measured on a throwaway 1x1 image, because a Graphics is needed to obtain
            // FontMetrics before the real image exists.
            Font testFont = new Font("Serif", Font.BOLD, fontSize);
            BufferedImage tmp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D tg = tmp.createGraphics();
            FontMetrics tfm = tg.getFontMetrics(testFont);
            int textW = tfm.stringWidth("CYVATIX");
            tg.dispose();
            // The point size is scaled so the word spans about 180 px, then clamped to 12..48. If
            // it measured 150 px at 32 pt, the size becomes (int)(32×1.2)=38, and the version font
            // below is 12.
            fontSize = (int)(fontSize * (180f / Math.max(1, textW)));
            fontSize = Math.max(12, Math.min(fontSize, 48));

            logoTitleFont = new Font("Serif", Font.BOLD, fontSize);
            Font verFont  = new Font("Arial", Font.PLAIN, Math.max(8, fontSize / 3));

            // A fixed 220x80 canvas. paintComponent scales the whole image rather than rebuilding
            // it.
            int lw = 220, lh = 80;
            logoImg = new BufferedImage(lw, lh, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = logoImg.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                               RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            FontRenderContext frc = g.getFontRenderContext();
            GlyphVector gv = logoTitleFont.createGlyphVector(frc, "CYVATIX");
            Rectangle2D gb = gv.getVisualBounds();
            // The glyphs' visual bounds are centred horizontally, and their vertical centre is
            // placed at 45% of the height, 36 px.
            float tx = (float)(lw/2.0 - gb.getWidth()/2.0 - gb.getX());
            float ty = (float)(lh * 0.45 - gb.getHeight()/2.0 - gb.getY());
            Shape shp = gv.getOutline(tx, ty);
            g.setColor(new Color(0xFFE81F));
            g.setStroke(new BasicStroke(1.5f));
            // Only the glyph outlines are stroked, 1.5 px wide and unfilled.
            g.draw(shp);

            // Version label below
            g.setFont(verFont);
            FontMetrics fm = g.getFontMetrics();
            g.setColor(new Color(0xFFE81F));
            String vnum = BuildInfo.version;
            // The version baseline sits at 75% of the height, 60 px, centred horizontally.
            int vy = (int)(lh * 0.75f);
            g.drawString(vnum, (lw - fm.stringWidth(vnum)) / 2, vy);

            g.dispose();
            logoBuilt = true;
        }

        // ── Perspective renderer ──────────────────────────────────────────────────
        /**
         * Render textImg through a simulated CSS perspective transform.
         *
         * For each destination screen row:
         *   1. Cast a ray from the viewer through that pixel.
         *   2. Intersect with the plane z=0 (the container's 2D plane).
         *   3. Subtract current scroll offset → container y.
         *   4. Sample textImg[containerY] with a perspective-correct horizontal scale:
         *      scale = d / (d + z_3d)  where z_3d = -rotX_y * sin(theta)
         *   5. Draw that 1-pixel-tall strip centred at the horizontal midpoint.
         *
         * Parameters:
         *   theta    = 25°
         *   d        = PERSPECTIVE * (vw / CSS_TITLES_W)   [scale factor]
         *   containerH = 2800 * (vw / CSS_TITLES_W)        [CSS container estimated height]
         */
        void drawPerspectiveTitles(Graphics2D g, BufferedImage img,
                                   float scrollFrac, float alpha) {
            // The null check also covers the frame in which paintComponent calls reset, which
            // clears textImg just before this method runs.
            if (img == null) return;
            int iw = img.getWidth();
            int ih = img.getHeight();

            // For vw=320: scale≈0.624, d≈187.1 and containerH≈1746.6.
            float scale   = vw / CSS_TITLES_W;
            float d       = CSS_PERSPECTIVE * scale;
            float theta   = (float) Math.toRadians(ROTATE_X_DEG);
            float cosT    = (float) Math.cos(theta);
            float sinT    = (float) Math.sin(theta);
            float containerH = 2800f * scale;   // estimated total height of flattened 2D text

            // originY positions the "crawl abyss" lower on screen (near the bottom)
            // so text has room to travel before fading.
            // Reduce originY to push text up the screen; increase to push it downward.
            float originY = vh * 0.82f;

            // Scroll offset: scroll 80% of the container upward over the crawl
            float topPct   = 1f - scrollFrac * 0.8f;
            // innerTop falls from containerH to 0.2×containerH as scrollFrac goes from 0 to 1. The
            // image row shown at originY is therefore 0.8×scrollFrac×containerH, so rows 0..≈1397
            // pass through at vw=320.
            float innerTop = topPct * containerH;

            Composite oc = g.getComposite();
            // All strips in this call share one alpha, clamped to 0..1. The old composite is
            // restored after the loop.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp01(alpha)));

            float centreX = vw / 2f;

            // One destination row per iteration. The loop variable sy shadows the star array field
            // of the same name only inside this loop.
            for (int sy = 0; sy < vh; sy++) {
                // Ray-plane intersection for row scanline
                // yRot = row coordinate in the "flat" (pre-perspective) frame
                // z_3d = -yRot * sin(theta)  (projected z-component of yRot through rotX)
                float yScrRel = sy - originY;
                float denom   = cosT * d + yScrRel * sinT;
                // Skips rows where the ray is nearly parallel to the plane. At vw=320 that happens
                // about 400 px above originY, which is outside the viewport.
                if (Math.abs(denom) < 0.1f) continue;

                // Worked example at vw=vh=320 and sy=0: yScrRel=-262.4 and denom≈169.5-110.9=58.6.
                // That gives yRot≈-838, z3d≈354 and perspScale≈0.35, so the top row is about 111
                // px wide.
                float yRot  = (yScrRel * d) / denom;
                float z3d   = -yRot * sinT;
                float perspScale = d / (d + z3d);

                // Rejects rows behind the viewer or magnified beyond 10 times.
                if (perspScale <= 0f || perspScale > 10f) continue;

                // Map to container-space y (add containerH to keep it non-negative)
                float yInContainer = containerH + yRot;
                // Rows below originY give a positive yRot and fail this test, so the bottom 18% of
                // the viewport never shows text.
                if (yInContainer < 0 || yInContainer > containerH) continue;

                // Map to bitmap position with current scroll
                float yInImg = yInContainer - innerTop;
                int srcRow = (int) yInImg;
                // Rows mapping before the image's first row or past its last are left blank. At
                // scrollFrac 0 this blanks everything above originY, so text enters from that
                // line.
                if (srcRow < 0 || srcRow >= ih) continue;

                // Centre the scaled strip horizontally
                float rowW  = vw * perspScale;
                // The strip is clipped to the viewport's 0..vw span, in case a scale above 1 would
                // make it wider than the viewport.
                int dstL = Math.max(0, (int)(centreX - rowW / 2f));
                int dstR = Math.min(vw, (int)(centreX + rowW / 2f));
                if (dstR <= dstL) continue;

                // Stretches one full-width source row into one destination row of width dstR-dstL.
                // The bilinear hint set by paintComponent smooths the scaling.
                g.drawImage(img, dstL, sy, dstR, sy + 1,
                            0, srcRow, iw, srcRow + 1, null);
            }
            g.setComposite(oc);
        }

        // ── Off-screen backing store ──────────────────────────────────────────
        // All composited drawing happens here; the screen gets a single drawImage().
        BufferedImage offscreen;

        // ── Paint ─────────────────────────────────────────────────────────────────
        @Override
        protected void paintComponent(Graphics screen) {
            // Clears to the black panel background before the backing store covers it.
            super.paintComponent(screen);

            int pw = getWidth(), ph = getHeight();

            // Reallocate backing store only when panel size changes
            if (offscreen == null
                    || offscreen.getWidth() != pw || offscreen.getHeight() != ph) {
                // An opaque RGB buffer is enough, because every frame first fills it completely
                // with black.
                offscreen = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
            }

            // A fresh Graphics is created each frame and disposed at the end, so hints, clips and
            // transforms never leak between frames.
            Graphics2D g = offscreen.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                               RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                               RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                               RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            // Always draw to the full canvas so AboutPane never shows grey corners
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, pw, ph);

            // Resize viewport to fill the panel minus padding
            vw = pw - 2*PAD;
            // The viewport becomes square with the smaller side. For a 480x420 panel, 432x372
            // becomes 372x372 with ox=(480-372)/2=54 and oy=24.
            vh = ph - 2*PAD;
            int vSide = Math.min(vw, vh);
            vw = vSide; // keep it square for clean CSS proportions
            vh = vSide;
            // Centre the viewport horizontally
            int ox = (pw - vw) / 2;
            int oy = PAD;

            // A width change forces the crawl image to be rebuilt to the new vw. Height alone does
            // not trigger a rebuild.
            if (textImg != null && textImg.getWidth() != vw) {
                textBuilt = false; textImg = null;
            }

            Shape clip0 = g.getClip();
            // The clip and transform are saved so the chrome at the end can draw outside the
            // viewport in panel coordinates.
            AffineTransform base = g.getTransform();

            // Draw relative to the viewport origin on the backing store
            g.translate(ox, oy);
            g.setClip(0, 0, vw, vh);

            // ── Starfield ──────────────────────────────────────────────────────────
            for (int i = 0; i < NSTARS; i++) {
                // Twinkle multiplies base brightness by 0.5..1.0. For example, sb=0.8 at sin=0
                // gives b=0.4 and v=102.
                float b = sb[i] * (0.5f + 0.5f * (float)Math.sin(stw[i]));
                int v = Math.min(255, (int)(b * 255));
                // Blue is raised by 20 and capped at 255, tinting stars slightly blue.
                g.setColor(new Color(v, v, Math.min(255, v + 20)));
                // Stars brighter than 200 are drawn 2 px wide. All others are 1 px.
                g.fillOval((int)(sx[i] * vw), (int)(sy[i] * vh),
                           v > 200 ? 2 : 1, v > 200 ? 2 : 1);
            }

            // ── Intro text: "A long time ago, in a karaoke bar far," ──────────────
            String longest = "A long time ago, in a karaoke bar far,";
            // The intro font starts at vw/18 and shrinks one point at a time until the longer
            // intro line fits within vw-8, but never below 8. At vw=372 it starts at 20.
            int targetSize = Math.max(8, vw / 18);
            Font testFont = new Font("Serif", Font.ITALIC, targetSize);
            FontMetrics testFm = g.getFontMetrics(testFont);
            while (testFm.stringWidth(longest) > vw - 8 && targetSize > 8) {
                targetSize--;
                testFont = new Font("Serif", Font.ITALIC, targetSize);
                testFm = g.getFontMetrics(testFont);
            }
            // Replaced only when the fitted size changes, so a steady viewport keeps one Font
            // object.
            if (introFont == null || introFont.getSize() != targetSize) introFont = testFont;

            float t;
            float alpha;

            t = elapsed - INTRO_DELAY;
            alpha = 0f;
            if (t >= 0 && t <= INTRO_DUR) {
                // Over the 6 s window, the first 20% (1.2 s) fades in, the text stays opaque until
                // 90%, and the last 0.6 s fades out. At t=0.6 s, p=0.1 and alpha=0.5.
                float p = t / INTRO_DUR;
                if      (p <= 0.2f) alpha = p / 0.2f;
                else if (p <= 0.9f) alpha = 1f;
                else                alpha = 1f - (p - 0.9f) / 0.1f;
            }
            // Nearly invisible frames skip the font and composite work entirely.
            if (alpha > 0.01f) {
                Composite oc = g.getComposite();
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp01(alpha)));
                g.setFont(introFont);
                g.setColor(new Color(0x4BD5EE));

                FontMetrics fm = g.getFontMetrics();
                String[] ilines = { "A long time ago, in a karaoke bar far,",
                                    "far far away...." };
                int lh = fm.getHeight();
                // The first baseline is one line height above the vertical centre, so the two
                // lines straddle the middle of the viewport.
                int top = vh / 2 - lh;
                for (String line : ilines) {
                    g.drawString(line, (vw - fm.stringWidth(line)) / 2, top);
                    top += lh;
                }
                g.setComposite(oc);
            }

            // ── Title card ────────────────────────────────────────────────────────
            t = elapsed - LOGO_DELAY;
            if (t >= 0 && t <= LOGO_DUR) {
                // Built on first need and reused until reset clears it.
                if (!logoBuilt) buildLogoImage();

                // p spans the 9 s logo window. The scale below eases from 2.75 to 0.1, so p=0.5
                // gives 2.75-0.875×2.65≈0.43. Opacity holds at 1 for the first half, then falls
                // linearly to 0.
                float p = clamp01(t / LOGO_DUR);

                // Scale: 2.75x start → 0.1x end
                float sc = 2.75f + easeOut(p) * (0.1f - 2.75f);
                float logoAlpha;
                if (p <= 0.5f) logoAlpha = 1f;
                else           logoAlpha = 1f - (p - 0.5f) / 0.5f;

                // Undo the viewport clip so the logo can grow past the crawl viewport edges
                g.setClip(null);

                Composite oc = g.getComposite();
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp01(logoAlpha)));
                AffineTransform sv = g.getTransform();
                // Translating to the viewport centre before scaling makes the logo shrink about
                // the centre, because the image is drawn around the origin.
                g.translate(vw / 2.0, vh / 2.0);
                g.scale(sc, sc);
                int lw = logoImg.getWidth(), lh = logoImg.getHeight();
                g.drawImage(logoImg, -lw / 2, -lh / 2, null);
                g.setTransform(sv);
                g.setComposite(oc);

                // Restore viewport clip for everything after
                g.setClip(0, 0, vw, vh);
            }

            // ── Crawl text ────────────────────────────────────────────────────────
            t = elapsed - TITLES_DELAY;
            if (t >= 0) {
                // Uses the frame's Graphics only to measure the font. The image is sized from the
                // current vw and vh.
                if (!textBuilt) buildTextImage(g);

                float p = clamp01(t / TITLES_DUR);
                float scrollY = p;
                float crawlAlpha;
                // Opacity falls linearly over the final 5% of the scroll, from about 64.1 s into
                // the crawl to 67.5 s.
                if (p <= 0.95f) crawlAlpha = 1f;
                else            crawlAlpha = 1f - (p - 0.95f) / 0.05f;

                // Restart two seconds after the crawl has finished
                if (t > 69.5f) {
                    // 69.5 is the 67.5 s scroll plus a 2 s pause. reset clears textImg, so the
                    // call below draws nothing this frame, and start replays the intro from zero.
                    reset();
                    start();
                }

                drawPerspectiveTitles(g, textImg, scrollY, crawlAlpha);

                // Top fade over the upper 40% of the viewport
                GradientPaint vp = new GradientPaint(
                    0, 0,      Color.BLACK,
                    0, vh*0.4f, new Color(0, 0, 0, 0));
                // A gradient from black at the top to transparent at 40% of the height hides the
                // distant, shrunken rows.
                g.setPaint(vp);
                g.fillRect(0, 0, vw, (int)(vh * 0.4f));
            }

            // ── Restore + draw chrome on the backing store ───────────────────────────
            g.setTransform(base);
            // Back in panel coordinates, with the original clip restored before the chrome is
            // drawn.
            g.setClip(clip0);

            // A dark 1 px frame is drawn just inside the viewport edge.
            g.setColor(new Color(0x111122));
            g.setStroke(new BasicStroke(1f));
            g.drawRect(ox, oy, vw - 1, vh - 1);

            // Version + build date
            int verFontSize = Math.max(8, PAD - 6);
            // Size max(8, PAD-6), which is 18 with PAD=24.
            Font verFont = new Font("SansSerif", Font.BOLD, verFontSize);
            g.setFont(verFont);
            g.setColor(new Color(0x00CC00));
            FontMetrics vfm = g.getFontMetrics();
            String verStr = BuildInfo.version + "  -  " + BuildInfo.date;
            int vx = (pw - vfm.stringWidth(verStr)) / 2;
            // Centres the text vertically in the PAD strip below the viewport. With ascent 17 and
            // descent 4, the baseline is oy+vh+(24+13)/2 = oy+vh+18.
            int vy = oy + vh + (PAD + vfm.getAscent() - vfm.getDescent()) / 2;
            g.drawString(verStr, vx, vy);

            // Disposing only the backing-store Graphics. The screen Graphics belongs to Swing.
            g.dispose();

            // Single blit of the backing store to the screen
            screen.drawImage(offscreen, 0, 0, null);
        }
    }

}
