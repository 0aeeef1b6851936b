/*
 * Builds undecorated, application-modal JDialogs with a skinned title bar and SkinTheme colours,
 * in place of JOptionPane message, confirm, input and colour dialogs. Each public method puts its
 * controls into the panel returned by SkinnedTitleBar.install. Button listeners write the answer
 * into a one-element array and then dispose the dialog. Because setVisible(true) blocks until that
 * dispose, the method then returns the array's value, or its preset default when no button set it.
 * The message and confirm helpers share showOptionDialog, while makeButton, htmlWrap, brighter and
 * darker supply the common styling.
 */
package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * In-app modal dialogs styled by the active skin palette, with a skinned
 * title bar.  Replacements for the {@code JOptionPane.show*Dialog} calls
 * used in the UI, so message / input / confirm dialogs match the skin.
 *
 * <p>All helpers block (modal) and return the user's response, like the
 * {@code JOptionPane} methods they replace.</p>
 */
public class SkinnedOptionPane {

	/** Yes/No confirm.  Returns JOptionPane.YES_OPTION or NO_OPTION. */
	public static int showConfirmDialog(Component parent, Object message, String title) {
		return showOptionDialog(parent, message, title,
				new String[]{ "Yes", "No" },
				JOptionPane.YES_OPTION, JOptionPane.NO_OPTION);
	}

	/** OK/Cancel confirm.  Returns JOptionPane.OK_OPTION or CANCEL_OPTION. */
	public static int showOkCancelDialog(Component parent, Object message, String title) {
		return showOptionDialog(parent, message, title,
				new String[]{ "OK", "Cancel" },
				JOptionPane.OK_OPTION, JOptionPane.CANCEL_OPTION);
	}

	/** Plain informational message with an OK button. */
	public static void showMessageDialog(Component parent, Object message, String title) {
		// Both values are OK_OPTION, so clicking the single button and closing without a click
		// give the same result, which is discarded here.
		showOptionDialog(parent, message, title, new String[]{ "OK" }, JOptionPane.OK_OPTION, JOptionPane.OK_OPTION);
	}

