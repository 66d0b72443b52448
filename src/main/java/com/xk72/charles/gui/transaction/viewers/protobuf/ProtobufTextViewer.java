/*
 * Viewer that prints decoded protobuf messages in text format into an editor pane. Messages are
 * joined with a separator line, and find hits are selected later on the event thread. Mouse
 * listeners are attached to the underlying text component.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.EditorPaneHelper;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingUtilities;

public class ProtobufTextViewer extends AbstractProtocolBuffersViewer {
	/**
	 * Written only between consecutive messages, never before the first one; it already ends with
	 * a newline.
	 */
	protected static final String NEXT_MESSAGE_SEPARATOR = ">--------------------------------next message--------------------------------<\n";

	protected EditorPaneHelper textViewer;

	public ProtobufTextViewer() {
		this(false);
	}

	protected ProtobufTextViewer(boolean simpleKeywords) {
		textViewer = new ProtobufPlainTextViewer(simpleKeywords);
	}

	@Override
	public String getTitle() {
		return "Protobuf Text";
	}

	@Override
	public int getPriority() {
		return 110;
	}

	@Override
	protected ViewerContent buildViewer(DescriptorResult result, Transaction transaction) {
		return textViewer.showText(formatMessages(result.getMessages()));
	}

	protected String formatMessages(List<Message> messages) {
		StringBuffer output = new StringBuffer();
		boolean firstMessage = true;
		// Three messages give message, separator, message, separator, message; an empty list gives
		// an empty string.
		for (Message message : messages) {
			try {
				if (!firstMessage)
					output.append(NEXT_MESSAGE_SEPARATOR);
				else
					firstMessage = false;
				// A StringBuffer is an Appendable, so the printer writes straight into it.
				TextFormat.printer().print(message, output);
			}
			catch (IOException ignored) {
			}
		}
		return output.toString();
	}

	@Override
	public Integer getHitScore(ModelNodeHit possibleHit) {
		// Only hits whose where value is 2 or 8 score 0; every other hit gets null.
		if (possibleHit.getWhere() == 2 || possibleHit.getWhere() == 8)
			return 0;
		return null;
	}

	@Override
	public void onNodeHit(ModelNodeHit hit) {
		// The selection is deferred with invokeLater so that it runs on the Swing event thread.
		SwingUtilities.invokeLater(new HitSelectionTask(this, hit));
	}

	@Override
	public void addMouseListener(MouseListener mouseListener) {
		textViewer.getTextComponent().addMouseListener(mouseListener);
	}
}
