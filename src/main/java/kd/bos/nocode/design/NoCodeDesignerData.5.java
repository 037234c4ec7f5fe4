package kd.bos.nocode.design;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDataRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeGraphicDisplayFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeRichTextFieldAp;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.NoCodeWorkflowServiceUtil;

public class NoCodeDesignerData {

    private static final Log log = LogFactory.getLog(NoCodeDesignerData.class);

    private void checkControlRequiredProperty(AbstractMetadata metadata, ControlAp<?> controlAp, Map<String, Object> content) {
        if (Objects.isNull(controlAp.getName()) || StringUtils.isEmpty(controlAp.getName().getLocaleValue())) {
            String errMsg = ResManager.loadKDString("名称不能为空。", "NoCodeDesignerData_15", "bos-nocode-core");
            metadata.addError(getErrorInfo(controlAp.getId(), "Name", errMsg));
        }
        if (controlAp instanceof NoCodeBizButtonAp) {
            NoCodeBizButtonAp ap = (NoCodeBizButtonAp) controlAp;
            // Operation type "2" needs an input form, checked in depth by checkInputForm, and may
            // trigger a process after input; type "1" needs a trigger process.
            if ("2".equals(ap.getOperationType())) {
                if (StringUtils.isBlank(ap.getInputForm())) {
                    String errMsg = ResManager.loadKDString("录入表单记录不能为空。", "NoCodeDesignerData_20", "bos-nocode-core");
                    metadata.addError(getErrorInfo(controlAp.getId(), "InputForm", errMsg));
                }else{
                    checkInputForm(ap, metadata, content);
                }
                String trigger = ap.getTriggerProcessAfterInput();
                if (StringUtils.isNotEmpty(trigger)){
                    JSONObject json = JSON.parseObject(trigger);
                    boolean enable = json.getBooleanValue("enable");
                    // The process is checked only when enabled is true and "value" is present and
                    // non-empty; a disabled trigger with a stale id passes.
                    if (enable && json.containsKey("value")){
                        String value = json.get("value").toString();
                        if (StringUtils.isNotEmpty(value)){
                            // The id must still be among the workflow processes bound to this
                            // form's own entity, or it counts as expired.
                            if (!checkProcess(value,getCurrentFormId(content))){
                                //触发流程失效
                                String errMsg = ResManager.loadKDString("触发的流程已失效。", "NoCodeDesignerData_21", "bos-nocode-core");
                                metadata.addError(getErrorInfo(controlAp.getId(), "TriggerProcessAfterInput", errMsg));
                            }
                        }
                    }
                }
            } else if ("1".equals(ap.getOperationType())) {
                if (Objects.isNull(ap.getTriggerProcess())) {
                    String errMsg = ResManager.loadKDString("触发流程不能为空。", "NoCodeDesignerData_22", "bos-nocode-core");
                    metadata.addError(getErrorInfo(controlAp.getId(), "TriggerProcess", errMsg));
                    // Returns from the whole method, so no checks below it run for this control.
                    return;
                }
                String process = ap.getTriggerProcess();
                if (!checkProcess(process,getCurrentFormId(content))){
                    //触发流程失效
                    String errMsg = ResManager.loadKDString("触发的流程已失效。", "NoCodeDesignerData_21", "bos-nocode-core");
                    metadata.addError(getErrorInfo(controlAp.getId(), "TriggerProcess", errMsg));
                }
            }
        }
        // Both display types share one rule: the default height must parse as a positive int. For
        // example "200" passes, while "0", "-5", "abc" and "" fail.
        if (controlAp instanceof NoCodeGraphicDisplayFieldAp || controlAp instanceof NoCodeRichTextFieldAp) {
            String defaultHeight = null;
            if (controlAp instanceof NoCodeGraphicDisplayFieldAp) {
                defaultHeight = ((NoCodeGraphicDisplayFieldAp) controlAp).getDefaultHeight();
            } else if (controlAp instanceof NoCodeRichTextFieldAp) {
                defaultHeight = ((NoCodeRichTextFieldAp) controlAp).getDefaultHeight();
            }
            if (StringUtils.isEmpty(defaultHeight)) {
                String errMsg = ResManager.loadKDString("默认高度不能为空。", "NoCodeDesignerData_23", "bos-nocode-core");
                metadata.addError(getErrorInfo(controlAp.getId(), "DefaultHeight", errMsg));
            } else {
                // A value of zero or below is thrown and caught straight away, so it shares the
                // same error path as a parse failure.
                try {
                    int height = Integer.parseInt(defaultHeight);
                    if (height <= 0) {
                        throw new KDBizException(ResManager.loadKDString("默认高度不合法。", "NoCodeDesignerData_24", "bos-nocode-core"));
                    }
                } catch (Exception e) {
                    log.warn(e);
                    String errMsg = ResManager.loadKDString("默认高度不合法。", "NoCodeDesignerData_24", "bos-nocode-core");
                    metadata.addError(getErrorInfo(controlAp.getId(), "DefaultHeight", errMsg));
                }
            }
        }
    }

