package org.lanreren.swf;

/**
 * The font information a font definition carries besides its glyph shapes: name, style flags and
 * the character code of each glyph.
 */
public abstract class DefineFontInfo extends CharacterTag {
	protected String fontName;
	protected boolean bold;
	protected boolean italic;
	protected boolean smallText;
	protected boolean shiftJIS;
	protected boolean ansi;
	protected boolean wideCodes;
	/**
	 * Starts empty, so getCharCount is 0 until a body is read.
	 */
	protected char[] chars = new char[0];

	public DefineFontInfo(int tagId) {
		super(tagId);
	}

	/**
	 * The tag's name, e.g. "DefineFont2".
	 */
	public abstract String getName();

	public String getFontName() {
		return fontName;
	}

	public String getStyle() {
		if (bold && italic) return "Bold Italic";
		if (bold) return "Bold";
		if (italic) return "Italic";
		return "Plain";
	}

	/**
	 * Small text with wide codes gives "Small Text, Wide Codes"; with no flags the result is "".
	 */
	public String getFlags() {
		StringBuilder sb = new StringBuilder();
		if (smallText) sb.append("Small Text, ");
		if (shiftJIS) sb.append("ShiftJIS, ");
		if (ansi) sb.append("ANSI, ");
		if (wideCodes) sb.append("Wide Codes, ");
		// Drops the trailing ", ".
		if (sb.length() > 0) sb.setLength(sb.length() - 2);
		return sb.toString();
	}

	public int getCharCount() {
		return chars.length;
	}

	/**
	 * The character code of each glyph, in glyph order.
	 */
	public char[] getChars() {
		// The field itself is returned, so a change to the array changes this font's codes.
		return chars;
	}

	/**
	 * The kerning pairs, or null when the font has no layout information.
	 */
	public abstract DefineFont2.KerningRecord[] getKerningRecords();
}
