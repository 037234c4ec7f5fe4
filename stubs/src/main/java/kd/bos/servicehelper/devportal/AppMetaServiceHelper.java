/*
 * Host stand-in: the app metadata store. Each app's metadata is one JSON document in the H2 table
 * t_standin_appmeta, keyed by the app id. An empty store is seeded from the resource appmeta-seed.json
 * (a list of app metadata: the seeded app 展厅演示应用 with its function packet).
 */
package kd.bos.servicehelper.devportal;

import java.sql.SQLException;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.standin.Jdbc;
import kd.bos.standin.orm.EntitySchemas;

public class AppMetaServiceHelper {

    private static final java.util.Set<String> SEEDED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static void table() {
        Jdbc.ddl("CREATE TABLE IF NOT EXISTS t_standin_appmeta (fid VARCHAR(64) PRIMARY KEY, fdata CLOB)");
        if (SEEDED.add(kd.bos.standin.Settings.dbUrl())
                && Jdbc.query("SELECT COUNT(*) FROM t_standin_appmeta", rs -> count(rs)) == 0) {
            for (AppMetadata app : JSON.parseArray(EntitySchemas.text("appmeta-seed.json"), AppMetadata.class)) {
                save(app);
            }
        }
    }

    private static int count(java.sql.ResultSet rs) {
        try {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored metadata of the app, or null when none is stored. */
    public static AppMetadata loadAppMetadataById(String appId, boolean fromCache) {
        table();
        String json = Jdbc.query("SELECT fdata FROM t_standin_appmeta WHERE fid = ?", rs -> {
            try {
                return rs.next() ? rs.getString(1) : null;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }, appId);
        return json == null ? null : JSON.parseObject(json, AppMetadata.class);
    }

    public static void save(AppMetadata appMetadata) {
        table();
        String json = JSON.toJSONString(appMetadata);
        if (Jdbc.update("UPDATE t_standin_appmeta SET fdata = ? WHERE fid = ?", json, appMetadata.getId()) == 0) {
            Jdbc.update("INSERT INTO t_standin_appmeta (fid, fdata) VALUES (?, ?)", appMetadata.getId(), json);
        }
    }
}
