/*
 * Host stand-in: the no-code debug service. It reads forms, entities and their tables from the stand-in
 * metadata store, lists the jars on the class path, and exports, imports, re-stores (fixupData) and deletes
 * the forms of an app. An export is a JSON document {"appId", "app", "units", "forms"} (a form: its design map
 * in every language) written under the file root, zipped for exportMetaByApp; its link downloads it through
 * the no-code attachment route. An app is named by its id or number.
 */
package kd.bos.standin.service;

import static kd.bos.standin.service.MetadataService.map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Jdbc;
import kd.bos.standin.MetaMapper;
import kd.bos.standin.orm.RecordStore;
import kd.bos.url.UrlService;

public class NoCodeDebugService {
	private static final String APP = "bos_devportal_bizapp";
	private static final String UNIT = "bos_devportal_unitrelform";
	private static final String LOCK = "nc_wflockstatus";

	private static String notFound(String id) {
		return JSON.toJSONString(map("success", false, "message",
				ResManager.loadKDString("元数据不存在：%s", "NoCodeDebugService_0", "bos-nocode-core", id)));
	}

	public String getFormMetadata(String formId) {
		AbstractMetadata form = MetadataService.meta(formId, MetaCategory.Form);
		return form == null ? notFound(formId) : JSON.toJSONString(form.buildDesignMeta(MetadataService.lang()));
	}

	public String getEntityMetadata(String entityId) {
		AbstractMetadata entity = MetadataService.meta(entityId, MetaCategory.Entity);
		return entity == null ? notFound(entityId) : JSON.toJSONString(entity.buildDesignMeta(MetadataService.lang()));
	}

	/** The tables of the form's entity: main table and entry tables, with each field's column. */
	public String getTableInfo(String formId) {
		FormMetadata form = (FormMetadata) MetadataService.meta(formId, MetaCategory.Form);
		EntityMetadata entity = form != null ? form.getEntityMetadata()
				: (EntityMetadata) MetadataService.meta(formId, MetaCategory.Entity);
		if (entity == null) {
			return notFound(formId);
		}
		List<Map<String, Object>> tables = new ArrayList<>();
		for (Entity<?, ?> e : entity.getEntitys()) {
			List<Map<String, Object>> columns = new ArrayList<>();
			for (EntityItem<?> item : e.getItems()) {
				if (item instanceof Field) {
					Field<?> f = (Field<?>) item;
					columns.add(map("key", f.getKey(), "fieldName", f.getFieldName(), "dbType",
							JDBCType.valueOf(f.getFieldDBType()).getName(), "length", f.getFieldLen()));
				}
			}
			tables.add(map("key", e.getKey(), "type", e.getClass().getSimpleName(), "tableName", e.getTableName(),
					"columns", columns));
		}
		return JSON.toJSONString(tables);
	}

	/** The jars on the class path whose file name contains jarname (all when blank), found by their manifests. */
	public String getJarInfo(String jarname) throws IOException {
		List<Map<String, Object>> jars = new ArrayList<>();
		for (Enumeration<URL> e = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF"); e.hasMoreElements(); ) {
			URL url = e.nextElement();
			String path = url.getPath();
			if (!"jar".equals(url.getProtocol()) || !path.startsWith("file:")) {
				continue;
			}
			File f = new File(URLDecoder.decode(path.substring(5, path.indexOf("!/")), "UTF-8"));
			if (jarname == null || f.getName().contains(jarname)) {
				URLConnection c = url.openConnection();
				c.setUseCaches(false);
				try (InputStream in = c.getInputStream()) {
					jars.add(map("name", f.getName(), "size", f.length(), "lastModified", new Date(f.lastModified()),
							"version", new Manifest(in).getMainAttributes().getValue("Implementation-Version")));
				}
			}
		}
		return JSON.toJSONString(jars);
	}

	/** Stores every metadata of the app again, which rebuilds its derived rows and records. */
	public String fixupData(String tag) {
		String appId = appId(tag);
		List<String> fixed = new ArrayList<>();
		for (String[] row : designRows(appId)) {
			AbstractMetadata meta = MetadataDao.readMeta(row[0], MetaCategory.valueOf(row[1]));
			new MetadataWriter(meta.getModelType()).save(false, meta);
			fixed.add(meta.getKey());
		}
		return JSON.toJSONString(map("appId", appId, "fixed", fixed));
	}

	public String exportJsonMetaByApp(String appId) {
		String json = exportJson(appId);
		return json == null ? null : store(appId, ".json", json.getBytes(StandardCharsets.UTF_8));
	}

