// Stand-in for the host platform (not the real kd.bos API): deletes the rows of an entity that match all filters from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.delete(entityName, row -> {
            for (QFilter filter : filters) {
                if (!filter.isMatch(row)) {
                    return false;
                }
            }
            return true;
        });
    }
}
