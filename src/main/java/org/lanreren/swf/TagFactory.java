/*
 * Lets SwfMovie choose which object TagReader builds for each tag header.
 */
package org.lanreren.swf;

public interface TagFactory {
	public SwfTag createTag(int tagId, int length);
}
