package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.AutoExpandTreeListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.ContentAwareViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.EnumSet;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Shows the parsed document as a tree table. One table is reused for every transaction.
 */
public class XmlTreeViewer extends AbstractXmlDocumentLoader implements ContentAwareViewer {

	/**
	 * Placeholder model until the first document loads.
	 */
	private final JTreeTable treeTable = new JTreeTable(new XMLTreeModel(new Object())) {
	};

	public XmlTreeViewer() {
		super();
		configureTable(treeTable);
	}

	/**
	 * Get technology-specific title for the body
	 * 
	 * @return technology-specific title for the body
	 */
	@Override
	public String getTitle() {
		return "XML";
	}

	/**
	 * Add listener to component
	 * 
	 * @param mouseListener
	 *            the listener
	 */
	@Override
	public void addMouseListener(final MouseListener mouseListener) {
		treeTable.addMouseListener(mouseListener);
	}

	/**
	 * Returns the base priority, raised by one when the body matched and
	 * lowered by one otherwise.
	 * 
	 * @return priority
	 */
	@Override
	public int getPriority() {
		return super.getPriority() + (bodyMatched ? 1 : -1);
	}

	@Override
	public boolean canView(final Transaction transaction, final int window) {
		return hasBody(transaction, window) && super.canView(transaction, window);
	}

	@Override
	public ViewerContent createContent(final Transaction transaction, final int window) {
		Document document;
		try {
			document = loadContent(transaction, window);
		} catch (final ParserConfigurationException e) {
			return createErrorView(transaction, window, e);
		} catch (final IOException e) {
			return createErrorView(transaction, window, e);
		} catch (final SAXException e) {
			return createErrorView(transaction, window, e);
		}
		if (document != null) {
			final XMLTreeModel treeModel = new XMLTreeModel(document);
			// Each document gets a fresh model on the shared table. Only the first row is expanded
			// below.
			treeTable.setTreeTableModel(treeModel);
			treeTable.getTree().setRootVisible(false);
			treeTable.getTree().setShowsRootHandles(true);
			treeTable.getTree().setCellRenderer(new XMLTreeCellRenderer());
			treeTable.getTree().expandRow(0);
			treeTable.invalidate();
			return new ViewerContent(treeTable);
		} else {
			return null;
		}
	}

	/**
	 * Applies the default table options and adds a double-click listener.
	 */
	protected void configureTable(final JTreeTable treeTable) {
		TableUtils.configureTable(treeTable, EnumSet.noneOf(TableUtils.TableOptions.class));
		// Added once here, since the table is shared by every document.
		treeTable.getTree().addTreeExpansionListener(new AutoExpandTreeListener());
		treeTable.addMouseListener(new DoubleClickDetailListener(2));
	}

}
