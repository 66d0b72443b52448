package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JTextArea;
import javax.swing.SizeRequirements;
import javax.swing.event.DocumentEvent;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.CompositeView;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A text area whose lines are laid out with WrappingLabelViews: wrapped lines break between
 * words, and very long lines paint only the text near the visible area.
 */
public class BetterTextArea extends JTextArea {

	public BetterTextArea() {
		super();
	}

	@Override
	public void updateUI() {
		// Always installs BetterTextAreaUI, also after a look and feel change, so the line views
		// are never replaced.
		setUI(new BetterTextAreaUI(this));
	}

	/**
	 * Makes a box of line views for the document, and a WrappingLabelView inside each line.
	 */
	static class BetterTextAreaUI extends BasicTextAreaUI {
		private final BetterTextArea area;

		BetterTextAreaUI(BetterTextArea area) {
			this.area = area;
		}

		@Override
		public View create(Element elem) {
			String kind = elem.getName();
			// In a PlainDocument each line is a content element under a paragraph root, so this
			// yields one vertical box holding a LineView per line.
			if (AbstractDocument.ContentElementName.equals(kind)) {
				return new LineView(elem, area);
			} else if (AbstractDocument.ParagraphElementName.equals(kind)) {
				return new BoxView(elem, View.Y_AXIS);
			}
			return super.create(elem);
		}
	}

	/**
	 * One line of the text area, flowed across rows when line wrap is on.
	 */
	static class LineView extends ParagraphView {
		private final BetterTextArea area;

		LineView(Element elem, BetterTextArea area) {
			super(elem);
			this.area = area;
			// layoutPool is the unflowed content ParagraphView breaks into rows; replacing it
			// makes each line's rows come from one WrappingLabelView.
			layoutPool = new LineContentView(elem, area);
			// The pool needs its parent to reach the container and document.
			layoutPool.setParent(this);
		}

		@Override
		protected void setPropertiesFromAttributes() {
			Component c = getContainer();
			if (c != null && !c.getComponentOrientation().isLeftToRight()) {
				setJustification(StyleConstants.ALIGN_RIGHT);
			} else {
				setJustification(StyleConstants.ALIGN_LEFT);
			}
		}

		@Override
		public int getFlowSpan(int index) {
			// An unwrapped line is never broken.
			return area.getLineWrap() ? super.getFlowSpan(index) : Integer.MAX_VALUE;
		}

		@Override
		protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
			SizeRequirements req = super.calculateMinorAxisRequirements(axis, r);
			if (!area.getLineWrap()) {
				// Unwrapped, a line can't be narrower than its whole text.
				req.minimum = req.preferred;
			} else {
				// Wrapped, a line may shrink to nothing and prefers its given width, so it follows
				// the available space rather than the text length.
				req.minimum = 0;
				req.preferred = getWidth();
				// Before the first layout the width is still unbounded.
				if (req.preferred == Integer.MAX_VALUE) {
					req.preferred = 100;
				}
			}
			return req;
		}

		@Override
		public void setSize(float width, float height) {
			// A new width changes how many rows the line wraps into, so the height must be
			// computed again; the int comparison ignores sub-pixel changes.
			if ((int) width != getWidth()) {
				preferenceChanged(null, true, true);
			}
			super.setSize(width, height);
		}
	}

	/**
	 * The unflowed content of a line: one WrappingLabelView for the line's element. It is only
	 * used to build the rows, never painted itself.
	 */
	static class LineContentView extends CompositeView {
		private final BetterTextArea area;

		LineContentView(Element elem, BetterTextArea area) {
			super(elem);
			this.area = area;
		}

		@Override
		protected int getViewIndexAtPosition(int pos) {
			// The single child covers the whole line, so every position maps to it.
			return 0;
		}

		@Override
		protected boolean updateChildren(DocumentEvent.ElementChange ec, DocumentEvent e, ViewFactory f) {
			// The child is never rebuilt; document updates are forwarded to the existing one.
			return false;
		}

		@Override
		protected void loadChildren(ViewFactory f) {
			append(new WrappingLabelView(area, getElement()));
		}

		@Override
		public float getPreferredSpan(int axis) {
			// The line's natural size is that of its one child.
			return getView(0).getPreferredSpan(axis);
		}

		@Override
		protected void forwardUpdateToView(View v, DocumentEvent e, Shape a, ViewFactory f) {
			// A row that holds the child directly becomes its parent, so the parent is reset
			// before the update is passed on.
			v.setParent(this);
			super.forwardUpdateToView(v, e, a, f);
		}

		@Override
		public void paint(Graphics g, Shape allocation) {
		}

		@Override
		protected boolean isBefore(int x, int y, Rectangle alloc) {
			return false;
		}

		@Override
		protected boolean isAfter(int x, int y, Rectangle alloc) {
			return false;
		}

		@Override
		protected View getViewAtPoint(int x, int y, Rectangle alloc) {
			return null;
		}

		@Override
		protected void childAllocation(int index, Rectangle a) {
		}
	}
}
