/*
 * Gives subclasses a registry of AutoCloseable resources and a one-shot closeAll. closeAll marks
 * the registry closed, then, under its lock, closes keyed resources before listed ones and clears
 * only the list. A later call returns at once.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;

public abstract class CloseableHolder {
    public final CloseableRegistry registry = new CloseableRegistry();

    public final void closeAll() {
        CloseableRegistry registry = this.registry;
        if (registry.closed) {
            return;
        }
        registry.closed = true;
        synchronized (registry.lock) {
            for (AutoCloseable keyed : (Collection<AutoCloseable>) registry.keyedCloseables.values()) {
                CloseableRegistry.closeResource(keyed);
            }
            Iterator iterator = registry.closeables.iterator();
            while (iterator.hasNext()) {
                CloseableRegistry.closeResource((AutoCloseable) iterator.next());
            }
            registry.closeables.clear();
        }
    }
}
