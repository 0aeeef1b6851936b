/*
 * Skin-themed panel whose single full-width column holds a row fixed at its preferred height until
 * fillHeight lets that row stretch.
 */
package DrabeRel.Player;

import DrabeRel.Main;
import DrabeRel.Skin.SkinTheme;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/** The theme-filled panel that hosts the skin bevel. */
public class StatusPanel extends JPanel {

    public StatusPanel() {
        super(new MigLayout("insets 4 8 4 8, gap 0, fillx, align center", "[grow,fill]", "[pref!]"));
        this.setBackground(SkinTheme.get().panelBg);
        this.setForeground(SkinTheme.get().textPrimary);
        Main.applySkinBevel(this);
    }

    /** Fill the panel's full height. */
    public void fillHeight() {
        // The insets stay the same; only the row changes from pref! (fixed) to grow,fill, so the
        // children take the panel's full height.
        setLayout(new MigLayout("insets 4 8 4 8, gap 0, fill, align center", "[grow,fill]", "[grow,fill]"));
        revalidate();
    }
}
