/*
 * Host stand-in: saves records into the stand-in record store; records without an id get one.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.orm.RecordStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            RecordStore.save(obj);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        RecordStore.save(dataEntity);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
