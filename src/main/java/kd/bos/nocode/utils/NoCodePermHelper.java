/*
 * Checks the current request user's no-code permissions through NoCodePermissionServiceHelper: the
 * field sets without view, edit or input rights, the function permissions per form, and the
 * platform manage right. It also looks up share ids in t_nocode_share, creating that table before
 * each lookup so the query works on a fresh database.
 */
package kd.bos.nocode.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/**
 * 当前用户的无代码权限
 */
public final class NoCodePermHelper {

    /**
     * 平台管理权限所在的表单标识与权限项
     */
    public static final String PLAT_FORM = "bos_nocode_platform";
    public static final String PLAT_MANAGE = "manage";

    private static final String SHARE_TABLE = "CREATE TABLE IF NOT EXISTS t_nocode_share (fshareid VARCHAR(50), fformid VARCHAR(100))";

    private NoCodePermHelper() {
    }

    /**
     * 字段权限的表单键：表单 id 或编码都换成表单实体 id，存取都用它
     */
    public static String getFieldPermFormId(String formId) {
        // Field permission keys use the entity id, so a form id and a form number both reach the
        // same entry.
        return NcEntityTypeUtil.getRealBillEntityId(formId);
    }

    private static Set<String> getNoPermFieldSet(String formId, FuncPermItemEnum item) {
        long uid = RequestContext.get().getCurrUserId();
        // A missing item gives an empty set. The result is a new HashSet, so callers may change it
        // without altering the map the service returned.
        return new HashSet<>(NoCodePermissionServiceHelper.getNoPermProperties(uid, getFieldPermFormId(formId)).getOrDefault(item.getId(), new HashSet<>()));
    }

    /**
     * 无新增（录入）权限的字段
     */
    public static Set<String> getNoInputFieldPermSet(String formId) {
        return getNoPermFieldSet(formId, FuncPermItemEnum.input);
    }

    /**
     * 无查看权限的字段
     */
    public static Set<String> getNoViewFieldPermSet(String formId) {
        return getNoPermFieldSet(formId, FuncPermItemEnum.view);
    }

    /**
     * 无修改权限的字段
     */
    public static Set<String> getNoEditFieldPermSet(String formId) {
        return getNoPermFieldSet(formId, FuncPermItemEnum.edit);
    }

    public static boolean checkFuncPermInNoCode(FuncPermItemEnum item, String formId) {
        // formId is passed as given, unlike the field lookups, which convert it to the entity id.
        return NoCodePermissionServiceHelper.hasFuncPerm(RequestContext.get().getCurrUserId(), formId, item.getId());
    }

    /**
     * 无平台管理权限时抛出“权限不足”
     */
    public static void verifyPlatManage() {
        // Throws a KDBizException with a localized message, so the calling operation stops.
        if (!NoCodePermissionServiceHelper.hasFuncPerm(RequestContext.get().getCurrUserId(), PLAT_FORM, PLAT_MANAGE)) {
            throw new KDBizException(ResManager.loadKDString("权限不足，需要平台管理权限。", "NoCodePermHelper_0", "bos-nocode-core"));
        }
    }

    /**
     * 分享标识是否存在
     */
    public static boolean isValidShareId(String shareId) {
        DB.update(DBRoute.base, SHARE_TABLE, null);
        // Any matching row makes the id valid; several rows with the same id still give true.
        return DB.query(DBRoute.base, "select count(1) from t_nocode_share where fshareid = ?", new Object[]{shareId},
                rs -> rs.next() && rs.getInt(1) > 0);
    }

    /**
     * 分享标识所属的表单，分享不存在时为 null
     */
    public static String getShareFormId(String shareId) {
        DB.update(DBRoute.base, SHARE_TABLE, null);
        // If several rows share the id, the first row returned wins.
        return DB.query(DBRoute.base, "select fformid from t_nocode_share where fshareid = ?", new Object[]{shareId},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
