// Stand-in for the host platform (not the real kd.bos API): attachment panels - rows of bd_attachment in the store
// carrying the owner's entity (entitynum), primary key (interid) and panel key (attkey).
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    /** Removes every panel attachment of one record. */
    public static void remove(String entityNumber, Object pkValue) {
        DeleteServiceHelper.delete("bd_attachment", new QFilter[]{new QFilter("entitynum", "=", entityNumber),
                new QFilter("interid", "=", String.valueOf(pkValue))});
    }

    /** Adds attachments (maps with name, url, size, uid) to a record's panel. */
    public static void upload(String entityNumber, Object pkValue, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = AttachmentFieldServiceHelper.saveAttachments(entityNumber, "", attachments);
        for (DynamicObject row : rows) {
            row.set("interid", String.valueOf(pkValue));
            row.set("attkey", attachKey);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
