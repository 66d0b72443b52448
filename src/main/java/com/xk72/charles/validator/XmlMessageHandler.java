/*
 * Element callbacks that build validator messages from an XML reply: an opening error or warning
 * element creates a message and appends it at once to the owning parser's list, and closing child
 * elements fill its fields from their text.
 */
package com.xk72.charles.validator;

import com.xk72.charles.validator.ValidatorMessage.Type;
import com.xk72.lib.XmlElementHandler;

import org.xml.sax.Attributes;

class XmlMessageHandler implements XmlElementHandler {
	/**
	 * The message being filled; null outside an error or warning element.
	 */
	private ValidatorMessage currentMessage;
	final XmlResultParser owner;

	XmlMessageHandler(XmlResultParser owner) {
		this.owner = owner;
	}

	@Override
	public void elementStarted(String s, String s2, String s3, Attributes attributes) {
		if (s2.equals("error")) {
			this.currentMessage = new ValidatorMessage(Type.ERROR);
			// Because it is added before its children are read, the message is in the list even if
			// its fields never arrive.
			this.owner.errors.add(this.currentMessage);
		} else if (s2.equals("warning")) {
			this.currentMessage = new ValidatorMessage(Type.WARNING);
			this.owner.warnings.add(this.currentMessage);
		}
	}

	@Override
	public void elementEnded(String s, String s2, String s3, String s4) {
		// Closing the message element clears the current one, so later child elements outside any
		// message are ignored.
		if (s2.equals("error")) {
			this.currentMessage = null;
		} else if (s2.equals("warning")) {
			this.currentMessage = null;
		} else if (this.currentMessage == null) {
			return;
		} else if (s2.equals("line")) {
			try {
				// A non-numeric line or column is ignored, leaving that field unset.
				this.currentMessage.setLine(Integer.valueOf(s4));
			} catch (NumberFormatException ex) {
			}
		} else if (s2.equals("col") || s2.equals("column")) {
			try {
				this.currentMessage.setCol(Integer.valueOf(s4));
			} catch (NumberFormatException ex2) {
			}
		} else if (s2.equals("message") || s2.equals("text")) {
			// Either element name fills the same field; when both appear, the later one wins.
			this.currentMessage.setMessage(s4);
		} else if (s2.equals("messageId")) {
			this.currentMessage.setMessageId(s4);
		} else if (s2.equals("explanation")) {
			this.currentMessage.setExplanation(s4);
		} else if (s2.equals("source")) {
			this.currentMessage.setSource(s4);
		} else if (s2.equals("context")) {
			this.currentMessage.setContext(s4);
		}
	}
}
