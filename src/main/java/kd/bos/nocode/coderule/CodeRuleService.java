/*
 * Persists the bill number settings of a form as a row of t_nc_coderule keyed by the form id.
 * saveCodeRule takes the first NoCodeBillNoField among the entity items, creates the table if it
 * is absent, deletes the form's old row and inserts a new one. A form without such a field leaves
 * the table untouched.
 */
package kd.bos.nocode.coderule;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;

/**
 * Stores the code rule of a form (the bill number settings of its bill number field) in
 * t_nc_coderule, one row per form.
 */
public class CodeRuleService {

    public static CodeRuleService create() {
        return new CodeRuleService();
    }

    public void saveCodeRule(FormMetadata formMeta) {
        EntityMetadata entityMeta = formMeta.getEntityMetadata();
        NoCodeBillNoField field = null;
        // The first NoCodeBillNoField in item order wins, and any later one is ignored.
        for (EntityItem<?> item : entityMeta.getItems()) {
            if (item instanceof NoCodeBillNoField) {
                field = (NoCodeBillNoField) item;
                break;
            }
        }
        // With no bill number field the method returns before any SQL runs, so an earlier row for
        // this form stays in place.
        if (field == null) {
            return;
        }
        // This runs on every save so that the table exists before the delete and insert; IF NOT
        // EXISTS makes the repeats a no-op.
        DB.update(DBRoute.meta, "CREATE TABLE IF NOT EXISTS t_nc_coderule (fformid VARCHAR(64) PRIMARY KEY, "
                + "ffieldkey VARCHAR(100), fprefix VARCHAR(100), fymd CHAR(1), fhms CHAR(1), frandomnum INT, "
                + "fpreview VARCHAR(200))", null);
        // Deleting before inserting keeps fformid, the primary key, to one row, so saving the same
        // form twice does not insert a duplicate key.
        DB.update(DBRoute.meta, "DELETE FROM t_nc_coderule WHERE fformid = ?", new Object[]{formMeta.getId()});
        DB.update(DBRoute.meta, "INSERT INTO t_nc_coderule (fformid, ffieldkey, fprefix, fymd, fhms, frandomnum, "
                + "fpreview) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{formMeta.getId(), field.getKey(),
                field.getBillNoPrefix(), flag(field.getBillNoYMD()), flag(field.getBillNoHMS()),
                field.getBillNoRandomNum(), field.getBillNoPreview()});
    }

    /**
     * Maps the nullable Boolean settings to the CHAR(1) columns: TRUE gives "1", while FALSE and
     * null both give "0".
     */
    private static String flag(Boolean value) {
        return Boolean.TRUE.equals(value) ? "1" : "0";
    }
}
