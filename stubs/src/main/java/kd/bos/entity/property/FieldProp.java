// Stand-in for the host platform (not the real kd.bos API): a field of an entity; type is text, int, long, decimal, boolean, date (or "" for raw query columns).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;

    private final LocaleString displayName;

    private final String type;

    private boolean mustInput;

    public FieldProp(String name, String displayName, String type) {
        this.name = name;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (type) {
            case "text":
                return String.class;
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return java.math.BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return java.util.Date.class;
            case "basedata":
                return kd.bos.dataentity.entity.DynamicObject.class;
            case "entry":
            case "mulbasedata":
                return kd.bos.dataentity.entity.DynamicObjectCollection.class;
            default:
                return Object.class;
        }
    }

    /** Whether the save operation refuses an object whose field is empty. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The stand-in's value type of the field (see the class comment). */
    public String getType() {
        return type;
    }
}
