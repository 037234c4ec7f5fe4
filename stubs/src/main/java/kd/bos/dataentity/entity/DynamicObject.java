/*
 * Host stand-in: a record of a dynamic entity type: values by property name, rows of collection
 * properties as nested DynamicObjectCollections. Names the type lacks are kept too.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    values.put(p.getName(), new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this));
                } else if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                    values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
                }
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The value under a name; "a.b" reads b of the object held under a when there is no value "a.b". */
    public Object get(String name) {
        String key = keyOf(name);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(keyOf(name), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(keyOf(name)) || type != null && type.getProperty(name) != null;
    }

    /** The stored names and values, in order. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        ISimpleProperty pk = type == null ? null : type.getPrimaryKey();
        return get(pk == null ? "id" : pk.getName());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return Long.parseLong(String.valueOf(((DynamicObject) v).getPkValue()));
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v == null || v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        if (v instanceof Map) {
            return LocaleString.fromMap((Map<String, String>) v);
        }
        return new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The rows under a name; an empty collection is created and kept when there are none. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
        values.put(keyOf(name), rows);
        return rows;
    }

    private String keyOf(String name) {
        if (!values.containsKey(name) && type != null) {
            IDataEntityProperty p = type.getProperty(name);
            if (p != null) {
                return p.getName();
            }
        }
        return name;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
