/*
 * Parses an FLV stream into its header and the list of tags that follow. Reading continues until
 * EOFException, which ends parsing normally and closes the stream.
 */
package org.lanreren.flv;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.lanreren.flv.stream.FlvInputStream;

public class FlvFile {
	private FlvHeader header;
	private List<FlvTag> tags;

	public void read(FlvInputStream in) throws IOException {
		header = new FlvHeader();
		header.read(in);
		in.getPosition();
		
		tags = new ArrayList<FlvTag>();
		
		// The loop has no other exit. A stream cut off mid-tag also lands here, and that partial
		// tag is not added.
		try {
			while(true) {
				// PreviousTagSize of the tag before, 0 for the first
				in.skipBytes(4);
				FlvTag tag = new FlvTag();
				tag.read(in);
				tags.add(tag);

				in.getPosition();				
			}
		}
		catch(EOFException ex) {
			in.close();
		}
	}
	
	public FlvHeader getHeader() {
		return header;
	}
	
	public void setHeader(FlvHeader header) {
		this.header = header;
	}

	public List<FlvTag> getTags() {
		return tags;
	}
	
	public void setTags(List<FlvTag> tags) {
		this.tags = tags;
	}
}
