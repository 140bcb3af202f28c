/*
 * Declares the minimal collection contract: clearing, peeking, membership tests and an emptiness
 * check.
 */
package app.collection;

public interface SimpleCollection {
	//Simple operation
	void clear();
	Object peek();
	boolean contains(Object targetItem);
	boolean isEmpty();
}
