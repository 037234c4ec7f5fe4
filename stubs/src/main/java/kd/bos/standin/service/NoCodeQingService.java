/*
 * Host stand-in: the analysis (qing) service over a form's records: the head fields as columns, a page of rows
 * and filters. A filter string is a JSON list of {"fieldName", "compareType", "value"} joined with "and".
 */
package kd.bos.standin.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.RecordStore;
import kd.bos.standin.orm.Values;

public class NoCodeQingService {

	public QingMeta getQingMeta(String appId, String formId) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(MetadataService.entityNumber(formId));
		if (type == null) {
			return null;
		}
		QingMeta meta = new QingMeta();
		meta.setEntityName(type.getName());
		meta.setEntityDisplayName(type.getDisplayName() == null ? null : type.getDisplayName().getLocaleValue());
		for (IDataEntityProperty p : type.getProperties()) {
			if (!(p instanceof DynamicCollectionProperty)) {
				meta.getColumns().add(new QingMeta.Column(p.getName(), p.getDisplayName() == null ? null
						: p.getDisplayName().getLocaleValue(), p.getPropertyType() == null ? null : p.getPropertyType().getSimpleName()));
			}
		}
		return meta;
	}

	/** Page pageNo (from 1) of pageSize rows, in id order. */
	public QingData getQingData(String appId, String formId, String filters, int pageNo, int pageSize) {
		QingMeta meta = getQingMeta(appId, formId);
		if (meta == null) {
			return null;
		}
		QFilter filter = getQFilter(formId, filters);
		List<DynamicObject> records = RecordStore.select(meta.getEntityName(), filter == null ? null : filter.toArray(), "id");
		QingData data = new QingData();
		for (QingMeta.Column c : meta.getColumns()) {
			data.getDataindex().put(c.getKey(), data.getDataindex().size());
		}
		int from = Math.min(Math.max(pageNo - 1, 0) * pageSize, records.size());
		for (DynamicObject rec : records.subList(from, Math.min(from + pageSize, records.size()))) {
			Object[] row = new Object[meta.getColumns().size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = Values.plain(rec.get(meta.getColumns().get(i).getKey()));
			}
			data.getRows().add(row);
		}
		return data;
	}

	public QFilter getQFilter(String formId, String filterStr) {
		JSONArray conditions = filterStr == null || filterStr.trim().isEmpty() ? new JSONArray() : JSON.parseArray(filterStr);
		MainEntityType type = EntityMetadataCache.getDataEntityType(MetadataService.entityNumber(formId));
		QFilter filter = null;
		for (int i = 0; i < conditions.size(); i++) {
			JSONObject c = conditions.getJSONObject(i);
			String field = c.getString("fieldName");
			if (type == null || type.findProperty(field) == null) {
				throw new KDBizException(ResManager.loadKDString("字段不存在：%s", "NoCodeQingService_0", "bos-nocode-core", field));
			}
			QFilter q = new QFilter(field, c.getString("compareType"), c.get("value"));
			filter = filter == null ? q : filter.and(q);
		}
		return filter;
	}
}
