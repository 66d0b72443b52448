package org.lanreren.swf;

import org.lanreren.io.CountingDataInput;

import java.io.IOException;

/**
 * Counts glyphs from the offset table and skips the glyph shapes without parsing them.
 */
public class DefineFont extends CharacterTag {
	private int glyphCount;
	
	public DefineFont() {
		super(TAG_CODE_10_12);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Unnamed, ");
		sb.append(glyphCount);
		sb.append(" glyphs");
		return sb.toString();
	}
	
	@Override
	protected void readBody(CountingDataInput in) throws IOException {
		// The first offset is the size of the offset table in bytes, two per glyph; 8 means 4
		// glyphs.
		int offsetTable = in.readUI16();
		glyphCount = offsetTable / 2;
		
		int[] offsets = new int[glyphCount];
		if (glyphCount > 0) {
			// The first entry is the value already read, so the loop starts at index 1.
			offsets[0] = offsetTable;
		}
		
		for (int i = 1; i < glyphCount; i++) {
			offsets[i] = in.readUI16();
		}
		
		/* Consume the rest of the tag, after the character id and the offset table */
		int remaining = getLength() - 2 - offsetTable;
		if (remaining > 0) {
			in.skipBytes(remaining);
		}
	}

	@Override
	public void accept(SwfVisitor parser) {
		parser.visit(this);
	}

	/**
	 * @param glyphCount the glyphCount to set
	 */
	public void setGlyphCount(int glyphCount) {
		this.glyphCount = glyphCount;
	}

	/**
	 * @return the glyphCount
	 */
	public int getGlyphCount() {
		return glyphCount;
	}
}
