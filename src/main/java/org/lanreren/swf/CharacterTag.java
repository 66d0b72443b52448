package org.lanreren.swf;

import org.lanreren.io.CountingDataInput;

import java.io.IOException;

/**
 * A character tag, for which the first two bytes of the Tag Body
 * is a 16-bit ID, reserved for referencing Characters.
 */
public abstract class CharacterTag extends SwfTag implements Identifiable {
	/**
	 * Null until it is parsed or set; a null id lets the registry assign the next free one.
	 */
	protected Integer characterId;
	
	public CharacterTag(int tagId) {
		super(tagId);
	}

	/**
	 * Delegates to {@link #readBody(CountingDataInput)}
	 * @throws IOException 
	 */
	@Override
	public final void parsePayload(CountingDataInput in) throws IOException {
		// The id is read before the body, so readBody starts right after these two bytes.
		characterId = in.readUI16();
		readBody(in);
	}

	/**
	 * Should only read the part of the body that is not the character id.
	 */
	protected abstract void readBody(CountingDataInput in) throws IOException;

	@Override
	public final Integer getCharacterId() {
		return characterId;
	}

	@Override
	public final void setCharacterId(Integer characterId) {
		this.characterId = characterId;
	}
	
	@Override
	public String toString() {
		// The id is printed as "tagid", ahead of the base tag's description.
		return "tagid " + getCharacterId() + " " + super.toString();
	}
}
