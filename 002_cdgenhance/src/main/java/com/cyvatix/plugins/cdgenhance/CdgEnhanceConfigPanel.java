/*
 * Builds the plugin's Swing settings panel, whose controls write straight into the
 * CdgEnhanceSettings object passed in as the user changes them; nothing is saved here. The
 * constructor stacks titled sections vertically, laying them out with the section, note and
 * labelled helpers. Colour pickers come from colourButton, which hands each picked colour to a
 * Sink lambda that assigns the matching settings field. The three custom colour buttons are
 * enabled only while the disc-colours box is unticked.
 */
package com.cyvatix.plugins.cdgenhance;

import FensaLix.CDG.Render.LyricStyle;

import com.cyvatix.plugin.PluginContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Settings panel shown for this plugin.
 */
final class CdgEnhanceConfigPanel extends JPanel {

    /**
     * Each control starts from the current settings value, so reopening the panel shows whatever
     * was last chosen or loaded.
     */
    CdgEnhanceConfigPanel(PluginContext ctx, CdgEnhanceSettings settings) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        JLabel title = new JLabel("CDG Enhancement");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        title.setAlignmentX(LEFT_ALIGNMENT);
        add(title);
        add(Box.createVerticalStrut(4));

        JLabel blurb = new JLabel("<html>Redraws CD+G lyrics at projector resolution instead of stretching the disc's "
                + "300&times;216 bitmap.<br>Works on any non-scrolling disc; no per-song setup.</html>");
        blurb.setFont(blurb.getFont().deriveFont(Font.ITALIC, 11f));
        blurb.setAlignmentX(LEFT_ALIGNMENT);
        add(blurb);
        add(Box.createVerticalStrut(10));

        JCheckBox enabled = new JCheckBox("Enable enhanced lyrics", settings.enabled);
        enabled.setAlignmentX(LEFT_ALIGNMENT);
        // The listener assigns the field on every click, so the shared settings object already
        // holds the change when the panel closes.
        enabled.addActionListener(e -> settings.enabled = enabled.isSelected());
        add(enabled);
        add(Box.createVerticalStrut(10));

        // Colour — the disc's own choices are the default.
        JPanel colours = section("Colour");
        JCheckBox discColours = new JCheckBox(
                "Use each disc's own colours (recommended)", settings.useDiscColours);
        discColours.setAlignmentX(LEFT_ALIGNMENT);
        colours.add(discColours);
        colours.add(note("Off lets you impose one scheme on every disc."));
        colours.add(Box.createVerticalStrut(6));
        JButton base = colourButton("Unsung text", settings.base, c -> settings.base = c);
        JButton highlight = colourButton("Sung text", settings.highlight, c -> settings.highlight = c);
        JButton outline = colourButton("Outline", settings.outline, c -> settings.outline = c);
        colours.add(base);
        colours.add(Box.createVerticalStrut(4));
        colours.add(highlight);
        colours.add(Box.createVerticalStrut(4));
        colours.add(outline);
        // Keeps the three colour buttons' enabled state in step with the checkbox each time it is
        // clicked.
        discColours.addActionListener(e -> {
            settings.useDiscColours = discColours.isSelected();
            base.setEnabled(!settings.useDiscColours);
            highlight.setEnabled(!settings.useDiscColours);
            outline.setEnabled(!settings.useDiscColours);
        });
        // Sets the starting state once, because the listener above only fires on a click; without
        // this, a panel opened with disc colours on would show live colour buttons.
        base.setEnabled(!settings.useDiscColours);
        highlight.setEnabled(!settings.useDiscColours);
        outline.setEnabled(!settings.useDiscColours);
        add(colours);
        add(Box.createVerticalStrut(8));

