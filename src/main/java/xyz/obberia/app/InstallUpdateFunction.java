/*
 * Adapts Backend$installUpdate$f$1.b to the two-argument l7 interface by casting both arguments to
 * Long.
 */
package xyz.obberia.app;

import unnamed.l7;

public final class InstallUpdateFunction implements l7 {
    @Override // unnamed.l7
    public final Object invoke(Object p1, Object p2) {
        return Backend$installUpdate$f$1.b((Long) p1, (Long) p2);
    }
}
