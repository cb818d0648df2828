// Stand-in for the host platform (not the real kd.bos API): saves attachments as bd_attachment rows in the store.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentFieldServiceHelper {

    private AttachmentFieldServiceHelper() {
    }

    /** One saved bd_attachment per map (name, url, size, uid, status), in the given order. */
    public static List<DynamicObject> saveAttachments(String entityNumber, String appId, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            row.set("id", DB.genGlobalLongId());
            row.set("entitynum", entityNumber);
            row.set("name", attachment.get("name"));
            row.set("url", attachment.get("url"));
            Object size = attachment.get("size");
            row.set("size", size instanceof Number ? ((Number) size).longValue() : 0L);
            row.set("uid", attachment.get("uid"));
            row.set("status", attachment.get("status"));
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows;
    }
}
