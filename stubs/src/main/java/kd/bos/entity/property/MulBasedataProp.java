// Stand-in for the host platform (not the real kd.bos API): references to several rows of another entity, kept as rows whose "fbasedataid" points at each.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {

    private final String baseEntityId;

    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String displayName, String baseEntityId) {
        super(name, displayName, "mulbasedata");
        this.baseEntityId = baseEntityId;
        this.itemType = new DynamicObjectType(name, displayName);
        itemType.getProperties().add(new FieldProp("id", null, "long"));
        itemType.getProperties().add(new BasedataProp("fbasedataid", displayName, baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
