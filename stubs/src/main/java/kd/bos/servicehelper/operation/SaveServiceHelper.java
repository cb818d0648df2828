// Stand-in for the host platform (not the real kd.bos API): saves data objects into the in-memory store; new objects
// (pk 0 or empty) get a pk. saveOperate needs the entity's "save" operation; it saves the objects whose required
// ("must") header fields are filled, reports one error per refused object and the pks it saved.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        MemoryStore.save(dataEntities);
        return dataEntities;
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (EntityMetadataCache.getDataEntityOperations(entityName).getSave() == null) {
            result.setSuccess(false);
            result.setMessage("Entity " + entityName + " has no save operation.");
            return result;
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            String missing = null;
            for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
                Object value = obj.get(prop instanceof BasedataProp ? prop.getName() + "_id" : prop.getName());
                if (((FieldProp) prop).isMustInput() && (value == null || value.toString().trim().isEmpty())) {
                    missing = prop.getDisplayName().getLocaleValue();
                }
            }
            if (missing == null) {
                valid.add(obj);
            } else {
                String message = "“" + missing + "”必须录入。";
                result.getAllErrorOrValidateInfo().add(() -> message);
            }
        }
        save(valid.toArray(new DynamicObject[0]));
        List<Object> pks = new ArrayList<>();
        valid.forEach(obj -> pks.add(obj.getPkValue()));
        result.setSuccessPkIds(pks);
        result.setSuccess(valid.size() == dataEntities.length);
        return result;
    }
}
