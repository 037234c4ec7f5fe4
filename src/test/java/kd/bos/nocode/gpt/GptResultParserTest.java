/*
 * Checks GptResultParser.parseFields, which reads a JSON form definition from the "input" entry of
 * a map and flattens it into field maps. Header fields come first, then one table item followed by
 * the entry columns, then the header1 fields.
 */
package kd.bos.nocode.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GptResultParserTest {

    // the preset 费用报销单 definition of NoCodeOcrServiceImpl, type "1"
    static final String FYBXD = "{\"title\":\"费用报销单\",\"header\":[{\"name\":\"报销部门\",\"type\":\"TextEdit\"},{\"name\":\"填写日期\",\"type\":\"DateEdit\"}],\"entry\":[{\"name\":\"用途\",\"type\":\"TextAreaEdit\"},{\"name\":\"金额\",\"type\":\"DecimalEdit\"}],\"header1\":[{\"name\":\"总计\",\"type\":\"DecimalEdit\"},{\"name\":\"原借款\",\"type\":\"DecimalEdit\"},{\"name\":\"退/补\",\"type\":\"DecimalEdit\"},{\"name\":\"部门领导签批\",\"type\":\"TextEdit\"},{\"name\":\"单位领导审批\",\"type\":\"TextEdit\"},{\"name\":\"会计\",\"type\":\"TextEdit\"},{\"name\":\"复核\",\"type\":\"TextEdit\"},{\"name\":\"出纳\",\"type\":\"TextEdit\"},{\"name\":\"报销人\",\"type\":\"TextEdit\"},{\"name\":\"领款人\",\"type\":\"TextEdit\"}]}";

    private static List<Map<String, String>> parse(String input) {
        return GptResultParser.parseFields(Collections.singletonMap("input", input));
    }

    @Test
    void presetFybxdGivesHeaderTableColumnsThenHeader1() {
        List<Map<String, String>> fields = parse(FYBXD);
        List<String> names = new ArrayList<>();
        fields.forEach(f -> names.add(f.get("name")));
        assertEquals("[报销部门, 填写日期, 报销详情, 用途, 金额, 总计, 原借款, 退/补, 部门领导签批, 单位领导审批, 会计, 复核, 出纳, 报销人, 领款人]",
                names.toString());

        // The table sits at index 2, right after the two header fields, and has the id "ocr".
        Map<String, String> table = fields.get(2);
        assertEquals("table", table.get("type"));
        assertEquals("ocr", table.get("id"));
        List<String> bare = new ArrayList<>();
        for (Map<String, String> col : fields.subList(3, 5)) {
            assertEquals("ocr", col.get("parentId"));
            String key = col.get("key");
            assertEquals(true, key.startsWith("nc_") && key.endsWith("_ocr"));
            // Each column key is wrapped as nc_X_ocr. substring(3, length - 4) strips the
            // 3-character prefix and the 4-character suffix to leave X, and these bare keys joined
            // by commas must equal PropsDisplay.
            bare.add(key.substring(3, key.length() - 4));
        }
        assertEquals(String.join(",", bare), table.get("PropsDisplay"));
        assertEquals("DecimalEdit", fields.get(4).get("type"));
        assertEquals("DateEdit", fields.get(1).get("type"));
        // Header and header1 fields carry no parentId; only the entry columns do.
        assertFalse(fields.get(0).containsKey("parentId"));
        assertFalse(fields.get(5).containsKey("parentId"));
    }

    @Test
    void emptyEntryAddsNoTable() {
        // The markdown fence is stripped before parsing. An empty entry adds no table, so one
        // header field plus one header1 field gives 2 items, and a field with no type gets "".
        List<Map<String, String>> fields = parse("```json\n{\"title\":\"x单\",\"header\":[{\"name\":\"a\"}],\"entry\":[],\"header1\":[{\"name\":\"b\",\"type\":\"TextEdit\"}]}\n```");
        assertEquals(2, fields.size());
        assertEquals("", fields.get(0).get("type"));
        assertEquals("b", fields.get(1).get("name"));
    }
}
