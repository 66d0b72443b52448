/*
 * Supplies the diff window's viewer tabs. The ViewerTabs base asks this subclass for request and
 * response viewers and, after it rebuilds the tabs, calls back so the owning frame can refresh.
 * Both body lists offer the same six diff viewers in the same order, and each header slot holds a
 * single headers diff viewer. Every call builds new viewer instances, so request and response
 * never share a viewer.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.transaction.ViewerTabs;
import com.xk72.charles.gui.transaction.diff.viewers.HeadersDiffViewer;
import com.xk72.charles.gui.transaction.diff.viewers.TextDiffViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.amf.DiffAMFBodyViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.DiffProtobufTextViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.DiffProtocolBuffersTreeBodyViewer;
import com.xk72.charles.gui.transaction.viewers.xml.DiffXmlTextViewer;
import com.xk72.charles.gui.transaction.viewers.xml.DiffXMLTreeBodyViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTabbedPane;

class DiffTabs extends ViewerTabs {

	/**
	 * Frame whose refresh runs each time the tabs are rebuilt.
	 */
	final TransactionDiffViewFrame owner;

	DiffTabs(TransactionDiffViewFrame owner, JTabbedPane tabs) {
		super(tabs);
		this.owner = owner;
	}

	@Override
	protected void afterTabsUpdated() {
		// The first call comes from the ViewerTabs constructor, before owner is set.
		if (owner != null) {
			owner.refresh();
		}
	}

	@Override
	protected List<TransactionViewer> getRequestBodyViewers() {
		// A new list and new viewers on every call; the list order is the order handed to
		// ViewerTabs.
		List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
		viewers.add(new TextDiffViewer());
		viewers.add(new DiffXMLTreeBodyViewer());
		viewers.add(new DiffXmlTextViewer());
		viewers.add(new DiffAMFBodyViewer());
		viewers.add(new DiffProtocolBuffersTreeBodyViewer());
		viewers.add(new DiffProtobufTextViewer());
		return viewers;
	}

	@Override
	protected List<TransactionViewer> getRequestHeaderViewers() {
		// Collections.singletonList returns an immutable one-element list, so callers cannot add
		// further header viewers to it.
		return Collections.<TransactionViewer> singletonList(new HeadersDiffViewer());
	}

	@Override
	protected List<TransactionViewer> getResponseBodyViewers() {
		List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
		viewers.add(new TextDiffViewer());
		viewers.add(new DiffXMLTreeBodyViewer());
		viewers.add(new DiffXmlTextViewer());
		viewers.add(new DiffAMFBodyViewer());
		viewers.add(new DiffProtocolBuffersTreeBodyViewer());
		viewers.add(new DiffProtobufTextViewer());
		return viewers;
	}

	@Override
	protected List<TransactionViewer> getResponseHeaderViewers() {
		return Collections.<TransactionViewer> singletonList(new HeadersDiffViewer());
	}
}
