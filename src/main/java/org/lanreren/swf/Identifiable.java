package org.lanreren.swf;

/**
 * Something that can be stored in a CharacterRegistry under an Integer id.
 */
public interface Identifiable {
	/**
	 * @return the characterId
	 */
	public Integer getCharacterId();

	/**
	 * @param characterId the characterId to set
	 */
	public void setCharacterId(Integer characterId);
}
