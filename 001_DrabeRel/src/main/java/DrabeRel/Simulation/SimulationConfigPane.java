package DrabeRel.Simulation;

import DrabeRel.Config.ConfigTheme;
import DrabeRel.Main;

import java.awt.event.HierarchyEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Session recording for simulation: the queue operations of the night are written to
 * data/sessions by {@link SessionLogger} (Main.sessionLogger) so the night can be replayed.
 */
public class SimulationConfigPane extends JPanel {

    private final JCheckBox cb_record = new JCheckBox("Record this session's queue for replay");

    public SimulationConfigPane() {
        setLayout(new MigLayout("insets 12, gap 6 6, wrap 1", "[grow]", ""));
        setBackground(ConfigTheme.BG);
        add(cb_record);
        JLabel where = new JLabel("Session logs are written to " + Main.appFile("data/sessions"));
        where.setForeground(ConfigTheme.FG_DIM);
        add(where);
        cb_record.addActionListener(e -> {
            SessionLogger log = Main.sessionLogger;
            // Without a logger, refresh has already disabled the box; this check is a second
            // guard.
            if (log == null) return;
            if (cb_record.isSelected()) log.startSession(); else log.endSession();
            // The box is read back from the logger, so a start that could not open its file leaves
            // the box unticked.
            refresh();
        });
        // The recorder also starts with each new session, so the box is read again when shown.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) refresh();
        });
        refresh();
    }

    private void refresh() {
        SessionLogger log = Main.sessionLogger;
        // With no logger the box is disabled and unticked.
        cb_record.setEnabled(log != null);
        cb_record.setSelected(log != null && log.isActive());
    }
}
