package kd.bos.nocode.design;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.coderule.CodeRuleService;
import kd.bos.nocode.coderule.utils.CodeRuleServiceUtils;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.metadata.form.container.NoCodeAdvConBarItemAp;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.util.TableMetaUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 无代码设计器数据接口
 */
public class NoCodeDesignerData {

    /**
     * Used only when serializing the saved entity back into content; fixup mode uses the request
     * language instead.
     */
    private String localeId = "zh_CN";

    private final static Log log = LogFactory.getLog(NoCodeDesignerData.class);

    /**
     * 系统字段 处理 创建 审核字段
     */
    private final static SysFieldHandler SYS_FIELD_HANDLER = SysFieldHandler.create();

    /**
     * 是否保存表结构元数据
     */
    private boolean saveTableMetas = false;

    private boolean syncTableMetas = false;

    private static String checkNumber = "designer.save.ignorechecknumber";

    /**
     * 更新表单元数据
     *
     * @param content    表单元数据
     * @param oldContent   旧的表单元数据
     * @param isDraft 是否是草稿模式
     * @param fromPreview 是否来自预览
     * @param onlyFixupContent 是否只修正内容而不保存
     * @return result;
     */
    protected Map<String, Object> saveDesignMetadata(Map<String, Object> content, Map<String, Object> oldContent, boolean isDraft, boolean fromPreview, boolean onlyFixupContent) {
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");

        List<Map<String,Object>> items = (List<Map<String,Object>>) formMeta.get("Items");

        Map<String, Object> result = new HashMap<>(10);

        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
            // These run on the raw maps before convertTo, so whatever they change in content is
            // reflected in the converted metadata.
            fixupFormMetaItemsIndex(items, null);
            setUpAttachmentTableName(content, oldContent);
            fixupPermItems(content);
            AbstractMetadata metadata = convertTo(content, modelType);
            // Without oldContent the old metadata is the new one, so old/new comparisons see no
            // change and getNewlyFields returns an empty set, which skips reclaimNewFields.
            AbstractMetadata oldMetadata = metadata;
            if (oldContent != null) {
                oldMetadata = convertTo(oldContent, modelType);
            }
            Set<String> newlyFields = null;

            FormMetadata formMetadata = (FormMetadata) metadata;
            // May be null; every entity step below is guarded.
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            boolean success = false;
            Boolean isTemplate = false;
            try (TXHandle h = TX.requiresNew()) {
                try {
                    List<String> warnInfo = new ArrayList<>();

                    String currentIsv = ISVService.getISVInfo().getId();
                    // A blank current ISV counts as "kingdee"; metadata is stamped only when that
                    // ISV is current and the metadata has none yet.
                    if(StringUtils.isBlank((currentIsv))){
                        currentIsv = "kingdee";
                    }
                    String metadataIsv = metadata.getIsv();
                    if("kingdee".equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)){
                        metadata.setIsv(currentIsv);
                    }

                    FormAp rootAp = ((FormMetadata) metadata).getRootAp();
                    if (metadata instanceof FormMetadata) {
                        //检查单据/基础资料编号
                        if (!onlyFixupContent && !checkNumber((FormMetadata) metadata)) {
                            result.put("success", false);
                            result.put("errors", metadata.getBuildErrors());
                            return result;
                        }

                        if (!onlyFixupContent && !checkUrl((FormMetadata) metadata)) {
                            result.put("success", false);
                            result.put("errors", metadata.getBuildErrors());
                            return result;
                        }

                        Map<String,Object> designSysSetting = new HashMap<>(2);
                        // The three settings are moved from content onto the root appearance as
                        // JSON and then removed from content.
                        if(rootAp instanceof NoCodeBillFormAp){
                            Map<String, Object> designSetting = (Map<String, Object>) content.get("setting");
                            if (designSetting != null) {
                                ((NoCodeBillFormAp)rootAp).setSetting(SerializationUtils.toJsonString(designSetting));
                                content.remove("setting");
                            }

                            designSysSetting = (Map<String, Object>) content.get("sysSetting");
                            if (designSysSetting != null) {
                                ((NoCodeBillFormAp)rootAp).setSysSetting(SerializationUtils.toJsonString(designSysSetting));
                                content.remove("sysSetting");
                            }

                            Map<String, Object> billNoSetting = (Map<String, Object>) content.get("billNoSetting");
                            if(billNoSetting != null){
                                ((NoCodeBillFormAp)rootAp).setBillNoSetting(SerializationUtils.toJsonString(billNoSetting));
                                content.remove("billNoSetting");
                            }
                        }


                        EntityMetadata oldentityMetadata = ((FormMetadata) oldMetadata).getEntityMetadata();
                        //补充组件引用范围
                        fixupRefField((FormMetadata) metadata);

                        boolean refreshPage = fixupRefBillType(entityMetadata,oldentityMetadata);

                        boolean isTemplateMode = (Boolean) content.getOrDefault("template",false);
                        Boolean fromTemplate  = (Boolean) content.getOrDefault("fromTemplate",false);

                        if(fromTemplate){
                            content.remove("fromTemplate");
                        }

                        isTemplate = (Boolean) content.getOrDefault("saveAsTemplate",false);

                        // 模板设计、模板启用、模板另存为时跳过必填校验
                        if(!isTemplateMode && !fromTemplate && !isTemplate){
                            checkRequiredProperty(entityMetadata,metadata,isDraft,content,onlyFixupContent);
                        }
                        //清理模板设计时用的配置
                        content.remove("template");

                        // Errors gathered on the form metadata stop the save before any entity
                        // checks run.
                        if (!onlyFixupContent && CollectionUtils.isNotEmpty(metadata.getBuildErrors())) {
                            result.put("success", false);
                            result.put("errors", metadata.getBuildErrors());
                            return result;
                        }
                        if(null != entityMetadata){
                            entityMetadata.setIsvSign(metadata.getIsvSign());
                            // Drafts skip every entity-level check and fixup below.
                            if (!isDraft) {
                                //表单名检查
                                checkFormName((FormMetadata) metadata);

                                checkEntityId(metadata);

                                checkFieldKey(metadata);

                                checkEmptyFieldId(metadata, entityMetadata, new ArrayList<>());

                                if(rootAp instanceof BillFormAp){
                                    FormMetadata listMeta = ((BillFormAp)rootAp).getListMeta();
                                    checkEmptyFieldId(listMeta, entityMetadata, new ArrayList<>());
                                }

                                fixupEntry(entityMetadata, oldentityMetadata);

                                // System fields are handled before the bill number field is looked
                                // up, so the check and settings see the handled field list.
                                SYS_FIELD_HANDLER.handleSysFields(entityMetadata, oldentityMetadata, rootAp);

                                if (SYS_FIELD_HANDLER.enableBillNo(designSysSetting)) {
                                    checkRequiredProperty_BillNoField(metadata, SYS_FIELD_HANDLER.getBillNoField(entityMetadata.getItems()));
                                    updateBillNoFieldSetting(entityMetadata, rootAp);
                                    CodeRuleServiceUtils.setBusinessControl((FormMetadata) metadata,true);
                                    CodeRuleServiceUtils.addCodeRulePlugin((FormMetadata)metadata);
                                    CodeRuleServiceUtils.addCodeRuleOpPlugin((FormMetadata)metadata);
                                }

                                genFieldName(entityMetadata, oldentityMetadata);

                                checkForm(entityMetadata, oldentityMetadata, modelType);

                                checkRepeatFieldName(entityMetadata);

                                checkParentEntryAp((FormMetadata) metadata,entityMetadata);

                                checkControlStrategyConstraint(entityMetadata);

                                sureOperationValidationsSetting(entityMetadata);

                            }
                            if (!onlyFixupContent && !entityMetadata.getBuildErrors().isEmpty()) {
                                //校验级别为warning 不用返回阻塞提交
                                if (!entityMetadata.getBuildErrors().stream().allMatch(error -> error.getLevel() == 1)) {
                                    final List<ErrorInfo> errors = entityMetadata.getBuildErrors().stream().filter(error -> error.getLevel() == 2).collect(Collectors.toList());
                                    result.put("success", false);
                                    result.put("errors", errors);
                                    return result;
                                } else {
                                    //校验级别为warning 存储warning信息
                                    entityMetadata.getBuildErrors().stream().forEach(e -> warnInfo.add(e.getError()));
                                }
                            }
                        }
                        // Saving as a template needs platform management rights; a permission
                        // failure, recognised by its localized message, propagates, and any other
                        // failure becomes a level-2 form error.
                        if(isTemplate){
                            ((FormMetadata) metadata).getEntityMetadata().getRootEntity().setTemplate(true);
                            try {
                                NoCodePermHelper.verifyPlatManage();
                            } catch (Exception ex){
                                if(ex.getMessage().contains(ResManager.loadKDString("权限不足","NoCodeDesignerData_14","bos-nocode-core",new Object[0]))){
                                    throw ex;
                                }
                                ErrorInfo info = new ErrorInfo();
                                info.setError(ex.getMessage());
                                info.setLevel(2);
                                info.setType("formmeta");
                                metadata.addError(info);
                                result.put("success", false);
                                result.put("errors", metadata.getBuildErrors());
                                return result;
                            }
                        }
                        //设置字段的类型
                        if(!isTemplate && !fromTemplate && null != entityMetadata){
                            setFieldTypeFlag(entityMetadata, oldentityMetadata);
                        }
                        // 同步表结构元数据和实体
                        if (!onlyFixupContent) {
                            try {
                                // Both flags start false, so table metas are saved or synced only
                                // when they have been set.
                                if(saveTableMetas){
                                    TableMetaUtils.saveRefTableMetas(content,formMetadata, oldentityMetadata);
                                }
                                MetadataWriter writer = getMetadataWriter(modelType);
                                // When the form id differs from its entity id only the form is
                                // written; otherwise the entity is written with it.
                                if(!formMetadata.getId().equals(formMetadata.getEntityId())){
                                    result = writer.save(isDraft, metadata);
                                } else {
                                    result = writer.save(isDraft, metadata, entityMetadata);
                                }

                                //fixupContent 不用异步
                                if(syncTableMetas) {
                                    TableMetaUtils.asyncUpdateTableMeta(formMetadata.getId());
                                }
                                // Set when the referenced bill types changed, so the caller
                                // reloads the page.
                                if(refreshPage){
                                    result.put("refreshPage","true");
                                }
                            } catch (Exception ex) {
                                log.warn(ex);
                                h.markRollback();
                                result.put("success", false);
                                List<ErrorInfo> errors = new ArrayList<>();
                                ErrorInfo errInfo = new ErrorInfo();
                                errInfo.setError(ex.getMessage());
                                errors.add(errInfo);
                                result.put("errors", errors);
                                return result;
                            }
                        }
                    } else {
                        if (!onlyFixupContent) {
                            MetadataWriter writer = getMetadataWriter(modelType);
                            result = writer.save(isDraft, metadata);
                        }
                    }
                    // In fixup mode the rebuilt design metadata, in the request language, is
                    // returned instead of the result map, and no caches are cleared.
                    if (onlyFixupContent) {
                        return metadata.buildDesignMeta(RequestContext.get().getLang().toString());
                    }

                    //更新成功清理列表缓存
                    clearListSchemaConfigCache(metadata);

                    //清理列表字段配置缓存
                    clearListItemConfig(metadata);

                    //清理子运行时元数据
                    clearSubRuntimeMeta(metadata);

                    if (!warnInfo.isEmpty()) {
                        result.put("id", metadata.getId());
                        result.put("warning", true);
                        // Warnings are joined with spaces onto the writer's message.
                        result.put("message", (result.get("message") + String.join(" ", warnInfo)));
                    }
                    // The entity metadata in content is refreshed and new fields computed only
                    // when the writer reported success.
                    success = (Boolean) result.get("success");
                    if (success && Objects.nonNull(entityMetadata)) {
                        content.put("entitymeta", serializeToMap(entityMetadata, "NoCodeModel", localeId));
                        newlyFields = getNewlyFields(oldMetadata, metadata);
                    }
                } catch (Exception ex) {
                    log.warn(ex);
                    h.markRollback();
                    result.put("success", false);
                    // The outer catch stores the message as a plain string under "errors", while
                    // the write failure above stores a list of ErrorInfo, so callers must accept
                    // both shapes.
                    result.put("errors", ex.getMessage());
                    return result;
                }
            }
            // This runs after the transaction block has closed, so a failure here returns errors
            // but cannot mark the metadata already written for rollback.
            if(isTemplate){
                try {
                    // Saving as template requires templateConfig with a sourceId; rules are copied
                    // from that source onto this form's id.
                    Map<String,Object> config = (Map<String, Object>) content.get("templateConfig");
                    String src = (String) config.get("sourceId");
                    String formid = (String) content.get("id");
                    RuleServiceHelper.cloneRules(src,formid);
                    NoCodeTemplateUtil.saveFormTemplate(content);
                }catch (Exception ex){
                    if(ex.getMessage().contains(ResManager.loadKDString("权限不足。","NoCodeDesignerData_14","bos-nocode-core",new Object[0]))){
                        throw ex;
                    }
                    ErrorInfo info = new ErrorInfo();
                    info.setError(ex.getMessage());
                    info.setLevel(2);
                    info.setType("formmeta");
                    metadata.addError(info);
                    result.put("success", false);
                    result.put("errors", metadata.getBuildErrors());
                    return result;
                }
                content.remove("saveAsTemplate");
                content.remove("templateConfig");
            }
            // Runs whenever the entity has a bill number field, drafts included.
            if (entityMetadata!=null && SYS_FIELD_HANDLER.existBillNoField(entityMetadata.getItems())) {
                CodeRuleService.create().saveCodeRule(formMetadata);
            }
            // New fields are hidden from restricted roles only after a successful save.
            if(newlyFields!=null && !newlyFields.isEmpty() && success){
                reclaimNewFields(metadata.getBizappId(),metadata.getId(),newlyFields);
            }
            return result;
        }
    }

    public Map<String, Object> fixupContent(Map<String, Object> content, Map<String, Object> oldContent) {
        // Runs the full non-draft pipeline without writing: the checks that would return errors
        // are bypassed, and the fixed-up design metadata is returned.
        return saveDesignMetadata(content,oldContent,false,false,true);
    }

    /**
     * 回收-新字段
     * @param appid 应用id
     * @param formId 表单id
     * @param newFields 新增字段
     */
    private void reclaimNewFields(String appid, String formId,Set<String> newFields){
        Set<String> newly = null;
        List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
        HashSet<String> pSet = Sets.newHashSet(FuncPermItemEnum.view.getId(),FuncPermItemEnum.edit.getId(),FuncPermItemEnum.input.getId());
        for (Role role : roles) {
            RolePerm r = NoCodePermissionServiceHelper.getRolePerm(role.getId());
            AppUseTypeEnum type = r.getAppUseType();
            if(AppUseTypeEnum.CUSTOM.equals(type)){
                Map<String, EntityPerm> map = r.getEntityNumberPermMap();
                // Only custom-use roles that already hold permissions for this form are touched.
                if(map.containsKey(formId)){
                    EntityPerm perm = map.get(formId);
                    boolean flag = false;
                    for (String p : pSet) {
                        PermItem item = (PermItem) perm.getPermItemMap().get(p);
                        if(item!=null){
                            Set<String> hides = item.getNoPermProperties();
                            // Only permission items that already hide some properties get the new
                            // fields hidden too, so a role limited to chosen fields does not
                            // silently gain them, while unrestricted roles still see everything.
                            // Example: hides {a} plus new {x, y} gives {a, x, y}.
                            if(!hides.isEmpty()){
                                if(newly==null){
                                    newly = newFields;
                                    // The caller passes only non-empty sets, so this return is
                                    // reached only if that changes.
                                    if(newly.isEmpty()){
                                        return;
                                    }
                                }
                                hides.addAll(newly);
                                flag = true;
                            }
                        }
                    }
                    // The role permission is saved at most once per role, and only if at least one
                    // item changed.
                    if(flag){
                        NoCodePermissionServiceHelper.saveRolePerm(r);
                    }
                }
            }
        }
    }

    /**
     * 获取新增字段，字段标识号不能修改和一般不能重复
     * @param oldMetadata 旧的元数据
     * @param metadata 新的元数据
     * @return 新增字段的标识
     */
    private Set<String> getNewlyFields(AbstractMetadata oldMetadata, AbstractMetadata metadata){
        List<ControlAp<?>> items1 = ((FormMetadata) oldMetadata).getItems();
        List<ControlAp<?>> items2 = ((FormMetadata) metadata).getItems();
        Set<String> set1 = items1.stream().map(AbstractElement::getKey).collect(Collectors.toSet());
        // Keys present in the new form but not the old one; NoCodeAdvConBarItemAp keys are left
        // out of the new set only. Example: old {a, b}, new {a, b, c} gives {c}.
        Set<String> set2 = items2.stream().filter(item->!(item instanceof NoCodeAdvConBarItemAp)).map(AbstractElement::getKey).collect(Collectors.toSet());
        set2.removeAll(set1);
        return set2;
    }

}
