/*
 * Returns the open API secret of app id nocode from t_nocode_openapi_sc, generating and inserting
 * a new one when no row exists.
 */
package kd.bos.nocode.utils;

import java.security.SecureRandom;
import java.util.Base64;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 无代码开放接口（第三方应用nocode）的密钥：首次使用时生成并保存，之后读取已保存的密钥。
 */
public class OpenApiAuthUtil {
    private static final String APP_ID = "nocode";

    /**
     * The method is synchronized, so within this JVM two first calls cannot both generate and
     * insert a secret.
     */
    public static synchronized String getOrCreateSC() {
        DB.update(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_nocode_openapi_sc (fappid VARCHAR(36) PRIMARY KEY, fsecret VARCHAR(64))", null);
        String sc = DB.query(DBRoute.base, "select fsecret from t_nocode_openapi_sc where fappid = ?", new Object[]{APP_ID},
                rs -> rs.next() ? rs.getString(1) : null);
        if (sc == null) {
            byte[] bytes = new byte[32];
            // 32 random bytes encode to 43 URL-safe Base64 characters without padding, which fits
            // the 64-character column.
            new SecureRandom().nextBytes(bytes);
            sc = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            DB.update(DBRoute.base, "insert into t_nocode_openapi_sc (fappid, fsecret) values (?, ?)", new Object[]{APP_ID, sc});
        }
        return sc;
    }
}
