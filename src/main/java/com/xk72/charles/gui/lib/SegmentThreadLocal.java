/*
 * Thread-local that gives each thread its own Segment, so text reads can reuse one buffer per
 * thread.
 */
package com.xk72.charles.gui.lib;

import javax.swing.text.Segment;

class SegmentThreadLocal extends ThreadLocal
{
	protected Segment createSegment()
	{
		return new Segment();
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * @see java.lang.ThreadLocal#initialValue()
	 */
	@Override
	protected Object initialValue()
	{
		return createSegment();
	}
}
