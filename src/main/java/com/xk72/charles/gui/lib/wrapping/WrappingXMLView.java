package com.xk72.charles.gui.lib.wrapping;

import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.Utilities;
import javax.swing.text.WrappedPlainView;

import org.bounce.text.xml.XMLScanner;

/**
 * Wraps long lines at word boundaries and colours the XML tokens with the kit's styles.
 */
class WrappingXMLView extends WrappedPlainView {
	private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.lib.wrapping.WrappingXMLView");

	private final StyleContext styles;
	private XMLScanner scanner;

	WrappingXMLView(Element elem, StyleContext styles) {
		// true wraps at word boundaries rather than at any character.
		super(elem, true);
		this.styles = styles;
	}

	@Override
	protected int drawUnselectedText(Graphics g, int x, int y, int p0, int p1) throws BadLocationException {
		Document doc = getDocument();
		Font font = g.getFont();
		try {
			// The scanner is made once per view and reused; setRange below resets it on every
			// paint.
			if (scanner == null) {
				scanner = new XMLScanner(doc);
			}
			// Scanning starts after the last tag that ends before the text, so it starts outside
			// any tag.
			scanner.setRange(tagEnd(doc, p0), doc.getLength());
			// Skips tokens ending at or before p0, so the current token covers p0. Stopping at the
			// document length keeps this loop finite.
			while (scanner.getEndOffset() <= p0 && scanner.getEndOffset() < doc.getLength()) {
				scanner.scan();
			}
			Segment segment = getLineBuffer();
			while (p0 < p1) {
				// If the scanner is past its last token and ends at or before p0, the rest up to
				// p1 is drawn in one piece, so the loop always advances.
				int end = Math.min(scanner.getEndOffset(), p1);
				if (end <= p0) {
					end = p1;
				}
				Style style = scanner.token != null && styles != null ? styles.getStyle(scanner.token) : null;
				if (style != null) {
					g.setColor(styles.getForeground(style));
					g.setFont(font.deriveFont((StyleConstants.isBold(style) ? Font.BOLD : 0) | (StyleConstants.isItalic(style) ? Font.ITALIC : 0)));
				} else {
					g.setColor(getContainer().getForeground());
					g.setFont(font);
				}
				doc.getText(p0, end - p0, segment);
				// drawTabbedText returns the x just after the drawn text, where the next piece
				// starts.
				x = Utilities.drawTabbedText(segment, x, y, g, this, p0);
				p0 = end;
				// Scans only while text remains, so the scanner is not run past the last piece.
				if (p0 < p1) {
					scanner.scan();
				}
			}
			// The Graphics is shared with later drawing, so the caller's font is restored.
			g.setFont(font);
			return x;
		} catch (IOException e) {
			logger.log(Level.FINE, "Failed to scan XML for highlighting", e);
			g.setFont(font);
			// By now x and p0 may have moved on, so only the rest of the range is drawn, unstyled,
			// from where highlighting stopped.
			return super.drawUnselectedText(g, x, y, p0, p1);
		}
	}

	/**
	 * Document offset just after the last '>' before offset, or 0 when there is none. For the text
	 * "<a>bc" and offset 5 it returns 3.
	 */
	private static int tagEnd(Document doc, int offset) throws BadLocationException {
		Segment text = new Segment();
		doc.getText(0, offset, text);
		for (int i = text.count - 1; i >= 0; i--) {
			if (text.array[text.offset + i] == '>') {
				return i + 1;
			}
		}
		return 0;
	}
}
