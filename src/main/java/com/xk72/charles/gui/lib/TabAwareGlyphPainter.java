/*
 * GlyphPainter wrapper that delegates measurement, hit-testing and drawing to another painter but
 * trims the range it paints and computes break positions itself. paint narrows the painted offsets
 * to a window around the clip when the clip is under a tenth of the view's width, locating that
 * window by a binary search over text widths. getBoundedPosition finds how much text fits in a
 * width by measuring in growing chunks rather than the whole fragment. Both use the shared cached
 * FontMetrics and a per-thread Segment, and each refreshes the metrics before measuring.
 */
package com.xk72.charles.gui.lib;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;

import javax.swing.text.BadLocationException;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.Utilities;

/**
 * Wrapper delegating to the original painter.
 * <p>
 * When the clip is much narrower than the view, only the text near the clip is passed on for painting.
 */
class TabAwareGlyphPainter extends GlyphView.GlyphPainter
{

	private final GlyphView.GlyphPainter delegate;
	/**
	 * Metrics for the last font seen; updateMetrics must run before any method that measures with
	 * them.
	 */
	private FontMetrics metrics;
	/**
	 * Margin in characters kept on each side of the clip, and the range size at which
	 * findBreakOffset stops halving.
	 */
	private static final int MAX_UNWRAPPED_LENGTH=1000;
	/**
	 * getSegment fills this per-thread Segment, so a returned segment holds valid text only until
	 * the next getSegment call on the same thread.
	 */
	private static final ThreadLocal<Segment> segmentCache=new SegmentThreadLocal();

	TabAwareGlyphPainter(GlyphView.GlyphPainter delegate)
	{
		this.delegate=delegate;
	}

	@Override
	public int viewToModel(GlyphView view,float x,float y,Shape a,Position.Bias[] biasReturn)
	{
		return delegate.viewToModel(view,x,y,a,biasReturn);
	}

	/**
	 * @see javax.swing.text.GlyphView.GlyphPainter#modelToView(javax.swing.text.GlyphView, int, javax.swing.text.Position.Bias, Shape)
	 */
	@Override
	public Shape modelToView(GlyphView view,int pos,Position.Bias b,Shape a) throws BadLocationException
	{
		return delegate.modelToView(view,pos,b,a);
	}

	/**
	 * @see javax.swing.text.GlyphView.GlyphPainter#getSpan(javax.swing.text.GlyphView, int, int, javax.swing.text.TabExpander, float)
	 */
	@Override
	public float getSpan(GlyphView view,int p0,int p1,TabExpander e,float x)
	{
		return delegate.getSpan(view,p0,p1,e,x);
	}

	/**
	 * @see javax.swing.text.GlyphView.GlyphPainter#getHeight(javax.swing.text.GlyphView)
	 */
	@Override
	public float getHeight(GlyphView view)
	{
		return delegate.getHeight(view);
	}

	/**
	 * @see javax.swing.text.GlyphView.GlyphPainter#getDescent(javax.swing.text.GlyphView)
	 */
	@Override
	public float getDescent(GlyphView view)
	{
		return delegate.getDescent(view);
	}

	/**
	 * @see javax.swing.text.GlyphView.GlyphPainter#getAscent(javax.swing.text.GlyphView)
	 */
	@Override
	public float getAscent(GlyphView view)
	{
		return delegate.getAscent(view);
	}

	private void updateMetrics(GlyphView view)
	{
		Font f=view.getFont();
		// Metrics are fetched again only when the font changes; without a container the toolkit's
		// metrics are used.
		if ((metrics==null)||(!f.equals(metrics.getFont())))
		{
			Container c=view.getContainer();
			metrics=(c!=null)
					? c.getFontMetrics(f)
					: Toolkit.getDefaultToolkit().getFontMetrics(f);
		}
	}

