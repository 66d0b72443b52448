/*
 * Reads a movie in two steps. The header is parsed first and returns the input positioned at the
 * tag data, decompressed when the movie is compressed. A new TagReader, linked back to this movie,
 * then reads the tags through the movie's tag factory. The header, the reader and the character
 * registry stay here for lookups and visitors.
 */
package org.lanreren.swf;

import org.lanreren.io.CountingDataInput;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SwfMovie {
	protected SwfHeader header = null;
	protected TagReader tagReader;
	private CharacterRegistry characters = new CharacterRegistry();
	private TagFactory tagFactory;

	public SwfMovie() {
		// Without an explicit factory, tags are built by DefaultTagFactory.
		this(new DefaultTagFactory());
	}

	public SwfMovie(TagFactory tagFactory) {
		this.tagFactory = tagFactory;
	}

	public void read(InputStream in) throws IOException {
		CountingDataInput cdin = readHeader(in);
		
		tagReader = new TagReader();
		// The link must exist before readTags, because readTags takes the factory from the movie.
		tagReader.setMovie(this);
		tagReader.readTags(cdin);
	}
	
	public void accept(SwfVisitor parser) {
		parser.visit(this);
	}

	protected CountingDataInput readHeader(InputStream in) throws IOException {
		header = new SwfHeader();
		
		CountingDataInput cdin = header.read(in);
		return cdin;
	}
	
	public Identifiable getCharacter(int characterId) {
		// Returns null for an id that has not been registered.
		return characters.get(characterId);
	}
	
	/**
	 * @return the header
	 */
	public SwfHeader getHeader() {
		return header;
	}

	/**
	 * @return the tagReader
	 */
	public TagReader getTagReader() {
		return tagReader;
	}
	
	public boolean isTagSupported(int tagId) {
		// Returns true for every id.
		return true;
	}

	public void setHeader(SwfHeader header) {
		this.header = header;
	}

	public void setTagReader(TagReader tagReader) {
		this.tagReader = tagReader;
		// Links the reader back so that it can reach this movie's factory.
		tagReader.setMovie(this);
	}

	/**
	 * @return the characters
	 */
	public CharacterRegistry getCharacters() {
		return characters;
	}
	
	/**
	 * @param characters the characters to set
	 */
	public void setCharacters(CharacterRegistry characters) {
		this.characters = characters;
	}

	/**
	 * @return the tagFactory
	 */
	public TagFactory getTagFactory() {
		return tagFactory;
	}
	
	/**
	 * @param tagFactory the tagFactory to set
	 */
	public void setTagFactory(TagFactory tagFactory) {
		this.tagFactory = tagFactory;
	}

	public static void main(String[] args) throws IOException {
		SwfMovie movie = new SwfMovie();
		// Parses a single file from a fixed path; the resulting movie is not used afterward.
		try (FileInputStream fin = new FileInputStream("/Users/jdoe/Desktop/main.swf")) {
			movie.read(fin);
		}
	}

	public void noOp() {
	}

}
