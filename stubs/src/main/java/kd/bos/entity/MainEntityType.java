// Stand-in for the host platform (not the real kd.bos API): the type of a bill, base data or form entity, read from metadata/<number>.json.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.Operations;

public class MainEntityType extends DynamicObjectType {

    private final String appId;

    private final Operations operations;

    public MainEntityType(String name, String displayName, String appId, Operations operations) {
        super(name, displayName);
        this.appId = appId;
        this.operations = operations;
    }

    public String getAppId() {
        return appId;
    }

    Operations getOperations() {
        return operations;
    }
}
