// Stand-in for the host platform (not the real kd.bos API): the rows of a list page: the listed entity's stored rows matching the list's filters, a page at a time.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {

    private String entityId;

    private List<QFilter> qFilters = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    /** Rows start .. start+limit-1 of the matching rows; limit 0 gives the empty collection of the row type. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null);
        if (limit <= 0) {
            return rows;
        }
        DynamicObject[] all = load();
        for (int i = start; i < all.length && i < start + limit; i++) {
            rows.add(all[i]);
        }
        return rows;
    }

    /** How many rows match, for the list's total. */
    public int getBillDataCount() {
        return load().length;
    }

    private DynamicObject[] load() {
        return BusinessDataServiceHelper.load(entityId, "*", qFilters.toArray(new QFilter[0]));
    }
}
