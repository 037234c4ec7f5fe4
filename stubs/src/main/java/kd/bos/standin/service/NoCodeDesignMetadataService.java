/*
 * Host stand-in: the designer's metadata service. The domain model of a model type lists the element types
 * (with their base types) that the target form, or else every saved form of that model type, is made of.
 */
package kd.bos.standin.service;

import static kd.bos.standin.service.MetadataService.map;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.RecordStore;

public class NoCodeDesignMetadataService {

	public String getNoCodeDomainModel(String modelType, String targetFormId) {
		List<FormMetadata> forms = new ArrayList<>();
		if (targetFormId != null && !targetFormId.isEmpty()) {
			AbstractMetadata form = MetadataService.meta(targetFormId, MetaCategory.Form);
			if (form != null) {
				forms.add((FormMetadata) form);
			}
		} else {
			for (DynamicObject rec : RecordStore.select("bos_formmeta", new QFilter("modeltype", "=", modelType).toArray(), null)) {
				forms.add((FormMetadata) MetadataDao.readMeta(String.valueOf(rec.getPkValue()), MetaCategory.Form));
			}
		}
		Map<String, String> types = new TreeMap<>();
		for (FormMetadata form : forms) {
			List<AbstractElement> items = new ArrayList<>(form.getItems());
			if (form.getEntityMetadata() != null) {
				items.addAll(form.getEntityMetadata().getItems());
			}
			items.forEach(i -> types.put(i.getClass().getSimpleName(), i.getClass().getSuperclass().getSimpleName()));
		}
		List<Map<String, Object>> elements = new ArrayList<>();
		types.forEach((type, base) -> elements.add(map("type", type, "base", base)));
		return JSON.toJSONString(map("modelType", modelType, "targetFormId", targetFormId, "elements", elements));
	}
}
