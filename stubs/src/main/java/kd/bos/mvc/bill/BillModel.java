/*
 * Host stand-in: the data model of a bill view over a DynamicObject (a new bill with a fresh id and
 * field defaults, or a loaded one). Value changes and new entry rows are reported to the listener.
 */
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel implements IDataModel {
    /** Told about each changed value and each new entry row. */
    public interface Listener {
        void valueChanged(IDataEntityProperty property, RowDataEntity row);

        void rowAdded(DynamicObjectType entryType, RowDataEntity row);
    }

    private final MainEntityType dataEntityType;
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Listener listener;

    public BillModel(MainEntityType dataEntityType, Object pkId, Listener listener) {
        this.dataEntityType = dataEntityType;
        this.listener = listener;
        if (pkId != null) {
            dataEntity = BusinessDataServiceHelper.loadSingle(pkId, dataEntityType.getName());
        } else {
            dataEntity = dataEntityType.createInstance();
            for (IDataEntityProperty p : dataEntityType.getProperties()) {
                if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                    dataEntity.set(p.getName(), ((DynamicProperty) p).getDefaultValue());
                }
            }
            if (dataEntityType.getPrimaryKey() != null) {
                dataEntity.set(dataEntityType.getPrimaryKey().getName(), ID.genLongId());
            }
        }
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return dataEntityType.findProperty(key);
    }

    /** The entry that holds the property, or null for a head property. */
    private String entryOf(IDataEntityProperty p) {
        return p == null || p.getParent() == null || p.getParent() == dataEntityType ? null : p.getParent().getName();
    }

    private DynamicObject rowOf(String entry, int rowIndex) {
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, getEntryCurrentRowIndex(entryOf(getProperty(key))));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        IDataEntityProperty p = getProperty(key);
        DynamicObject row = rowOf(entryOf(p), rowIndex);
        return row == null || p == null ? null : row.get(p.getName());
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, getEntryCurrentRowIndex(entryOf(getProperty(key))));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        IDataEntityProperty p = getProperty(key);
        String entry = entryOf(p);
        DynamicObject row = rowOf(entry, rowIndex);
        if (row == null) {
            return;
        }
        Object old = row.get(p.getName());
        if (old instanceof BigDecimal && value instanceof BigDecimal ? ((BigDecimal) old).compareTo((BigDecimal) value) == 0
                : Objects.equals(old, value)) {
            return;
        }
        row.set(p.getName(), value);
        listener.valueChanged(p, new RowDataEntity(entry == null ? 0 : rowIndex, row));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        if (rows.getParent() == null) {
            rows.setParent(dataEntity);
        }
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        if (entryKey == null) {
            return 0;
        }
        int size = getEntryRowCount(entryKey);
        return Math.min(currentRows.getOrDefault(entryKey, 0), size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        listener.rowAdded(rows.getDynamicObjectType(), new RowDataEntity(index, row));
        return index;
    }
}
