/*
 * Declares an interface with no members of its own that extends the raw Collection type.
 */
package l3;

import java.util.Collection;

public interface e_2 extends Collection {
}
