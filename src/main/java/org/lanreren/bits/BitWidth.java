/*
 * Computes how many bits a value needs, plus one sign bit when signed is true. The overloads take
 * one to four coordinate pairs, reduce them to their largest absolute value and pass that to the
 * single-value form.
 */
package org.lanreren.bits;

public class BitWidth {
	public static int bitsRequired(boolean signed, long v) {
		// Zero needs no bits, even when signed.
		if (v == 0) return 0;
		// A magnitude v needs ceil(log2(v + 1)) bits; e.g. v = 5 gives ceil(2.58) = 3, or 4 when
		// signed.
		int x = (int)Math.ceil( Math.log(v + 1) / Math.log(2) ) + (signed ? 1 : 0);
		// A negative result is clamped to 0, e.g. v = -1, where the logarithm is negative infinity
		// and the cast gives Integer.MIN_VALUE.
		return x < 0 ? 0 : x;
	}
	
	public static int bitsRequired(boolean signed, long maxX, long minX, long maxY, long minY) {
		long x1 = Math.abs(maxX);
		long x2 = Math.abs(minX);
		long y1 = Math.abs(maxY);
		long y2 = Math.abs(minY);
		
		// The largest magnitude needs the most bits, so it decides the width for all four values.
		long v = Math.max(Math.max(Math.max(x1, x2), y1), y2);
		return bitsRequired(signed, v);
	}
	
	public static int bitsRequired(boolean signed, long g1x, long g1y, long g2x, long g2y, long g3x, long g3y) {
		long x1 = Math.abs(g1x);
		long x2 = Math.abs(g2x);
		long x3 = Math.abs(g3x);
		
		long y1 = Math.abs(g1y);
		long y2 = Math.abs(g2y);
		long y3 = Math.abs(g3y);
		
		long v = Math.max(Math.max(Math.max(Math.max(Math.max(x1, x2), x3), y1), y2), y3);
		return bitsRequired(signed, v);
	}

	public static int bitsRequired(boolean signed, long g1x, long g1y, long g2x, long g2y, long g3x, long g3y, long g4x, long g4y) {
		long x1 = Math.abs(g1x);
		long x2 = Math.abs(g2x);
		long x3 = Math.abs(g3x);
		long x4 = Math.abs(g4x);
		
		long y1 = Math.abs(g1y);
		long y2 = Math.abs(g2y);
		long y3 = Math.abs(g3y);
		long y4 = Math.abs(g4y);
		
		long v = Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(x1, x2), x3), x4), y1), y2), y3), y4);
		return bitsRequired(signed, v);
	}
	
	public static int bitsRequired(boolean signed, long g1x, long g1y) {
		long x1 = Math.abs(g1x);
		long y1 = Math.abs(g1y);
		long v = Math.max(x1, y1);
		return bitsRequired(signed, v);
	}
}
