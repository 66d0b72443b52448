package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * A viewer (or editor) for one side of a transaction. Bit 1 of "what" selects the request side, a
 * clear bit the response side.
 */
public interface TransactionViewer {

	/**
	 * Content types a viewer can be forced to through "View As" and the viewer mappings. The
	 * constant names are stored in the saved configuration.
	 */
	public enum ViewerContentType {
		/**
		 * The constant names are saved, so renaming one breaks stored settings; display names can
		 * change freely.
		 */
		AMF("AMF"),
		CSS("CSS"),
		HTML("HTML"),
		IMAGE("Image"),
		JAVASCRIPT("JavaScript"),
		JSON("JSON"),
		MULTIPART("Multipart"),
		PROTOBUF("Protocol Buffers"),
		SWF("SWF"),
		URL_ENCODED("Form"),
		XML("XML");

		private final String displayName;

		ViewerContentType(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	public JComponent getComponent();

	public String getTitle();

	/**
	 * "what" uses the same bit as setTransaction: bit 1 set means the request side.
	 */
	public boolean canView(Transaction transaction, int what);

	/**
	 * The content type this viewer shows when forced, or null.
	 */
	public ViewerContentType getContentType();

	/**
	 * The viewer with the highest priority is selected.
	 */
	public int getPriority();

	/**
	 * 4 for viewers of header content, 8 for body viewers.
	 */
	public int getViewerType();

	public void setTransaction(Transaction transaction, int what);

	public void clear();

	/**
	 * How well this viewer can show the hit, or null if it cannot.
	 */
	public Integer getHitScore(ModelNodeHit hit);

	public void showHit(ModelNodeHit hit);

	public void addMouseListener(MouseListener listener);

	public TransactionViewerPopupMenu createPopupMenu(Transaction transaction);

	/**
	 * Writes any edits back into the transaction.
	 *
	 * @param errorsAsWarnings if true the viewer is left whatever happens
	 * @return false to stay on this viewer
	 */
	public boolean save(boolean errorsAsWarnings);

	/**
	 * "threaded" says whether preparation runs off the calling thread.
	 */
	public boolean prepare(boolean threaded);

	public int getPreferredWidth();

	public int getPreferredHeight();
}
