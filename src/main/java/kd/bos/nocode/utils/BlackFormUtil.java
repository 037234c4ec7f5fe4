/*
 * Tells whether a non-blank form id names a form unknown to no-code metadata, using
 * NcEntityTypeUtil.isFormExist.
 */
package kd.bos.nocode.utils;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 非无代码（平台标准）表单的识别
 */
public final class BlackFormUtil {

    private BlackFormUtil() {
    }

    /**
     * 引用的表单不是无代码表单（不存在于无代码元数据中）时为 true
     */
    public static boolean isCosmicForm(String formId) {
        return StringUtils.isNotBlank(formId) && !NcEntityTypeUtil.isFormExist(formId);
    }
}
