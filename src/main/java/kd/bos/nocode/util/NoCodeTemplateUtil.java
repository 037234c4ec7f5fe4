package kd.bos.nocode.util;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Form templates: a design content saved as a template is kept in t_nc_formtemplate under the
 * content's id, with the template config it was saved with.
 */
public class NoCodeTemplateUtil {
    private NoCodeTemplateUtil() {
    }

    public static void saveFormTemplate(Map<String, Object> content) {
        String id = (String) content.get("id");
        Map<String, Object> config = (Map<String, Object>) content.get("templateConfig");
        DB.update(DBRoute.meta, "CREATE TABLE IF NOT EXISTS t_nc_formtemplate (fid VARCHAR(64) PRIMARY KEY, "
                + "fsourceid VARCHAR(64), fconfig CLOB, fcontent CLOB)", null);
        DB.update(DBRoute.meta, "DELETE FROM t_nc_formtemplate WHERE fid = ?", new Object[]{id});
        DB.update(DBRoute.meta, "INSERT INTO t_nc_formtemplate (fid, fsourceid, fconfig, fcontent) VALUES (?, ?, ?, ?)",
                new Object[]{id, config == null ? null : config.get("sourceId"),
                        config == null ? null : SerializationUtils.toJsonString(config),
                        SerializationUtils.toJsonString(content)});
    }
}
