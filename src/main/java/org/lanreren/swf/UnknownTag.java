/*
 * Stands for any tag without its own class, skipping its whole body and ignoring visitors.
 */
package org.lanreren.swf;

import org.lanreren.io.CountingDataInput;

import java.io.IOException;

public class UnknownTag extends SwfTag {

	public UnknownTag(int tagId) {
		super(tagId);
	}
	
	@Override
	public void parsePayload(CountingDataInput in) throws IOException {
		in.skipBytes(getLength());
	}

	@Override
	public void accept(SwfVisitor parser) {
	}
}
