package org.lanreren.swf;

import org.lanreren.io.CountingDataInput;

import java.io.IOException;

/**
 * A font definition with name, flags, code table and optional layout (tag 48; tag 75 has the same
 * layout). The glyph shapes are skipped without parsing them.
 */
public class DefineFont2 extends DefineFontInfo {
	/**
	 * An adjustment of the advance between two characters.
	 */
	public static class KerningRecord {
		public final int code1;
		public final int code2;
		public final int adjustment;

		public KerningRecord(int code1, int code2, int adjustment) {
			this.code1 = code1;
			this.code2 = code2;
			this.adjustment = adjustment;
		}
	}

	private KerningRecord[] kerningRecords;

	public DefineFont2() {
		super(TAG_CODE_48_42);
	}

	@Override
	public String getName() {
		return getTagId() == TAG_CODE_75_48 ? "DefineFont3" : "DefineFont2";
	}

	@Override
	protected void readBody(CountingDataInput in) throws IOException {
		// The eight flags fill one byte, read most significant bit first, in this order.
		boolean hasLayout = in.readFlag();
		shiftJIS = in.readFlag();
		smallText = in.readFlag();
		ansi = in.readFlag();
		boolean wideOffsets = in.readFlag();
		wideCodes = in.readFlag();
		italic = in.readFlag();
		bold = in.readFlag();
		// language code
		in.readU8();

		// The length is a single byte, so the name is at most 255 bytes.
		int nameLength = in.readU8();
		byte[] name = new byte[nameLength];
		in.readFully(name, 0, nameLength);
		fontName = new String(name, "UTF-8");
		// names are often written with a terminating zero
		if (fontName.endsWith("\0")) {
			fontName = fontName.substring(0, fontName.length() - 1);
		}

		int glyphCount = in.readUI16();

		// The code table offset counts from the start of the offset table.
		long tableStart = in.getPosition();
		for (int i = 0; i < glyphCount; i++) {
			if (wideOffsets) {
				in.readUI32();
			} else {
				in.readUI16();
			}
		}
		// The code table offset follows the glyph offsets and has the same width.
		long codeTableOffset = wideOffsets ? in.readUI32() & 0xffffffffL : in.readUI16();
		// Skips the glyph shapes between the offset table and the code table. With 3 glyphs and
		// narrow offsets, 8 bytes have been read, so an offset of 40 skips 32. A negative skip is
		// ignored.
		long skip = tableStart + codeTableOffset - in.getPosition();
		if (skip > 0) {
			in.skipBytes((int) skip);
		}

		// One code per glyph, in glyph order.
		chars = new char[glyphCount];
		for (int i = 0; i < glyphCount; i++) {
			chars[i] = (char) (wideCodes ? in.readUI16() : in.readU8());
		}

		if (hasLayout) {
			// ascent, descent and leading
			in.skipBytes(6);
			// advance of each glyph
			in.skipBytes(2 * glyphCount);
			// One Rect takes each glyph's bounds in turn; none of them are kept.
			Rect bounds = new Rect();
			for (int i = 0; i < glyphCount; i++) {
				bounds.read(in);
			}
			int kerningCount = in.readUI16();
			// Without layout, kerningRecords stays null.
			kerningRecords = new KerningRecord[kerningCount];
			for (int i = 0; i < kerningCount; i++) {
				int code1 = wideCodes ? in.readUI16() : in.readU8();
				int code2 = wideCodes ? in.readUI16() : in.readU8();
				// The adjustment is signed 16-bit: the cast turns 0xFFFF into -1.
				int adjustment = (short) in.readUI16();
				kerningRecords[i] = new KerningRecord(code1, code2, adjustment);
			}
		}
	}

	@Override
	public void accept(SwfVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public KerningRecord[] getKerningRecords() {
		return kerningRecords;
	}
}
