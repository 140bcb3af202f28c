/*
 * c casts its argument to d_2 and returns that value's iterator; g_2.b passes the shared instance
 * c as the iterator function when flattening.
 */
package k3;

import h3.k_2;
import h3.l_2;

import java.util.Iterator;

public final class g_2$a extends l_2 implements g3.l_2 {
    public static final g_2$a c = new g_2$a();

    public g_2$a() {
        super(1);
    }

    @Override
    public Object c(Object value) {
        return d((d_2) value);
    }

    public final Iterator d(d_2 it) {
        k_2.e(it, "it");
        return it.iterator();
    }
}
