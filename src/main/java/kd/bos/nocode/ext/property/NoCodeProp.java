package kd.bos.nocode.ext.property;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;

/**
 * The property of a no-code field. Values are converted to the property's type on the way into the
 * model, and to plain values (key of a referenced record, text of a multi-language value) on the way
 * into formulas.
 */
public interface NoCodeProp extends IDataEntityProperty {

    /** The value as a formula variable, converted to the type of sourceProp when given. */
    default Object getDBValue(Object val, IDataEntityProperty sourceProp) {
        Object plain = plain(val);
        return sourceProp == null ? plain : convert(plain, sourceProp.getPropertyType());
    }

    default void setDBValue(IDataModel model, String key, Object value) {
        model.setValue(key, value);
    }

    default void setDBValue(IDataModel model, String key, Object value, int rowIndex) {
        model.setValue(key, value, rowIndex);
    }

    /** A computed or default value in this property's type; blank text gives null for non-text types. */
    default Object formatDefValue(Object val) {
        return convert(plain(val), getPropertyType());
    }

    /**
     * The value of key in obj as shown: a combo value as its captions, a multi-language value as its
     * text, a referenced record as its name (else its key).
     */
    static Object getDisplayValue(DynamicObject obj, String key, IDataEntityProperty sourceProp) {
        Object val = obj.get(key);
        if (val != null && sourceProp instanceof ComboProp) {
            List<String> captions = new ArrayList<>();
            for (String v : val.toString().split(",")) {
                for (ValueMapItem item : ((ComboProp) sourceProp).getComboItems()) {
                    if (item.getValue().equals(v) && item.getName() != null) {
                        captions.add(item.getName().getLocaleValue());
                    }
                }
            }
            return String.join(",", captions);
        }
        if (val instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) val;
            return ref.get("name") != null ? ref.getString("name") : ref.getPkValue();
        }
        return val instanceof LocaleString ? ((LocaleString) val).getLocaleValue() : val;
    }

    /** Attachment rows in their "seq" order (rows without one keep their place). */
    static List<DynamicObject> sortAttachment(DynamicObjectCollection col) {
        List<DynamicObject> rows = new ArrayList<>(col);
        rows.sort(Comparator.comparingInt(o -> o.getInt("seq")));
        return rows;
    }

    static Object plain(Object val) {
        if (val instanceof DynamicObject) {
            return ((DynamicObject) val).getPkValue();
        }
        return val instanceof LocaleString ? ((LocaleString) val).getLocaleValue() : val;
    }

    static Object convert(Object val, Class<?> type) {
        if (val == null || type == null || type.isInstance(val)) {
            return val;
        }
        if (type == String.class) {
            return val instanceof BigDecimal ? ((BigDecimal) val).stripTrailingZeros().toPlainString() : val.toString();
        }
        String s = val.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(s);
        }
        if (type == Long.class) {
            return new BigDecimal(s).longValue();
        }
        if (type == Integer.class) {
            return new BigDecimal(s).intValue();
        }
        if (type == Boolean.class) {
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (type == Date.class) {
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException(s, e);
            }
        }
        return val;
    }
}
