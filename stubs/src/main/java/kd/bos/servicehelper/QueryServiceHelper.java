/*
 * Host stand-in: queries records of the stand-in record store as flat rows of the selected fields
 * ("f", "entry.f" or an entry field's own name; "f as alias"). Selecting entry fields gives one row
 * per entry row (one row with empty entry fields when there are none).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.RecordStore;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> row : rows(entityName, selectFields, filters)) {
            DynamicObject obj = new DynamicObject(rowType);
            row.forEach(obj::set);
            rows.add(obj);
        }
        RecordStore.sort(rows, orderBy);
        result.addAll(rows);
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : query(entityName, selectFields, filters, orderBy)) {
            rows.add(obj.getValues());
        }
        return new DataSet(rows);
    }

    private static List<Map<String, Object>> rows(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType type = RecordStore.typeOf(entityName);
        List<String[]> fields = new ArrayList<>();
        String entry = null;
        for (String f : selectFields.split(",")) {
            String[] words = f.trim().split("\\s+(?i:as)\\s+");
            String e = entryOf(type, words[0]);
            entry = entry == null ? e : entry;
            fields.add(new String[]{words[0], words.length > 1 ? words[1] : words[0], e});
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject obj : RecordStore.select(entityName, filters, null)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String[] f : fields) {
                    boolean inEntry = f[2] != null && f[2].equals(entry);
                    String name = inEntry && f[0].startsWith(entry + ".") ? f[0].substring(entry.length() + 1) : f[0];
                    row.put(f[1], inEntry ? (entryRow == null ? null : entryRow.get(name)) : obj.get(name));
                }
                out.add(row);
            }
        }
        return out;
    }

    /** The entry a selected field lies in, or null for a head field. */
    private static String entryOf(DynamicObjectType type, String field) {
        int dot = field.indexOf('.');
        IDataEntityProperty head = type.getProperty(dot > 0 ? field.substring(0, dot) : field);
        if (head instanceof DynamicCollectionProperty) {
            return dot > 0 ? head.getName() : null;
        }
        IDataEntityProperty p = head == null && dot < 0 ? type.findProperty(field) : null;
        if (p != null && p.getParent() != type) {
            for (IDataEntityProperty c : type.getProperties()) {
                if (c instanceof DynamicCollectionProperty
                        && ((DynamicCollectionProperty) c).getDynamicCollectionItemPropertyType() == p.getParent()) {
                    return c.getName();
                }
            }
        }
        return null;
    }
}
