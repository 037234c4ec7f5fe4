/*
 * Host stand-in: the one mapper between design maps and metadata beans. A design map item names its class
 * in "_Type_" (a simple name looked up in the host metadata packages and the project's no-code metadata
 * packages); its keys are the bean properties in PascalCase, matched without regard to case. Keys without
 * a property are kept in the element's custom properties; transient fields are not mapped.
 */
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.FormAp;

public final class MetaMapper {
	public static final String TYPE = "_Type_";
	private static final String[] PACKAGES = {"kd.bos.metadata", "kd.bos.metadata.entity",
			"kd.bos.metadata.entity.commonfield", "kd.bos.metadata.entity.businessfield",
			"kd.bos.metadata.entity.operation", "kd.bos.metadata.entity.validation", "kd.bos.metadata.form",
			"kd.bos.metadata.form.control", "kd.bos.metadata.form.cardentry", "kd.bos.metadata.form.mcontrol",
			"kd.bos.metadata.form.mcontrol.mobtable", "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn",
			"kd.bos.metadata.list", "kd.bos.metadata.report", "kd.bos.metadata.filter", "kd.bos.nocode.ext.metadata",
			"kd.bos.nocode.ext.metadata.entity", "kd.bos.nocode.ext.metadata.entity.field",
			"kd.bos.nocode.ext.metadata.form", "kd.bos.nocode.ext.metadata.form.container",
			"kd.bos.nocode.ext.metadata.form.control"};
	private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Map<String, Prop>> PROPS = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Object> DEFAULTS = new ConcurrentHashMap<>();

	private static final class Prop {
		String name;
		Method getter;
		Method setter;
	}

	private MetaMapper() {
	}

	public static Class<?> resolve(String simpleName) {
		return TYPES.computeIfAbsent(simpleName, n -> {
			for (String p : PACKAGES) {
				try {
					return Class.forName(p + "." + n);
				} catch (ClassNotFoundException e) {
					// next package
				}
			}
			throw new IllegalArgumentException("unknown metadata type " + TYPE + "=" + n);
		});
	}

	/** A metadata bean of the given class from its design map; the root item takes the metadata id. */
	public static <T extends AbstractMetadata> T toMetadata(Map<String, Object> map, Class<T> cls) {
		T meta = cls.cast(newBean(map, cls));
		List<? extends AbstractElement> items = meta.getItems();
		AbstractElement root = items.stream().filter(i -> i instanceof FormAp || i instanceof MainEntity).findFirst()
				.orElse(null);
		String old = root == null ? null : root.getId();
		if (root != null && meta.getId() != null && !meta.getId().equals(old)) {
			for (AbstractElement item : items) {
				if (old != null && old.equals(item.getParentId())) {
					item.setParentId(meta.getId());
				}
			}
			root.setId(meta.getId());
		}
		return meta;
	}

