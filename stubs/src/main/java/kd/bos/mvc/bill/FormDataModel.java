// Stand-in for the host platform (not the real kd.bos API): the model of an open page: one data object of the form's entity; a value set through it reaches the plug-ins'
// propertyChanged, as a user's change does. A field of an entry read without a row is read in the entry's focused row.
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;

final class FormDataModel implements IDataModel {

    private final BillView view;

    private final DynamicObject data;

    /** field key -> key of the entry that holds it. */
    private final Map<String, String> entryOf = new HashMap<>();

    FormDataModel(BillView view, DynamicObject data) {
        this.view = view;
        this.data = data;
        if (data != null) {
            for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
                if (property instanceof EntryProp) {
                    for (IDataEntityProperty field : ((EntryProp) property).getItemType().getProperties()) {
                        entryOf.putIfAbsent(field.getName(), property.getName());
                    }
                }
            }
        }
    }

    String entryOf(String fieldKey) {
        return entryOf.get(fieldKey);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String key) {
        if (data.getDataEntityType().getProperties().get(key) == null && entryOf.containsKey(key)) {
            EntryGrid grid = view.getControl(entryOf.get(key));
            return getValue(key, grid.getEntryState().getFocusRow());
        }
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return row(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        data.set(key, value);
        view.valueChanged(key, data, data.get(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = row(key, row);
        target.set(key, value);
        view.valueChanged(key, target, target.get(key));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    private DynamicObject row(String key, int row) {
        String entry = entryOf.get(key);
        if (entry == null) {
            throw new IllegalArgumentException("Field " + key + " is in no entry of " + data.getDataEntityType().getName());
        }
        return getEntryEntity(entry).get(row);
    }
}
