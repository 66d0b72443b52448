/*
 * accept passes the visitor to the movie's tag reader. Every visit overload does nothing unless a
 * subclass overrides it.
 */
package org.lanreren.swf;

public abstract class SwfVisitor {
	public void accept(SwfMovie movie) {
		movie.getTagReader().accept(this);
	}

	public void visit(SwfHeader header) {}
	public void visit(TagReader reader) {}
	public void visit(SwfTag tag) {}

	public void visit(DefineFont tag) {}

	public void visit(CharacterTag tag) {}

	public void visit(SwfMovie movie) {}
}
