/*
 * Creates a preset AI form through the OCR service and maps each entity item's caption to its
 * field key. Tests then write specs with {caption} and $F placeholders, which spec fills in before
 * open and run hand them to RuleShell. The static value and state helpers read the map that open
 * returns.
 */
package kd.bos.nocode.rule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.gpt.NoCodeOcrServiceImpl;
import kd.bos.standin.Settings;
import kd.bos.standin.shell.RuleShell;

/** A preset AI form for rule tests; "{caption}" in a spec stands for that field's key, "$F" for the form id. */
public class RuleForms {
    public final String id;
    /**
     * Maps caption to field key; putIfAbsent keeps the first item when two items share a caption.
     */
    private final Map<String, String> keys = new HashMap<>();

    @SuppressWarnings("unchecked")
    public RuleForms(String presetType) {
        RequestContext.create(Settings.userId());
        // createOcrBill is called with a null first argument and the preset type, and the new
        // form's id is read from the returned map.
        id = (String) new NoCodeOcrServiceImpl().createOcrBill(null, presetType).get("id");
        Map<String, Object> entityMeta = (Map<String, Object>) MetadataDao.loadDesignerMetadata(id).get("entitymeta");
        for (Map<String, Object> item : (List<Map<String, Object>>) entityMeta.get("Items")) {
            Object name = item.get("Name");
            // A Name may be a per-language map, in which case its zh_CN entry is used; a missing
            // name becomes the key "null".
            keys.putIfAbsent(String.valueOf(name instanceof Map ? ((Map<?, ?>) name).get("zh_CN") : name), (String) item.get("Key"));
        }
    }

    public String key(String caption) {
        // An unknown caption gives null.
        return keys.get(caption);
    }

    public String spec(String json) {
        // Each "{caption}" is replaced literally, so "{x}" with no matching caption stays in the
        // text unchanged; "$F" becomes the form id afterwards.
        for (Map.Entry<String, String> e : keys.entrySet()) {
            json = json.replace("{" + e.getKey() + "}", e.getValue());
        }
        return json.replace("$F", id);
    }

    public Map<String, Object> open(String json) {
        return RuleShell.open(JSON.parseObject(spec(json)));
    }

    public Object run(String command, String json) throws Exception {
        return RuleShell.run(command, new String[]{spec(json)});
    }

    @SuppressWarnings("unchecked")
    public static Object value(Map<String, Object> opened, String key) {
        return ((Map<String, Object>) opened.get("values")).get(key);
    }

    @SuppressWarnings("unchecked")
    public static Object state(Map<String, Object> opened, String key, String attribute) {
        Map<String, Object> s = ((Map<String, Map<String, Object>>) opened.get("controlStates")).get(key);
        return s == null ? null : s.get(attribute);
    }
}
