/*
 * Extends the platform's form rule container so that form load, field changes and entry row add or
 * reset each add more no-code rules to the task collection. Rules come from the bos_nocode_rule
 * table, filtered by form id and by dependent or affected field keys. Others come from button-rule
 * JSON in the show parameters, from the current user's denied fields, and from soft-delete
 * settings. Workflow user-input or audit settings are read from the page cache of the enclosing
 * bos_nocode_bill view. Each source becomes a NoCodeBR bound to the event's data entities inside a
 * RuleDataEntities, and the constructor fills the fields that the later handlers read.
 */
package kd.bos.nocode.rule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleDataEntities;
import kd.bos.entity.rule.TaskCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.form.FormRuleContainer;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.mservice.NoCodeSoftDeleteService;
import kd.bos.nocode.mvc.NoCodeBillView;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/**
 * 无代码平台规则执行器
 */
public class NoCodeFormRuleContainer extends FormRuleContainer {

    private static final Log logger = LogFactory.getLog(NoCodeFormRuleContainer.class);

    /**
     * 表单ID
     */
    public static final String FORM_ID = "formid";

    /**
     * 是否fromView中的内嵌页面
     */
    private final Boolean nested;

    /**
     * 是否跳过字段权限规则
     */
    private final Boolean skip;

    /**
     * 表单ID
     */
    private final String formId;

    /**
     * 按钮点击弹窗特殊规则
     */
    private final JSONArray buttonRules;

    /**
     * The same view handed to the super constructor. Handlers use it for show parameters, the
     * model, the parent view chain and the client proxy, and onFieldChanged casts it to
     * NoCodeBillView.
     */
    private final IFormView view;

    /**
     * 过度发起流程录入的数据 ，格式Map<字段名,录入类型>
     */
    private Map<String, Object> userInputContent;
    /**
     * 过度发起流程录入的数据目标页面id或实体id
     */
    private String userInputTargetFormId;
    /**
     * 主键是否为空的表达式
     */
    private final String IdIsNotNull_Expression = "[{\"fieldName\":\"id\",\"compareType\":\"502\",\"value\":[]}]";

    /**
     * 审批配置的数据
     */
    private Map<String, Object> auditContent;
    /**
     * 审批数据配置的目标实体
     */
    private String auditTargetFormId;

    /**
     * Custom parameters nested, skip and buttonRules stay null when absent, and each later check
     * treats null as false or as no rules. The workflow user-input and audit settings are loaded
     * next. Only after that are ref-bill table field states sent to the client, so this happens
     * every time a container is built.
     */
    public NoCodeFormRuleContainer(IFormView view) {
        super(view);
        this.view = view;
        nested = (Boolean) view.getFormShowParameter().getCustomParam("nested");
        skip = (Boolean) view.getFormShowParameter().getCustomParam("skip");
        buttonRules = (JSONArray) view.getFormShowParameter().getCustomParam("buttonRules");
        formId = view.getFormShowParameter().getFormId();

        initUserInputData(view);
        initAuditData(view);
        initEntryEntityField(view);
    }

