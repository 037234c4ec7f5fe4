/*
 * Host stand-in shell, area "ai": plays the host calling the AI form service (NoCodeOcrServiceImpl).
 *   create <0|1|2>          builds the preset form 差旅报销单, 费用报销单 or 采购申请单
 *   create <image path>     builds a form from a bill image under the file root (OCR, then the model)
 *   image <image path> <json file>  writes a PNG under the file root carrying the text that the OCR stand-in
 *                           reads; the JSON file is a list of {"ocr-text": "..."} / {"ocr-table": "a|b\n1|2"}
 * It prints the service's answer, and for a created form its formula rules, its unit link (function packet id),
 * its app menu entries and the messages pushed to the user.
 */
package kd.bos.standin.shell;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.nocode.gpt.NoCodeOcrServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.websocket.WebSocketServiceHelper;
import kd.bos.standin.Settings;
import kd.bos.standin.service.OcrService;

public final class AiShell {
    private AiShell() {
    }

    public static Object run(String command, String[] args) throws Exception {
        if ("create".equals(command)) {
            String arg = args.length > 0 ? args[0] : "";
            boolean preset = "0".equals(arg) || "1".equals(arg) || "2".equals(arg);
            Map<String, Object> result = new NoCodeOcrServiceImpl().createOcrBill(preset ? null : arg, preset ? arg : null);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("result", result);
            if (result.containsKey("id")) {
                List<Object> rules = new ArrayList<>();
                for (DynamicObject rule : BusinessDataServiceHelper.load("bos_nocode_rule", "expression",
                        new QFilter[]{new QFilter("formid", "=", result.get("id"))})) {
                    rules.add(rule.get("expression"));
                }
                out.put("formulaRules", rules);
                DynamicObject link = BusinessDataServiceHelper.loadSingle("bos_devportal_unitrelform",
                        new QFilter("form", "=", result.get("id")).toArray());
                out.put("unitLink", link == null ? null : link.getString("bizunit"));
                out.put("appMenus", AppMetaServiceHelper.loadAppMetadataById((String) result.get("bizappid"), false)
                        .getAppMenus().stream().filter(m -> result.get("id").equals(m.getFormId())).toArray());
                out.put("pushedMessages", WebSocketServiceHelper.getMessages(Settings.userId()));
            }
            return out;
        }
        if ("image".equals(command)) {
            List<String[]> chunks = new ArrayList<>();
            String json = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
            for (Object o : JSON.parseArray(json)) {
                for (Map.Entry<String, Object> e : ((JSONObject) o).entrySet()) {
                    chunks.add(new String[]{e.getKey(), String.valueOf(e.getValue())});
                }
            }
            OcrService.writeImage(FileServiceFactory.resolve(args[0]).toFile(), chunks.toArray(new String[0][]));
            return "written " + FileServiceFactory.resolve(args[0]);
        }
        throw new IllegalArgumentException("ai commands: create <0|1|2|image path>, image <image path> <json file>");
    }
}
