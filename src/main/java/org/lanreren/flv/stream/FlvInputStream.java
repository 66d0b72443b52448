/*
 * Adapts a byte stream to the counting bit reader used for FLV parsing, reporting no bit padding.
 */
package org.lanreren.flv.stream;

import java.io.InputStream;

import org.lanreren.io.CountingDataInput;

public class FlvInputStream extends CountingDataInput {
	public FlvInputStream(InputStream in) {
		super(in);
	}

	@Override
	protected boolean hasBitPadding() {
		return false;
	}	
}