        // Readability
        JPanel read = section("Readability");
        JCheckBox synth = new JCheckBox("Add an outline to discs that have none",
                settings.syntheticOutline);
        synth.setAlignmentX(LEFT_ALIGNMENT);
        synth.addActionListener(e -> settings.syntheticOutline = synth.isSelected());
        read.add(synth);
        read.add(note("Some publishers draw solid text with no outline. That can be hard to read "
                + "over a busy music video."));
        add(read);
        add(Box.createVerticalStrut(8));

        // Wipe
        JPanel wipe = section("Wipe");
        JComboBox<LyricStyle.WipeStyle> style =
                new JComboBox<>(LyricStyle.WipeStyle.values());
        // The selection is set before the listener is added, so showing the saved value does not
        // fire a write back into settings.
        style.setSelectedItem(settings.wipe);
        style.setAlignmentX(LEFT_ALIGNMENT);
        style.setMaximumSize(new Dimension(220, 24));
        style.addActionListener(e -> settings.wipe =
                (LyricStyle.WipeStyle) style.getSelectedItem());
        wipe.add(labelled("Style:", style));
        wipe.add(note("SWEEP follows the disc but is smooth rather than stepped in six-pixel "
                + "columns. WORD_POP never colours half a letter."));
        add(wipe);
        add(Box.createVerticalStrut(8));

        // Typeface — only ever applied where a labelled table exists.
        JPanel font = section("Font (recognised discs only)");
        // If the saved family is not installed here, setSelectedItem on a non-editable combo box
        // finds no match and leaves the first family selected, while settings keeps the saved name
        // until the user picks one.
        String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames();
        JComboBox<String> fontBox = new JComboBox<>(families);
        fontBox.setSelectedItem(settings.fontFamily);
        fontBox.setAlignmentX(LEFT_ALIGNMENT);
        fontBox.setMaximumSize(new Dimension(260, 24));
        fontBox.addActionListener(e -> settings.fontFamily =
                (String) fontBox.getSelectedItem());
        font.add(labelled("Family:", fontBox));
        font.add(note("Only applies where a labelled glyph table exists for the disc's typeface. "
                + "Everything else keeps the disc's own letterforms, traced."));
        add(font);

        // Glue takes up any spare height, so the sections stay packed at the top.
        add(Box.createVerticalGlue());
    }

    /**
     * Vertical box with a titled border; it is left-aligned so BoxLayout lines it up with the
     * other left-aligned children of the panel.
     */
    private static JPanel section(String title) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createTitledBorder(title));
        p.setAlignmentX(LEFT_ALIGNMENT);
        return p;
    }

    /**
     * The text is placed inside HTML, so it is rendered as markup, and it is shown small,
     * plain-size and italic beneath a control.
     */
    private static JLabel note(String text) {
        JLabel l = new JLabel("<html><i>" + text + "</i></html>");
        l.setFont(l.getFont().deriveFont(Font.PLAIN, 10f));
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /**
     * One row: label, a 6-pixel gap, the control, then glue that takes the spare width so the
     * control stays at its maximum size on the left.
     */
    private static JPanel labelled(String label, Component c) {
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.add(new JLabel(label));
        row.add(Box.createHorizontalStrut(6));
        row.add(c);
        row.add(Box.createHorizontalGlue());
        return row;
    }

    /**
     * The button's background shows the current colour and is also where the chooser starts. When
     * the dialog is cancelled it returns null and nothing changes. When a colour is picked, the
     * background and the sink are both updated, so the next dialog opens on that colour.
     */
    private JButton colourButton(String label, Color initial, Sink sink) {
        JButton b = new JButton(label);
        b.setAlignmentX(LEFT_ALIGNMENT);
        b.setMaximumSize(new Dimension(220, 24));
        b.setBackground(initial);
        b.addActionListener(e -> {
            Color picked = JColorChooser.showDialog(this, label, b.getBackground());
            if (picked != null) {
                b.setBackground(picked);
                sink.accept(picked);
            }
        });
        return b;
    }

    /**
     * Single-method callback; the constructor's lambdas each assign one colour field of the
     * settings.
     */
    private interface Sink {
        void accept(Color c);
    }
}
