// Stand-in for the host platform's form data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    void setItemValueByID(String key, Object id);

    void beginInit();

    void endInit();

    DynamicObject getDataEntity(boolean includeEntry);

    IDataEntityType getDataEntityType();
}
