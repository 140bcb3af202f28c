/*
 * Adds reading an int element by its position to the basic collection contract.
 */
package app.collection;

public interface IndexedCollection extends SimpleCollection {
	public int getAt(int index);
}
