/*
 * Function permission items; each id is the key used in the permission service lookups.
 */
package kd.bos.nocode.utils;

/**
 * 无代码表单功能权限项
 */
public enum FuncPermItemEnum {
    view("view"),
    edit("edit"),
    input("input");

    private final String id;

    FuncPermItemEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
