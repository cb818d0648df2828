// Stand-in for the host platform (not the real kd.bos API): opens transaction handles (see TXHandle) on this thread.
// Outside any handle the propagation is REQUIRED.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static Propagation getPropagation() {
        TXHandle current = OPEN.get().peek();
        return current == null ? Propagation.REQUIRED : current.getPropagation();
    }

    public static TXHandle requiresNew() {
        return open(new TXHandle(Propagation.REQUIRES_NEW, null));
    }

    public static TXHandle required() {
        TXHandle current = OPEN.get().peek();
        boolean join = current != null && current.getPropagation() != Propagation.NOT_SUPPORTED;
        return open(new TXHandle(Propagation.REQUIRED, join ? current : null));
    }

    public static TXHandle nested() {
        return open(new TXHandle(Propagation.NESTED, null));
    }

    public static TXHandle notSupported() {
        return open(new TXHandle(Propagation.NOT_SUPPORTED, null));
    }

    private static TXHandle open(TXHandle handle) {
        OPEN.get().push(handle);
        return handle;
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }

    static void committed(Map<String, Map<String, DynamicObject>> before) {
        for (TXHandle open : OPEN.get()) {
            open.keep(before);
        }
    }
}
