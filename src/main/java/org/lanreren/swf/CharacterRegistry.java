/*
 * Maps character ids to Identifiable objects, gives an object without an id the lowest unused id
 * from 1 upward, and refuses a second object under an id that is already taken.
 */
package org.lanreren.swf;

import java.util.HashMap;

public class CharacterRegistry {
	private final HashMap<Integer, Identifiable> characters = new HashMap<Integer, Identifiable>();
	
	public void add(Identifiable identifiable) {
		Integer characterId = identifiable.getCharacterId();
		if (characterId == null) {
			characterId = nextFreeId();
			// The chosen id is written back to the object, so it keeps the id under which it is
			// stored.
			identifiable.setCharacterId(characterId);
		}
		
		Identifiable existing = get(characterId);
		if (existing != null) {
			throw new IllegalStateException("Character with id " + characterId + " already exists.");
		}
		
		characters.put(characterId, identifiable);
	}
	
	public Identifiable get(Integer characterId) {
		return characters.get(characterId);
	}
	
	public Identifiable get(int characterId) {
		return get(Integer.valueOf(characterId));
	}
	
	/**
	 * Returns the map itself, so changes made through it skip the duplicate check in add.
	 */
	public HashMap<Integer, Identifiable> getCharacters() {
		return characters;
	}
	
	public void remove(Identifiable identifiable) {
		remove(identifiable.getCharacterId());
	}

	public void remove(Integer characterId) {
		characters.remove(characterId);
	}
	
	public Integer nextFreeId() {
		int i;
		// Scans upward from 1; with ids 1, 2 and 4 taken it returns 3.
		for (i = 1; characters.get(i) != null; i++) {}
		return i;
	}
}
