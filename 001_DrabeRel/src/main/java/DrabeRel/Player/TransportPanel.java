package DrabeRel.Player;

import DrabeRel.Main;
import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import net.miginfocom.swing.MigLayout;

/**
 * The transport cluster of the main face: the timer panel and spectrum on the
 * left, a stacked right side (song-title display with VOL/BAL underneath),
 * the miniWaveform strip across the full width, and the buttons row beneath.
 *
 * The face's width range is encoded as the panel's minimum/maximum sizes.
 */
public class TransportPanel extends JPanel {

    private final JPanel buttonRow;

    public TransportPanel(JComponent timerVfd, JComponent spectrum,
                          JComponent titleVfd, JSlider vol, JSlider bal,
                          JComponent miniWave, JComponent buttons) {
        // Three stacked rows: the top row at its preferred height, then the waveform strip and the
        // button row, each pinned at 28 px.
        super(new MigLayout("insets 2 2 0 2, gap 1, flowy", "[grow,fill]", "[pref][28!][28!]"));

        // ── VOL/BAL row ────────────────────────────────────────────────────
        Color tc = SkinTheme.get().textPrimary;
        Color bg = SkinTheme.get().panelBg;
        JPanel volRow = new JPanel(new MigLayout("insets 0, gap 2", "[pref][60,grow][pref][30,grow]", "[fill]"));
        volRow.setBackground(bg);
        JLabel volLbl = new JLabel("VOL"); volLbl.setForeground(tc);
        volLbl.setFont(volLbl.getFont().deriveFont(Font.BOLD, 9f));
        JLabel balLbl = new JLabel("BAL"); balLbl.setForeground(tc);
        balLbl.setFont(balLbl.getFont().deriveFont(Font.BOLD, 9f));
        volRow.add(volLbl, "");
        volRow.add(vol, "grow");
        volRow.add(balLbl, "");
        volRow.add(bal, "grow");

        // ── Left: timer widget above the spectrum, in a lowered bevel ──
        JPanel leftInner = new JPanel(new GridLayout(2, 1, 0, 0));
        leftInner.setOpaque(true);
        leftInner.setBackground(bg);
        leftInner.setBorder(BorderFactory.createLoweredBevelBorder());
        // The 12 px preferred height is only a hint; GridLayout gives the timer and spectrum equal
        // halves of the left cell.
        spectrum.setPreferredSize(new Dimension(88, 12));
        leftInner.add(timerVfd);
        leftInner.add(spectrum);
        // Skin join: timer sheds its bottom corners, spectrum its top.
        timerVfd.putClientProperty("qup.skin.join", "bottom");
        spectrum.putClientProperty("qup.skin.join", "top");
        JPanel left = new JPanel(new MigLayout("insets 5, gap 0", "[grow,fill]", "[grow,fill]"));
        left.setOpaque(false);
        // This matches the "[100!]" column of topRow, keeping the left cluster at exactly 100 px
        // wide.
        left.setPreferredSize(new Dimension(100, 0));
        left.add(leftInner, "grow");

        // ── right: song-title display row + VOL/BAL row beneath it ──
        JPanel vfdInner = new JPanel(new MigLayout("insets 1, gap 0", "[grow,fill]", "[grow,fill]"));
        vfdInner.setOpaque(true);
        vfdInner.setBackground(bg);
        vfdInner.setBorder(BorderFactory.createLoweredBevelBorder());
        vfdInner.add(titleVfd, "grow");
        JPanel vfdOuter = new JPanel(new MigLayout("insets 2, gap 0", "[grow,fill]", "[grow,fill]"));
        vfdOuter.setOpaque(false);
        vfdOuter.add(vfdInner, "grow");

        JPanel right = new JPanel(new MigLayout("insets 0, gap 2, flowy", "[grow,fill]", "[pref][pref]"));
        right.setBackground(bg);
        right.add(vfdOuter, "growx");
        right.add(volRow, "growx");

        JPanel topRow = new JPanel(new MigLayout("insets 0, gap 2", "[100!][grow,fill]", "[fill]"));
        topRow.setBackground(bg);
        topRow.add(left, "growy");
        topRow.add(right, "grow");

        // ── miniWaveform strip with a lowered bevel ──
        JPanel waveInner = new JPanel(new MigLayout("insets 1, gap 0", "[grow,fill]", "[grow,fill]"));
        waveInner.setOpaque(true);
        waveInner.setBackground(bg);
        waveInner.setBorder(BorderFactory.createLoweredBevelBorder());
        waveInner.add(miniWave, "grow");
        JPanel waveOuter = new JPanel(new MigLayout("insets 2, gap 0", "[grow,fill]", "[grow,fill]"));
        waveOuter.setOpaque(false);
        waveOuter.add(waveInner, "grow");

        // Width floor and ceiling; the height floor is derived from the
        // layout in getMinimumSize().
        setBackground(bg);
        // 280 to 360 px is the face's allowed width; the 100 px height here is only a floor, since
        // getMinimumSize raises it to the layout's preferred height.
        setMinimumSize(new Dimension(280, 100));
        setMaximumSize(new Dimension(360, Integer.MAX_VALUE));
        Main.applySkinBevel(this);

        // hidemode 3 means a hidden child takes no space and leaves no gap, so hiding a trailing
        // component collapses its slot.
        buttonRow = new JPanel(new MigLayout("insets 0, gap 0, hidemode 3",
                "[grow,fill][]", "[grow,fill]"));
        buttonRow.setOpaque(false);
        buttonRow.add(buttons);

        add(topRow, "growx");
        add(waveOuter, "growx");
        add(buttonRow, "center"); // centered under the panes
    }

    /** The width floor is static; the height tracks the layout's preferred height. */
    @Override
    public Dimension getMinimumSize() {
        Dimension m = super.getMinimumSize();
        // Taking the preferred height as the minimum stops a parent from squashing the rows below
        // what they need, because the fixed 28 px rows and the top row cannot shrink.
        int h = getLayout().preferredLayoutSize(this).height;
        return new Dimension(m.width, Math.max(m.height, h));
    }

    /**
     * Host an extra component in the button row's trailing slot.
     */
    public void addTrailing(JComponent c) {
        // Components added here fall into the "[]" column after the buttons; buttonRow is created
        // in the constructor, so this works at any time after construction.
        buttonRow.add(c, "gapleft 6, aligny center");
        buttonRow.revalidate();
    }
}
