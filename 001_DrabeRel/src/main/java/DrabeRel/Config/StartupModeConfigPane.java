package DrabeRel.Config;

import DrabeRel.RunMode;
import DrabeRel.Update.UpdateChecker;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * What QUP starts as: Karaoke or DJ. The choice is stored through {@link RunMode#save} and takes
 * effect at the next start. Also holds the startup check for new versions.
 */
public class StartupModeConfigPane extends JPanel {

    private final JRadioButton rb_karaoke = new JRadioButton("Karaoke");
    private final JRadioButton rb_dj = new JRadioButton("DJ");
    private final JLabel lb_note = new JLabel(" ");
    private final JCheckBox cb_updates = new JCheckBox("Check for new versions at startup");

    public StartupModeConfigPane() {
        // One column; "wrap 1" puts each component on its own row.
        setLayout(new MigLayout("insets 12, gap 6 6, wrap 1", "[grow]", ""));
        setBackground(ConfigTheme.BG);
        PanePrefs.section(this, "Start QUP as");
        ButtonGroup g = new ButtonGroup();
        g.add(rb_karaoke);
        g.add(rb_dj);
        add(rb_karaoke);
        add(rb_dj);
        lb_note.setForeground(ConfigTheme.FG_DIM);
        add(lb_note);
        add(cb_updates, "gaptop 12");

        (RunMode.saved() == RunMode.DJ ? rb_dj : rb_karaoke).setSelected(true);
        cb_updates.setSelected(UpdateChecker.isCheckEnabled());
        // A click on either button saves at once, with no Apply step.
        rb_karaoke.addActionListener(e -> savePreferences());
        rb_dj.addActionListener(e -> savePreferences());
        // Written straight through on every toggle, separate from savePreferences.
        cb_updates.addActionListener(e -> UpdateChecker.setCheckEnabled(cb_updates.isSelected()));
        showNote();
    }

    private void showNote() {
        // Shows both modes while the saved mode differs from the running one.
        lb_note.setText(RunMode.relaunchPending()
                ? "QUP starts as " + RunMode.saved().label() + " next time (now running as "
                        + RunMode.active().label() + ")."
                : "Running as " + RunMode.active().label() + ".");
    }

    /**
     * Also run by the radio button listeners.
     */
    public void savePreferences() {
        // The button group keeps one button selected; anything but DJ counts as Karaoke.
        RunMode m = rb_dj.isSelected() ? RunMode.DJ : RunMode.KARAOKE;
        // Written only on a change, so closing the dialog leaves the preference alone.
        if (m != RunMode.saved()) RunMode.save(m);
        showNote();
    }
}
