/*
 * Turns a JSON reply held in the input parameter into data for building a form. parseBaseInfo
 * gives the target app id, name, generated id and model type of the new form, and parseFields
 * gives a flat list of field descriptors. Both first trim the text to its outermost braces and
 * parse it with fastjson, retrying once with Chinese curly quotes replaced by plain double quotes.
 * Each descriptor is a string map with name, type, id and key; entry columns also carry parentId,
 * and the entry itself becomes a table descriptor whose PropsDisplay lists its column keys.
 */
package kd.bos.nocode.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GptResultParser {
    private static Log logger = LogFactory.getLog(GptResultParser.class);

    public static Map<String, Object> parseBaseInfo(Map<String, String> params) throws Exception {
        JSONObject gptResult = parseObject(params.get("input"));

        String caption = "";
        // A missing title leaves the caption empty, so the name put below is an empty string.
        Object title = gptResult.getOrDefault("title", null);
        if (title != null) {
            caption = title.toString();
        }

        Map<String, Object> parameters = new HashMap<>(16);
        QFilter[] filterArray = new QFilter[]{
                new QFilter("name", "like", "展厅演示%"),
                new QFilter("creater", "=", RequestContext.get().getCurrUserId())
        };
        // Takes the current user's apps whose name starts with 展厅演示, newest first, and uses the
        // first; none found throws.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp",
                "id", filterArray, "createdate desc");
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            throw new Exception("no available app");
        }
        parameters.put("bizappid", dynamicObjects[0].getPkValue());
        parameters.put("name", caption);
        parameters.put("id", "ocr_" + FormMetaUtil.genIdUrlFriendly());
        parameters.put("modelType", "NoCodeModel");
        return parameters;
    }

    public static List<Map<String, String>> parseFields(Map<String, String> params) {
        List<Map<String, String>> fields = new ArrayList<>(10);
        JSONObject gptResult = parseObject(params.get("input"));

        String caption = "";
        Object title = gptResult.getOrDefault("title", null);
        if (title != null) {
            caption = title.toString();
        }

        // 解析主表字段
        Object header = gptResult.getOrDefault("header", null);
        if (header != null) {
            // The cast assumes header is a JSON array of objects; any other shape throws
            // ClassCastException.
            JSONArray jsonArray = (JSONArray) header;
            for (Object o : jsonArray) {
                JSONObject f = (JSONObject) o;
                Map<String, String> map = new HashMap<>(16);
                // A missing name or type becomes an empty string; a non-string value fails the
                // cast.
                map.put("name", f.get("name") == null ? "" : (String) f.get("name"));
                map.put("type", f.get("type") == null ? "" : (String) f.get("type"));
                map.put("id", Uuid10.generateShortUuid());
                // id and key come from separate random values, so they do not match each other.
                map.put("key", "nc_" + Uuid10.generateShortUuid().toLowerCase());
                fields.add(map);
            }
        }

        // 解析分录
        Object entry = gptResult.getOrDefault("entry", null);
        if (entry != null) {
            JSONArray jsonArray = (JSONArray) entry;
            // 携带ocr需要在分录标识中区分
            String tableId = "ocr";

            // Columns are gathered apart so the table descriptor can be added ahead of them.
            List<Map<String, String>> entryFields = new ArrayList<>(10);
            List<String> fieldKeys = new ArrayList<>(10);
            for (Object o : jsonArray) {
                JSONObject f = (JSONObject) o;
                Map<String, String> map = new HashMap<>(16);
                map.put("parentId", tableId);
                map.put("name", f.get("name") == null ? "" : (String) f.get("name"));
                map.put("type", f.get("type") == null ? "" : (String) f.get("type"));
                // The fixed tableId ocr is both the table's id and the suffix on each column's id
                // and key, e.g. key nc_ab12_ocr, while fieldKeys keeps only the bare lowercased
                // part, ab12.
                map.put("id", Uuid10.generateShortUuid() + "_" + tableId);
                String fieldKey = Uuid10.generateShortUuid().toLowerCase();
                map.put("key", "nc_" + fieldKey + "_" + tableId);
                entryFields.add(map);
                fieldKeys.add(fieldKey);
            }

            // An empty entry array adds nothing, not even the table descriptor.
            if (!fieldKeys.isEmpty()) {
                // 构造分录
                Map<String, String> map = new HashMap<>(16);
                String tableKey = "nc_" + Uuid10.generateShortUuid().toLowerCase();
                map.put("name", getEntryCaption(caption));
                map.put("type", "table");
                map.put("id", tableId);
                map.put("key", tableKey);
                map.put("PropsDisplay", String.join(",", fieldKeys));
                fields.add(map);
                // 添加分录字段
                fields.addAll(entryFields);
            }
        }

        // 解析header1中的主表字段
        Object header1 = gptResult.getOrDefault("header1", null);
        // header1 fields are added last, so the list order is header fields, table, entry columns,
        // header1 fields.
        if (header1 != null) {
            JSONArray jsonArray = (JSONArray) header1;
            for (Object o : jsonArray) {
                JSONObject f = (JSONObject) o;
                Map<String, String> map = new HashMap<>(16);
                map.put("name", f.get("name") == null ? "" : (String) f.get("name"));
                map.put("type", f.get("type") == null ? "" : (String) f.get("type"));
                map.put("id", Uuid10.generateShortUuid());
                map.put("key", "nc_" + Uuid10.generateShortUuid().toLowerCase());
                fields.add(map);
            }
        }

        return fields;
    }

    /**
     * Only the 采购申请单 caption gets its own entry name; any other caption, including an empty one,
     * gets 报销详情, which FybxdFormulaGen looks up by caption.
     */
    private static String getEntryCaption(String caption) {
        if ("采购申请单".equals(caption)) {
            return "采购详情";
        }
        return "报销详情";
    }


    private static JSONObject parseObject(String json) {
        // Text before the first { and after the last } is dropped, e.g. prose or code fences
        // around the JSON; a reply with no braces makes substring throw.
        int start = json.indexOf("{");
        int end = json.lastIndexOf("}");
        json = json.substring(start, end + 1);

        // Removes runs of non-breaking and ideographic spaces anywhere in the text, string values
        // included.
        json = json.replaceAll("\\u00A0+", "").replaceAll("\\u3000+", "");
        try {
            return JSONObject.parseObject(json);
        } catch (Exception ex) {
            logger.error(String.format("GptResultParser.parseObject :DEFAULT_PARSER_FEATURE 989 %s", JSON.DEFAULT_PARSER_FEATURE), ex);
            // 中文双引号替换为英文双引号后重试
            if (json.contains("“")) {
                json = json.replaceAll("“", "\"");
            }
            if (json.contains("”")) {
                json = json.replaceAll("”", "\"");
            }
            return JSONObject.parseObject(json);
        }
    }
}
