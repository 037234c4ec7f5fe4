/*
 * Host stand-in: loads and creates full records of an entity from the stand-in record store
 * (kd.bos.standin.orm.RecordStore); the selected fields do not narrow the loaded records.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.RecordStore;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(RecordStore.typeOf(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return RecordStore.select(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The records with these keys, in key order; missing keys are skipped. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject obj = RecordStore.load(type.getName(), pk);
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** The record with that key, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return pk == null ? null : RecordStore.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** The first record meeting the filters, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> found = RecordStore.select(entityName, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }
}
