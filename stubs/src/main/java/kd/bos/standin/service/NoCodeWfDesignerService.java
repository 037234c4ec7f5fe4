/*
 * Host stand-in: the workflow designer service. Processes are records of the host entity wf_model (number,
 * name, entitynumber); the domain model lists the saved forms with the ids of their processes.
 */
package kd.bos.standin.service;

import static kd.bos.standin.service.MetadataService.map;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.RecordStore;

public class NoCodeWfDesignerService {

	public List<Map<String, Object>> getProcessesByEntityNumber(String entityNumber) {
		List<Map<String, Object>> processes = new ArrayList<>();
		for (DynamicObject p : RecordStore.select("wf_model", new QFilter("entitynumber", "=", entityNumber).toArray(), "number")) {
			processes.add(map("id", String.valueOf(p.getPkValue()), "number", p.getString("number"), "name",
					p.getLocaleString("name") == null ? null : p.getLocaleString("name").getLocaleValue()));
		}
		return processes;
	}

	public String getWfDomainModel() {
		List<Map<String, Object>> forms = new ArrayList<>();
		for (DynamicObject form : RecordStore.select("bos_formmeta", null, "number")) {
			List<Object> ids = new ArrayList<>();
			getProcessesByEntityNumber(form.getString("number")).forEach(p -> ids.add(p.get("id")));
			forms.add(map("number", form.getString("number"), "name", form.getLocaleString("name") == null ? null
					: form.getLocaleString("name").getLocaleValue(), "processes", ids));
		}
		return JSON.toJSONString(map("forms", forms));
	}
}
