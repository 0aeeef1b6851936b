package DrabeRel.Skin;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;

/**
 * Paints a lit/unlit button with its skin part: the state-matched plate first, then the label.
 * The label colour is the part's text colour for the state, else the {@code text.plate} token
 * ({@code text.disabled} when disabled), else the button's foreground.
 */
public final class SkinLed {
	private SkinLed() {}

	/** Paint a skinned button; [lit] forces the active state. Press and hover come from the
	 *  button model. Returns {@code false} when the button has no skin part or the skin did not
	 *  paint it, so the caller keeps the default paint. */
	public static boolean paint(AbstractButton b, Graphics g, boolean lit, int textX) {
		SkinPart part = SkinEngine.partFor(b);
		if (part == null) return false;
		// Disabled wins over lit, and lit wins over pressed. A press counts only while the button
		// is also armed, so dragging off a held button shows hover or normal.
		String state = !b.isEnabled() ? "disabled" : lit ? "active"
				: b.getModel().isPressed() && b.getModel().isArmed() ? "pressed"
				: b.getModel().isRollover() ? "hover" : "normal";
		// When the engine declines to paint, nothing is drawn, so the caller's default paint can
		// proceed unchanged.
		if (!SkinEngine.paint(b, g, part, state, new Rectangle(0, 0, b.getWidth(), b.getHeight()))) return false;
		// Drawing goes into a copy of the Graphics, so the hint, font and colour changes do not
		// reach the caller.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setFont(b.getFont());
		Color fg = SkinEngine.textColor(b, part, state);
		if (fg == null) fg = SkinEngine.color(b, b.isEnabled() ? "text.plate" : "text.disabled");
		g2.setColor(fg != null ? fg : b.getForeground());
		FontMetrics fm = g2.getFontMetrics();
		// The text is centred vertically from the font metrics. The caller picks the x position.
		g2.drawString(b.getText(), textX, (b.getHeight() - fm.getHeight()) / 2 + fm.getAscent());
		g2.dispose();
		return true;
	}

	/** Whether the button has a skin part. */
	public static boolean dressed(AbstractButton b) {
		return SkinEngine.partFor(b) != null;
	}
}
