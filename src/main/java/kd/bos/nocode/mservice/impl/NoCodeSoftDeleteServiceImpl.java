/*
 * Stores soft-delete state per form in one metadata table. A row whose field key is a single space
 * marks the form as enabled, and every other row records one soft-deleted field with its name.
 * Each method first runs the create-if-missing statement, so the table exists before any read or
 * insert.
 */
package kd.bos.nocode.mservice.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.nocode.mservice.NoCodeSoftDeleteService;

/**
 * 字段软删除：启用标记与已删除字段存于 t_nocode_softdelete（字段标识为空的行是表单的启用标记）
 */
public class NoCodeSoftDeleteServiceImpl implements NoCodeSoftDeleteService {

    /**
     * This runs before every access, and IF NOT EXISTS lets it repeat without effect.
     */
    private static final String TABLE = "CREATE TABLE IF NOT EXISTS t_nocode_softdelete (fformid VARCHAR(100), ffieldkey VARCHAR(100), fname VARCHAR(400))";

    @Override
    public boolean isEnableByForm(String formId) {
        DB.update(DBRoute.meta, TABLE, null);
        // True when at least one enable-marker row exists for the form.
        return DB.query(DBRoute.meta, "select count(1) from t_nocode_softdelete where fformid = ? and ffieldkey = ' '",
                new Object[]{formId}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    @Override
    public Map<String, String> getSoftDeletedInfo(String formId) {
        DB.update(DBRoute.meta, TABLE, null);
        // The LinkedHashMap keeps result order, and a field key listed twice keeps the last name
        // read.
        return DB.query(DBRoute.meta, "select ffieldkey, fname from t_nocode_softdelete where fformid = ? and ffieldkey <> ' '",
                new Object[]{formId}, rs -> {
                    Map<String, String> map = new LinkedHashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                });
    }

    /**
     * 启用表单软删除
     */
    public void enable(String formId) {
        // The single-space field key is the marker that isEnableByForm counts and
        // getSoftDeletedInfo excludes.
        softDelete(formId, " ", null);
    }

    /**
     * 软删除字段（保留数据，字段置为只读）
     */
    public void softDelete(String formId, String fieldKey, String name) {
        DB.update(DBRoute.meta, TABLE, null);
        // A plain insert, so calling it again for the same form and field adds another row.
        DB.update(DBRoute.meta, "insert into t_nocode_softdelete (fformid, ffieldkey, fname) values (?, ?, ?)", new Object[]{formId, fieldKey, name});
    }
}
