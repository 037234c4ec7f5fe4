package kd.bos.nocode.mservice;

import java.util.Map;

/**
 * 字段软删除服务
 */
public interface NoCodeSoftDeleteService {

    /**
     * 表单是否启用软删除
     */
    boolean isEnableByForm(String formId);

    /**
     * 表单已软删除的字段：字段标识 -> 字段名称
     */
    Map<String, String> getSoftDeletedInfo(String formId);
}
