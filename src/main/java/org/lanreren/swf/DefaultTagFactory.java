/*
 * Builds a new tag for three font tag codes and an UnknownTag for any other id; length is ignored.
 */
package org.lanreren.swf;

public class DefaultTagFactory implements TagCodes, TagFactory {

	@Override
	public SwfTag createTag(int tagId, int length) {
		switch (tagId) {
		case TAG_CODE_10_12:
			return new DefineFont();
		case TAG_CODE_48_42:
			return new DefineFont2();
		case TAG_CODE_75_48:
			return new DefineFontAlignZones();
		default:
			return new UnknownTag(tagId);
		}
	}
}
