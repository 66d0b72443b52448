package org.lanreren.swf;

import org.lanreren.io.CountingDataInput;

import java.io.IOException;

/**
 * A tag's id and length come from its record header; the payload is read by subclasses.
 */
public abstract class SwfTag implements TagCodes {
	protected TagReader owner;
	private int tagId;
	private int length;

	public SwfTag(int tagId) {
		this.tagId = tagId;
	}
	
	/**
	 * Id and length are stored before parsing, because payload readers use getLength().
	 */
	public void readTag(CountingDataInput in, int tagId, int length) throws IOException {
		this.tagId = tagId;
		this.length = length;
		
		// The reader skips what the payload leaves unread and fails if it reads too much.
		readPayload(in);
	}

	/**
	 * A hook between readTag and parsePayload that subclasses can override.
	 */
	public void readPayload(CountingDataInput in) throws IOException {
		parsePayload(in);
	}

	public abstract void parsePayload(CountingDataInput in) throws IOException;

	/**
	 * @return the owner
	 */
	public TagReader getOwner() {
		return owner;
	}

	/**
	 * Set by the TagReader that reads this tag.
	 */
	public final void setOwner(TagReader reader) {
		this.owner = reader;
	}

	/**
	 * Subclasses decide whether and how a visitor sees them.
	 */
	public abstract void accept(SwfVisitor visitor);

	@Override
	public String toString() {
		return "AbstractSwfTag id " + getTagId() + " len " + getLength() + " class " + super.toString();
	}

	/**
	 * @return the tagId
	 */
	public final int getTagId() {
		return tagId;
	}

	/**
	 * @param tagId the tagId to set
	 */
	public final void setTagId(int tagId) {
		this.tagId = tagId;
	}

	/**
	 * @return the length
	 */
	public final int getLength() {
		return length;
	}

	/**
	 * @param length the length to set
	 */
	public final void setLength(int length) {
		this.length = length;
	}
}
