// Stand-in for the host platform (not the real kd.bos API): the type of a base data entity (metadata kind "basedata"), numbered by "number".
package kd.bos.entity;

import kd.bos.entity.operate.Operations;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String displayName, String appId, Operations operations) {
        super(name, displayName, appId, operations);
    }

    public String getNumberProperty() {
        return "number";
    }
}
