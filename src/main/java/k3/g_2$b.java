/*
 * Identity function: c returns its argument unchanged, and g_2.c gives it to b_2 as the
 * transformer.
 */
package k3;

import h3.l_2;

public final class g_2$b extends l_2 implements g3.l_2 {
    public static final g_2$b c = new g_2$b();

    public g_2$b() {
        super(1);
    }

    @Override
    public final Object c(Object value) {
        return value;
    }
}