	@Override
	public int getBoundedPosition(GlyphView rv,int p0,float x,float len)
	{
		// A length of Integer.MAX_VALUE means unbounded, so the whole fragment fits.
		if ((int) len==Integer.MAX_VALUE)
			return rv.getEndOffset();

		updateMetrics(rv);
		TabExpander expander=rv.getTabExpander();
		int p=p0+(int) (len+1);
		while (true)
		{
			// Each round measures text from p0 to min; if the fitting offset falls short of min,
			// the break lies inside the measured text, and if it reaches the fragment end there is
			// no more text. Otherwise the chunk grows by another len+1 characters; with p0=0,
			// len=50 and end 500, it measures 0..51, then 0..102 if all 51 fit, and so on.
			int min=Math.min(p,rv.getEndOffset());
			p=p0+Utilities.getTabbedTextOffset(
					getSegment(rv,p0,min),
					metrics,
					x,
					x+len,
					expander,
					p0,
					false);
			if ((p<min)||(p==rv.getEndOffset()))
				break;
			p=min+(int) (len+1);
		}
		return p;
	}

	// binary search for the offset at which the text width reaches len, to within MAX_UNWRAPPED_LENGTH characters
	private int findBreakOffset(GlyphView rv,int p0,int p,float len,float x,TabExpander expander)
	{
		// Each call halves the range p0..p and returns the midpoint once the range is shorter than
		// MAX_UNWRAPPED_LENGTH, so the result is only near the true offset. For a range 0..10000
		// the first guess is 5000; if the text from the view start to 5000 is narrower than len,
		// the search continues in 5000..10000, otherwise in 0..5000.
		int guess=(p+p0)/2;
		if ((p-p0)<MAX_UNWRAPPED_LENGTH)
			return guess;
		float p2=Utilities.getTabbedTextWidth(
				getSegment(rv,rv.getStartOffset(),guess),
				metrics,
				x,
				expander,
				rv.getStartOffset());

		if (p2<len)
			return findBreakOffset(rv,guess,p,len,x,expander);
		return findBreakOffset(rv,p0,guess,len,x,expander);
	}

	@Override
	public void paint(GlyphView view,Graphics g,Shape a,int p0,int p1)
	{
		Rectangle clip=g.getClipBounds();
		Rectangle alloc=(a instanceof Rectangle) ? (Rectangle) a : a.getBounds();
		// Trimming applies only when the clip is less than a tenth of the allocation's width, for
		// example a 100-pixel clip over a 2000-pixel line.
		if (clip.width*10<alloc.width) // clip is much narrower than the view: only paint the text near it
		{
			updateMetrics(view);

			TabExpander expander=view.getTabExpander();
			// start is the offset near the clip's left edge less the margin; it may fall before
			// the view start, in which case it leaves p0 unchanged.
			int start=findBreakOffset(view,view.getStartOffset(),view.getEndOffset(),clip.x-alloc.x,alloc.x,expander)
					-MAX_UNWRAPPED_LENGTH;
			// end searches from start toward the clip's right edge and adds the margin, so a
			// little text beyond the clip is still painted.
			int end=findBreakOffset(
					view,
					Math.max(start,view.getStartOffset()),
					view.getEndOffset(),
					clip.width+clip.x-alloc.x,
					alloc.x,
					expander)
					+MAX_UNWRAPPED_LENGTH;
			// The requested range is only narrowed, never widened.
			if (p0<start)
				p0=start;
			if (p1>end)
				p1=end;
		}

		delegate.paint(view,g,a,p0,p1);
	}

	private static Segment getSegment(GlyphView view,int p0,int p1)
	{
		Segment s=segmentCache.get();
		try
		{
			view.getDocument().getText(p0,p1-p0,s);
		}
		catch (BadLocationException e)
		{
			// A BadLocationException from reading the document is rethrown as an unchecked
			// exception.
			throw (RuntimeException) new RuntimeException(e);
		}
		return s;
	}
}
