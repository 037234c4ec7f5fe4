/*
 * Holds fixed sample default values for three form types, keyed first by form caption and then by
 * field caption, and answers lookups by both captions. The constructor fills the three per-form
 * maps once and links them into formMap. Every date field gets the same date string, captured at
 * construction in yyyy-MM-dd form, so a long-lived instance keeps returning its construction day.
 * All values are strings, including amounts and rates, and a lookup gives null when the form or
 * the field caption is unknown.
 */
package kd.bos.nocode.gpt;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.nocode.utils.DateTimeUtils;

public class FormDefaultValueFactory {
    /**
     * Outer map from form caption to one of the three field maps below; it holds the same map
     * objects that init fills, not copies.
     */
    private Map<String, Map<String, String>> formMap = new HashMap<>();
    private Map<String, String> clbxdMap = new HashMap<>();
    private Map<String, String> fybxdMap = new HashMap<>();
    private Map<String, String> cgsqdMap = new HashMap<>();

    public FormDefaultValueFactory() {
        init();
    }

    private void init() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Read once per instance; the three date captions share this one string, four-digit year,
        // two-digit month and day joined by hyphens.
        String currentDate = sdf.format(DateTimeUtils.getNow());

        // 差旅报销单，字段 默认值字典
        clbxdMap.put("报销部门", "财务部");
        clbxdMap.put("填报日期", currentDate);
        clbxdMap.put("姓名", "金小蝶");
        clbxdMap.put("职别", "会计");
        clbxdMap.put("出差事由", "参加年度财务会议");
        clbxdMap.put("起讫地点", "北京-上海");

        clbxdMap.put("机票费", "2000");
        clbxdMap.put("车船费", "100");
        clbxdMap.put("交通费", "100");
        clbxdMap.put("住宿费", "1000");
        clbxdMap.put("出差补助", "200");
        clbxdMap.put("住宿节约补助", "100");
        clbxdMap.put("其他", "0");
        clbxdMap.put("预支", "4000");

        clbxdMap.put("领导批示", "同意报销");
        clbxdMap.put("财务主管", "金小晨");
        clbxdMap.put("会计", "金小彤");
        clbxdMap.put("出纳", "金小琪");
        clbxdMap.put("领款人", "金小蝶");

        // 费用报销单，字段 默认值字典
        fybxdMap.put("报销部门", "市场部");
        fybxdMap.put("填写日期", currentDate);
        fybxdMap.put("用途", "交通费");
        fybxdMap.put("金额", "1000");
        fybxdMap.put("原借款", "2000");

        fybxdMap.put("部门领导签批", "同意");
        fybxdMap.put("单位领导审批", "批准");
        fybxdMap.put("会计", "金小晨");
        fybxdMap.put("复核", "金小彤");
        fybxdMap.put("出纳", "金小琪");
        fybxdMap.put("报销人", "金小蝶");

        fybxdMap.put("领款人", "金小蝶");

        // 采购申请单
        cgsqdMap.put("编号", "PX00001");
        cgsqdMap.put("申请日期", currentDate);
        cgsqdMap.put("申请组织", "研发中心");
        cgsqdMap.put("项目", "新产品研发");
        cgsqdMap.put("备注", "请尽快采购，以免影响项目进度");

        cgsqdMap.put("物料编码", "001");
        cgsqdMap.put("物料名称", "电子元件");
        cgsqdMap.put("计量单位", "个");
        cgsqdMap.put("数量", "100");
        cgsqdMap.put("税率", "0.13");
        cgsqdMap.put("单价", "10");
        cgsqdMap.put("预算金额", "30000");
        cgsqdMap.put("可用金额", "20000");
        cgsqdMap.put("币别", "人民币");

        cgsqdMap.put("审批人", "金小琪");
        cgsqdMap.put("审批部门", "采购部");
        cgsqdMap.put("审批意见", "同意");
        cgsqdMap.put("申请人", "金小蝶");

        // Forms are linked only after their maps are filled, so a lookup never sees a partly
        // filled form.
        formMap.put("差旅报销单", clbxdMap);
        formMap.put("费用报销单", fybxdMap);
        formMap.put("采购申请单", cgsqdMap);
    }

    /**
     * A null or unknown form caption gives null; for a known form, HashMap.get also gives null for
     * a field caption with no entry, so callers cannot tell the two cases apart.
     */
    public String getFieldDefVal(String formCaption, String fieldCaption) {
        if (!formMap.containsKey(formCaption)) {
            return null;
        }
        return formMap.get(formCaption).get(fieldCaption);
    }
}
