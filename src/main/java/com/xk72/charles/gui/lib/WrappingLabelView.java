/*
 * Label view for a BetterTextArea's text that takes its font and colour from the text area and
 * paints through a TabAwareGlyphPainter. Its minimum width is the widest run of text between
 * whitespace characters, so wrapping never needs to split a word. Fragments longer than 1000
 * characters get a fixed width instead of being measured.
 */
package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Font;

import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.LabelView;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.View;

class WrappingLabelView extends LabelView
{
	/**
	 * Cached minimum X span; -1 means not yet computed, and once computed it is kept for the life
	 * of the view.
	 */
	private float minSpan=-1;
	final BetterTextArea owner;

	public WrappingLabelView(BetterTextArea area,Element elem)
	{
		super(elem);
		owner=area;
		// checkPainter installs the default painter first, so there is a painter to wrap.
		checkPainter();
		GlyphView.GlyphPainter painter=getGlyphPainter();
		setGlyphPainter(new TabAwareGlyphPainter(painter));
	}

	/**
	 * The text area's document is not styled, so the font and colour are the text area's own.
	 */
	@Override
	protected void setPropertiesFromAttributes()
	{
	}

	@Override
	public Font getFont()
	{
		return owner.getFont();
	}

	@Override
	public Color getForeground()
	{
		return owner.getForeground();
	}

	/**
	 * Returns a fixed span for fragments longer than 1000 characters instead of measuring them.
	 */
	@Override
	public float getTabbedSpan(float x,TabExpander e)
	{
		int p0=getStartOffset();
		// A fragment of more than 1000 characters gets a fixed span of 10000 without being
		// measured.
		if (getEndOffset()-p0>1000)
			return 10*1000f;
		return super.getTabbedSpan(x,e);
	}

	/**
	 * Returns the maximum length of a word within the fragment.
	 * 
	 * @see LabelView#getMinimumSpan(int)
	 */
	@Override
	public float getMinimumSpan(int axis)
	{
		switch (axis)
		{
			case View.X_AXIS:
				if (minSpan<0)
				{
					minSpan=0;
					int p0=getStartOffset();
					int p1=getEndOffset();
					// Walks the fragment one char at a time, treating a high surrogate and the
					// char after it as one code point, and records the span of each run that ends
					// at whitespace.
					Segment text=getText(p0,p1);
					char c=text.first();
					int minP0=p0;
					boolean pendingSurrogate=false;
					char highSurrogate='\0';
					for (int i=p0;i<p1;i++)
					{
						if (pendingSurrogate)
						{
							pendingSurrogate=false;
							// The whitespace test uses the whole code point, and minP0 moves past
							// both chars of the pair.
							int codePoint=Character.toCodePoint(highSurrogate,c);
							if (Character.isWhitespace(codePoint))
							{
								minSpan=Math.max(minSpan,getPartialSpan(minP0,i));
								minP0=i+1;
							}
						}
						else if (Character.isHighSurrogate(c))
						{
							pendingSurrogate=true;
							highSurrogate=c;
						}
						else
						{
							if (Character.isWhitespace(c))
							{
								minSpan=Math.max(minSpan,getPartialSpan(minP0,i));
								minP0=i+1;
							}
						}
						c=text.next();
					}
					// Adds the trailing run after the last whitespace; for "ab cde" the spans of
					// "ab" and "cde" are compared and the larger is kept.
					if (minP0<p1)
						minSpan=Math.max(minSpan,getPartialSpan(minP0,p1));
				}
				return minSpan;
			case View.Y_AXIS:
				return super.getMinimumSpan(axis);
			default :
				throw new IllegalArgumentException("Invalid axis: "+axis);
		}
	}
}
