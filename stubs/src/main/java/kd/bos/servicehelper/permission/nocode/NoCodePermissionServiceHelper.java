/*
 * Host stand-in: the no-code permission service. Field permissions are kept per user and form: for each
 * permission item (view, edit, input) the fields the user may not use. Function permissions are granted
 * unless denied for the user and form. Roles of an app and their permissions are kept as JSON.
 */
package kd.bos.servicehelper.permission.nocode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.standin.Jdbc;

public final class NoCodePermissionServiceHelper {
    private NoCodePermissionServiceHelper() {
    }

    private static void init() {
        Jdbc.ddl("CREATE TABLE IF NOT EXISTS t_standin_fieldperm (fuserid BIGINT, fformid VARCHAR(100), fpermitem VARCHAR(50), fprops VARCHAR(4000))");
        Jdbc.ddl("CREATE TABLE IF NOT EXISTS t_standin_funcdeny (fuserid BIGINT, fformid VARCHAR(100), fpermitem VARCHAR(50))");
        Jdbc.ddl("CREATE TABLE IF NOT EXISTS t_standin_role (froleid VARCHAR(50), fappid VARCHAR(50), fdata CLOB, fperm CLOB)");
    }

    /** Permission item id to the fields without that permission. */
    public static Map<String, Set<String>> getNoPermProperties(long userId, String formId) {
        init();
        return Jdbc.query("select fpermitem, fprops from t_standin_fieldperm where fuserid = ? and fformid = ?", rs -> {
            Map<String, Set<String>> map = new HashMap<>();
            try {
                while (rs.next()) {
                    Set<String> set = map.computeIfAbsent(rs.getString(1), k -> new LinkedHashSet<>());
                    String props = rs.getString(2);
                    if (props != null && !props.isEmpty()) {
                        set.addAll(Arrays.asList(props.split(",")));
                    }
                }
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
            return map;
        }, userId, formId);
    }

    public static void setNoPermProperties(long userId, String formId, String permItemId, Set<String> fields) {
        init();
        Jdbc.update("delete from t_standin_fieldperm where fuserid = ? and fformid = ? and fpermitem = ?", userId, formId, permItemId);
        Jdbc.update("insert into t_standin_fieldperm (fuserid, fformid, fpermitem, fprops) values (?, ?, ?, ?)", userId, formId, permItemId, String.join(",", fields));
    }

    public static boolean hasFuncPerm(long userId, String formId, String permItemId) {
        init();
        return Jdbc.query("select count(1) from t_standin_funcdeny where fuserid = ? and fformid = ? and fpermitem = ?", rs -> {
            try {
                return rs.next() && rs.getInt(1) == 0;
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }, userId, formId, permItemId);
    }

    public static void denyFuncPerm(long userId, String formId, String permItemId) {
        init();
        Jdbc.update("insert into t_standin_funcdeny (fuserid, fformid, fpermitem) values (?, ?, ?)", userId, formId, permItemId);
    }

    public static List<Role> getRoleByAppId(String appId) {
        init();
        return Jdbc.query("select fdata from t_standin_role where fappid = ?", rs -> {
            List<Role> roles = new ArrayList<>();
            try {
                while (rs.next()) {
                    roles.add(JSON.parseObject(rs.getString(1), Role.class));
                }
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
            return roles;
        }, appId);
    }

    public static RolePerm getRolePerm(String roleId) {
        init();
        return Jdbc.query("select fperm from t_standin_role where froleid = ?", rs -> {
            try {
                return rs.next() && rs.getString(1) != null ? JSON.parseObject(rs.getString(1), RolePerm.class) : new RolePerm();
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }, roleId);
    }

    public static void saveRole(String appId, Role role) {
        init();
        Jdbc.update("delete from t_standin_role where froleid = ?", String.valueOf(role.getId()));
        Jdbc.update("insert into t_standin_role (froleid, fappid, fdata) values (?, ?, ?)", String.valueOf(role.getId()), appId, JSON.toJSONString(role));
    }

    public static void saveRolePerm(RolePerm perm) {
        init();
        Jdbc.update("update t_standin_role set fperm = ? where froleid = ?", JSON.toJSONString(perm), String.valueOf(perm.getRoleId()));
    }
}
