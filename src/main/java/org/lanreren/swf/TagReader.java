/*
 * Reads tags in sequence until the end-tag code or the end of input, building each one through the
 * movie's factory. It then checks that each tag consumed exactly its declared length before
 * keeping it.
 */
package org.lanreren.swf;

import org.lanreren.io.CountingDataInput;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TagReader implements TagCodes {
	private SwfMovie movie;
	private final List<SwfTag> tags = new ArrayList<SwfTag>();
	
	public TagReader() {
	}
	
	public TagReader(SwfMovie movie) {
		this.movie = movie;
	}

	public void readTags(CountingDataInput in) throws IOException {
		// The movie must be set before this call, or the factory lookup fails.
		TagFactory factory = movie.getTagFactory();
		while (true) {
			/* Read the tag code and length */
			int tagCommand;
			try {
				// The end of input is accepted only here, between tags; an EOF inside a tag
				// propagates.
				tagCommand = in.readUI16();
			} catch (EOFException ex) {
				ex.printStackTrace();
				return;
			}
			
			// The header holds the id in the upper 10 bits and the length in the lower 6; e.g.
			// 0x0283 gives id 10 and length 3.
			int tagId = tagCommand >>> 6;
			int tagLength = tagCommand & 0x3f;
			// A short length of 0x3f means a 32-bit length follows.
			if (tagLength == 0x3f) {
				tagLength = in.readUI32();
			}
			
			// Reading stops before any object is built, so this code never enters the list.
			if (tagId == TAG_CODE_0_3) {
				break;
			}
			
			SwfTag tag = factory.createTag(tagId, tagLength);
			tag.setOwner(this);

			long position = in.getPosition();
			// The position is taken after the header, so this is the first byte after the body.
			long tagEndPosition = position + tagLength;
			
			tag.readTag(in, tagId, tagLength);
			
			/* Skip garbage at the end of the tag, or fail if we overran
			 * the tag boundary.
			 */
			if (in.getPosition() != tagEndPosition) {
				if (tagEndPosition > in.getPosition()) {
					// A tag that read too little is skipped to its boundary; e.g. with length 10
					// and 6 bytes read, 4 are skipped.
					in.skipBytes((int)(tagEndPosition - in.getPosition()));
				} else {
					throw new IOException("Tag " + tagId + " with length " + tagLength + " class " + tag.getClass().getName() + " overran by " + (in.getPosition() - tagEndPosition) + " bytes");
				}
			}
			
			// A tag is kept only once its boundary checks out.
			tags.add(tag);
		}
	}

	public void accept(SwfVisitor parser) {
		parser.visit(this);
	}

	/**
	 * @return the movie
	 */
	public SwfMovie getMovie() {
		return movie;
	}

	public void setMovie(SwfMovie movie) {
		this.movie = movie;
	}

	/**
	 * @return the tags
	 */
	public List<SwfTag> getTags() {
		return tags;
	}
}
