/*
 * Host stand-in: what raised a rule event: the entity type, the changed property (field change only)
 * and the data entities with their row indexes.
 */
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.RowDataEntity;

public class RaiseEventSource {
    private final DynamicObjectType dataEntityType;
    private final IDataEntityProperty property;
    private final List<RowDataEntity> dataEntities;

    public RaiseEventSource(DynamicObjectType dataEntityType, IDataEntityProperty property, List<RowDataEntity> dataEntities) {
        this.dataEntityType = dataEntityType;
        this.property = property;
        this.dataEntities = dataEntities;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public List<RowDataEntity> getDataEntities() {
        return dataEntities;
    }
}