    /**
     * Takes the first entry of entitymeta.Items as the form's own entity and uses its Id as the
     * entity number for the workflow lookup.
     */
    private String getCurrentFormId(Map<String,Object> content){
        Map<String,Object> em = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
        Map<String,Object> item = entityItems.get(0);
        return item.get("Id").toString();
    }

    /**
     * Process entries with a missing or empty id are dropped, and the match is on the exact id
     * string.
     */
    private boolean checkProcess(String process,String entityId){
        List<Map<String,Object>> ret = NoCodeWorkflowServiceUtil.getProcessesByEntityNumber(entityId);
        Set<String> processes = ret.stream().map(m -> m.getOrDefault("id", "").toString()).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        return processes.contains(process);
    }

    /**
     * Resolves the form named by inputForm into a designer-metadata map (target), then checks that
     * every field in inputContent still exists there.
     */
    private void checkInputForm(NoCodeBizButtonAp ap, AbstractMetadata metadata, Map<String, Object> content) {
        // billNo ， billNo.xxxx[1234] , $xxxx , $xxxx.xxxx[2345] , $xxxxx.xxxx[1234].yyyy[4578]
        String inputForm = ap.getInputForm();
        Map<String,Object> target = null;
        // This test runs before the "$" test, so a value like "$xxxx.xxxx[2345]" takes this
        // branch. split[0] is never read.
        if (inputForm.contains(".")){
            String[] split = inputForm.split("\\.");
            if(split.length > 3 || split.length < 2){
                metadata.addError(getErrorInfo(ap.getId(), "InputForm", "invalid input form"));
                return;
            }
            // Each segment after the first is read as formId[fieldKey]. For example
            // "billNo.abc[1234]" gives field1 "1234" and id2 "abc".
            String pace1 = split[1]; // xxxx[1234]
            String field1 = pace1.substring(pace1.indexOf('[')+1,pace1.indexOf(']'));//1234

            String id2 = pace1.substring(0,pace1.indexOf('['));
            //field1 是引用字段的标识, id2 是关联表单id
            Optional<Map<String, Object>> f1 = getRefEntityItem(content, field1);
            // field1 must still be a single-valued reference field in this form, and it must still
            // point at id2.
            if (!f1.isPresent() || !f1.get().getOrDefault("BillEntityId","").equals(id2)){
                //保存当时关联的表单id, 和运行时读取的不一致
               metadata.addError(getErrorInfo(ap.getId(), "InputForm", ResManager.loadKDString(
                        "关联的表单元数据已发生变更。", "NoCodeDesignerData_121", "bos-nocode-core")));
               return;
            }
            Map<String, Object> meta = MetadataDao.loadDesignerMetadata(id2);
            target = meta;
            // A third segment is one more hop: field2 must be such a reference field inside id2's
            // form, pointing at id3. id3's metadata then becomes the target.
            if (split.length == 3){
                String pace2 = split[2];

                String field2 = pace2.substring(pace2.indexOf('[') + 1,pace2.indexOf(']'));//1234
                String id3 = pace2.substring(0,pace2.indexOf('['));
                //判断field2是不是关联表单内的引用字段, id3是否是该引用字段关联的表单id
                if (meta == null){
                    metadata.addError(getErrorInfo(ap.getId(), "InputForm", ResManager.loadKDString(
                            "关联的表单元数据已发生变更。", "NoCodeDesignerData_121", "bos-nocode-core")));
                    return;
                }
                Optional<Map<String, Object>> f2 = getRefEntityItem(meta, field2);
                Map<String, Object> meta3 = MetadataDao.loadDesignerMetadata(id3);
                target = meta3;
                if (!f2.isPresent() || !f2.get().getOrDefault("BillEntityId","").equals(id3) || meta3 == null){
                    //保存当时关联的表单id, 和运行时读取的不一致
                    metadata.addError(getErrorInfo(ap.getId(), "InputForm", ResManager.loadKDString(
                            "关联的表单元数据已发生变更。", "NoCodeDesignerData_121", "bos-nocode-core")));
                    return;
                }
            }

        }else if (inputForm.contains("$")){
            //$ 结构的,需要取inputContent 校验字段是否存在
            target = content;
        }else {
            // With no dot or "$", the whole value is taken as a form id.
            Map<String, Object> meta = MetadataDao.loadDesignerMetadata(inputForm);
            if (meta == null){
                metadata.addError(getErrorInfo(ap.getId(), "InputForm", ResManager.loadKDString(
                        "关联的表单元数据已发生变更。", "NoCodeDesignerData_121", "bos-nocode-core")));
                return;
            }
            target = meta;

        }
        String inputContent = ap.getInputContent();
        if (StringUtils.isNotEmpty(inputContent)){
            try {
                JSONArray array = JSON.parseObject(inputContent).getJSONArray("value");
                Set<String> fields = array.stream().map(s -> ((JSONObject) s).getString("fieldName"))
                        .map(f -> {
                            // Date-range parts map back to their base field, so "d_enddate" and
                            // "d_startdate" both check key "d". replace removes every occurrence,
                            // not only the suffix.
                            if (f.endsWith("_enddate")) {
                                return f.replace("_enddate", "");
                            } else if (f.endsWith("_startdate")) {
                                return f.replace("_startdate", "");
                            }
                            return f;
                        })
                        .collect(Collectors.toSet());

                List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) target.get("entitymeta")).get("Items");
                Set<String> collect = items.stream().map(m -> m.get("Key").toString()).collect(Collectors.toSet());
                // An empty inputContent list always passes, and extra keys in the target do not
                // matter.
                boolean all = collect.containsAll(fields);
                if (!all){
                    metadata.addError(getErrorInfo(ap.getId(), "InputContent", ResManager.loadKDString(
                            "录入内容中的一些字段可能被删除,请检查。", "NoCodeDesignerData_122", "bos-nocode-core")));
                }
            } catch (Exception e) {
                metadata.addError(getErrorInfo(ap.getId(), "InputContent", ResManager.loadKDString(
                        "数据格式不合法。", "NoCodeDesignerData_123", "bos-nocode-core")));
            }
        }



    }

    /**
     * Finds a reference field by Key among top-level fields. Fields whose ParentId is an entry
     * entity (NoCodeEntryEntity) are left out, as are fields with Multi other than "0"; a missing
     * Multi counts as "0".
     */
    private static Optional<Map<String, Object>> getRefEntityItem(Map<String, Object> content, String field) {
        Map<String,Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
        List<Map<String,Object>> items = (List<Map<String, Object>>) entityMeta.get("Items");
        Set<Object> tables = items.stream().filter(i -> i.get("_Type_").equals("NoCodeEntryEntity")).map(i -> i.get("Id")).collect(Collectors.toSet());
        Optional<Map<String,Object>> f1 = items.stream()
                .filter(i -> !i.containsKey("ParentId") || !tables.contains(i.get("ParentId"))) //排除在分录内的字段
                .filter(i -> i.get("_Type_").equals("NoCodeRefBillField") || i.get("_Type_").equals("NoCodeMulRefBillField"))
                .filter(i -> i.getOrDefault("Multi","0").equals("0")) // 只保留 Multi 为 0 的字段
                .filter(i -> i.get("Key").equals(field)).findFirst(); //field 是不是这个表单的引用字段
        return f1;
    }

    private void checkRequiredProperty_BillNoField(AbstractMetadata metadata, NoCodeBillNoField billNoField) {
        FormAp rootAp = ((FormMetadata) metadata).getRootAp();
        if (rootAp instanceof NoCodeBillFormAp) {
            String billNoSetting = ((NoCodeBillFormAp) rootAp).getBillNoSetting();
            // With no bill-number setting there is nothing to validate.
            if (StringUtils.isEmpty(billNoSetting)) {
                return;
            }
            Map<String, Object> billNoSettingMap = (Map<String, Object>) SerializationUtils.fromJsonString(billNoSetting, Map.class);
            SerializationUtils.fromJsonString(billNoSetting, Map.class);
            String billNoPrefix = (String) billNoSettingMap.get("billNoPrefix");
            int billNoRandomNum = (int) billNoSettingMap.get("billNoRandomNum");
            if (StringUtils.isBlank(billNoPrefix)) {
                metadata.addError(getErrorInfo(billNoField.getKey(), "BillNoPrefix",
                        ResManager.loadKDString("编号前缀不能为空。", "NoCodeDesignerData_28", "bos-nocode-core")));
            } else if (!billNoPrefix.matches("^[a-zA-Z--@#$%^&_*\\[\\]]+$")) {
                metadata.addError(getErrorInfo(billNoField.getKey(), "BillNoPrefix",
                        ResManager.loadKDString("编号前缀只能输入字母。", "NoCodeDesignerData_29", "bos-nocode-core")));
            }
            // The random-digit count must be within 4 to 10, both inclusive, so 4 and 10 pass and
            // 3 and 11 fail.
            if (billNoRandomNum < 4 || billNoRandomNum > 10) {
                metadata.addError(getErrorInfo(billNoField.getKey(), "BillNoRandomNum",
                        ResManager.loadKDString("编号随机数不在4到10的范围内。", "NoCodeDesignerData_30", "bos-nocode-core")));
            }
        }
    }

    private void checkRequiredProperty_RefBillField(AbstractMetadata metadata, INoCodeRefBillField refBillField, boolean onlyFixupContent) {
        // In fixup-only mode none of the reference-field checks run.
        if (onlyFixupContent) {
            return;
        }
        checkRequiredProperty_RefBillField_BillEntityIdEx(metadata, refBillField);
        checkRequiredProperty_RefBillField_PropDisplay(metadata, refBillField);
        checkRequiredProperty_RefBillField_DefaultValue(metadata, refBillField);
        checkRequiredProperty_RefBillField_DataRange(metadata, refBillField);
    }

    private void checkRequiredProperty_RefTable(AbstractMetadata metadata, NoCodeRefBillTable table, boolean onlyFixupContent) {
        if (onlyFixupContent) {
            return;
        }
        String fieldId = table.getId();
        // Without a target form nothing else can be checked, so only this one error is recorded.
        if (Objects.isNull(table.getBillEntityIdEx())) {
            String errorMsg = ResManager.loadKDString("不能为空。", "NoCodeDesignerData_31", "bos-nocode-core");
            metadata.addError(getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
            return;
        }
        // Only source form "2" is checked for existence. A missing form stops validation before
        // the display-content check.
        if ("2".equals(table.getSourceForm())) {
            if (!NcEntityTypeUtil.isFormExist(table.getBillEntityIdEx())) {
                String errorMsg = ResManager.loadKDString("表单不存在，可能已经被删除。", "NoCodeDesignerData_124", "bos-nocode-core");
                metadata.addError(getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
                return;
            }
        }
        String name = table.getName() == null ? "" : table.getName().getLocaleValue();
        String propsDisplay = table.getPropsDisplay();
        if (StringUtils.isBlank(propsDisplay)) {
            // The table name is passed as a format argument for the message. A null name becomes
            // "".
            String errorMsg = ResManager.loadKDString("请选择显示内容。", "NoCodeDesignerData_19", "bos-nocode-core", name);
            metadata.addError(getErrorInfo(fieldId, "PropsDisplay", errorMsg));
        }

    }

    private void checkRequiredProperty_RefBillField_DataRange(AbstractMetadata metadata, INoCodeRefBillField refBillField) {
        if (!(refBillField instanceof NoCodeMulRefBillField)) {
            return;
        }
        NoCodeMulRefBillField mulRefBillField = (NoCodeMulRefBillField) refBillField;
        NoCodeDataRangeField dataRange = mulRefBillField.getDataRange();
        if (Objects.isNull(dataRange) || StringUtils.isEmpty(dataRange.getMin()) || StringUtils.isEmpty(dataRange.getMax())) {
            String errorMsg = ResManager.loadKDString("不能为空。", "NoCodeDesignerData_31", "bos-nocode-core");
            String fieldId = refBillField.getId();
            // For show type "2" the error is keyed to the reference table's id instead of the
            // field's own id.
            if ("2".equals(mulRefBillField.getShowType())) {
                fieldId = mulRefBillField.getRefTableId();
            }
            metadata.addError(getErrorInfo(fieldId, "DataRange",
                    errorMsg));
        }
    }

    private void checkRequiredProperty_RefBillField_BillEntityIdEx(AbstractMetadata metadata, INoCodeRefBillField refBillField) {
        String fieldId = refBillField.getId();
        if (refBillField instanceof NoCodeMulRefBillField) {
            NoCodeMulRefBillField mulRefBillField = (NoCodeMulRefBillField) refBillField;
            // Multi-reference fields with show type "2" skip this check entirely.
            if ("2".equals(mulRefBillField.getShowType())) {
                return;
            }
        }
        if (Objects.isNull(refBillField.getBillEntityId()) || Objects.isNull(refBillField.getBillEntityIdEx())) {
            String errorMsg = ResManager.loadKDString("不能为空。", "NoCodeDesignerData_31", "bos-nocode-core");
            metadata.addError(getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
        } else {
            String refid = refBillField.getBillEntityId();
            // Existence is checked before permission, so a deleted form reports only "does not
            // exist" and never "insufficient permission".
            if (!NcEntityTypeUtil.isFormExist(refid)){
                String errorMsg = ResManager.loadKDString("表单不存在，可能已经被删除。", "NoCodeDesignerData_124", "bos-nocode-core");
                metadata.addError(getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
                return;
            }
            // The designer must hold view permission on the referenced form.
            boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.view, refid);
            if (!check) {
                String errorMsg = ResManager.loadKDString("权限不足。", "NoCodeDesignerData_14", "bos-nocode-core");
                metadata.addError(getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
            }
        }
    }

    private void checkRequiredProperty_SelectedItemField(AbstractMetadata metadata, NoCodeSelectItemField selectItemField) {
        checkRequiredProperty_SelectedItemField_DefaultValue(metadata, selectItemField);
        checkRequiredProperty_SelectedItemField_DataRange(metadata, selectItemField);
    }

    private void checkRequiredProperty_SelectedItemField_DataRange(AbstractMetadata metadata, NoCodeSelectItemField selectItemField) {
        NoCodeDataRangeField dataRange = selectItemField.getDataRange();
        // Min and max must both be non-empty. The values themselves are not compared here.
        if (Objects.isNull(dataRange) || StringUtils.isEmpty(dataRange.getMin()) || StringUtils.isEmpty(dataRange.getMax())) {
            String errorMsg = ResManager.loadKDString("不能为空。", "NoCodeDesignerData_31", "bos-nocode-core");
            metadata.addError(getErrorInfo(selectItemField.getId(), "DataRange",
                    errorMsg));
        }
    }

}