    /**
     * 影响分录字段处理
     */
    private void initEntryEntityField(IFormView view) {
        // Runs on every ref-bill table property of the main entity. It finds the linked form
        // through the ref-bill field named by getRefBillKey, then picks the denied-field set that
        // matches the page status. Each denied field becomes one entry, and all entries go to the
        // client in a single setControlState action.
        String formId = view.getFormShowParameter().getFormId();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        DataEntityPropertyCollection properties = dt.getProperties();
        List<Map<String, Object>> controls = new ArrayList<>();
        for (IDataEntityProperty property : properties) {
            if (property instanceof NoCodeRefBillTableProp) {
                NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) property;
                String refBillKey = tableProp.getRefBillKey();
                Set<String> noPermFieldSet = new HashSet<>(0);
                final OperationStatus status = this.view.getFormShowParameter().getStatus();
                // Assumes the property named by refBillKey exists and implements
                // INoCodeRefBillProp; any other result fails this cast.
                String refBillEntityId = ((INoCodeRefBillProp) dt.findProperty(refBillKey)).getBillEntityId();
                // 关联表单不存在时跳过
                if (!NcEntityTypeUtil.isFormExist(refBillEntityId)) {
                    continue;
                }
                // Only ADDNEW, VIEW and EDIT choose a permission set; any other status keeps the
                // empty set, so the table adds no entries.
                switch (status) {
                    case ADDNEW:
                        noPermFieldSet = NoCodePermHelper.getNoInputFieldPermSet(refBillEntityId);
                        break;
                    case VIEW:
                        noPermFieldSet = NoCodePermHelper.getNoViewFieldPermSet(refBillEntityId);
                        break;
                    case EDIT:
                        noPermFieldSet = NoCodePermHelper.getNoEditFieldPermSet(refBillEntityId);
                        break;
                    default:
                        break;
                }
                for (String fieldKey : noPermFieldSet) {
                    // k is the table property name, and v joins the field key, the lowercased
                    // table id and the suffix @@4. For field name in table ABC this gives v =
                    // name_abc@@4.
                    controls.add(Maps.of("k", property.getName(), "v", fieldKey + "_" + tableProp.getId().toLowerCase() + "@@" + 4));
                }
            }
        }
        // The action is sent only when at least one field was collected, so forms without ref-bill
        // tables or without denied fields send nothing.
        if (!controls.isEmpty()) {
            view.getService(IClientViewProxy.class).addAction("setControlState", controls);
        }
    }

    @Override
    protected void onFieldChanged(RaiseEventSource event, TaskCollection taskContext) {
        // Before delegating to the base handler, drops repeat changes within one task chain: a
        // header field is handled once, and an entry field once per row.
        IDataEntityProperty property = event.getProperty();

        // 过滤掉重复的
        List<RaiseEventSource> sources = taskContext.getRaiseEventSources();
        // 最后一项为当前执行事件，不检查
        sources.remove(sources.size() - 1);
        for (RaiseEventSource source : sources) {
            if (source.getProperty() != null && source.getProperty().equals(property)) {
                if (source.getProperty().getParent() instanceof EntryType) {
                    // For entry fields, the same property on another row counts as a distinct
                    // change: rows 2 and 5 both proceed, while a second change on row 2 returns
                    // here. Only the first data entity of each source is compared.
                    int oldIndex = ((RowDataEntity) source.getDataEntities().get(0)).getRowIndex();
                    int newIndex = ((RowDataEntity) event.getDataEntities().get(0)).getRowIndex();
                    // 行号相同
                    if (oldIndex == newIndex) {
                        return;
                    }
                    continue;
                } else {
                    // A header field already raised in this chain stops here, and the current
                    // event is not put back into the source list.
                    return;
                }
            }
        }
        sources.add(event);
        super.onFieldChanged(event, taskContext);

        // After the base handling, looks up stored rules of this form whose dependent-field keys
        // mention the changed field.
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(new QFilter(FORM_ID, "=", ((NoCodeBillView) this.view).getFormId()));
        if (property.getParent() instanceof EntryType) {
            // Entry fields appear in depfldkeys as entry.field, for example entryentity.qty.
            QFilter f1 = QFilter.like("depfldkeys", property.getParent().getName() + "." + property.getName());

            EntryProp entryProp = (EntryProp) view.getModel().getProperty(property.getParent().getName());
            if (entryProp instanceof NoCodeRefBillTableProp) {
                NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) entryProp;
                // For a ref-bill table, the field name minus its last _suffix names the field on
                // the linked form. So name_abc under ref key refbill also matches rules on
                // refbill.name. The name must contain an underscore, because lastIndexOf returning
                // -1 makes substring throw.
                QFilter f2 = QFilter.like("depfldkeys", tableProp.getRefBillKey() + "." + property.getName().substring(0, property.getName().lastIndexOf("_")));
                QFilter f = f1.or(f2);
                filterList.add(f);
            } else {
                filterList.add(f1);
            }

        } else {
            if (property instanceof INoCodeRefBillProp) {
                // A missing showType counts as 1, which searches rules by the ref-bill field's own
                // name. Any other value searches by its ref table key instead.
                String showType = ((DynamicProperty) property).getCustomProperty("showType") == null ? "1" : (String) ((DynamicProperty) property).getCustomProperty("showType");
                INoCodeRefBillProp refBillProp = (INoCodeRefBillProp) property;
                if ("1".equals(showType)) {
                    filterList.add(QFilter.like("depfldkeys", property.getName()));
                } else {
                    filterList.add(QFilter.like("depfldkeys", refBillProp.getRefTableKey()));
                }

            } else {
                filterList.add(QFilter.like("depfldkeys", property.getName()));
            }
        }

        // The found rules are limited by this form's id together with the field filter built
        // above, and each one runs against this event's data entities.
        List<RuleDataEntities> list = getDependencyRules(event, filterList.toArray(new QFilter[0]));
        taskContext.addAll(list);
        // Field-permission rules come after the dependency rules unless the skip parameter is
        // true; an absent parameter counts as not skipping.
        if (
                skip == null || !skip) {
            taskContext.addAll(buildFieldPermRules(event));
        }

    }

    /**
     * Builds the rules for form load in priority order. Workflow user-input rules come first; if
     * there are none, audit rules; if there are none, the usual set. The usual set is button rules
     * (nested pages only), stored form rules and field-permission rules. Events for entry types
     * stop right after the base handling.
     */
    @Override
    protected void onInitialized(RaiseEventSource event, TaskCollection taskContext) {
        logger.debug("begin onInitialized");
        super.onInitialized(event, taskContext);
        if (event.getDataEntityType() instanceof EntryType) {
            return;
        }

        // 软删除设置为不可以编辑
        final List<RuleDataEntities> softDeletedHideRules = getSoftDeletedHideRules(event);

        // 能获取到用户录入的配置数据，直接给指定
        if (userInputContent != null && !userInputContent.isEmpty()) {
            List<RuleDataEntities> userInputRules = getUserInputRules(event);
            if (!userInputRules.isEmpty()) {
                // 跳过页面上的其他一切操作（当前无代码规则、表单权限）
                taskContext.addAll(userInputRules);
                if (!softDeletedHideRules.isEmpty()) {
                    taskContext.addAll(softDeletedHideRules);
                }
                return;
            }
        }

        // Audit settings are used only when no user-input rule was produced, and they return early
        // in the same way.
        if (auditContent != null && !auditContent.isEmpty()) {
            List<RuleDataEntities> auditRules = getAuditRules(event);
            if (!auditRules.isEmpty()) {
                // 跳过页面上的其他一切操作（当前无代码规则、表单权限）
                taskContext.addAll(auditRules);
                if (!softDeletedHideRules.isEmpty()) {
                    taskContext.addAll(softDeletedHideRules);
                }
                return;
            }
        }

        // 内嵌表单获取按钮联动信息
        if (nested != null && nested) {
            taskContext.addAll(getButtonRules(event));
        }

        // Only the exact string false counts as not ignoring; a missing parameter defaults to it,
        // while any other value such as true counts as ignoring.
        String ignoreRules = (String) view.getFormShowParameter().getCustomParams().getOrDefault("ignoreRules", "false");
        // Stored rules are queried only for NoCodeBillView pages; other views get just button,
        // permission and soft-delete rules.
        if (view instanceof NoCodeBillView) {
            List<QFilter> qFilters = new ArrayList<>(10);
            // Loading every stored rule needs both ignoreRules equal to false and ADDNEW status.
            // For example, EDIT with ignoreRules false still takes the rule type 0 branch.
            if ("false".equals(ignoreRules) && view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                qFilters.add(new QFilter(FORM_ID, "=", event.getDataEntityType().getName()));
                List<RuleDataEntities> list = getDependencyRules(event, qFilters.toArray(new QFilter[0]));
                taskContext.addAll(list);
            } else {
                // 非新增或忽略规则时，只取规则类型为0的规则
                qFilters.add(new QFilter(FORM_ID, "=", event.getDataEntityType().getName()));
                qFilters.add(new QFilter("ruletype", "=", "0"));
                List<RuleDataEntities> list = getDependencyRules(event, qFilters.toArray(new QFilter[0]));
                taskContext.addAll(list);
            }
        }

        if (skip == null || !skip) {
            taskContext.addAll(buildFieldPermRules(event));
        }

        if (!softDeletedHideRules.isEmpty()) {
            taskContext.addAll(softDeletedHideRules);
        }

    }

    /**
     * Handles rows added to or reset in an entry; header-level events return before the base
     * handler runs. It then loads the parent form's stored rules that touch this entry, followed
     * by field-permission rules unless skip is true.
     */
    @Override
    protected void onItemAddedOrItemReset(RaiseEventSource event, TaskCollection taskContext) {
        if (!(event.getDataEntityType() instanceof EntryType)) {
            return;
        }
        super.onItemAddedOrItemReset(event, taskContext);
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter(FORM_ID, "=", event.getDataEntityType().getParent().getName()));
        // Excludes rules whose affected keys are exactly the bare entry name. It keeps rules that
        // affect columns named entry.column, or that depend on the entry or on its ref-bill field.
        filters.add(new QFilter("affectfldkeys", "!=", event.getDataEntityType().getName()));
        QFilter f = QFilter.like("affectfldkeys", event.getDataEntityType().getName() + ".");
        QFilter f1 = QFilter.like("depfldkeys", event.getDataEntityType().getName());
        // The entry property must be a NoCodeRefBillTableProp; any other entry type fails this
        // cast.
        NoCodeRefBillTableProp entryProp = (NoCodeRefBillTableProp) view.getModel().getProperty(event.getDataEntityType().getName());
        QFilter f2 = QFilter.like("depfldkeys", entryProp.getRefBillKey());
        QFilter relation = f.or(f1).or(f2);

        filters.add(relation);

        List<RuleDataEntities> list = getDependencyRules(event, filters.toArray(new QFilter[0]));
        taskContext.addAll(list);
        if (skip == null || !skip) {
            taskContext.addAll(buildFieldPermRules(event));
        }


    }

    /**
     * 依据表单权限设定构建无代码规则字段权限
     */
    private List<RuleDataEntities> buildFieldPermRules(RaiseEventSource event) {
        // Turns the current user's denied fields on this form into at most one rule. The
        // permission item follows page status, and statuses other than ADDNEW, VIEW and EDIT give
        // no rule.
        final OperationStatus status = view.getFormShowParameter().getStatus();
        long uid = RequestContext.get().getCurrUserId();
        // Keyed by permission item id, each value being the denied field keys; a missing item
        // yields an empty set.
        Map<String, Set<String>> fieldPermMap = NoCodePermissionServiceHelper.getNoPermProperties(uid, formId);
        Set<String> hides = new HashSet<>();
        switch (status) {
            case ADDNEW:
                hides = fieldPermMap.getOrDefault(FuncPermItemEnum.input.getId(), new HashSet<>());
                break;
            case VIEW:
                hides = fieldPermMap.getOrDefault(FuncPermItemEnum.view.getId(), new HashSet<>());
                break;
            case EDIT:
                hides = fieldPermMap.getOrDefault(FuncPermItemEnum.edit.getId(), new HashSet<>());
                break;
            default:
                break;
        }
        // 去除掉外部关联子表的相关配置
        removeOuterRefTableFields(hides, formId);
        // An empty set after filtering returns an empty list, so callers can addAll without
        // checking.
        if (!hides.isEmpty()) {
            NoCodeBR br = new NoCodeBR();
            br.setSource(formId);
            br.setPreCondition("force:true");
            String fields = JSON.toJSONString(hides);
            StringBuilder exp = new StringBuilder();
            exp.append("[");
            // With hides {a, b} the text is [{"actionType":4,"fieldName":["a","b"]}]. It is parsed
            // back into the list-of-maps form the other rules use, and set iteration order decides
            // the field order.
            exp.append("{\"actionType\":4,\"fieldName\":").append(fields).append("}");
            exp.append("]");
            String trueActionStr = exp.toString();
            final List<Map<String, Object>> trueActions = SerializationUtils.fromJsonString(
                    trueActionStr, List.class);
            br.setTrueActions(trueActions);
            br.setRuleType("0");
            final RuleDataEntities res = new RuleDataEntities();
            res.DataEntities = event.getDataEntities();
            res.Rule = br;
            return Collections.singletonList(res);
        }
        return Collections.emptyList();
    }

    /**
     * 移除外部子表的字段权限校验
     */
    private void removeOuterRefTableFields(Set<String> mainFields, String formId) {
        // Collects the lowercased ids of ref-bill tables whose source form is "2". It then removes
        // from the caller's set, in place, every key that ends with one of those ids.
        List<String> outerTableIds = EntityMetadataCache.getDataEntityType(formId)
                .getProperties()
                .stream()
                .filter(e -> e instanceof NoCodeRefBillTableProp)
                .map(NoCodeRefBillTableProp.class::cast)
                .filter(e -> "2".equals(e.getSourceForm()))
                .map(NoCodeRefBillTableProp::getId)
                .map(String::toLowerCase)
                .collect(Collectors.toList());
        mainFields.removeIf(e -> {
            for (String outerTableId : outerTableIds) {
                // This matches on suffix, in line with the "field_tableid" keys that
                // initEntryEntityField builds. With table id "ABC", any key ending in "abc" is
                // removed, such as "name_abc".
                if (e.endsWith(outerTableId)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * 获取表单按钮关联信息
     */
    private List<RuleDataEntities> getButtonRules(RaiseEventSource event) {
        // Each JSON object of the buttonRules parameter becomes a rule with source type 1, built
        // from its formid, expression, ruletype, trueaction and affectfldkeys. A missing parameter
        // gives an empty list.
        if (buttonRules == null) {
            return Collections.emptyList();
        }
        List<RuleDataEntities> rules = new ArrayList<>(buttonRules.size());
        try {
            for (int i = 0; i < buttonRules.size(); i++) {

                JSONObject rule = buttonRules.getJSONObject(i);
                NoCodeBR br = new NoCodeBR();
                br.setSourceType("1");

                // 父页面id
                IFormView formView = this.view.getParentView();
                if (formView != null) {
                    String parentPageId = (String) formView.getFormShowParameter().getCustomParam("parentPageId");
                    if (StringUtils.isNotBlank(parentPageId)) {
                        br.setParentPageId(parentPageId);
                    }
                }

                br.setSource(rule.getString("formid"));
                String ruleInfo = rule.getString("expression");
                // 根据表达式计算对应的依赖字段
                if ("1".equals(rule.getString("ruletype"))) {
                    Map<String, Object> valMap;
                    try {
                        valMap = SerializationUtils.fromJsonString(ruleInfo, Map.class);
                    } catch (Exception e) {
                        continue;
                    }
                    if (!valMap.containsKey("valueType")) {
                        continue;
                    }
                    // valueType must deserialize as an Integer; any other type throws, and the
                    // outer catch then returns the rules built so far.
                    int valueType = (int) valMap.get("valueType");
                    if (valueType == 1) {
                        String expression = (String) valMap.get("value");
                        if (StringUtils.isBlank(expression)) {
                            continue;
                        }
                        String result = NcEntityTypeUtil.getRuntimeExpression(expression);
                        // 提取表达式依赖的字段
                        String[] vars = FormulaEngine.extractVariables(result);
                        String depFldKeys = String.join(",", Arrays.asList(vars));
                        br.setDepFldKeys(depFldKeys);
                    }
                }
                // The raw expression text becomes the precondition for every rule type, whether or
                // not it was parsed above.
                br.setPreCondition(ruleInfo);
                br.setAffectFldKeys(rule.getString("affectfldkeys"));
                String trueActionStr = rule.getString("trueaction");
                br.setRuleType(rule.getString("ruletype"));
                if (StringUtils.isNotBlank(trueActionStr)) {
                    final List<Map<String, Object>> trueActions = SerializationUtils.fromJsonString(
                            trueActionStr, List.class);
                    br.setTrueActions(trueActions);
                }

                final RuleDataEntities res = new RuleDataEntities();
                res.DataEntities = event.getDataEntities();
                res.Rule = br;
                rules.add(res);
            }
            return rules;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
        }
        return rules;
    }


    /**
     * 依赖当前的规则
     */
    private List<RuleDataEntities> getDependencyRules(RaiseEventSource event, QFilter[] filters) {

        // Queries bos_nocode_rule with the given filters and maps each row to one rule bound to
        // the event's data entities; no matching row gives an empty list.
        String selectFields = "id,formid,expression,depfldkeys,trueaction,ruletype,affectfldkeys";
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_nocode_rule", selectFields, filters);
        List<RuleDataEntities> rules = new ArrayList<>();
        for (DynamicObject obj : collection) {
            NoCodeBR br = new NoCodeBR();
            br.setId(String.valueOf(obj.getLong("id")));
            br.setSource(obj.getString("formid"));
            br.setPreCondition(obj.getString("expression"));
            br.setDepFldKeys(obj.getString("depfldkeys"));
            br.setAffectFldKeys(obj.getString("affectfldkeys"));
            final String trueActionStr = obj.getString("trueaction");
            br.setRuleType(obj.getString("ruletype"));
            // A blank trueaction leaves the rule with no true actions set.
            if (StringUtils.isNotBlank(trueActionStr)) {
                final List<Map<String, Object>> trueActions = SerializationUtils.fromJsonString(
                        trueActionStr, List.class);
                br.setTrueActions(trueActions);
            }
            final RuleDataEntities res = new RuleDataEntities();
            res.DataEntities = event.getDataEntities();
            res.Rule = br;
            rules.add(res);
        }
        return rules;
    }

    /**
     * 从单据容器页面缓存读取流程节点录入配置
     */
    private void initUserInputData(IFormView view) {
        // Without an enclosing bos_nocode_bill view both fields stay null; otherwise a blank
        // cached setting becomes an empty map. The target id comes from the targetFormId cache
        // key, which initAuditData also reads.
        IFormView billContainerView = getBillContainer(view);
        if (billContainerView == null) {
            return;
        }
        String noCodeWfNodeUserInputContentStr = billContainerView.getPageCache().get("NoCodeWfNodeUserInputContent");
        if (StringUtils.isNotBlank(noCodeWfNodeUserInputContentStr)) {
            userInputContent = SerializationUtils.fromJsonString(noCodeWfNodeUserInputContentStr, Map.class);
        } else {
            userInputContent = Collections.emptyMap();
        }
        userInputTargetFormId = billContainerView.getPageCache().get("targetFormId");
    }

    /**
     * Walks up the parent chain starting with the given view itself, returning the first view
     * whose entity id is bos_nocode_bill ignoring case, or null past the top.
     */
    private IFormView getBillContainer(IFormView view) {
        if (view == null) {
            return null;
        }
        if ("bos_nocode_bill".equalsIgnoreCase(view.getEntityId())) {
            return view;
        }
        return getBillContainer(view.getParentView());
    }

    private List<RuleDataEntities> getUserInputRules(RaiseEventSource event) {
        // Builds one rule on the workflow target form when both settings and a target id exist.
        // The rule depends on id, uses the id precondition and affects every configured field.
        // This method only tests emptiness, so callers must check for null first.
        if (userInputContent.isEmpty() || StringUtils.isBlank(userInputTargetFormId)) {
            return Collections.EMPTY_LIST;
        }
        NoCodeBR br = new NoCodeBR();
        br.setId(Uuid16.create().toString());
        br.setSource(userInputTargetFormId);
        br.setPreCondition(IdIsNotNull_Expression);
        br.setRuleType("0");
        br.setDescription("userInputTask-" + userInputTargetFormId);
        br.setDepFldKeys("id");
        br.setAffectFldKeys(String.join(",", userInputContent.keySet()));

        // 读取目标表单运行时元数据
        FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(userInputTargetFormId, MetaCategory.Form);

        List<Map<String, Object>> trueActions = new ArrayList<>(10);

        // 必填项
        genTrueRule_MustInput(userInputContent, trueActions);
        // 只读项
        genTrueRule_ReadOnly(userInputContent, trueActions);
        // 隐藏项
        genTrueRule_Hidden(userInputContent, trueActions, formmeta);
        // 禁用项
        genTrueRule_Disabled(userInputContent, trueActions);
        // 默认项
        genTrueRule_Default(userInputContent, trueActions);

        br.setTrueActions(trueActions);

        List<RuleDataEntities> rules = new ArrayList<>();
        final RuleDataEntities res = new RuleDataEntities();
        res.DataEntities = event.getDataEntities();
        res.Rule = br;
        rules.add(res);
        logger.debug("abc_getUserInputRules:" + userInputTargetFormId);
        return rules;
    }

    /**
     * 生成必录项规则
     * */
    private void genTrueRule_MustInput(Map<String, Object> content, List<Map<String, Object>> trueActions) {
        // Fields marked MUSTINPUT get two actions over the same list, Normal first and then
        // MustInput; no matching field adds nothing.
        List<String> mustInputKeys = content.entrySet().stream().filter(u -> WfConsts.UserInputContentType.MUSTINPUT.getValue().equals(u.getValue())).map(u -> u.getKey()).collect(Collectors.toList());
        if (!mustInputKeys.isEmpty()) {
            Map<String, Object> actionMapNormal = new HashMap<>(1);
            actionMapNormal.put("actionType", ActionTypeEnum.Normal.getValue());
            actionMapNormal.put("fieldName", mustInputKeys);
            trueActions.add(actionMapNormal);

            Map<String, Object> actionMapMustInput = new HashMap<>(1);
            actionMapMustInput.put("actionType", ActionTypeEnum.MustInput.getValue());
            actionMapMustInput.put("fieldName", mustInputKeys);
            trueActions.add(actionMapMustInput);
        }
    }

    /**
     * 生成只读项规则
     * */
    private void genTrueRule_ReadOnly(Map<String, Object> content, List<Map<String, Object>> trueActions) {
        // READONLY fields get a Readonly action followed by NonMustInput for the same keys.
        List<String> readOnlyKeys = content.entrySet().stream().filter(u -> WfConsts.UserInputContentType.READONLY.getValue().equals(u.getValue())).map(u -> u.getKey()).collect(Collectors.toList());
        if (!readOnlyKeys.isEmpty()) {
            Map<String, Object> actionMapReadOnly = new HashMap<>(1);
            actionMapReadOnly.put("actionType", ActionTypeEnum.Readonly.getValue());
            actionMapReadOnly.put("fieldName", readOnlyKeys);
            trueActions.add(actionMapReadOnly);

            Map<String, Object> actionMapNotMustInput = new HashMap<>(1);
            actionMapNotMustInput.put("actionType", ActionTypeEnum.NonMustInput.getValue());
            actionMapNotMustInput.put("fieldName", readOnlyKeys);
            trueActions.add(actionMapNotMustInput);
        }
    }

    /**
     * 生成隐藏项规则
     * */
    private void genTrueRule_Hidden(Map<String, Object> content, List<Map<String, Object>> trueActions, FormMetadata formmeta) {
        // 所有keys，及可编辑keys
        Set<String> keysToHide = new HashSet<>(10);
        // Starts from every control key of the target form except the NoCodeBillFormAp item, and
        // from every field control key. It then removes keys configured with any type other than
        // HIDDEN. Example: with controls a, b, c, a set to MUSTINPUT and b to HIDDEN, both b and c
        // are hidden and, where they are fields, not mandatory.
        Set<String> keysToUnMustInput = new HashSet<>(10);
        for (ControlAp<?> item : formmeta.getItems()) {
            if (item instanceof NoCodeBillFormAp) {
                continue;
            }
            keysToHide.add(item.getKey());
            if (item instanceof FieldAp) {
                keysToUnMustInput.add(item.getKey());
            }
        }

        // 从content中搜索出需要隐藏的
        // 不隐藏是非HIDDEN
        List<String> showKeysSetting = content.entrySet().stream().filter(u -> !WfConsts.UserInputContentType.HIDDEN.getValue().equals(u.getValue())).map(u -> u.getKey()).collect(Collectors.toList());
        keysToHide.removeAll(showKeysSetting);
        keysToUnMustInput.removeAll(showKeysSetting);

        // Here fieldName holds a Set, while the other steps store a List.
        if (!keysToHide.isEmpty()) {
            Map<String, Object> actionMapHidden = new HashMap<>(1);
            actionMapHidden.put("actionType", ActionTypeEnum.Hidden.getValue());
            actionMapHidden.put("fieldName", keysToHide);
            trueActions.add(actionMapHidden);
        }

        if (!keysToUnMustInput.isEmpty()) {
            Map<String, Object> actionMapNotMustInput = new HashMap<>(1);
            actionMapNotMustInput.put("actionType", ActionTypeEnum.NonMustInput.getValue());
            actionMapNotMustInput.put("fieldName", keysToUnMustInput);
            trueActions.add(actionMapNotMustInput);
        }
    }

    /**
     * 生成禁用项规则
     * */
    private void genTrueRule_Disabled(Map<String, Object> content, List<Map<String, Object>> trueActions) {
        // DISABLED fields get Disabled and then NonMustInput for the same keys.
        List<String> disabledKeys = content.entrySet().stream().filter(u -> WfConsts.UserInputContentType.DISABLED.getValue().equals(u.getValue())).map(u -> u.getKey()).collect(Collectors.toList());
        if (!disabledKeys.isEmpty()) {
            Map<String, Object> actionMapDisabled = new HashMap<>(1);
            actionMapDisabled.put("actionType", ActionTypeEnum.Disabled.getValue());
            actionMapDisabled.put("fieldName", disabledKeys);
            trueActions.add(actionMapDisabled);

            // 禁用也要设置成非必录
            Map<String, Object> actionMapNotMustInput = new HashMap<>(1);
            actionMapNotMustInput.put("actionType", ActionTypeEnum.NonMustInput.getValue());
            actionMapNotMustInput.put("fieldName", disabledKeys);
            trueActions.add(actionMapNotMustInput);
        }
    }

    /***
     * 生成默认项规则
     * */
    private void genTrueRule_Default(Map<String, Object> content, List<Map<String, Object>> trueActions) {
        // DEFAULT fields get Normal then NonMustInput, whereas MUSTINPUT pairs Normal with
        // MustInput.
        List<String> defaultKeys = content.entrySet().stream().filter(u -> WfConsts.UserInputContentType.DEFAULT.getValue().equals(u.getValue())).map(u -> u.getKey()).collect(Collectors.toList());
        if (!defaultKeys.isEmpty()) {
            Map<String, Object> actionMapNormal = new HashMap<>(1);
            actionMapNormal.put("actionType", ActionTypeEnum.Normal.getValue());
            actionMapNormal.put("fieldName", defaultKeys);
            trueActions.add(actionMapNormal);

            // 默认项也要设置成非必录
            Map<String, Object> actionMapNotMustInput = new HashMap<>(1);
            actionMapNotMustInput.put("actionType", ActionTypeEnum.NonMustInput.getValue());
            actionMapNotMustInput.put("fieldName", defaultKeys);
            trueActions.add(actionMapNotMustInput);
        }
    }

    /**
     * 获取当前页面需要软删除控制的字段
     */
    private List<RuleDataEntities> getSoftDeletedHideRules(RaiseEventSource event) {
        // The service is looked up by name. When soft delete is off for this form, or it reports
        // no fields, no rule is produced.
        NoCodeSoftDeleteService softDeleteService = (NoCodeSoftDeleteService) ServiceFactory.getService("NoCodeSoftDeleteService");

        if (!softDeleteService.isEnableByForm(formId)) {
            return Collections.emptyList();
        }

        Map<String, String> softDeletedInfo = softDeleteService.getSoftDeletedInfo(formId);
        if (softDeletedInfo.isEmpty()) {
            return Collections.emptyList();
        }

        // Only the map's keys are used, as field keys; the same key set fills both actions and the
        // affected keys.
        Set<String> readOnlyKeys = softDeletedInfo.keySet();

        // Built like the user-input rule: a random id, an id dependency and the id precondition,
        // then Readonly followed by NonMustInput for the same keys.
        NoCodeBR br = new NoCodeBR();
        br.setId(Uuid16.create().toString());
        br.setSource(formId);
        br.setPreCondition(IdIsNotNull_Expression);
        br.setRuleType("0");
        br.setDescription("softDeletedHide-" + formId);
        br.setDepFldKeys("id");
        br.setAffectFldKeys(String.join(",", softDeletedInfo.keySet()));

        List<Map<String, Object>> trueActions = new ArrayList<>(10);
        Map<String, Object> actionMapReadOnly = new HashMap<>(1);
        actionMapReadOnly.put("actionType", ActionTypeEnum.Readonly.getValue());
        actionMapReadOnly.put("fieldName", readOnlyKeys);
        trueActions.add(actionMapReadOnly);

        Map<String, Object> actionMapNotMustInput = new HashMap<>(1);
        actionMapNotMustInput.put("actionType", ActionTypeEnum.NonMustInput.getValue());
        actionMapNotMustInput.put("fieldName", readOnlyKeys);
        trueActions.add(actionMapNotMustInput);

        br.setTrueActions(trueActions);

        List<RuleDataEntities> rules = new ArrayList<>();
        final RuleDataEntities res = new RuleDataEntities();
        res.DataEntities = event.getDataEntities();
        res.Rule = br;
        rules.add(res);
        return rules;
    }

    /**
     * 从单据容器页面缓存读取流程节点审批配置
     */
    private void initAuditData(IFormView view) {
        // Same lookup as initUserInputData, but for the NoCodeWfNodeAuditContent cache key; the
        // target id comes from the same targetFormId key.
        IFormView billContainerView = getBillContainer(view);
        if (billContainerView == null) {
            return;
        }
        String noCodeWfNodeAuditContentStr = billContainerView.getPageCache().get("NoCodeWfNodeAuditContent");
        if (StringUtils.isNotBlank(noCodeWfNodeAuditContentStr)) {
            auditContent = SerializationUtils.fromJsonString(noCodeWfNodeAuditContentStr, Map.class);
        } else {
            auditContent = Collections.emptyMap();
        }
        auditTargetFormId = billContainerView.getPageCache().get("targetFormId");
    }

    /**
     * 获取审批数据的控制规则
     */
    private List<RuleDataEntities> getAuditRules(RaiseEventSource event) {
        // Same construction as getUserInputRules, driven by auditContent and auditTargetFormId;
        // onInitialized reaches it only when no user-input rule was produced.
        if (auditContent.isEmpty() || StringUtils.isBlank(auditTargetFormId)) {
            return Collections.EMPTY_LIST;
        }
        NoCodeBR br = new NoCodeBR();
        br.setId(Uuid16.create().toString());
        br.setSource(auditTargetFormId);
        br.setPreCondition(IdIsNotNull_Expression);
        br.setRuleType("0");
        br.setDescription("auditTask-" + userInputTargetFormId);
        br.setDepFldKeys("id");
        br.setAffectFldKeys(String.join(",", auditContent.keySet()));

        // 读取目标表单运行时元数据
        FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(auditTargetFormId, MetaCategory.Form);

        // The five steps run in the same order as for user-input settings, so equal content yields
        // an equal action list.
        List<Map<String, Object>> trueActions = new ArrayList<>(10);

        // 必填项
        genTrueRule_MustInput(auditContent, trueActions);
        // 只读项
        genTrueRule_ReadOnly(auditContent, trueActions);
        // 隐藏项
        genTrueRule_Hidden(auditContent, trueActions, formmeta);
        // 禁用项
        genTrueRule_Disabled(auditContent, trueActions);
        // 默认项
        genTrueRule_Default(auditContent, trueActions);

        br.setTrueActions(trueActions);

        List<RuleDataEntities> rules = new ArrayList<>();
        final RuleDataEntities res = new RuleDataEntities();
        res.DataEntities = event.getDataEntities();
        res.Rule = br;
        rules.add(res);
        logger.debug("abc_getUserInputRules:" + userInputTargetFormId);
        return rules;
    }


}
