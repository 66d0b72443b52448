/*
 * Holds a rectangle as four signed coordinates plus the bit width used to encode them. Factories
 * build one from bounds, from a size at the origin, or from an AWT Rectangle. read decodes the
 * packed bit form, and size() recomputes the width and the byte length needed to store it.
 */
package org.lanreren.swf;

import java.awt.Rectangle;
import java.io.IOException;

import org.lanreren.bits.BitWidth;
import org.lanreren.io.BitInput;

public class Rect implements Cloneable {
	/**
	 * Set by read and overwritten by each size() call.
	 */
	private int nBits;
	
	private long xMin;
	private long xMax;
	private long yMin;
	private long yMax;
	
	public static Rect fromRectangle(Rectangle rect) {
		// AWT width and height are turned into the far corner, so getWidth returns rect.width
		// again.
		return fromBounds(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
	}
	
	public static Rect fromBounds(long xMin, long yMin, long xMax, long yMax) {
		Rect rect = new Rect();
		rect.setXMin(xMin);
		rect.setXMax(xMax);
		rect.setYMin(yMin);
		rect.setYMax(yMax);
		return rect;
	}
	
	public static Rect fromSize(long width, long height) {
		return fromBounds(0, 0, width, height);
	}
	
	public void read(BitInput in) throws IOException {
		// Align in to the next byte
		in.byteAlign();
	    
		// Get the number of bits in a field 
		nBits = in.readUnsigned(5);
	    
	    // Each coordinate is a signed field nBits wide.
	    xMin = in.readSigned(nBits);
	    xMax = in.readSigned(nBits);
	    yMin = in.readSigned(nBits);
	    yMax = in.readSigned(nBits);
	    
		// Drops the padding bits so the next field starts on a byte boundary.
		in.byteAlign();
	}
	
	/**
	 * Finds the smallest signed width that fits all four values, then rounds 5 + 4 * nBits up to
	 * whole bytes. For example, nBits 15 gives 65 bits, which is 9 bytes.
	 */
	public int size() {
		// Calculate the most efficient width to store the values.
		nBits = BitWidth.bitsRequired(true, getXMin(), getXMax(), getYMin(), getYMax());
		
		// 5 bits for nBits
		// 4 * nBits for the actual fields
		int bits = 5 + (4 * nBits);

		// Round the total bits up to whole bytes
		return (int) Math.ceil(bits / 8.0);
	}

	public long getXMin() {
		return xMin;
	}

	public long getXMax() {
		return xMax;
	}

	public long getYMin() {
		return yMin;
	}

	public long getYMax() {
		return yMax;
	}
	
	public void setXMin(long min) {
		this.xMin = min;
	}

	public void setXMax(long max) {
		this.xMax = max;
	}

	public void setYMin(long min) {
		this.yMin = min;
	}

	public void setYMax(long max) {
		this.yMax = max;
	}

	@Override
	public String toString() {
		return "(" + xMin + "," + yMin + "," + xMax + "," + yMax + ")";
	}

	public long getWidth() {
		return xMax - xMin;
	}
	
	/**
	 * Keeps xMin fixed and moves xMax; setHeight does the same for the y bounds.
	 */
	public void setWidth(long width) {
		xMax = xMin + width;
	}

	public long getHeight() {
		return yMax - yMin;
	}
	
	public void setHeight(long height) {
		yMax = yMin + height;
	}

	/**
	 * All fields are primitives, so the copy shares no state with the original.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		}
		catch(CloneNotSupportedException ex) {
			return null;
		}
	}		
}
