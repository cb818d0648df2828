// Stand-in for the host platform (not the real kd.bos API): an open transaction over the in-memory store. Closing a
// handle marked for rollback restores the store as it was when the handle opened; a REQUIRED handle that joined an
// open one marks that one instead; a NOT_SUPPORTED handle holds no transaction. A REQUIRES_NEW handle that closes
// unmarked commits on its own: what it wrote stays when a handle around it rolls back.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final Propagation propagation;

    private final TXHandle joined;

    private final Map<String, Map<String, DynamicObject>> snapshot;

    private boolean rollback;

    TXHandle(Propagation propagation, TXHandle joined) {
        this.propagation = propagation;
        this.joined = joined;
        this.snapshot = joined == null && propagation != Propagation.NOT_SUPPORTED ? MemoryStore.snapshot() : null;
    }

    Propagation getPropagation() {
        return propagation;
    }

    public void markRollback() {
        if (joined != null) {
            joined.markRollback();
        }
        rollback = true;
    }

    @Override
    public void close() {
        TX.closed(this);
        if (rollback && snapshot != null) {
            MemoryStore.restore(snapshot);
        } else if (propagation == Propagation.REQUIRES_NEW) {
            TX.committed(snapshot);
        }
    }

    void keep(Map<String, Map<String, DynamicObject>> before) {
        if (snapshot != null) {
            MemoryStore.carry(before, snapshot);
        }
    }
}