	public static Object newBean(Map<?, ?> map, Class<?> declared) {
		Object type = map.get(TYPE);
		Class<?> cls = type != null ? resolve(type.toString()) : declared;
		if (Modifier.isAbstract(cls.getModifiers())) {
			throw new IllegalArgumentException(TYPE + " missing for a " + cls.getSimpleName() + ": " + map);
		}
		try {
			Object bean = cls.getDeclaredConstructor().newInstance();
			fill(bean, map);
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void fill(Object bean, Map<?, ?> map) {
		Map<String, Prop> props = props(bean.getClass());
		for (Map.Entry<?, ?> e : map.entrySet()) {
			String key = String.valueOf(e.getKey());
			if (TYPE.equals(key)) {
				continue;
			}
			Prop p = props.get(key.toLowerCase());
			if (p == null) {
				Map<String, Object> custom = customProperties(bean);
				if (custom != null) {
					custom.put(key, e.getValue());
				}
				continue;
			}
			try {
				Object v = convert(e.getValue(), p.setter.getGenericParameterTypes()[0]);
				if (v != null || !p.setter.getParameterTypes()[0].isPrimitive()) {
					p.setter.invoke(bean, v);
				}
			} catch (ReflectiveOperationException | RuntimeException ex) {
				throw new IllegalArgumentException(bean.getClass().getSimpleName() + "." + key + ": " + ex, ex);
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(Object v, Type type) {
		if (v == null) {
			return null;
		}
		Class<?> raw = raw(type);
		if (raw == LocaleString.class) {
			if (v instanceof Map) {
				LocaleString s = new LocaleString();
				((Map<?, ?>) v).forEach((k, t) -> s.put(String.valueOf(k), t == null ? null : t.toString()));
				return s;
			}
			return new LocaleString(v.toString());
		}
		if (raw == String.class) {
			return v instanceof Map || v instanceof Collection ? JSON.toJSONString(v) : v.toString();
		}
		if (Collection.class.isAssignableFrom(raw)) {
			Collection<?> in = v instanceof String ? JSON.parseArray((String) v) : (Collection<?>) v;
			Collection out = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
			Type el = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
					: Object.class;
			for (Object o : in) {
				out.add(convert(o, el));
			}
			return out;
		}
		if (Map.class.isAssignableFrom(raw)) {
			return new LinkedHashMap<>(v instanceof String ? JSON.parseObject((String) v) : (Map<?, ?>) v);
		}
		if (raw.isEnum()) {
			return v instanceof Number ? raw.getEnumConstants()[((Number) v).intValue()]
					: Enum.valueOf((Class<Enum>) raw, v.toString());
		}
		if (raw.isInstance(v) && !(v instanceof Map)) {
			return v;
		}
		if (isBean(raw)) {
			return newBean(v instanceof String ? JSON.parseObject((String) v) : (Map<?, ?>) v, raw);
		}
		if (raw == Object.class) {
			return v;
		}
		if (v instanceof String && ((String) v).trim().isEmpty() && raw != String.class) {
			return null;
		}
		return TypeUtils.cast(v, raw, ParserConfig.getGlobalInstance());
	}

	/** The design map of a bean (without its own _Type_), names in the given language or, for null, all. */
	public static Map<String, Object> toMap(Object bean, String localeId) {
		return toMap(bean, localeId, false, true);
	}

	public static Map<String, Object> toMap(Object bean, String localeId, boolean writeDefaults, boolean writeInherit) {
		Map<String, Object> out = new LinkedHashMap<>();
		Object def = writeDefaults ? null : defaults(bean.getClass());
		try {
			for (Prop p : props(bean.getClass()).values()) {
				Object v = p.getter.invoke(bean);
				if (v == null || !writeInherit && "Inherit".equals(p.name)
						|| def != null && Objects.equals(v, p.getter.invoke(def))) {
					continue;
				}
				out.put(p.name, export(v, p.getter.getGenericReturnType(), localeId, writeDefaults, writeInherit));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Map<String, Object> custom = customProperties(bean);
		if (custom != null) {
			custom.forEach(out::putIfAbsent);
		}
		return out;
	}

	private static Object export(Object v, Type declared, String localeId, boolean defs, boolean inherit) {
		if (v instanceof LocaleString) {
			LocaleString s = (LocaleString) v;
			return localeId == null ? new LinkedHashMap<>(s) : s.get(localeId) != null ? s.get(localeId) : s.getLocaleValue();
		}
		if (v instanceof Collection) {
			Type el = declared instanceof ParameterizedType ? ((ParameterizedType) declared).getActualTypeArguments()[0]
					: Object.class;
			List<Object> out = new ArrayList<>();
			for (Object o : (Collection<?>) v) {
				out.add(o == null ? null : export(o, el, localeId, defs, inherit));
			}
			return out;
		}
		if (v instanceof Map) {
			return new LinkedHashMap<>((Map<?, ?>) v);
		}
		if (v instanceof Enum) {
			return ((Enum<?>) v).name();
		}
		if (isBean(v.getClass())) {
			Map<String, Object> out = new LinkedHashMap<>();
			if (v.getClass() != raw(declared)) {
				out.put(TYPE, v.getClass().getSimpleName());
			}
			out.putAll(toMap(v, localeId, defs, inherit));
			return out;
		}
		return v;
	}

	private static Map<String, Prop> props(Class<?> cls) {
		return PROPS.computeIfAbsent(cls, c -> {
			Map<String, Method> getters = new TreeMap<>();
			Map<String, List<Method>> setters = new TreeMap<>();
			for (Method m : c.getMethods()) {
				String n = m.getName();
				if (Modifier.isStatic(m.getModifiers()) || m.isBridge()) {
					continue;
				}
				if (m.getParameterCount() == 0 && n.length() > 3 && n.startsWith("get") && !"getClass".equals(n)) {
					getters.put(n.substring(3), m);
				} else if (m.getParameterCount() == 0 && n.length() > 2 && n.startsWith("is")
						&& m.getReturnType() == boolean.class) {
					getters.put(n.substring(2), m);
				} else if (m.getParameterCount() == 1 && n.length() > 3 && n.startsWith("set")) {
					setters.computeIfAbsent(n.substring(3).toLowerCase(), k -> new ArrayList<>()).add(m);
				}
			}
			Map<String, Prop> props = new LinkedHashMap<>();
			List<Map.Entry<String, Method>> ordered = new ArrayList<>(getters.entrySet());
			ordered.sort((x, y) -> depth(x.getValue().getDeclaringClass()) - depth(y.getValue().getDeclaringClass()));
			for (Map.Entry<String, Method> g : ordered) {
				List<Method> candidates = setters.get(g.getKey().toLowerCase());
				if (candidates == null || isTransient(c, g.getKey())) {
					continue;
				}
				Prop p = new Prop();
				p.name = g.getKey();
				p.getter = g.getValue();
				p.setter = candidates.stream().filter(s -> s.getParameterTypes()[0] == p.getter.getReturnType())
						.findFirst().orElse(candidates.get(0));
				props.put(p.name.toLowerCase(), p);
			}
			return props;
		});
	}

	private static int depth(Class<?> c) {
		int d = 0;
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			d++;
		}
		return d;
	}

	private static boolean isTransient(Class<?> c, String name) {
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			for (java.lang.reflect.Field f : k.getDeclaredFields()) {
				if (f.getName().equalsIgnoreCase(name)) {
					return Modifier.isTransient(f.getModifiers());
				}
			}
		}
		return false;
	}

	private static Object defaults(Class<?> cls) {
		if (Modifier.isAbstract(cls.getModifiers())) {
			return null;
		}
		return DEFAULTS.computeIfAbsent(cls, c -> {
			try {
				return c.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> customProperties(Object bean) {
		if (bean instanceof AbstractElement) {
			return ((AbstractElement) bean).getCustomProperties();
		}
		return bean instanceof AbstractMetadata ? ((AbstractMetadata) bean).getCustomProperties() : null;
	}

	private static boolean isBean(Class<?> c) {
		return c.getName().startsWith("kd.bos.") && !c.isEnum() && !Map.class.isAssignableFrom(c)
				&& !Collection.class.isAssignableFrom(c) && !c.isInterface();
	}

	private static Class<?> raw(Type t) {
		if (t instanceof Class) {
			return (Class<?>) t;
		}
		if (t instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) t).getRawType();
		}
		return Object.class;
	}
}