	public String exportMetaByApp(String appId) throws IOException {
		String json = exportJson(appId);
		if (json == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(appId(appId) + ".json"));
			zip.write(json.getBytes(StandardCharsets.UTF_8));
		}
		return store(appId, ".zip", bytes.toByteArray());
	}

	/** Reads an export (JSON or zipped) and stores its app, units and forms; answers the form numbers. */
	public String importMetaByApp(RestApiFile file) throws IOException {
		byte[] data = file.getFileData();
		if (data.length > 1 && data[0] == 'P' && data[1] == 'K') {
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
				zip.getNextEntry();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = zip.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
				data = out.toByteArray();
			}
		}
		JSONObject export = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
		if (export.getJSONObject("app") != null) {
			RecordStore.save(RecordStore.fromMap(RecordStore.typeOf(APP), export.getJSONObject("app")));
		}
		for (Object unit : export.getJSONArray("units")) {
			RecordStore.save(RecordStore.fromMap(RecordStore.typeOf(UNIT), (JSONObject) unit));
		}
		List<String> forms = new ArrayList<>();
		for (Object item : export.getJSONArray("forms")) {
			JSONObject design = (JSONObject) item;
			FormMetadata form = MetaMapper.toMetadata(design.getJSONObject("formmeta"), FormMetadata.class);
			AbstractMetadata[] metas = design.getJSONObject("entitymeta") == null ? new AbstractMetadata[]{form}
					: new AbstractMetadata[]{MetaMapper.toMetadata(design.getJSONObject("entitymeta"), EntityMetadata.class), form};
			new MetadataWriter(form.getModelType()).save(false, metas);
			forms.add(form.getKey());
		}
		return JSON.toJSONString(map("success", true, "appId", export.getString("appId"), "forms", forms));
	}

	/** Deletes the app's metadata (with derived rows and records), its unit links and the app itself. */
	public String deleteApp(String tag) {
		String appId = appId(tag);
		List<String> deleted = new ArrayList<>();
		for (String[] row : designRows(appId)) {
			Jdbc.update("delete from t_meta_design where fid = ? and fcategory = ?", row[0], row[1]);
			Jdbc.update("delete from t_meta_mainentityinfo where fid = ?", row[0]);
			RecordStore.delete(MetaCategory.Form.name().equals(row[1]) ? "bos_formmeta" : "bos_entitymeta", row[0]);
			deleted.add(row[1] + ":" + row[0]);
		}
		for (DynamicObject unit : RecordStore.select(UNIT, new QFilter("bizapp", "=", appId).toArray(), null)) {
			RecordStore.delete(UNIT, unit.getPkValue());
		}
		boolean app = RecordStore.delete(APP, appId) > 0;
		return JSON.toJSONString(map("success", app || !deleted.isEmpty(), "appId", appId, "deleted", deleted));
	}

	/** Clears the workflow lock of the record (all records when pkId is blank) when the form has no process. */
	public String clearInvalidWfInfo(String entityNumber, String pkId) {
		List<String> cleared = new ArrayList<>();
		if (new NoCodeWfDesignerService().getProcessesByEntityNumber(entityNumber).isEmpty()) {
			QFilter[] filter = pkId == null || pkId.isEmpty() ? null : new QFilter("id", "=", pkId).toArray();
			for (DynamicObject rec : RecordStore.select(entityNumber, filter, null)) {
				Object lock = rec.get(LOCK);
				if (lock != null && !"".equals(lock)) {
					rec.set(LOCK, "");
					RecordStore.save(rec);
					cleared.add(String.valueOf(rec.getPkValue()));
				}
			}
		}
		return JSON.toJSONString(map("entityNumber", entityNumber, "cleared", cleared));
	}

	/** The app's id: the app record with that id or number, else the given text. */
	static String appId(String tag) {
		if (RecordStore.load(APP, tag) != null) {
			return tag;
		}
		List<DynamicObject> apps = RecordStore.select(APP, new QFilter("number", "=", tag).toArray(), null);
		return apps.isEmpty() ? tag : String.valueOf(apps.get(0).getPkValue());
	}

	/** The (id, category) of every stored metadata of the app. */
	private static List<String[]> designRows(String appId) {
		MetadataDao.getNumberById(appId); // makes sure the store's tables exist
		return Jdbc.query("select fid, fcategory from t_meta_design where fbizappid = ? order by fnumber", rs -> {
			List<String[]> rows = new ArrayList<>();
			try {
				while (rs.next()) {
					rows.add(new String[]{rs.getString(1), rs.getString(2)});
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			return rows;
		}, appId);
	}

	/** The app's export document, or null when the app has neither a record nor forms. */
	private static String exportJson(String tag) {
		String appId = appId(tag);
		DynamicObject app = RecordStore.load(APP, appId);
		List<Object> forms = new ArrayList<>();
		for (String[] row : designRows(appId)) {
			if (MetaCategory.Form.name().equals(row[1])) {
				forms.add(MetadataDao.loadDesignerMetadata(row[0], null));
			}
		}
		if (app == null && forms.isEmpty()) {
			return null;
		}
		List<Object> units = new ArrayList<>();
		for (DynamicObject unit : RecordStore.select(UNIT, new QFilter("bizapp", "=", appId).toArray(), null)) {
			units.add(unit.getValues());
		}
		return JSON.toJSONString(map("appId", appId, "app", app == null ? null : app.getValues(), "units", units,
				"forms", forms));
	}

	/** Writes the export under the file root and answers its download link. */
	private static String store(String tag, String suffix, byte[] data) {
		String appId = appId(tag);
		String path = "nocode/export/" + appId + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + suffix;
		Path file = FileServiceFactory.resolve(path);
		try {
			Files.createDirectories(file.getParent());
			Files.write(file, data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return UrlService.getDomainContextUrl() + "/nocode/v2/" + appId + "/attachment/downloadImage/" + path;
	}
}
