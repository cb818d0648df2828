// Stand-in for the host platform (not the real kd.bos API): queries the in-memory store, giving flat rows holding just
// the selected fields (comma-separated, dotted paths allowed, each row keyed by the path as written; a reference
// gives its pk, a multi-language text the current language's value).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        DynamicObjectType rowType = new DynamicObjectType(entityName, null);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            rowType.getProperties().add(new FieldProp(fields[i], fields[i], ""));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject source : BusinessDataServiceHelper.select(entityName, filters)) {
            DynamicObject row = rows.addNew();
            for (String field : fields) {
                Object value = source.get(field);
                row.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
