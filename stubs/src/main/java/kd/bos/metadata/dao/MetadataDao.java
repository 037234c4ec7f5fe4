/*
 * Host stand-in: the metadata store. Design maps (all languages, as JSON) are kept by id and category in
 * table t_meta_design with their number, name, model type, enabled flag, entity, master and app ids; a saved
 * entity also has its t_meta_mainentityinfo row (fid, fnumber, ftablename). Each save also writes the
 * bos_formmeta / bos_entitymeta record of the metadata (id, number, name, modeltype, enabled, bizappid), and a
 * read takes the enabled flag from that record, so the two stay in step. There is no runtime metadata apart
 * from the design metadata, no inheritance and no cache. An empty store is seeded from the resource
 * meta-seed.json (design maps of the host's template forms).
 */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.standin.Jdbc;
import kd.bos.standin.MetaMapper;
import kd.bos.standin.Settings;
import kd.bos.standin.orm.EntitySchemas;
import kd.bos.standin.orm.RecordStore;

public final class MetadataDao {
	private static final String FORM_RECORD = "bos_formmeta";
	private static final String ENTITY_RECORD = "bos_entitymeta";
	private static final String COLS = "fid, fcategory, fnumber, fname, fmodeltype, fentityid, fmasterid, fbizappid, fenabled, fdata, fversion";
	private static final Set<String> SEEDED = ConcurrentHashMap.newKeySet();

	private MetadataDao() {
	}

	static void ensureTables() {
		Jdbc.ddl("create table if not exists t_meta_design (fid varchar(64) not null, fcategory varchar(16) not null,"
				+ " fnumber varchar(200), fname varchar(400), fmodeltype varchar(64), fentityid varchar(64),"
				+ " fmasterid varchar(64), fbizappid varchar(64), fenabled boolean, fdata clob, primary key (fid, fcategory))");
		Jdbc.ddl("alter table t_meta_design add column if not exists fversion bigint");
		Jdbc.ddl("create table if not exists t_meta_mainentityinfo (fid varchar(64) primary key, fnumber varchar(200),"
				+ " ftablename varchar(200))");
		if (SEEDED.add(Settings.dbUrl()) && "0".equals(column("count(*)", "1 = 1"))) {
			for (Object content : JSON.parseArray(EntitySchemas.text("meta-seed.json"))) {
				FormMetadata form = (FormMetadata) new FormMetadataConverter().convertTo((JSONObject) content);
				store(form.getEntityMetadata());
				store(form);
			}
		}
	}

	/** Stores the metadata's design map and header columns, replacing an earlier version. */
	static AbstractDesignMeta store(AbstractMetadata meta) {
		ensureTables();
		AbstractDesignMeta d = toDesignMeta(meta);
		Jdbc.update("delete from t_meta_design where fid = ? and fcategory = ?", d.getId(), d.getCategory());
		Jdbc.update("insert into t_meta_design (" + COLS + ") values (?,?,?,?,?,?,?,?,?,?,?)", d.getId(), d.getCategory(),
				d.getKey(), d.getName() == null ? null : d.getName().getLocaleValue(), d.getModelType(), d.getEntityId(),
				d.getMasterId(), d.getBizappId(), d.isEnabled(), d.getData(), ID.genLongId());
		if (meta instanceof EntityMetadata) {
			MainEntity root = ((EntityMetadata) meta).getRootEntity();
			Jdbc.update("delete from t_meta_mainentityinfo where fid = ?", meta.getId());
			Jdbc.update("insert into t_meta_mainentityinfo (fid, fnumber, ftablename) values (?,?,?)", meta.getId(),
					meta.getKey(), root == null ? null : root.getTableName());
		}
		String entity = meta instanceof FormMetadata ? FORM_RECORD : ENTITY_RECORD;
		DynamicObject rec = RecordStore.load(entity, meta.getId());
		if (rec == null) {
			rec = new DynamicObject(RecordStore.typeOf(entity));
			rec.set("id", meta.getId());
		}
		rec.set("number", meta.getKey());
		rec.set("name", meta.getName());
		rec.set("modeltype", meta.getModelType());
		rec.set("enabled", meta.isEnabled());
		rec.set("bizappid", meta.getBizappId());
		RecordStore.save(rec);
		return d;
	}

