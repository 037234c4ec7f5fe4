/*
 * Keeps two kinds of table metadata for no-code forms: rows in t_nc_reftable that list each
 * reference-table item of a form, and the physical tables and columns of a form's entities.
 * saveRefTableMetas rewrites a form's rows synchronously. asyncUpdateTableMeta reads the saved
 * runtime entity metadata on a pooled thread and passes it to updateTableMeta, which issues CREATE
 * TABLE and ADD COLUMN statements. Both create their own tables when absent, so they also work
 * against an empty database.
 */
package kd.bos.nocode.util;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.threads.ThreadPools;

/**
 * Table metadata of no-code forms: which forms their reference tables show (t_nc_reftable), and the
 * physical tables and columns that their entities and fields name.
 */
public class TableMetaUtils {
    private static final Log log = LogFactory.getLog(TableMetaUtils.class);
    /**
     * Table and column names must match this pattern in full before they are put into DDL text;
     * names that do not match are skipped.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]+");
    /**
     * One pool shared by every asyncUpdateTableMeta call.
     */
    private static final ExecutorService ES = ThreadPools.newCachedExecutorService("NoCode-TableMeta-Thread", 1, 2);

    private TableMetaUtils() {
    }

    /**
     * Replaces the rows of this form in t_nc_reftable by one row per reference table it now has.
     */
    public static void saveRefTableMetas(Map<String, Object> content, FormMetadata formMeta, EntityMetadata oldEntityMeta) {
        DB.update(DBRoute.meta, "CREATE TABLE IF NOT EXISTS t_nc_reftable (fformid VARCHAR(64), ftableid VARCHAR(64), "
                + "ftablekey VARCHAR(100), frefformid VARCHAR(64), fsourceform VARCHAR(10))", null);
        // Delete-then-insert replaces the form's rows, so reference tables removed from the form
        // also disappear here.
        DB.update(DBRoute.meta, "DELETE FROM t_nc_reftable WHERE fformid = ?", new Object[]{formMeta.getId()});
        for (EntityItem<?> item : formMeta.getEntityMetadata().getItems()) {
            // Only reference-table items get a row; a form without any ends up with no rows.
            if (item instanceof NoCodeRefBillTable) {
                NoCodeRefBillTable table = (NoCodeRefBillTable) item;
                DB.update(DBRoute.meta, "INSERT INTO t_nc_reftable (fformid, ftableid, ftablekey, frefformid, fsourceform) "
                        + "VALUES (?, ?, ?, ?, ?)", new Object[]{formMeta.getId(), table.getId(), table.getKey(),
                        table.getBillEntityIdEx(), table.getSourceForm()});
            }
        }
    }

    /**
     * In the background, creates the missing tables and columns of the form's saved entity.
     */
    public static void asyncUpdateTableMeta(String formId) {
        ES.execute(() -> {
            try {
                // The runtime entity metadata of formId is read when the task runs, not when it is
                // queued. Any exception, from the read or from the DDL, is only logged as a
                // warning and never reaches the caller.
                updateTableMeta((EntityMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity));
            } catch (Exception e) {
                log.warn(e);
            }
        });
    }

    static void updateTableMeta(EntityMetadata entityMeta) {
        for (Entity<?, ?> entity : entityMeta.getEntitys()) {
            String table = entity.getTableName();
            // Reference tables are skipped, as are entities with no table name or with a name
            // outside the pattern.
            if (entity instanceof NoCodeRefBillTable || table == null || !NAME.matcher(table).matches()) {
                continue;
            }
            List<String> sqls = new ArrayList<>();
            // Each table starts with only an fid VARCHAR(64) key. The field columns come from the
            // ALTER statements, so a rerun adds only what is missing.
            sqls.add("CREATE TABLE IF NOT EXISTS " + table + " (fid VARCHAR(64) PRIMARY KEY)");
            for (EntityItem<?> item : entity.getItems()) {
                // Only Field items have a column; every other item gives null and is skipped.
                String column = item instanceof Field ? ((Field<?>) item).getFieldName() : null;
                if (column != null && NAME.matcher(column).matches()) {
                    sqls.add("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + sqlType((Field<?>) item));
                }
            }
            // Statements run one at a time on the route of the metadata's DB route key. A failing
            // statement ends the loop, so the remaining statements of this entity and of later
            // entities are not run.
            sqls.forEach(sql -> DB.update(DBRoute.of(entityMeta.getDBRouteKey()), sql, null));
        }
    }

    private static String sqlType(Field<?> field) {
        // Maps the field's java.sql.Types code to a column type; any code not listed becomes
        // VARCHAR.
        switch (field.getFieldDBType()) {
            case Types.DECIMAL:
                DecimalField decimal = (DecimalField) field;
                // Example: precision 18 and scale 2 give DECIMAL(18,2).
                return "DECIMAL(" + decimal.getPrecision() + "," + decimal.getScale() + ")";
            case Types.INTEGER:
                return "INT";
            case Types.BIGINT:
                return "BIGINT";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            default:
                // A length of 0 or less falls back to 255. For example, a length of 100 gives
                // VARCHAR(100), and 0 gives VARCHAR(255).
                return "VARCHAR(" + (field.getFieldLen() > 0 ? field.getFieldLen() : 255) + ")";
        }
    }
}
