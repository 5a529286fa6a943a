/*
 * Makes a Swing button look like a web link: the given address is its text, drawn underlined and
 * blue, with no border, fill or focus ring, and a hand cursor on hover.
 */
package gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.JButton;

public class JLinkButton extends JButton {

	private static final long serialVersionUID = 1L;

	/*
	 * Verilen adresi altı çizili bir web bağlantısı gibi gösteren buton
	 */
	public JLinkButton(String address) {
		super(address);
		// deriveFont with a one-entry attribute map keeps the current font's family and size and
		// only adds the underline.
		setFont(getFont().deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
		setForeground(Color.BLUE);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
