/*
 * Shows an XML body as reindented text in a read-only editor. createContent calls formatXml, which
 * streams the body through a non-validating SAX parser into an XmlTextWriter that rebuilds the
 * markup with one tab per nesting level. The result goes into an editor pane reused for every
 * transaction. Parse failures become a label giving the reason, line and column. The folding
 * margin is attached only when line numbers are enabled in the user interface configuration, and
 * its colours follow the light or dark appearance.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.renleto.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.AntiAliasingJEditorPane;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.AquaAppearance;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.bounce.text.xml.XMLFoldingMargin;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XmlTextViewer extends AbstractXmlViewer {

	/**
	 * One editor and one margin serve every transaction, so clear and showText replace the text
	 * rather than building a new component.
	 */
	private final JEditorPane editor = new AntiAliasingJEditorPane();
	private final XMLFoldingMargin foldingMargin;

	public XmlTextViewer() {
		editor.setEditable(false);

		editor.setMargin(new Insets(2, 5, 2, 5));
		// An IOException while building the margin is rethrown unchecked, so the viewer cannot be
		// constructed without one.
		try {
			foldingMargin = new XMLFoldingMargin(editor);
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}

		UIUtils.configureXmlEditor(editor, false);

		// Colours are applied once now and again on every appearance change.
		AquaAppearance.addAppearanceListener(editor, event -> updateColors());
		updateColors();
	}

	private void updateColors() {
		if (AquaAppearance.isDark(editor)) {
			foldingMargin.setBackground(new Color(49, 49, 51));
			foldingMargin.setForeground(Color.white);
		} else {
			foldingMargin.setBackground(UIManager.getColor("control"));
			foldingMargin.setForeground(Color.black);
		}

	}

	@Override
	public String getTitle() {
		return "XML Text";
	}

	@Override
	public void clear() {
		super.clear();
		editor.setText("");
	}

	@Override
	public void addMouseListener(final MouseListener listener) {
		editor.addMouseListener(listener);
	}

	@Override
	public boolean canView(final Transaction transaction, final int window) {
		// Requires a body in the requested window in addition to the inherited XML check.
		return hasBody(transaction, window) && super.canView(transaction, window);
	}

	@Override
	public ViewerContent createContent(final Transaction transaction, final int window) {
		String xml;

		try {
			xml = formatXml(transaction, window);
		} catch (final ParserConfigurationException e) {
			return createErrorView(transaction, window, e);
		} catch (final SAXException e) {
			return createErrorView(transaction, window, e);
		} catch (final IOException e) {
			return createErrorView(transaction, window, e);
		}
		// formatXml returns null only when the window has no body, and then no content is shown.
		if (xml != null) {
			return showText(xml);
		} else {
			return null;
		}
	}

	@Override
	protected ViewerContent createErrorView(final Transaction transaction, final int window, final Throwable e) {
		// Parse errors carry a position, so they get their own message. Other failures fall back
		// to the inherited error view.
		if (e instanceof SAXParseException) {
			final SAXParseException saxpe = (SAXParseException) e;
			return createLabelContent("Failed to Parse XML Document\n" + "Reason: " + saxpe.getMessage() + "\n" + "Line: "
					+ saxpe.getLineNumber() + " Column: " + saxpe.getColumnNumber());
		} else
			return super.createErrorView(transaction, window, e);
	}

	protected String formatXml(final Transaction transaction, final int window) throws IOException,
			ParserConfigurationException, SAXException {
		if (hasBody(transaction, window)) {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// Without namespace awareness the writer receives qualified names with their prefixes
			// as written, and xmlns declarations arrive as ordinary attributes.
			factory.setNamespaceAware(false);
			final SAXParser saxParser = factory.newSAXParser();
			final XmlTextWriter writer = new XmlTextWriter(this);
			// Registering the writer as the lexical handler delivers comments, CDATA boundaries
			// and the DOCTYPE, which a content handler alone does not receive.
			saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", writer);
			final XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setEntityResolver(new EmptyEntityResolver());
			xmlReader.setContentHandler(writer);
			xmlReader.parse(startAsyncLoad(transaction, window));
			return writer.output.toString();
		} else {
			return null;
		}
	}

	private ViewerContent showText(final String text) {

		UIUtils.updateLineWrap(editor, false);
		UserInterfaceConfiguration userInterfaceConfig = CharlesContext.getInstance()
				.getConfiguration().getUserInterfaceConfiguration();
		editor.setText(text);
		// Collapsing the selection to offset 0 keeps a selection from the previous text from
		// carrying over.
		editor.setSelectionStart(0);
		editor.setSelectionEnd(0);
		editor.invalidate();
		return new ViewerContent(editor,
				userInterfaceConfig.isShowLineNumbers() ? foldingMargin : null);

	}
}
