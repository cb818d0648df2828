// Stand-in for the host platform (not the real kd.bos API): the data of an open page (one data object of the form's entity, with its entries) read and written by field key.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    /** A header field's value, or an entry's rows when the key names an entry. */
    Object getValue(String key);

    /** A field's value in a row of the entry that holds it. */
    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);
}
