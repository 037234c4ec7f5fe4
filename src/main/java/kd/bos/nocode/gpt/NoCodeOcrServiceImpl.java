/*
 * Builds a form either from one of three preset JSON definitions or from a scanned image. When
 * type is "0", "1" or "2" a fixed JSON string is chosen; any other type runs OCR on the file at
 * filePath, sends the recognised text to a large-model prompt service and keeps its JSON reply.
 * Both paths store that JSON under "input" in one map. GptResultParser turns the map into base
 * info and a field list, FormCreateHelper creates the form, and WsMessageSender tells the current
 * user's front end to open the designer. Every failure is logged and returned as an error map
 * rather than thrown.
 */
package kd.bos.nocode.gpt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ws.WsMessageSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

public class NoCodeOcrServiceImpl {

    private static Log logger = LogFactory.getLog(NoCodeOcrServiceImpl.class);

    /**
     * Returns the parsed base info on success, or the buildErrorMsg map on failure. filePath is
     * only read outside the preset path, and a null type also falls into the OCR path, since
     * "0".equals(null) is false.
     */
    public Map<String, Object> createOcrBill(String filePath, String type) {
        Map<String, String> map = new HashMap<>(16);

        // Each preset has a title plus header, entry and header1 arrays of name/type pairs, the
        // same shape the model's reply is expected to have when it is parsed below.
        if ("0".equals(type) || "1".equals(type) || "2".equals(type)) {
            String value;
            // 预设表单
            if ("0".equals(type)) {
                value = "{\"title\":\"差旅报销单\",\"header\":[{\"name\":\"报销部门\",\"type\":\"TextEdit\"},{\"name\":\"填报日期\",\"type\":\"DateEdit\"},{\"name\":\"姓名\",\"type\":\"TextEdit\"},{\"name\":\"职别\",\"type\":\"TextEdit\"},{\"name\":\"出差起止时间\",\"type\":\"DateRangeEdit\"},{\"name\":\"出差天数\",\"type\":\"DecimalEdit\"},{\"name\":\"出差事由\",\"type\":\"TextAreaEdit\"}],\"entry\":[{\"name\":\"日期范围\",\"type\":\"DateRangeEdit\"},{\"name\":\"起讫地点\",\"type\":\"TextEdit\"},{\"name\":\"天数\",\"type\":\"DecimalEdit\"},{\"name\":\"机票费\",\"type\":\"DecimalEdit\"},{\"name\":\"车船费\",\"type\":\"DecimalEdit\"},{\"name\":\"交通费\",\"type\":\"DecimalEdit\"},{\"name\":\"住宿费\",\"type\":\"DecimalEdit\"},{\"name\":\"出差补助\",\"type\":\"DecimalEdit\"},{\"name\":\"住宿节约补助\",\"type\":\"DecimalEdit\"},{\"name\":\"其他\",\"type\":\"DecimalEdit\"},{\"name\":\"小计\",\"type\":\"DecimalEdit\"}],\"header1\":[{\"name\":\"总计\",\"type\":\"DecimalEdit\"},{\"name\":\"预支\",\"type\":\"DecimalEdit\"},{\"name\":\"退/补\",\"type\":\"DecimalEdit\"},{\"name\":\"领导批示\",\"type\":\"TextEdit\"},{\"name\":\"财务主管\",\"type\":\"TextEdit\"},{\"name\":\"会计\",\"type\":\"TextEdit\"},{\"name\":\"出纳\",\"type\":\"TextEdit\"},{\"name\":\"领款人\",\"type\":\"TextEdit\"}]}";
                map.put("input", value);
            } else if ("1".equals(type)) {
                value = "{\"title\":\"费用报销单\",\"header\":[{\"name\":\"报销部门\",\"type\":\"TextEdit\"},{\"name\":\"填写日期\",\"type\":\"DateEdit\"}],\"entry\":[{\"name\":\"用途\",\"type\":\"TextAreaEdit\"},{\"name\":\"金额\",\"type\":\"DecimalEdit\"}],\"header1\":[{\"name\":\"总计\",\"type\":\"DecimalEdit\"},{\"name\":\"原借款\",\"type\":\"DecimalEdit\"},{\"name\":\"退/补\",\"type\":\"DecimalEdit\"},{\"name\":\"部门领导签批\",\"type\":\"TextEdit\"},{\"name\":\"单位领导审批\",\"type\":\"TextEdit\"},{\"name\":\"会计\",\"type\":\"TextEdit\"},{\"name\":\"复核\",\"type\":\"TextEdit\"},{\"name\":\"出纳\",\"type\":\"TextEdit\"},{\"name\":\"报销人\",\"type\":\"TextEdit\"},{\"name\":\"领款人\",\"type\":\"TextEdit\"}]}";
                map.put("input", value);
            } else if ("2".equals(type)) {
                value = "{\"title\":\"采购申请单\",\"header\":[{\"name\":\"编号\",\"type\":\"TextEdit\"},{\"name\":\"申请日期\",\"type\":\"DateEdit\"},{\"name\":\"申请组织\",\"type\":\"TextEdit\"},{\"name\":\"项目\",\"type\":\"TextEdit\"},{\"name\":\"备注\",\"type\":\"TextAreaEdit\"}],\"entry\":[{\"name\":\"物料编码\",\"type\":\"TextEdit\"},{\"name\":\"物料名称\",\"type\":\"TextEdit\"},{\"name\":\"计量单位\",\"type\":\"TextEdit\"},{\"name\":\"数量\",\"type\":\"DecimalEdit\"},{\"name\":\"税率\",\"type\":\"DecimalEdit\"},{\"name\":\"单价\",\"type\":\"DecimalEdit\"},{\"name\":\"税额\",\"type\":\"DecimalEdit\"},{\"name\":\"金额\",\"type\":\"DecimalEdit\"},{\"name\":\"价税合计\",\"type\":\"DecimalEdit\"}],\"header1\":[{\"name\":\"价税总计\",\"type\":\"DecimalEdit\"},{\"name\":\"预算金额\",\"type\":\"DecimalEdit\"},{\"name\":\"可用金额\",\"type\":\"DecimalEdit\"},{\"name\":\"币别\",\"type\":\"TextEdit\"},{\"name\":\"审批人\",\"type\":\"TextEdit\"},{\"name\":\"审批部门\",\"type\":\"TextEdit\"},{\"name\":\"审批意见\",\"type\":\"TextEdit\"},{\"name\":\"申请人\",\"type\":\"TextEdit\"}]}";
                map.put("input", value);
            }

            //解析
            try {
                // The preset path parses, creates and returns here, so the shared block at the end
                // of the method is reached only by the OCR path.
                Map<String, Object> baseInfo = GptResultParser.parseBaseInfo(map);
                List<Map<String, String>> fields = GptResultParser.parseFields(map);
                FormCreateHelper formCreateHelper = new FormCreateHelper();
                // 创建表单
                formCreateHelper.createForm(baseInfo, fields);
                // 通知前端打开表单
                WsMessageSender.sendOpenFormDesignerMsg(RequestContext.get().getCurrUserId(), baseInfo);
                return baseInfo;
            } catch (Exception e) {
                logger.error("gpt parse error", e);
                return buildErrorMsg();
            }

        } else {
            // A blank path is rejected before any image is read or any service is called.
            if (StringUtils.isBlank(filePath)) {
                logger.error("ocr file is null");
                return buildErrorMsg();
            }

            Map<String, String> fileInfo = new HashMap<>(16);
            fileInfo.put("file_path", filePath);

            //模板ocr
            Map<String, String> result = null;
            try {
                // parseOcrResult throws KDBizException when the OCR service reports a non-zero
                // error code. The catch turns that into the error map, so result is never used
                // while null.
                result = OcrResultParser.parseOcrResult(fileInfo);
            } catch (Exception e) {
                logger.error("ocr scan error", e);
                return buildErrorMsg();
            }
            // bill_info holds four newline-separated sections: title, header, entry and header1.
            // It becomes the user input of the prompt call.
            String input = result.get("bill_info");

            //gpt解析
            try {
                long begin = System.currentTimeMillis();
                // The prompt record is looked up by a fixed number in the gai_prompt cache. If
                // nothing matches, findFirst().get() throws NoSuchElementException, which the
                // catch below turns into the error map.
                QFilter[] qFilters = new QFilter[]{new QFilter("number", "=", "prompt-25021366098F7F")};
                Map<Object, DynamicObject> prompt = BusinessDataReader.loadFromCache("gai_prompt", qFilters);
                DynamicObject promptData = prompt.values().stream().findFirst().get();
                // syncCall receives the prompt id, the OCR text and an empty map as its third
                // argument. The reply is read as a map whose "data" entry holds the model text
                // under "llmValue".
                Map<String, Object> ret = (Map)DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall",
                        new Object[]{promptData.get("id"), input, new HashMap<>()});
                long end = System.currentTimeMillis();
                // Integer division truncates to whole seconds, so 2500 ms is logged as 2s.
                long timeDiff = (end - begin) / 1000L;
                logger.info("调用大模型创建表单耗时:" + timeDiff + "s");
                Map<String, Object> dataMap = (Map)ret.get("data");
                String value = (String)dataMap.get("llmValue");
                // Removes the code-fence markers so that only the JSON body reaches the parser.
                // For example, "```json\n{...}\n```" becomes "\n{...}\n". A null value is stored
                // as it is and fails later, in the parse step.
                if (value != null && value.contains("```json")) {
                    value = value.replaceAll("```json", "");
                    value = value.replaceAll("```", "");
                }
                // Overwrites nothing, because map is still empty on this path. It is the only
                // place the OCR path fills "input".
                map.put("input", value);
            } catch (Exception e) {
                logger.error("gpt scan error", e);
                return buildErrorMsg();
            }
        }

        //解析
        try {
            Map<String, Object> baseInfo = GptResultParser.parseBaseInfo(map);
            List<Map<String, String>> fields = GptResultParser.parseFields(map);
            FormCreateHelper formCreateHelper = new FormCreateHelper();
            // 创建表单
            formCreateHelper.createForm(baseInfo, fields);
            // 通知前端打开表单
            WsMessageSender.sendOpenFormDesignerMsg(RequestContext.get().getCurrUserId(), baseInfo);
            return baseInfo;
        } catch (Exception e) {
            logger.error("gpt parse error", e);
            return buildErrorMsg();
        }
    }

    /**
     * Every failure produces the same shape: success false plus a fixed message. On success,
     * baseInfo is returned instead, so callers tell the two cases apart by this success flag.
     */
    private Map<String, Object> buildErrorMsg() {
        Map<String, Object> map = new HashMap<>(16);
        map.put("success", false);
        map.put("msg", FormCNLabelConstants.ERROR_MSG);
        return map;
    }

}