	static AbstractDesignMeta toDesignMeta(AbstractMetadata meta) {
		AbstractDesignMeta d = new AbstractDesignMeta();
		d.setId(meta.getId());
		d.setCategory((meta instanceof FormMetadata ? MetaCategory.Form : MetaCategory.Entity).name());
		d.setKey(meta.getKey());
		d.setName(meta.getName());
		d.setModelType(meta.getModelType());
		d.setEntityId(meta instanceof FormMetadata ? ((FormMetadata) meta).getEntityId() : meta.getId());
		d.setMasterId(meta.getMasterId() == null || meta.getMasterId().isEmpty() ? meta.getId() : meta.getMasterId());
		d.setBizappId(meta.getBizappId());
		d.setEnabled(meta.isEnabled());
		d.setData(JSON.toJSONString(MetaMapper.toMap(meta, null)));
		return d;
	}

	/** Changes whenever design metadata is stored or deleted, by this process or another sharing the store. */
	public static String stamp() {
		ensureTables();
		return Settings.dbUrl() + "|" + Jdbc.query("select count(*), max(fversion) from t_meta_design", rs -> {
			try {
				return rs.next() ? rs.getLong(1) + "|" + rs.getLong(2) : "";
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static String column(String column, String where, Object... params) {
		ensureTables();
		return Jdbc.query("select " + column + " from t_meta_design where " + where, rs -> {
			try {
				return rs.next() ? rs.getString(1) : null;
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}, params);
	}

	@SuppressWarnings("unchecked")
	private static AbstractMetadata load(String id, MetaCategory category) {
		String data = column("fdata", "fid = ? and fcategory = ?", id, category.name());
		if (data == null) {
			return null;
		}
		Map<String, Object> map = JSON.parseObject(data, Map.class);
		AbstractMetadata meta = category == MetaCategory.Form ? MetaMapper.toMetadata(map, FormMetadata.class)
				: MetaMapper.toMetadata(map, EntityMetadata.class);
		DynamicObject rec = RecordStore.load(category == MetaCategory.Form ? FORM_RECORD : ENTITY_RECORD, id);
		if (rec != null && rec.get("enabled") != null) {
			meta.setEnabled(rec.getBoolean("enabled"));
		}
		if (category == MetaCategory.Entity) {
			return meta;
		}
		FormMetadata form = (FormMetadata) meta;
		String entityId = form.getEntityId();
		if (entityId != null) {
			form.bindEntityMetadata((EntityMetadata) load(entityId, MetaCategory.Entity));
			form.setEntityId(entityId);
		}
		return form;
	}

	/** The design metadata; a form comes bound to its entity metadata. */
	public static AbstractMetadata readMeta(String id, MetaCategory category) {
		AbstractMetadata meta = load(id, category);
		if (meta == null) {
			throw new KDBizException(ResManager.loadKDString("元数据不存在：%s", "MetadataDao_0", "bos-metadata", id));
		}
		return meta;
	}

	public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
		return readMeta(id, category);
	}

	/** The layout that owns the entity (same id), or null. */
	public static AbstractMetadata readDefaultLayout(String entityId, boolean isRuntime) {
		return entityId == null ? null : load(entityId, MetaCategory.Form);
	}

	/** The metadata stored under a number, or null. */
	public static AbstractMetadata readMetaByNumber(String number, MetaCategory category) {
		String id = column("fid", "fnumber = ? and fcategory = ?", number, category.name());
		return id == null ? null : load(id, category);
	}

	public static boolean checkNumber(String number) {
		return column("fid", "fnumber = ?", number) != null;
	}

	public static boolean checkName(String name) {
		return column("fid", "fname = ?", name) != null;
	}

	public static String getMasterId(String id) {
		return column("fmasterid", "fid = ? and fcategory = ?", id, MetaCategory.Form.name());
	}

	public static String getNumberById(String id) {
		return column("fnumber", "fid = ? and fcategory = ?", id, MetaCategory.Form.name());
	}

	public static String getEntityNumberById(String id) {
		return column("fnumber", "fid = ? and fcategory = ?", id, MetaCategory.Entity.name());
	}

	public static Map<String, Object> loadDesignerMetadata(String id) {
		return loadDesignerMetadata(id, RequestContext.get().getLang().toString());
	}

	/** The form's design map {"id", "formmeta", "entitymeta"} with names in the given language, or null. */
	public static Map<String, Object> loadDesignerMetadata(String id, String localeId) {
		AbstractMetadata meta = load(id, MetaCategory.Form);
		return meta == null ? null : meta.buildDesignMeta(localeId);
	}

	/** The stand-in keeps no extension cache: nothing to clear. */
	public static void clearExtendCache(List<String> ids) {
	}

	/** The stand-in keeps no runtime metadata apart from the design metadata: nothing to rebuild. */
	public static void clearSubRuntimeMeta(List<String> ids) {
	}
}