	/**
	 * Skinned colour chooser.  Returns the chosen colour, or the
	 * {@code initialColor} unchanged if cancelled.
	 */
	public static Color showColorChooser(Component parent, String title, Color initialColor) {
		SkinTheme sk = SkinTheme.get();
		Window owner = Dialogs.ownerFor(parent);
		JDialog dlg = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		// setUndecorated must be called before the dialog becomes displayable, so it comes before
		// install and pack.
		dlg.setUndecorated(true);
		JPanel content = SkinnedTitleBar.install(dlg, title, null, false);
		content.setBackground(sk.panelBg);
		content.setLayout(new BorderLayout());

		// A null initialColor starts the chooser on white, but result still starts as null, so
		// cancelling then returns null.
		JColorChooser chooser = new JColorChooser(initialColor != null ? initialColor : Color.WHITE);
		content.add(chooser, BorderLayout.CENTER);

		// Only the OK listener overwrites result; Cancel, or any other dispose, leaves
		// initialColor as the return value.
		final Color[] result = { initialColor };
		final JDialog fDlg = dlg;
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 4));
		buttons.setBackground(sk.panelBg);
		JButton okBtn = makeButton("OK", sk);
		JButton cancelBtn = makeButton("Cancel", sk);
		okBtn.addActionListener(e -> { result[0] = chooser.getColor(); fDlg.dispose(); });
		cancelBtn.addActionListener(e -> { fDlg.dispose(); });
		buttons.add(okBtn);
		buttons.add(cancelBtn);
		content.add(buttons, BorderLayout.SOUTH);

		dlg.pack();
		dlg.setLocationRelativeTo(owner);
		dlg.setResizable(false);
		dlg.setAlwaysOnTop(true);
		// Blocks until a listener disposes the dialog; only then is result read.
		dlg.setVisible(true);
		return result[0];
	}

	/**
	 * Skinned single-line text input.  Returns the entered text, or
	 * {@code null} if cancelled (matching {@code JOptionPane.showInputDialog}).
	 */
	public static String showInputDialog(Component parent, Object prompt, String title, String initialValue) {
		SkinTheme sk = SkinTheme.get();
		Window owner = Dialogs.ownerFor(parent);
		JDialog dlg = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		dlg.setUndecorated(true);
		JPanel content = SkinnedTitleBar.install(dlg, title, null, false);
		content.setLayout(new MigLayout("insets 16, fillx, wrap", "[grow,fill]", ""));
		content.setBackground(sk.panelBg);

		JLabel promptLabel = new JLabel(htmlWrap(prompt));
		promptLabel.setForeground(sk.textPrimary);
		promptLabel.setFont(new Font("SansSerif", Font.PLAIN, 13));
		content.add(promptLabel, "gapbottom 8");

		// A null initial value shows an empty field. result stays null until OK or Enter, and that
		// null is how a cancel is reported.
		final JTextField field = new JTextField(initialValue == null ? "" : initialValue);
		field.setBackground(darker(sk.panelBg, 0.3f));
		field.setForeground(sk.textPrimary);
		field.setCaretColor(sk.vfdOn);
		field.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(sk.panelBorder),
				BorderFactory.createEmptyBorder(3, 6, 3, 6)));
		content.add(field, "gapbottom 12");

		final String[] result = { null };
		final JDialog fDlg = dlg;
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 4));
		buttons.setBackground(sk.panelBg);
		JButton okBtn = makeButton("OK", sk);
		JButton cancelBtn = makeButton("Cancel", sk);
		okBtn.addActionListener(e -> { result[0] = field.getText(); fDlg.dispose(); });
		cancelBtn.addActionListener(e -> { fDlg.dispose(); });
		// Pressing Enter in the field commits exactly like OK, so an empty field returns "" rather
		// than null.
		field.addActionListener(e -> { result[0] = field.getText(); fDlg.dispose(); });
		buttons.add(okBtn);
		buttons.add(cancelBtn);
		content.add(buttons, "growx, h 40!");

		dlg.pack();
		// After pack, the width is raised to at least 360 while the packed height is kept.
		if (dlg.getWidth() < 360) dlg.setSize(360, dlg.getHeight());
		dlg.setLocationRelativeTo(owner);
		dlg.setResizable(false);
		dlg.setAlwaysOnTop(true);
		dlg.setVisible(true);
		return result[0];
	}

	// ── Internal helpers ──

	/** Core modal dialog with arbitrary buttons; returns the chosen value. */
	private static int showOptionDialog(Component parent, Object message, String title,
	                                    String[] buttonLabels, int firstValue, int secondValue) {
		SkinTheme sk = SkinTheme.get();
		Window owner = Dialogs.ownerFor(parent);
		JDialog dlg = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		dlg.setUndecorated(true);
		JPanel content = SkinnedTitleBar.install(dlg, title, null, false);
		content.setLayout(new MigLayout("insets 16, fillx, wrap", "[grow,fill]", ""));
		content.setBackground(sk.panelBg);

		JLabel msgLabel = new JLabel(htmlWrap(message));
		msgLabel.setForeground(sk.textPrimary);
		msgLabel.setFont(new Font("SansSerif", Font.PLAIN, 13));
		content.add(msgLabel, "gapbottom 16");

		// With two buttons the preset is the second value (NO_OPTION or CANCEL_OPTION), so a
		// dialog closed without a click reads as a refusal; with one button the preset is
		// firstValue.
		final int[] result = { buttonLabels.length > 1 ? secondValue : firstValue };
		final JDialog fDlg = dlg;

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 4));
		buttons.setBackground(sk.panelBg);
		for (int i = 0; i < buttonLabels.length; i++) {
			// Index 0 maps to firstValue and every later index to secondValue, so any labels
			// beyond two would share secondValue.
			final int val = (i == 0) ? firstValue : secondValue;
			JButton btn = makeButton(buttonLabels[i], sk);
			btn.addActionListener(e -> { result[0] = val; fDlg.dispose(); });
			buttons.add(btn);
		}
		content.add(buttons, "growx, h 40!");

		dlg.pack();
		// Enforces a minimum of 300 by 130 after pack; for example, a one-word message packs
		// narrower and is widened to 300.
		if (dlg.getWidth() < 300) dlg.setSize(300, dlg.getHeight());
		if (dlg.getHeight() < 130) dlg.setSize(dlg.getWidth(), 130);
		// Centres on parent only when it is on screen, otherwise on the owner window.
		dlg.setLocationRelativeTo(parent != null && parent.isShowing() ? parent : owner);
		dlg.setResizable(false);
		dlg.setAlwaysOnTop(true);
		dlg.setVisible(true);
		return result[0];
	}

	/**
	 * Flat button with a line border and 4/16 padding. Hover raises each channel by a quarter of
	 * full scale, and exit restores panelBgDark.
	 */
	private static JButton makeButton(String text, SkinTheme sk) {
		JButton btn = new JButton(text);
		btn.setFocusPainted(false);
		btn.setBackground(sk.panelBgDark);
		btn.setForeground(sk.textPrimary);
		btn.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(sk.panelBorder),
				BorderFactory.createEmptyBorder(4, 16, 4, 16)));
		btn.setFont(new Font("SansSerif", Font.PLAIN, 12));
		btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		btn.addMouseListener(new MouseAdapter() {
			@Override public void mouseEntered(MouseEvent e) { btn.setBackground(brighter(sk.panelBgDark, 0.25f)); }
			@Override public void mouseExited(MouseEvent e)  { btn.setBackground(sk.panelBgDark); }
		});
		return btn;
	}

	private static String htmlWrap(Object msg) {
		if (msg == null) return "";
		String s = msg.toString();
		if (s.startsWith("<html>")) return s;
		// Wrapping in a 360-pixel-wide div makes the label wrap long text and turns newlines into
		// line breaks, so "a\nb" becomes <html><div style='width:360px'>a<br>b</div></html>. Text
		// already starting with <html> is used as given.
		return "<html><div style='width:360px'>" + s.replace("\n", "<br>") + "</div></html>";
	}

	/**
	 * Adds 255·f to each channel, clamped at 255; with f = 0.25, a channel of 40 becomes (int)(40
	 * + 63.75) = 103. The three-argument Color constructor yields an opaque colour, dropping c's
	 * alpha.
	 */
	private static Color brighter(Color c, float f) {
		return new Color(
				Math.min(255, (int)(c.getRed()   + 255 * f)),
				Math.min(255, (int)(c.getGreen() + 255 * f)),
				Math.min(255, (int)(c.getBlue()  + 255 * f)));
	}

	/**
	 * Subtracts 255·f from each channel, clamped at 0; with f = 0.3, a channel of 100 becomes
	 * (int)(100 - 76.5) = 23, and the result is opaque.
	 */
	private static Color darker(Color c, float f) {
		return new Color(
				Math.max(0, (int)(c.getRed()   - 255 * f)),
				Math.max(0, (int)(c.getGreen() - 255 * f)),
				Math.max(0, (int)(c.getBlue()  - 255 * f)));
	}

}
