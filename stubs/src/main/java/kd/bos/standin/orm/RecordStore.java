/*
 * Host stand-in helper: keeps records as one JSON document per record in H2 (table t_standin_record,
 * keyed by entity name and id). On first use of an empty store it loads every `seed/*.json` resource:
 * a list of {"entity": name, "record": {...}}.
 */
package kd.bos.standin.orm;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.standin.Jdbc;
import kd.bos.standin.Settings;

public final class RecordStore {
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();

    private RecordStore() {
    }

    private static synchronized void ensure() {
        Jdbc.ddl("create table if not exists t_standin_record (fentity varchar(100) not null, fid varchar(100) not null,"
                + " fdata clob, primary key (fentity, fid))");
        if (READY.add(Settings.dbUrl())
                && Jdbc.query("select count(*) from t_standin_record", rs -> next(rs) ? integer(rs) : 0) == 0) {
            for (String seed : seedFiles()) {
                JSONArray items = JSON.parseObject("{\"a\":" + EntitySchemas.text(seed) + "}", Feature.OrderedField).getJSONArray("a");
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    save(fromMap(typeOf(item.getString("entity")), item.getJSONObject("record")));
                }
            }
        }
    }

    /** The type of an entity: its known type, else an empty type of that name. */
    public static DynamicObjectType typeOf(String entity) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        return type == null ? new DynamicObjectType(entity) : type;
    }

    public static List<DynamicObject> loadAll(String entity) {
        ensure();
        DynamicObjectType type = typeOf(entity);
        List<String> docs = Jdbc.query("select fdata from t_standin_record where fentity = ? order by fid", RecordStore::texts, entity);
        List<DynamicObject> out = new ArrayList<>(docs.size());
        for (String doc : docs) {
            out.add(fromMap(type, JSON.parseObject(doc, Feature.OrderedField)));
        }
        return out;
    }

    public static DynamicObject load(String entity, Object id) {
        ensure();
        List<String> docs = Jdbc.query("select fdata from t_standin_record where fentity = ? and fid = ?", RecordStore::texts,
                entity, String.valueOf(id));
        return docs.isEmpty() ? null : fromMap(typeOf(entity), JSON.parseObject(docs.get(0)));
    }

    /** The records of an entity meeting every filter, sorted by "field [asc|desc], ..." when given. */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : loadAll(entity)) {
            if (QFilter.testAll(filters, obj)) {
                out.add(obj);
            }
        }
        sort(out, orderBy);
        return out;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (x, y) -> Values.compare(x.get(words[0]), y.get(words[0]));
            c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    /** Stores a record (its entity is its type's name); a record or row without an id gets a new one. */
    public static void save(DynamicObject obj) {
        ensure();
        assignIds(obj);
        String entity = obj.getDynamicObjectType().getName();
        String id = String.valueOf(obj.getPkValue());
        Jdbc.update("delete from t_standin_record where fentity = ? and fid = ?", entity, id);
        Jdbc.update("insert into t_standin_record (fentity, fid, fdata) values (?, ?, ?)", entity, id,
                JSON.toJSONString(toMap(obj)));
    }

    public static int delete(String entity, Object id) {
        ensure();
        return Jdbc.update("delete from t_standin_record where fentity = ? and fid = ?", entity, String.valueOf(id));
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || "0".equals(pk.toString())) {
            ISimpleProperty pkProp = obj.getDynamicObjectType() == null ? null : obj.getDynamicObjectType().getPrimaryKey();
            obj.set(pkProp == null ? "id" : pkProp.getName(), pkProp != null && pkProp.getPropertyType() == String.class
                    ? DBServiceHelper.genStringId() : (Object) DBServiceHelper.genGlobalLongId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.containsProperty("seq") && row.get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        obj.getValues().forEach((k, v) -> map.put(k, store(v)));
        return map;
    }

    private static Object store(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(toMap(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            Map<String, Object> map = toMap((DynamicObject) v);
            map.put("$entity", ((DynamicObject) v).getDynamicObjectType().getName());
            return map;
        }
        if (v instanceof Date) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("$date", ((Date) v).getTime());
            return map;
        }
        return v;
    }

    /** A record of the type from its stored map (also used for seed records). */
    public static DynamicObject fromMap(DynamicObjectType type, Map<String, Object> map) {
        DynamicObject obj = new DynamicObject(type);
        map.forEach((k, v) -> {
            IDataEntityProperty prop = type == null ? null : type.getProperty(k);
            if (v instanceof Collection && (prop instanceof DynamicCollectionProperty || isRows((Collection<?>) v))) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
                DynamicObjectType rowType = prop instanceof DynamicCollectionProperty
                        ? ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType() : rows.getDynamicObjectType();
                for (Object row : (Collection<?>) v) {
                    rows.add(fromMap(rowType, (Map<String, Object>) row));
                }
            } else if (v instanceof Map && ((Map<?, ?>) v).containsKey("$date")) {
                obj.set(k, new Date(((Number) ((Map<?, ?>) v).get("$date")).longValue()));
            } else if (v instanceof Map && ((Map<?, ?>) v).containsKey("$entity")) {
                Map<String, Object> ref = new LinkedHashMap<>((Map<String, Object>) v);
                obj.set(k, fromMap(typeOf((String) ref.remove("$entity")), ref));
            } else {
                obj.set(k, prop == null ? v : Values.convert(v, prop.getPropertyType()));
            }
        });
        return obj;
    }

    private static boolean isRows(Collection<?> v) {
        return !v.isEmpty() && v.iterator().next() instanceof Map;
    }

    private static Set<String> seedFiles() {
        Set<String> files = new TreeSet<>();
        try {
            Enumeration<URL> dirs = RecordStore.class.getClassLoader().getResources("seed");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    ((JarURLConnection) url.openConnection()).getJarFile().stream().map(e -> e.getName())
                            .filter(n -> n.startsWith("seed/") && n.endsWith(".json")).forEach(files::add);
                } else {
                    try (Stream<Path> list = Files.list(Paths.get(url.toURI()))) {
                        list.map(p -> "seed/" + p.getFileName()).filter(n -> n.endsWith(".json")).forEach(files::add);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    private static List<String> texts(java.sql.ResultSet rs) {
        List<String> out = new ArrayList<>();
        while (next(rs)) {
            try {
                out.add(rs.getString(1));
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    private static boolean next(java.sql.ResultSet rs) {
        try {
            return rs.next();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int integer(java.sql.ResultSet rs) {
        try {
            return rs.getInt(1);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
