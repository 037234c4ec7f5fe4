/*
 * Host stand-in helper: builds an entity type from a schema file `entity/<name>.json` on the class path:
 * {"name", "caption", "pkType": "long"|"string", "fields": [{"key", "type", "caption", "items"}],
 *  "entries": [{"key", "caption", "fields": [...]}]}. Field types: text, long, int, decimal, boolean, date,
 * locale, combo (items: [{"value", "caption"}]). Every type and entry row gets the primary key "id".
 */
package kd.bos.standin.orm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;

public final class EntitySchemas {
    private EntitySchemas() {
    }

    /** The type described by the schema file of that entity, or null when there is none. */
    public static MainEntityType load(String name) {
        JSONObject schema = read("entity/" + name + ".json");
        if (schema == null) {
            return null;
        }
        MainEntityType type = new MainEntityType(name);
        type.setDisplayName(new LocaleString(schema.getString("caption")));
        fill(type, schema, schema.getString("pkType"));
        JSONArray entries = schema.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntryType entryType = new EntryType(e.getString("key"));
            entryType.setDisplayName(new LocaleString(e.getString("caption")));
            fill(entryType, e, "long");
            entryType.addProperty(new DynamicProperty("seq", Integer.class));
            EntryProp prop = new EntryProp(e.getString("key"), entryType);
            prop.setDisplayName(entryType.getDisplayName());
            type.addProperty(prop);
        }
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject schema, String pkType) {
        DynamicProperty pk = new DynamicProperty("id", "string".equals(pkType) ? String.class : Long.class);
        pk.setPrimaryKey(true);
        type.addProperty(pk);
        JSONArray fields = schema.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            type.addProperty(field(fields.getJSONObject(i)));
        }
    }

    private static DynamicProperty field(JSONObject f) {
        String kind = f.getString("type") == null ? "text" : f.getString("type");
        DynamicProperty p;
        switch (kind) {
            case "decimal":
                p = new DecimalProp();
                break;
            case "locale":
                p = new DynamicLocaleProperty();
                break;
            case "combo":
                ComboProp combo = new ComboProp();
                List<ValueMapItem> items = new ArrayList<>();
                JSONArray arr = f.getJSONArray("items");
                for (int i = 0; arr != null && i < arr.size(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    items.add(new ValueMapItem(null, item.getString("value"), new LocaleString(item.getString("caption"))));
                }
                combo.setComboItems(items);
                p = combo;
                break;
            default:
                p = new DynamicProperty(null, typeOf(kind));
        }
        p.setName(f.getString("key"));
        p.setDisplayName(new LocaleString(f.getString("caption") == null ? f.getString("key") : f.getString("caption")));
        return p;
    }

    private static Class<?> typeOf(String kind) {
        switch (kind) {
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "decimal":
                return BigDecimal.class;
            case "text":
                return String.class;
            default:
                throw new IllegalArgumentException("unknown field type in schema: " + kind);
        }
    }

    static JSONObject read(String resource) {
        String text = text(resource);
        return text == null ? null : JSON.parseObject(text);
    }

    /** A class-path resource as UTF-8 text, or null when there is none. */
    public static String text(String resource) {
        try (InputStream in = EntitySchemas.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
