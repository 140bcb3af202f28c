/*
 * Declares an interface that offers a list through a() and another instance of itself through
 * next().
 */
package l3;

import java.util.List;

public interface f_2 {

    List a();

    f_2 next();
}
