/*
 * Two-argument function over untyped Object values, returning an Object.
 */
package util.function;

public interface BinaryFunction {

    Object apply(Object first, Object second);
}
