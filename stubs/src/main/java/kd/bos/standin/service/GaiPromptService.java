/*
 * Host stand-in: the language-model prompt service ("ai"/"gai" GaiPromptService). syncCall turns the four-line
 * bill summary it is given (单据名称:, 表头信息:, 表体信息:, 表头信息1:) into the form JSON (title, header,
 * entry, header1), guessing each field type from its caption, and answers it inside a json code fence as
 * data.llmValue, the way a model reply comes back.
 */
package kd.bos.standin.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class GaiPromptService {

    private static final String[] DECIMAL_WORDS = {"额", "费", "价", "数", "税", "率", "合计", "总计", "小计", "补", "借款", "预支"};
    private static final String[] TEXT_AREA_WORDS = {"备注", "说明", "事由", "用途", "意见", "摘要"};

    public Map<String, Object> syncCall(Object promptId, String input, Map<String, Object> variables) {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("title", "");
        for (String line : input.split("\\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String label = line.substring(0, colon).trim();
            String body = line.substring(colon + 1);
            if ("单据名称".equals(label)) {
                form.put("title", body.trim());
            } else if ("表头信息".equals(label)) {
                form.put("header", fields(body));
            } else if ("表体信息".equals(label)) {
                form.put("entry", fields(body));
            } else if ("表头信息1".equals(label)) {
                form.put("header1", fields(body));
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("llmValue", "```json\n" + JSON.toJSONString(form) + "\n```");
        Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("success", true);
        ret.put("data", data);
        return ret;
    }

    /** "部门:市场部,金额" gives the fields 部门 and 金额: a caption is the text before a colon. */
    private static List<Map<String, String>> fields(String body) {
        List<Map<String, String>> list = new ArrayList<>();
        for (String part : body.split("[,，]")) {
            int colon = part.replace('：', ':').indexOf(':');
            String name = (colon < 0 ? part : part.substring(0, colon)).trim();
            if (name.isEmpty()) {
                continue;
            }
            Map<String, String> field = new LinkedHashMap<>();
            field.put("name", name);
            field.put("type", guessType(name));
            list.add(field);
        }
        return list;
    }

    static String guessType(String name) {
        if (name.contains("起止") || name.contains("范围") || name.contains("期间")) {
            return "DateRangeEdit";
        }
        if (name.contains("日期") || name.contains("时间")) {
            return "DateEdit";
        }
        for (String w : TEXT_AREA_WORDS) {
            if (name.contains(w)) {
                return "TextAreaEdit";
            }
        }
        for (String w : DECIMAL_WORDS) {
            if (name.contains(w)) {
                return "DecimalEdit";
            }
        }
        return "TextEdit";
    }
}
