/*
 * Creates, checks and saves the designer metadata of no-code forms. It builds unsaved form and
 * entity metadata pairs (blank, copied or layout), turns the designer's nested content maps into
 * FormMetadata and EntityMetadata through a converter, adjusts them, and writes them with a
 * MetadataWriter. saveDesignMetadata is the central path: save, fixupContent and the field-editing
 * methods (addFields2Root, deleteAndAddFields2Root, updateFieldItem, updateOrDel) all build a
 * content map and end there. Check helpers record ErrorInfo objects on the metadata; errors on the
 * entity metadata at level 1 are warnings that let the save go on, while level 2 blocks it.
 * Instances carry a default locale and two table-meta flags that are set before saving; the
 * executor, the SysFieldHandler and the ignoreCheckNumber switch are static and shared by all
 * instances.
 */
package kd.bos.nocode.design;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.UrlUtil;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.IMetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.validation.DynamicValidation;
import kd.bos.metadata.entity.validation.Validation;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonCheckBoxFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonDateFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonFilterColumnAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.MobTableColumnAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.mservice.svc.attach.IAttachmentCountField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.nocode.cache.NoCodeCacheHelper;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.coderule.CodeRuleService;
import kd.bos.nocode.coderule.utils.CodeRuleServiceUtils;
import kd.bos.nocode.ext.INoCodeTemplateEx;
import kd.bos.nocode.ext.NoCodeBillTemplateEx;
import kd.bos.nocode.ext.NoCodePageTemplateEx;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.IFieldTypeChangeSupport;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeAttachmentUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreateDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDataRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeImageUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifierField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifyDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.metadata.form.container.NoCodeAdvConBarItemAp;
import kd.bos.nocode.ext.metadata.form.container.NoCodeGroupContainerAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeGraphicDisplayFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeRichTextFieldAp;
import kd.bos.nocode.internalapi.AppMenuService;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.util.TableMetaUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.NoCodeWorkflowServiceUtil;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 无码设计器后台生成表单元数据和实体元数据
 */
public class NoCodeDesignerData {

    /**
     * Same text as the "_Type_" key that fixupPermItems, getRefEntityItem and
     * setUpAttachmentTableName read and write as literals in the raw content maps.
     */
    public static final String TYPE = "_Type_";
    public static final String PERMISSION_ITEM = "PermissionItem";
    public static final String BILL_ENTITY_ID_EX = "BillEntityIdEx";

    public static final String ITEM_ID = "ItemId";
    public static final String DEF_VALUE = "DefValue";
    public static final String IS_COPY = "isCopy";

    /**
     * Default locale for names built from plain strings, for the designer maps returned by the
     * create methods, and for re-serializing the entity meta after a save; the field-editing
     * methods use the request language instead.
     */
    private String localeId = "zh_CN";

    /**
     * Digit prefixes that startWithNumber matches against the trimmed text.
     */
    private static final String[] NUMBERS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    protected static final String MODEL_TYPE = "modelType";
    private static final String BIZ_APPID = "bizappid";
    private static final String ENTITY_ID = "entityId";
    private static final String DB_ROUTE = "dbroute";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    protected static final String FORM_META = "formmeta";
    protected static final String DESIGN_SETTING = "setting";
    protected static final String DESIGN_SYS_SETTING = "sysSetting";
    protected static final String DESIGN_BILLNO_SETTING = "billNoSetting";
    private static final String MODEL_TYPE_1 = "ModelType";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String TABLE_NAME = "TableName";
    private static final String FIELD_KEY = "FieldKey";
    private static final String BASE_FORM_MODEL = "BaseFormModel";
    private static final String PARENT_ID = "parentId";
    private static final String PARENT_ID_U = "ParentId";
    private static final String INDEX = "Index";
    private static final String DESIGNER_DATA_0 = "DesignerData_0";
    private static final String ERROR_FORMAT = "Error:%s";
    private static final String MOB_LIST_ENTITY_ID = "mobListEntityId";
    private static final String DESIGNER_DATA_77 = "DesignerData_77";
    private static final String DESIGNER_DATA_41 = "DesignerData_41";
    private static final String DOUBLE_FIELD_FORMAT2 = "%s.%s\uff08%s\uff09";
    private static final String MOB_TABLE_FIELD = "MobTableField";
    private static final String SAVE_AS_TEMPLATE = "saveAsTemplate";
    private static final String TEMPLATE_CONFIG = "templateConfig";
    private static final String ITEMS = "Items";
    private static final String ENTITY_META = "entitymeta";
    private static final String BOS_NOCODE_CORE = "bos-nocode-core";
    private static final String REGEXVALIDATE = "RegexValidate";
    private static final String KEY_SUCCESS = "success";
    public static final int NUMBER_OF_MAP = 10;

    /**
     * These label and message texts are loaded through ResManager on every call, so they follow
     * the current language rather than being cached.
     */
    private String getJdField(){
        return ResManager.loadKDString("经度字段名", "NoCodeDesignerData_114", NoCodeDesignerData.BOS_NOCODE_CORE);
    }
    private String getWdField(){
        return ResManager.loadKDString("纬度字段名", "NoCodeDesignerData_115", NoCodeDesignerData.BOS_NOCODE_CORE);
    }
    private String getAddressField(){
        return ResManager.loadKDString("详细地址字段名", "NoCodeDesignerData_116", NoCodeDesignerData.BOS_NOCODE_CORE);
    }

    private String getBizAppIdIsnull(){
        return ResManager.loadKDString("bizappid为空", "NoCodeDesignerData_117", NoCodeDesignerData.BOS_NOCODE_CORE);
    }

    private String getDoubleFieldFormat(){
        return ResManager.loadKDString("重复的字段名：（{0}）“{1}”，“{2}”", "NoCodeDesignerData_118", NoCodeDesignerData.BOS_NOCODE_CORE);
    }

    private String getTableNameIsnull(){
        return ResManager.loadKDString("表名为空", "NoCodeDesignerData_119", NoCodeDesignerData.BOS_NOCODE_CORE);
    }

    /**
     * Shared pool on which clearSubRuntimeMeta submits ClearSubRuntimeMetaRunnable, so clearing
     * child runtime metadata happens after the save call returns instead of inside it.
     */
    protected static ExecutorService es = ThreadPools.newCachedExecutorService("NoCode-DesignerData-Thread", 3, 6);
    private static final Log log = LogFactory.getLog(NoCodeDesignerData.class);
    /**
     * One static handler serves all instances; saveDesignMetadata uses it to apply system fields,
     * read the bill-number switch and find the bill number field.
     */
    private static final SysFieldHandler SYS_FIELD_HANDLER = SysFieldHandler.create();
    /**
     * ISV id used whenever ISVService reports a blank id, both for new metadata and during saves.
     */
    private static final String KINGDEE = "kingdee";

    /**
     * When true, saveDesignMetadata stores the referenced table metas through TableMetaUtils just
     * before writing the metadata, passing the old entity metadata along.
     */
    private boolean saveTableMetas = false;

    public void setSaveTableMetas(boolean saveTableMetas) {
        this.saveTableMetas = saveTableMetas;
    }

    /**
     * When true, a successful write is followed by TableMetaUtils.asyncUpdateTableMeta for the
     * saved form id.
     */
    private boolean syncTableMetas = false;

    public void setSyncTableMetas(boolean syncTableMetas) {
        this.syncTableMetas = syncTableMetas;
    }

    /**
     * Chooses the converter that convertTo uses. Only the model type "PrintModel" gets the print
     * converter; every other type, including the "NoCodeModel" used by the field-editing methods,
     * gets the form converter. A null modeType throws NullPointerException at the equals call.
     */
    private IMetadataConverter getMetadataConverter(String modeType){
        if (modeType.equals("PrintModel")){
            return new PrintMetadataConverter();
        }else {
            return new FormMetadataConverter();
        }
    }

    /**
     * Creates a new, unsaved form and entity metadata pair and returns it as a designer map in
     * localeId. A true isCopy passes the whole request to copyMeta. Otherwise the form comes from
     * a template (no parent) or from the parent's metadata under a fresh id. The entity comes from
     * entityId, from the parent's entity renamed to the new form id, or from the template.
     * Non-layout requests must carry a bizappid whose app row supplies the db route; without it a
     * KDException is thrown.
     */
    public Map<String,Object> createBlankModel(Map<String,Object> parameters) {
        // custom selects the page template over the bill template; a missing entry counts as
        // false.
        boolean custom = (boolean)parameters.getOrDefault("custom", false);
        String modelType = (String)parameters.get(MODEL_TYPE);
        String key = (String)parameters.get("id");
        Object objName =  parameters.get("name");
        // The name may arrive as a LocaleString, as an OrmLocaleValue (copied language by
        // language), or as a plain string stored under localeId; any other type fails the String
        // cast.
        LocaleString name;
        if(objName instanceof LocaleString){
            name = (LocaleString)objName;
        }else if(objName instanceof OrmLocaleValue){
            Map<String,String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        }else{
            name = new LocaleString(localeId,(String)objName);
        }
        String parentId = (String)parameters.get(PARENT_ID);
        Object layoutObj = parameters.get("islayout");
        String bizappid = (String)parameters.get(BIZ_APPID);
        String devType = (String)parameters.get("devType");
        // A blank devType becomes "0"; only "2" marks an extension, which reads design-time rather
        // than runtime metadata from the parent below.
        devType = StringUtils.isBlank(devType)?"0":devType;
        boolean isExt = "2".equals(devType);
        // isCopy accepts a Boolean, or any value whose text parses as true through
        // Boolean.parseBoolean; null reads as false.
        boolean isCopy  = parameters.get(IS_COPY) instanceof Boolean
                                        ? (boolean)parameters.get(IS_COPY):Boolean.parseBoolean(String.valueOf(parameters.get(IS_COPY)));
        if (isCopy){
            return copyMeta(parameters);
        }

        boolean isLayout = false;
        // islayout must be a Boolean when present. A layout request leaves the entity's key, name
        // and db route untouched further down.
        if (layoutObj!=null){
            isLayout = (boolean)layoutObj;
        }
        //模板创建基础表单
        if (StringUtils.isBlank(parentId)){
            // Without an explicit parent, the mobile list and report model types fall back to
            // constant parent ids, and a mobile list is never treated as a layout.
            if ("MobileListModel".equals(modelType)){
                parentId = "766c473d000001ac";
                isLayout =false;
            }else if ("ReportFormModel".equals(modelType)){
                parentId = "1b760aa100003bac";
            }
        }

        INoCodeTemplateEx template = null;
        if (custom){
            template = new NoCodePageTemplateEx();
        }else{
            template = new NoCodeBillTemplateEx();
        }
        FormMetadata formMeta ;
        // With no parent the template's form is used as it is. With a parent, that parent's
        // metadata is read (design-time for extensions, runtime otherwise) and turned into a new
        // child.
        if (StringUtils.isBlank(parentId)){
            formMeta = template.getFormMetadata();
        }else{
            if (isExt)
                formMeta = (FormMetadata)MetadataDao.readMeta(parentId,MetaCategory.Form);
            else
                formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(parentId,MetaCategory.Form);
            // The child gets a fresh id so that saving it later does not overwrite the parent's
            // stored metadata.
            formMeta.setId(DBServiceHelper.genStringId());
            String inheritPath = formMeta.getInheritPath();
            formMeta.setModelType(modelType);
            formMeta.setParentId(parentId);
            if("2".equals(devType) && !"2".equals(formMeta.getDevType())){
                //生成脚本实体时设置masterId 保持父子关系
                formMeta.setMasterId(parentId);
            }
            formMeta.setDevType(devType);
            // Appends the parent to the inheritance chain: an inheritPath of "a" with parent "b"
            // becomes "a,b", and a blank path becomes "b". Every copied item is then flagged as
            // inherited.
            if (!StringUtils.isEmpty(parentId)){
                if (StringUtils.isBlank(inheritPath)) {
                    inheritPath = parentId;
                }else{
                    inheritPath = inheritPath + ',' +parentId;
                }
                formMeta.setInheritPath(inheritPath);
                setInheritFlag(formMeta.getItems());
            }

        }
        formMeta.setKey(key);
        formMeta.setName(name);
        EntityMetadata entityMeta;

        // An explicit entityId takes priority over the parent's entity; the runtime metadata is
        // read unless this is a non-layout extension request.
        String entityId = (String)parameters.get(ENTITY_ID);
        if(StringUtils.isNotBlank(entityId)){
            if(isLayout){
                entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId,MetaCategory.Entity);
            }else{
                if(!isExt)
                    entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId,MetaCategory.Entity);
                else
                    entityMeta = (EntityMetadata)MetadataDao.readMeta(entityId,MetaCategory.Entity);
            }
            // Query list models can rename the queried entity from the entityName parameter. The
            // root entity is cast to QueryEntity, so another root type fails here.
            if("QueryListModel".equals(modelType)){
                QueryEntity queryEntity = (QueryEntity) entityMeta.getRootEntity();
                if(parameters.get("entityName")!=null) {
                    queryEntity.setEntityName((String)parameters.get("entityName"));
                }
            }
        }else if (StringUtils.isNotBlank(parentId)) {
            // Entity taken from the parent's entity: it gets the parent id, the new form id as its
            // own id, and loses the template flag, with every item flagged as inherited.
            if(isLayout){
                entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),MetaCategory.Entity);
            }else{
                if(!isExt)
                    entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),MetaCategory.Entity);
                else
                    entityMeta = (EntityMetadata) MetadataDao.readMeta(formMeta.getEntityId(),MetaCategory.Entity);
            }
            entityMeta.setParentId(parentId);
            entityMeta.setId(formMeta.getId());
            entityMeta.setModelType(modelType);
            entityMeta.getRootEntity().setTemplate(false);
            // Non-extension bill entities start with an empty default page setting for all four
            // list and bill slots.
            if(entityMeta.getRootEntity() instanceof BillEntity && !isExt){
                ((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
            }
            setInheritFlag(entityMeta.getItems());

            // From here on the form and its entity share one id. saveDesignMetadata compares
            // exactly these two ids to decide whether the entity is written together with the
            // form.
            entityId = formMeta.getId();
            // A mobile list entity id, when given, is bound to the list control found under a
            // constant item id, if the parent form contains that control.
            String mobListEntityId = (String) parameters.get(MOB_LIST_ENTITY_ID);
            if (StringUtils.isNotBlank(mobListEntityId)) {
                BillListAp billListAp = (BillListAp)formMeta.getItem("1DRUs1sCNW");
                if (billListAp != null) {
                    billListAp.setEntityId(mobListEntityId);
                }
            }
        } else {
            // Template entity: its id becomes the new form id, so the form owns the entity.
            entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }
        DynamicObject bizappObj = null;
        // The app row is loaded only when a bizappid is given; its db route is copied onto the
        // root entity below.
        if(StringUtils.isNotBlank(bizappid)){
            bizappObj = BusinessDataServiceHelper.loadSingle(bizappid,"bos_devportal_bizapp","industry,dbroute");
        }
        // Key, name and db route are rewritten only for non-layout requests, and those requests
        // fail without a loaded app row.
        if (!isLayout){
            entityMeta.setKey(key);
            entityMeta.setName(name);
            entityMeta.getRootEntity().setKey(key);
            if(bizappObj != null){
                String dbRoute = bizappObj.getString(DB_ROUTE);
                entityMeta.getRootEntity().setdbRoute(dbRoute);
            }else{
                throw new KDException(BosErrorCode.bOS, String.format(ERROR_FORMAT,getBizAppIdIsnull()));
            }
        }
        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);
        // Binding happens after all entity changes so the returned design map reflects them.
        // setEntityId then points the form at the entity id chosen above.
        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityId);
        // The current ISV, or "kingdee" when it is blank, is stamped on both the form and the
        // entity.
        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv)){
            currentIsv = KINGDEE;
        }
        entityMeta.setIsv(currentIsv);
        formMeta.setIsv(currentIsv);
        // enabled is optional; when present it is cast to Boolean and applied to both metadata
        // objects.
        Boolean enabled = (Boolean) parameters.get("enabled");
        if (Objects.nonNull(enabled)){
            formMeta.setEnabled(enabled);
            entityMeta.setEnabled(enabled);
        }

        return formMeta.buildDesignMeta(localeId);
    }

    /**
     * Copies an existing form together with its entity under a new id, key and name. Only forms
     * whose id equals their entity id, meaning the form carries its own entity, can be copied;
     * others raise a KDException. Both are read as design-time metadata, the entity takes the new
     * form id, and the same bizappid rule as in createBlankModel applies. The inherit path and
     * inherit flags are kept exactly as read.
     */
    private Map<String,Object> copyMeta(Map<String,Object> parameters){
        String modelType = (String)parameters.get(MODEL_TYPE);
        String key = (String)parameters.get("id");
        Object objName =  parameters.get("name");
        LocaleString name;
        if(objName instanceof LocaleString){
            name = (LocaleString)objName;
        }else if(objName instanceof OrmLocaleValue){
            Map<String,String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        }else{
            name = new LocaleString(localeId,(String)objName);
        }

        String srcFormId = (String)parameters.get("srcFormId");
        String bizappid = (String)parameters.get(BIZ_APPID);
        String parentId = (String)parameters.get(PARENT_ID);

        // srcFormId must name an existing form; the result of the read is cast and used without a
        // null check.
        FormMetadata formMeta = (FormMetadata)MetadataDao.readMeta(srcFormId,MetaCategory.Form);
        if (!StringUtils.equals(formMeta.getId(),formMeta.getEntityId())){
            throw new KDException(BosErrorCode.bOS,String.format(ERROR_FORMAT,ResManager.loadKDString("该类型单据不支持复制。", "NoCodeDesignerData_7", NoCodeDesignerData.BOS_NOCODE_CORE)));
        }
        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setModelType(modelType);
        formMeta.setParentId(parentId);
        formMeta.setKey(key);
        formMeta.setName(name);

        // The entity is read by the source form's entity id before the ids are changed below.
        String entityId = formMeta.getEntityId();
        EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readMeta(entityId,MetaCategory.Entity);
        entityMeta.setId(formMeta.getId());
        entityMeta.setModelType(modelType);
        entityMeta.getRootEntity().setTemplate(false);
        if(entityMeta.getRootEntity() instanceof BillEntity){
            ((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
        }

        // The new form id doubles as the entity id, so the copy owns its entity just as the source
        // did.
        entityId = formMeta.getId();

        String mobListEntityId = (String) parameters.get(MOB_LIST_ENTITY_ID);
        if (StringUtils.isNotBlank(mobListEntityId)) {
            BillListAp billListAp = (BillListAp)formMeta.getItem("1DRUs1sCNW");
            if (billListAp != null) {
                billListAp.setEntityId(mobListEntityId);
            }
        }

        DynamicObject bizappObj = null;
        if(StringUtils.isNotBlank(bizappid)){
            bizappObj = BusinessDataServiceHelper.loadSingle(bizappid,"bos_devportal_bizapp","industry,dbroute");
        }
        entityMeta.setKey(key);
        entityMeta.setName(name);
        entityMeta.getRootEntity().setKey(key);
        if(bizappObj != null){
            String dbRoute = bizappObj.getString(DB_ROUTE);
            entityMeta.getRootEntity().setdbRoute(dbRoute);
        }else{
            throw new KDException(BosErrorCode.bOS, String.format(ERROR_FORMAT,getBizAppIdIsnull()));
        }

        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);
        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityId);
        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv)){
            currentIsv = KINGDEE;
        }
        entityMeta.setIsv(currentIsv);
        formMeta.setIsv(currentIsv);

        return formMeta.buildDesignMeta(localeId);
    }

	/**
	 * Name of the system property that controls ignoreCheckNumber; the static block reads it again
	 * whenever the configuration changes.
	 */
	private static String ignoreCheckNumberKey = "designer.save.ignorechecknumber";

	/**
	 * Creates an unsaved layout form for an entity and returns it as a designer map. With no
	 * parent, a PC layout request starts from the entity's default layout and derives a child of
	 * it. If no default layout exists, or the request is mobile or not a layout, the bill template
	 * form is used. With a parent, the parent's default layout is the base. The entity is resolved
	 * as in createBlankModel, except that runtime metadata is read only for layouts.
	 */
	public Map<String, Object> createOriginalLayout(Map<String, Object> parameters) {

		String modelType = (String) parameters.get(MODEL_TYPE);

		String key = (String) parameters.get("id");
		Object objName = parameters.get("name");
		// isRuntime is parsed from the parameter's text, so a missing value reads as false; it
		// selects which default layout MetadataDao returns.
		boolean isRuntime = Boolean.parseBoolean(String.valueOf(parameters.get("isRuntime")));
		LocaleString name = null;
		if (objName instanceof LocaleString) {
			name = (LocaleString) objName;
		}else if (objName instanceof OrmLocaleValue) {
			Map<String, String> localNameMap = new HashMap<>(16);
			for (String loId : ((OrmLocaleValue) objName).keySet()) {
				localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
			}
			name = LocaleString.fromMap(localNameMap);

		}else {
			name = new LocaleString(localeId, (String) objName);
		}
		String parentId = (String) parameters.get(PARENT_ID);
		Object layoutObj = parameters.get("islayout");
		String bizappid = (String) parameters.get(BIZ_APPID);
		String devType = (String) parameters.get("devType");
		devType = StringUtils.isBlank(devType) ? "0" : devType;
		boolean isLayout = false;
		boolean isPc = true;
		if (layoutObj != null) {
			isLayout = (boolean) layoutObj;
		}

		// Mobile model types clear isPc, which keeps the PC default layout from being used as the
		// base.
		if (StringUtils.isBlank(parentId)) {
			if ("MobileListModel".equals(modelType)) {
				parentId = "766c473d000001ac";
				isLayout = false;
				isPc = false;
			} else if ("ReportFormModel".equals(modelType)) {
				parentId = "1b760aa100003bac";
			} else if ("MobileFormModel".equals(modelType)|| "MobileBillFormModel".equals(modelType)) {
				isPc = false;
			}
		}
		String entityId = (String) parameters.get(ENTITY_ID);

		NoCodeBillTemplateEx template = new NoCodeBillTemplateEx();
		FormMetadata formMeta = null;

		if (StringUtils.isBlank(parentId)) {
			if (isLayout && isPc) {
				formMeta = (FormMetadata) MetadataDao.readDefaultLayout(entityId, isRuntime);
			}
			if (formMeta == null) {
				formMeta = template.getFormMetadata();
			} else {
				// A default layout was found, so the new layout inherits from it. For example,
				// layout L with inherit path "p" becomes a new id whose parent is L and whose path
				// is "p,L".
				String id = DBServiceHelper.genStringId();
				formMeta.setParentId(formMeta.getId());
				formMeta.setInheritPath(formMeta.getInheritPath() + "," + formMeta.getId());
				formMeta.setId(id);
				formMeta.setModelType(modelType);
				formMeta.setDevType(devType);
			}
		} else {
			// The parent's default layout must exist; it is used without a null check.
			formMeta = (FormMetadata) MetadataDao.readDefaultLayout(parentId, isRuntime);
			formMeta.setId(DBServiceHelper.genStringId());
			String inheritPath = formMeta.getInheritPath();
			formMeta.setModelType(modelType);
			formMeta.setParentId(parentId);
			if ("2".equals(devType) && !"2".equals(formMeta.getDevType())) {
				formMeta.setMasterId(parentId);
			}
			formMeta.setDevType(devType);
			if (!StringUtils.isEmpty(parentId)) {
				if (StringUtils.isBlank(inheritPath)) {
					inheritPath = parentId;
				} else {
					inheritPath = inheritPath + ',' + parentId;
				}
				formMeta.setInheritPath(inheritPath);
				setInheritFlag(formMeta.getItems());
			}
		}
		formMeta.setKey(key);
		formMeta.setName(new LocaleString(localeId, name));

		EntityMetadata entityMeta = null;
		if (StringUtils.isNotBlank(entityId)) {
			entityMeta = isLayout ? (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity)
					: (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
		} else if (StringUtils.isNotBlank(parentId)) {
			entityMeta = isLayout ? (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity)
					: (EntityMetadata) MetadataDao.readMeta(formMeta.getEntityId(), MetaCategory.Entity);
			entityMeta.setParentId(parentId);
			entityMeta.setId(formMeta.getId());
			entityMeta.setModelType(modelType);
			entityMeta.getRootEntity().setTemplate(false);
			setInheritFlag(entityMeta.getItems());
			entityId = formMeta.getId();
			String mobListEntityId = (String) parameters.get(MOB_LIST_ENTITY_ID);
			if (StringUtils.isNotBlank(mobListEntityId)) {
				BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
				if(billListAp!=null) {
					billListAp.setEntityId(mobListEntityId);
				}
			}
		} else {
			entityMeta = template.getEntityMetadata();
			entityId = formMeta.getId();
			entityMeta.setId(entityId);

		}

		if (!isLayout) {// 非套版单据才设置
			entityMeta.setKey(key);
			entityMeta.setName(new LocaleString(localeId, name));
			entityMeta.getRootEntity().setKey(key);
			// A non-layout request needs a bizappid for the db route; without one a KDException is
			// thrown.
			if (StringUtils.isNotBlank(bizappid)) {
				DynamicObject bizapp = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", DB_ROUTE);
				String dbRoute = bizapp.getString(DB_ROUTE);
				entityMeta.getRootEntity().setdbRoute(dbRoute);
			} else {
				throw new KDException(BosErrorCode.bOS,
						new Object[] { String.format(ERROR_FORMAT, getBizAppIdIsnull()) });
			}
		}

		formMeta.setBizappId(bizappid);
		entityMeta.setBizappId(bizappid);
		formMeta.bindEntityMetadata(entityMeta);
		formMeta.setEntityId(entityId);

		// The current ISV, defaulting to "kingdee", is stamped on the form only.
		String currentIsv = ISVService.getISVInfo().getId();

		if (StringUtils.isBlank(currentIsv)) {
			currentIsv = KINGDEE;
		}

		formMeta.setIsv(currentIsv);

		return formMeta.buildDesignMeta(localeId);
	}

    /**
     * Warns when a sub-entry grid is on the form but no grid for its parent entry is. The first
     * pass indexes every EntryAp by its entry key and also files sub-entry grids under their
     * parent entry's key; controls whose entry or parent entry is missing from the entity are
     * skipped. The second pass adds one level-1 entity error per orphaned sub-entry control, so
     * the save continues with a warning.
     */
    private void checkParentEntryAp(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        Map<String, List<EntryAp>> subEntryMap = new HashMap<>();
        Map<String, List<EntryAp>> allEntryApMap = new HashMap<>(10);
        for (ControlAp<?> ctl : formMetadata.getItems()) {
            if (ctl instanceof EntryAp) {
                EntryAp entryAp = (EntryAp) ctl;
                EntryEntity entry = entityMetadata.getEntryById(entryAp.getEntryId());
                if (entry == null) {
                    continue;
                }
                List<EntryAp> entryApList = allEntryApMap.get(entry.getKey());
                if (entryApList == null) {
                    entryApList = new ArrayList<>(2);
                    allEntryApMap.put(entry.getKey(), entryApList);
                }
                entryApList.add((EntryAp) ctl);
				if (entry instanceof SubEntryEntity) {
                    String parentEntityId = ((SubEntryEntity) entry).getParentId();
                    EntryEntity entity = entityMetadata.getEntryById(parentEntityId);
                    if (entity == null) {
                        continue;
                    }
                    List<EntryAp> subList = subEntryMap.get(entity.getKey());
                    if (subList == null) {
                        subList = new ArrayList<>();
                        subEntryMap.put(entity.getKey(), subList);
                    }
                    subList.add(entryAp);
                }
            }
        }
        // Parent entries that have at least one EntryAp of their own are fine; only the others
        // produce messages.
        for (Map.Entry<String, List<EntryAp>> ent : subEntryMap.entrySet()) {
            String parentEntryKey = ent.getKey();
            if (allEntryApMap.get(parentEntryKey) != null) {
                continue;
            }
			for (EntryAp subAp : ent.getValue()) {
				addBuildError(1, subAp.getName().getLocaleValue(),
						ResManager.loadKDString("请添加子单据体%s对应的父单据体，以确保数据的正常录入及展示。",
								"NoCodeDesignerData_8", "bos-nocode-core",
								subAp.getName().getLocaleValue()),
						entityMetadata);
			}
        }
    }

    private void validateControlMapping(ContainerAp<?> entryAp, String currenEntryKey, FormMetadata formMetadata,
                                        EntityMetadata entityMetadata,
                                        BiFunction<EntityItem<?>, EntityMetadata, Entity<?, ?>> getParentFunc) {
        for (ControlAp<?> ctl : entryAp.getItems()) {
            if (ctl instanceof FieldAp) {
                Entity<?, ?> entry = getParentFunc.apply(((FieldAp) ctl).getField(), entityMetadata);
                if (entry == null || StringUtils.equalsIgnoreCase(entry.getKey(), currenEntryKey)) {
                    continue;
                }
				addBuildError(2, ctl.getName().getLocaleValue(),
						ResManager.loadKDString("“{%1$s}”{%2$s}的控制字段不在符合要求的实体上。",
								"NoCodeDesignerData_9", "bos-nocode-core",
								ctl.getName().getLocaleValue(), ctl.getKey()),
						entityMetadata);
            } else if (ctl instanceof EntryAp) {
                if (((EntryAp) ctl).getEntry() == null) {
					addBuildError(2, ctl.getName().getLocaleValue(),
							ResManager.loadKDString("“{%1$s}”{%2$s}未绑定实体。",
									"NoCodeDesignerData_10", "bos-nocode-core",
									ctl.getName().getLocaleValue(), ctl.getKey()),
							entityMetadata);
                    continue;
                }
                validateControlMapping((ContainerAp<?>) ctl, ((EntryAp) ctl).getEntry().getKey(), formMetadata, entityMetadata, getParentFunc);
            }
        }
    }

    private void validateEntityItemMapping(Entity<?, ?> entity, EntityMetadata entityMetadata,
                                           BiFunction<EntityItem<?>, EntityMetadata, Entity<?, ?>> getParentFunc) {
        Map<String, String> acceptedEntityKeys = new CaseInsensitiveMap(3);
        Map<EntityItem<?>, Field<?>> controlFields = new LinkedHashMap<>(10);
        acceptedEntityKeys.put(entityMetadata.getRootEntity().getKey(), entityMetadata.getRootEntity().getKey());
		if (entity instanceof EntryEntity) {
			acceptedEntityKeys.put(entity.getKey(), entity.getKey());
			Entity<?, ?> p = getParentFunc.apply(entity, entityMetadata);
            while (p != null) {
				acceptedEntityKeys.put(p.getKey(), p.getKey());
                p = getParentFunc.apply(p, entityMetadata);
            }
        }

        List<EntityItem<?>> items = entity.getItems();
        for (EntityItem<?> item : items) {
            if (item instanceof BasedataPropField) {
                Field<?> controlField = ((Field<?>) item).getControlField();
                if (controlField == null) {
                    continue;
                }
                controlFields.put(item, controlField);
            } else if (item instanceof EntryEntity) {
                validateEntityItemMapping((Entity<?, ?>) item, entityMetadata, getParentFunc);
            }
        }

        for (Map.Entry<EntityItem<?>, Field<?>> it : controlFields.entrySet()) {
            Entity<?, ?> entry = getParentFunc.apply(it.getValue(), entityMetadata);
            boolean isBasePropField = (it.getKey() instanceof BasedataPropField);
            Entity<?, ?> basePropEntry = null;
            if (isBasePropField) {
                basePropEntry = getParentFunc.apply(it.getKey(), entityMetadata);
            }
            if (entry == null || acceptedEntityKeys.get(entry.getKey()) == null) {
				addBuildError(2, it.getValue().getName().getLocaleValue(),
						ResManager.loadKDString("“{%1$s}”{%2$s}的控制字段不在当前实体或上层实体上。",
								"NoCodeDesignerData_11", "bos-nocode-core",
								it.getKey().getName().getLocaleValue(), it.getKey().getKey()),
						entityMetadata);
                continue;
            }
            if (isBasePropField && (basePropEntry == null
                    || !StringUtils.equalsIgnoreCase(entry.getKey(), basePropEntry.getKey()))) {
				addBuildError(2, it.getValue().getName().getLocaleValue(),
						ResManager.loadKDString("基础资料属性字段“{%1$s}”{%2$s}的绑定的基础资料字段不在当前实体上。",
								"NoCodeDesignerData_12", "bos-nocode-core",
								it.getKey().getName().getLocaleValue(), it.getKey().getKey()),
						entityMetadata);
            }
        }
    }

    /**
     * Marks every element as inherited, so items copied from a parent stay tied to it.
     */
    private void setInheritFlag(List<? extends AbstractElement> els) {
        for (AbstractElement el : els) {
            el.setInherit(true);
        }
    }

	/**
	 * Delegates to MetadataDao; checkForm treats a true result as the key already being in use.
	 */
	public boolean checkNumber(String number) {
		return MetadataDao.checkNumber(number);
	}

	public static String getMasterId(String id) {
		return MetadataDao.getMasterId(id);
	}

    public static String getNumberById(String id) {
        return MetadataDao.getNumberById(id);
    }

    public static String getEntityNumberById(String id) {
        return MetadataDao.getEntityNumberById(id);
    }

    public boolean checkName(String name) {
        return MetadataDao.checkName(name);
	}

	/**
	 * Full (non-draft) save without old content, so every old/new comparison inside compares the
	 * metadata with itself.
	 */
	public Map<String, Object> save(Map<String, Object> content) {
		return saveDesignMetadata(content, false, false);
	}

	/**
	 * Non-draft save that compares against oldContent, which lets generated names be reused and
	 * newly added fields be detected.
	 */
	public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent, boolean fromPreview) {
		return saveDesignMetadata(content, oldContent, false, fromPreview, false);
	}

    public Map<String, Object> save(Map<String, Object> content, boolean isDraft, boolean fromPreview) {
        return saveDesignMetadata(content, isDraft, fromPreview);
    }

    /**
     * Converts designer content into a template FormMetadata under the given id, which becomes the
     * form id, form key, entity id, entity key and root entity key. Items exposing
     * getNoCodeDefValue have their default cleared when the JSON "value" contains the localized
     * text of resource NoCodeDesignerData_120. Items without that method, or whose default cannot
     * be read that way, only cause a logged warning.
     */
    public FormMetadata generateTemplateMeta(Map<String, Object> content, String id) {

		FormMetadata formMeta = (FormMetadata) convertTo(content, "NoCodeModel");

		formMeta.setId(id);

		formMeta.setKey(id);

		EntityMetadata entityMeta = formMeta.getEntityMetadata();
		entityMeta.setId(id);

		entityMeta.getItems().forEach(i -> {
			try {
				Method method = i.getClass().getMethod("getNoCodeDefValue");
				String def = (String) method.invoke(i);
				JSONObject json = JSON.parseObject(def);
				if (json.getString("value").contains(ResManager.loadKDString("查找", "NoCodeDesignerData_120", "bos-nocode-core"))) {
					Method m = i.getClass().getMethod("setNoCodeDefValue", String.class);
					m.setAccessible(true);
					m.invoke(i, "");
				}
			} catch (Exception e) {
				log.warn(e);
			}
		});

		entityMeta.setKey(id);
		entityMeta.getRootEntity().setKey(id);
		formMeta.setEntityId(id);
		return formMeta;
	}

	/**
	 * Converts designer content into design-meta rows through the model type's writer without
	 * saving. The entity metadata is included only when the form's id equals its entity id; a form
	 * pointing at another entity yields form rows alone.
	 */
	public List<AbstractDesignMeta> getDesignerMeatadata(Map<String, Object> content) {

		Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
		String modelType = (String) formMeta.get("ModelType");

		AbstractMetadata metadata = convertTo(content, modelType);
		MetadataWriter writer = getMetadataWriter(metadata.getModelType());

		if (metadata instanceof FormMetadata) {
			EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
			FormMetadata formMetadata = (FormMetadata) metadata;
			if (!formMetadata.getId().equals(formMetadata.getEntityId())) {
				return writer.convertToDesignMeta(new AbstractMetadata[] { metadata });
			}

			return writer.convertToDesignMeta(new AbstractMetadata[] { metadata, entityMetadata });
		} else {
			return writer.convertToDesignMeta(new AbstractMetadata[] { metadata });
		}

	}

	/**
	 * Sends designer content through the converter and rebuilds the designer map in the requested
	 * language, without any check or save.
	 */
	public Map<String, Object> getMeatadata(Map<String, Object> content, String lang) {

		Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");

		String modelType = (String) formMeta.get("ModelType");

		AbstractMetadata metadata = convertTo(content, modelType);

		return metadata.buildDesignMeta(lang);

	}

	/**
	 * Public entry without old content; inside, the old metadata is the new metadata, so no field
	 * counts as newly added.
	 */
	public Map<String, Object> saveDesignMetadata(Map<String, Object> content, boolean isDraft, boolean fromPreview) {
		return saveDesignMetadata(content, null, isDraft, fromPreview, false);
	}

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
        // Content must hold "formmeta" with "ModelType" and "Items". The Items are renumbered in
        // place before conversion, so the caller's map changes even when the save later fails.
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");

        List<Map<String,Object>> items = (List<Map<String,Object>>) formMeta.get("Items");

        Map<String, Object> result = new HashMap<>(10);

        // The DtsExcludeSyncContext spans the whole save, including the template and code-rule
        // steps after the transaction, and is closed on every return path.
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
            // These three steps on the raw maps must run before convertTo, because the converter
            // builds the metadata objects from these maps. Sibling indexes are renumbered,
            // attachment fields get table names (and their attachment rows renamed), and the first
            // entity item gets default permission items.
            fixupFormMetaItemsIndex(items, null);
            setUpAttachmentTableName(content, oldContent);
            fixupPermItems(content);
            AbstractMetadata metadata = convertTo(content, modelType);
            // Without oldContent the old metadata is the same object as the new one, so every
            // old/new comparison below finds no change.
            AbstractMetadata oldMetadata = metadata;
            if (oldContent != null) {
                oldMetadata = convertTo(oldContent, modelType);
            }
            Set<String> newlyFields = null;

            FormMetadata formMetadata = (FormMetadata) metadata;
            // May be null.
            EntityMetadata entityMetadata = formMetadata.getEntityMetadata();
            boolean success = false;
            Boolean isTemplate = false;
            // A new transaction wraps the checks and the write; the failure paths below call
            // markRollback or return before anything is written.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    List<String> warnInfo = new ArrayList<>();

                    String currentIsv = ISVService.getISVInfo().getId();
                    if(StringUtils.isBlank((currentIsv))){
                        currentIsv = KINGDEE;
                    }
                    String metadataIsv = metadata.getIsv();
                    // A blank metadata ISV is filled only when the current ISV is "kingdee"; other
                    // ISVs keep whatever the content carries.
                    if(KINGDEE.equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)){
                        metadata.setIsv(currentIsv);
                    }

                    FormAp rootAp = formMetadata.getRootAp();
                    if (metadata instanceof FormMetadata) {
                        //检查单据/基础资料编号
                        if (!onlyFixupContent && !checkNumber(formMetadata)) {
                            result.put("success", false);
                            result.put("errors", metadata.getBuildErrors());
                            return result;
                        }

                        // The URL check stops at the first bad hyperlink or empty button target;
                        // like the number check, it is skipped in fixup-only runs.
                        if (!onlyFixupContent && !checkUrl(formMetadata)) {
                            result.put("success", false);
                            result.put("errors", metadata.getBuildErrors());
                            return result;
                        }

                        // The designer setting maps are moved into the root NoCodeBillFormAp as
                        // JSON strings and removed from content, so they are stored only on the
                        // root control. The sys setting map stays empty when the root is another
                        // type, and becomes null when content lacks it.
                        Map<String,Object> designSysSetting = new HashMap<>(2);
                        if(rootAp instanceof NoCodeBillFormAp){
                            Map<String, Object> designSetting = (Map<String, Object>) content.get(DESIGN_SETTING);
                            if (designSetting != null) {
                                ((NoCodeBillFormAp)rootAp).setSetting(SerializationUtils.toJsonString(designSetting));
                                content.remove(DESIGN_SETTING);
                            }

                            designSysSetting = (Map<String, Object>) content.get(DESIGN_SYS_SETTING);
                            if (designSysSetting != null) {
                                ((NoCodeBillFormAp)rootAp).setSysSetting(SerializationUtils.toJsonString(designSysSetting));
                                content.remove(DESIGN_SYS_SETTING);
                            }

                            Map<String, Object> billNoSetting = (Map<String, Object>) content.get(DESIGN_BILLNO_SETTING);
                            if(billNoSetting != null){
                                ((NoCodeBillFormAp)rootAp).setBillNoSetting(SerializationUtils.toJsonString(billNoSetting));
                                content.remove(DESIGN_BILLNO_SETTING);
                            }
                        }


                        // The old entity metadata is the new one itself when no oldContent was
                        // given, so lookups of old names and ids below find nothing to reuse.
                        EntityMetadata oldentityMetadata = ((FormMetadata) oldMetadata).getEntityMetadata();
                        //补充组件引用范围
                        fixupRefField(formMetadata);

                        // Runs after fixupRefField, which drops reference tables and fields whose
                        // partner is gone, so only complete pairs are linked here. The returned
                        // flag reaches the caller as "refreshPage".
                        boolean refreshPage = fixupRefBillType(entityMetadata,oldentityMetadata);

                        // The template flags are cast to Boolean, so they must be Boolean values
                        // when present; fromTemplate is removed from content once it has been
                        // read.
                        boolean isTemplateMode = (Boolean) content.getOrDefault("template",false);
                        Boolean fromTemplate  = (Boolean) content.getOrDefault("fromTemplate",false);

                        if(fromTemplate){
                            content.remove("fromTemplate");
                        }

                        isTemplate = (Boolean) content.getOrDefault(SAVE_AS_TEMPLATE,false);

                        // 模板设计、模板启用、模板另存为时跳过必填校验
                        if(!isTemplateMode && !fromTemplate && !isTemplate){
                            // checkRequiredProperty also runs for drafts; it skips its deeper
                            // checks itself when isDraft is true.
                            checkRequiredProperty(entityMetadata,metadata,isDraft,content,onlyFixupContent);
                        }
                        //清理模板设计时用的配置
                        content.remove("template");

                        // Errors gathered so far sit on the form metadata and block the save
                        // whatever their level.
                        if (!onlyFixupContent && CollectionUtils.isNotEmpty(metadata.getBuildErrors())) {
                            result.put("success", false);
                            result.put("errors", metadata.getBuildErrors());
                            return result;
                        }
                        // Entity checks need entity metadata; a form without it goes straight on
                        // to saving.
                        if(null != entityMetadata){
                            // The entity takes the form's ISV sign, so both are written with the
                            // same value.
                            entityMetadata.setIsvSign(metadata.getIsvSign());
                            if (!isDraft) {
                                //表单名检查
                                checkFormName(formMetadata);

                                // Step order matters. Id and key checks run on the converted items
                                // first, then fixupEntry fills table names, system fields and
                                // bill-number settings are applied, and genFieldName fills column
                                // names before checkForm and checkRepeatFieldName read them.
                                checkEntityId(metadata);

                                checkFieldKey(metadata);

                                // Form controls are checked first, then the list metadata of a
                                // bill form; each call starts with its own empty card-entry list.
                                checkEmptyFieldId(metadata, entityMetadata, new ArrayList<>());

                                if(rootAp instanceof BillFormAp){
                                    FormMetadata listMeta = ((BillFormAp)rootAp).getListMeta();
                                    checkEmptyFieldId(listMeta, entityMetadata, new ArrayList<>());
                                }

                                fixupEntry(entityMetadata, oldentityMetadata);

                                SYS_FIELD_HANDLER.handleSysFields(entityMetadata, oldentityMetadata, rootAp);

                                // When bill numbering is enabled in the sys setting, the bill
                                // number field's settings are checked and copied from the root
                                // control, and business control and the code-rule form and
                                // operation plugins are added to the form.
                                if (SYS_FIELD_HANDLER.enableBillNo(designSysSetting)) {
                                    checkRequiredProperty_BillNoField(metadata, SYS_FIELD_HANDLER.getBillNoField(entityMetadata.getItems()));
                                    updateBillNoFieldSetting(entityMetadata, rootAp);
                                    CodeRuleServiceUtils.setBusinessControl(formMetadata,true);
                                    CodeRuleServiceUtils.addCodeRulePlugin(formMetadata);
                                    CodeRuleServiceUtils.addCodeRuleOpPlugin(formMetadata);
                                }

                                genFieldName(entityMetadata, oldentityMetadata);

                                checkForm(entityMetadata, oldentityMetadata, modelType);

                                checkRepeatFieldName(entityMetadata);

                                checkParentEntryAp(formMetadata,entityMetadata);

                                // The table-name strategy check and the operation setup come last;
                                // the operation setup rewrites the validations and plugins of the
                                // main entity's operations.
                                checkControlStrategyConstraint(entityMetadata);

                                sureOperationValidationsSetting(entityMetadata);

                            }
                            // Entity errors decide the outcome by level. Any level other than 1
                            // blocks the save, and only the level-2 errors are returned. If every
                            // error is level 1, their texts go into warnInfo and the save
                            // continues.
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
                        // Saving as a template marks the root entity as a template and requires
                        // platform-management permission. A permission-denied message is rethrown;
                        // any other failure is returned as a level-2 form error.
                        if(isTemplate){
                            if (null != entityMetadata) {
                                entityMetadata.getRootEntity().setTemplate(true);
                            }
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
                                // The optional table-meta save happens before the write and is
                                // given the old entity metadata.
                                if(saveTableMetas){
                                    TableMetaUtils.saveRefTableMetas(content,formMetadata, oldentityMetadata);
                                }
                                MetadataWriter writer = getMetadataWriter(modelType);
                                // A form whose id differs from its entity id is written alone; a
                                // form that owns its entity is written together with it.
                                if(!formMetadata.getId().equals(formMetadata.getEntityId())){
                                    result = writer.save(isDraft, metadata);
                                } else {
                                    result = writer.save(isDraft, metadata, entityMetadata);
                                }

                                //fixupContent 不用异步
                                if(syncTableMetas) {
                                    TableMetaUtils.asyncUpdateTableMeta(formMetadata.getId());
                                }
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
                    // Fixup-only runs return the adjusted metadata as a designer map in the
                    // request language; nothing is written and no cache is cleared.
                    if (onlyFixupContent) {
                        return metadata.buildDesignMeta(RequestContext.get().getLang().toString());
                    }

                    //更新成功清理列表缓存
                    clearListSchemaConfigCache(metadata);

                    //清理列表字段配置缓存
                    clearListItemConfig(metadata);

                    //清理子运行时元数据
                    clearSubRuntimeMeta(metadata);

                    // Warnings add the id, a warning flag, and a message that appends all warning
                    // texts, joined by spaces, to the writer's message.
                    if (!warnInfo.isEmpty()) {
                        result.put("id", metadata.getId());
                        result.put("warning", true);
                        result.put("message", (result.get("message") + String.join(" ", warnInfo)));
                    }
                    // success is read from the writer's result map, which must hold a Boolean
                    // under "success".
                    success = (Boolean) result.get("success");
                    if (success && Objects.nonNull(entityMetadata)) {
                        // On success the caller's content receives the saved entity meta
                        // re-serialized, so generated table and column names flow back to it. New
                        // field keys are computed here for the permission step after the
                        // transaction.
                        content.put("entitymeta", serializeToMap(entityMetadata, "NoCodeModel", localeId));
                        newlyFields = getNewlyFields(oldMetadata, metadata);
                    }
                } catch (Exception ex) {
                    log.warn(ex);
                    h.markRollback();
                    result.put("success", false);
                    result.put("errors", ex.getMessage());
                    return result;
                }
            }
            // The template follow-up runs after the metadata transaction has closed. Rules are
            // cloned from the configured source form, then the form is saved as a template, so
            // templateConfig must be present. A permission-denied message is rethrown; any other
            // failure comes back as a level-2 error even though the metadata is already written.
            if(isTemplate){
                try {
                    Map<String,Object> config = (Map<String, Object>) content.get(TEMPLATE_CONFIG);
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
                content.remove(SAVE_AS_TEMPLATE);
                content.remove(TEMPLATE_CONFIG);
            }
            // When a bill number field exists, its code rule is saved for the form on every save,
            // outside the transaction.
            if (entityMetadata!=null && SYS_FIELD_HANDLER.existBillNoField(entityMetadata.getItems())) {
                CodeRuleService.create().saveCodeRule(formMetadata);
            }
            // After a successful save, new fields are hidden for roles that already hide some
            // properties.
            if(newlyFields!=null && !newlyFields.isEmpty() && success){
                reclaimNewFields(metadata.getBizappId(),metadata.getId(),newlyFields);
            }
            return result;
        }
    }

    /**
     * Runs the whole adjustment and check path with writing switched off and returns the corrected
     * designer map; failed checks do not stop it.
     */
    public Map<String, Object> fixupContent(Map<String, Object> content, Map<String, Object> oldContent) {
        return saveDesignMetadata(content,oldContent,false,false,true);
    }

    /**
     * 回收-新字段
     * @param appid 应用id
     * @param formId 表单id
     * @param newFields 新增字段
     */
    private void reclaimNewFields(String appid, String formId,Set<String> newFields){
        // Only roles whose app use type is CUSTOM and that hold an entity permission for this form
        // are touched. For the view, edit and input items, the new keys join the item's hidden
        // properties, but only when that set is already non-empty. For example, a role hiding
        // {price} on view ends up hiding {price, newKey}, while a role hiding nothing keeps seeing
        // every field. Each changed role permission is saved on its own.
        Set<String> newly = null;
        List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
        HashSet<String> permItemIds = Sets.newHashSet(FuncPermItemEnum.view.getId(),FuncPermItemEnum.edit.getId(),FuncPermItemEnum.input.getId());
        for (Role role : roles) {
            RolePerm rolePerm = NoCodePermissionServiceHelper.getRolePerm(role.getId());
            AppUseTypeEnum type = rolePerm.getAppUseType();
            if(AppUseTypeEnum.CUSTOM.equals(type)){
                Map<String, EntityPerm> map = rolePerm.getEntityNumberPermMap();
                if(map.containsKey(formId)){
                    EntityPerm perm = map.get(formId);
                    boolean changed = false;
                    for (String permItemId : permItemIds) {
                        // Permission items are looked up by id in the entity permission's map;
                        // missing ones are skipped.
                        PermItem item = (PermItem) perm.getPermItemMap().get(permItemId);
                        if(item!=null){
                            Set<String> hides = item.getNoPermProperties();
                            if(!hides.isEmpty()){
                                // newly is bound to newFields on first use; an empty set ends the
                                // whole method at that point.
                                if(newly==null){
                                    newly = newFields;
                                    if(newly.isEmpty()){
                                        return;
                                    }
                                }
                                hides.addAll(newly);
                                changed = true;
                            }
                        }
                    }
                    if(changed){
                        NoCodePermissionServiceHelper.saveRolePerm(rolePerm);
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
        // Keys are compared on form controls, not entity items, so a field counts as new when its
        // control key is absent from the old form. Advanced container bar items are excluded. For
        // example, old keys {a,b} and new keys {a,b,c} give {c}.
        List<ControlAp<?>> oldItems = ((FormMetadata) oldMetadata).getItems();
        List<ControlAp<?>> newItems = ((FormMetadata) metadata).getItems();
        Set<String> oldKeys = oldItems.stream().map(AbstractElement::getKey).collect(Collectors.toSet());
        Set<String> newKeys = newItems.stream().filter(item->!(item instanceof NoCodeAdvConBarItemAp)).map(AbstractElement::getKey).collect(Collectors.toSet());
        newKeys.removeAll(oldKeys);
        return newKeys;
    }
	
	static {
		// Reads the system property named by ignoreCheckNumberKey and registers a listener that
		// reads it again whenever that configuration key changes; Boolean.parseBoolean turns a
		// missing property into false.
		ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(ignoreCheckNumberKey));
		ConfigurationUtil.observeChange(ignoreCheckNumberKey, (key,newValue) -> {
			ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(ignoreCheckNumberKey));
		});
	}

    /**
     * Drops the cached list item configuration of the saved form; the cache key is a constant
     * prefix followed by the form id.
     */
    private void clearListItemConfig(AbstractMetadata metadata) {
        String id = metadata.getId();
        String cacheKey = String.format("nocode:listItemConfig:%s", id);
        NoCodeCacheService.getInstance().remove(cacheKey);
    }

    /**
     * Drops the cached list schema of the saved form so that the next list request builds it
     * again.
     */
    private void clearListSchemaConfigCache(AbstractMetadata formMeta) {
        String id = formMeta.getId();
        String listSchemaKey = NoCodeCacheHelper.getCacheKey("list/schema", id);
        NoCodeCacheService.getInstance().remove(listSchemaKey);
    }

    /**
     * Adds a default permission item list to the first entity item when that item has none.
     * Thirteen entries with constant item ids are added, with Index values "0" through "12" stored
     * as strings. An existing PermissionItems entry, even an empty one, is left alone. Content
     * must contain entitymeta with at least one item.
     */
    private void fixupPermItems(Map<String, Object> content) {
        Map<String, Object> em = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
        Map<String, Object> item = entityItems.get(0);
        if (!item.containsKey("PermissionItems")) {
            ArrayList<Map<String, Object>> permissions = new ArrayList<>();
            Map<String, Object> map1 = new HashMap<>();
            map1.put("ItemId", "1JBQ8FS1/MM1");
            map1.put("Index", "0");
            map1.put("_Type_", "PermissionItem");
            permissions.add(map1);
            Map<String, Object> map2 = new HashMap<>();
            map2.put("ItemId", "1G2FW/G3YIL8");
            map2.put("Index", "1");
            map2.put("_Type_", "PermissionItem");
            permissions.add(map2);
            Map<String, Object> map3 = new HashMap<>();
            map3.put("ItemId", "4730fc9e000000ac");
            map3.put("Index", "2");
            map3.put("_Type_", "PermissionItem");
            permissions.add(map3);
            Map<String, Object> map4 = new HashMap<>();
            map4.put("ItemId", "12MM+OWI/D0Y");
            map4.put("Index", "3");
            map4.put("_Type_", "PermissionItem");
            permissions.add(map4);
            Map<String, Object> map5 = new HashMap<>();
            map5.put("ItemId", "1G25ZATTQPQ=");
            map5.put("Index", "4");
            map5.put("_Type_", "PermissionItem");
            permissions.add(map5);
            Map<String, Object> map6 = new HashMap<>();
            map6.put("ItemId", "0AQ3YJ2LET+U");
            map6.put("Index", "5");
            map6.put("_Type_", "PermissionItem");
            permissions.add(map6);
            Map<String, Object> map7 = new HashMap<>();
            map7.put("ItemId", "4715e1f1000000ac");
            map7.put("Index", "6");
            map7.put("_Type_", "PermissionItem");
            permissions.add(map7);
            Map<String, Object> map8 = new HashMap<>();
            map8.put("ItemId", "34INQBN6=C66");
            map8.put("Index", "7");
            map8.put("_Type_", "PermissionItem");
            permissions.add(map8);
            Map<String, Object> map9 = new HashMap<>();
            map9.put("ItemId", "34INREXU/KK9");
            map9.put("Index", "8");
            map9.put("_Type_", "PermissionItem");
            permissions.add(map9);
            Map<String, Object> map10 = new HashMap<>();
            map10.put("ItemId", "34INT71K2CEW");
            map10.put("Index", "9");
            map10.put("_Type_", "PermissionItem");
            permissions.add(map10);
            Map<String, Object> map11 = new HashMap<>();
            map11.put("ItemId", "34INU=A+O6A=");
            map11.put("Index", "10");
            map11.put("_Type_", "PermissionItem");
            permissions.add(map11);
            Map<String, Object> map12 = new HashMap<>();
            map12.put("ItemId", "34IO+CERTMX+");
            map12.put("Index", "11");
            map12.put("_Type_", "PermissionItem");
            permissions.add(map12);
            Map<String, Object> map13 = new HashMap<>();
            map13.put("ItemId", "34IO/M+ROL2N");
            map13.put("Index", "12");
            map13.put("_Type_", "PermissionItem");
            permissions.add(map13);
            item.put("PermissionItems", permissions);
        }
    }

    /**
     * 主要用于判断数据库字段类型、精度、是否非空等变更
     *
     * @param entityMetadata    新的实体元数据
     * @param oldentityMetadata 旧的实体元数据
     */
    private void setFieldTypeFlag(EntityMetadata entityMetadata, EntityMetadata oldentityMetadata) {
        // Only Field items that also exist in the old metadata under the same id are compared; new
        // fields get no flags.
        List<EntityItem<?>> entityItems = entityMetadata.getItems().stream().filter(Field.class::isInstance).
                collect(Collectors.toList());

        for (EntityItem<?> entityItem : entityItems) {
            Field<?> field = (Field<?>) entityItem;

            String id = entityItem.getId();
            Field<?> oldField = (Field<?>) oldentityMetadata.getItemById(id);
            if (Objects.isNull(oldField)) {
                continue;
            }

            String typeFlag = "0"; //数据类型
            String precisionFlag = "0";//精度
            String isNullFlag = "0";//是否非空
            String defaultFlag = "0";

            // Only fields that support type changes get flags. The modify flag has four
            // characters: type, length or precision, nullability and DB default, each "1" when
            // changed. For example, a longer text field that also changed nullability gets "0110".
            // Length counts only when it grows; a shorter length sets no flag.
            if (field instanceof IFieldTypeChangeSupport) {

                boolean isChanged = false;

                if (field.getFieldDBType() != oldField.getFieldDBType()) {
                    typeFlag = "1";
                    isChanged = true;
                }

                if (field.getFieldLen() > oldField.getFieldLen() || isDecimalFieldChanged(field, oldField)) {
                    precisionFlag = "1";
                    isChanged = true;
                }

                if (field.isEnableNull() != oldField.isEnableNull()) {
                    isNullFlag = "1";
                    isChanged = true;
                }
                if (field.getDBDefValue() != oldField.getDBDefValue()) {
                    defaultFlag = "1";
                    isChanged = true;
                }

                ((IFieldTypeChangeSupport) field).setFieldTypeChanged(isChanged);
                ((IFieldTypeChangeSupport) field).setModifyFlag(typeFlag + precisionFlag + isNullFlag + defaultFlag);
            }
        }
    }

    /**
     * Precision or scale differences count only when both sides are DecimalFields; for example,
     * (18,2) to (18,4) is a change.
     */
    private boolean isDecimalFieldChanged(Field<?> field, Field<?> oldField) {
        if ((field instanceof DecimalField) && (oldField instanceof DecimalField)) {
            DecimalField decimalField = (DecimalField) field;
            DecimalField oldDecimalField = (DecimalField) oldField;
            return decimalField.getPrecision() != oldDecimalField.getPrecision() ||
                    decimalField.getScale() != oldDecimalField.getScale();
        }
        return false;
    }

    /**
     * 为上传文件字段设置附件表名，已有表名时沿用旧的配置
     *
     * @param content 表单元数据
     * @param old     旧的表单元数据
     */
    private void setUpAttachmentTableName(Map<String, Object> content, Map<String, Object> old) {
        // The entitymeta Items in content are changed in place. Each NoCodeAttachmentUploadField
        // first has its uploaded file names synchronised, then keeps the TableName it has, takes
        // the one stored on the old item with the same Id, or gets a new "t_up_" name built from a
        // generated id.
        Map<String, Object> em = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
        for (Map<String, Object> entityItem : entityItems) {
            if (entityItem.containsKey("_Type_") && entityItem.get("_Type_").equals("NoCodeAttachmentUploadField")) {
                updateFieldName(entityItem);
                // The labelled block lets the search stop at the first old item with the same Id
                // and a TableName; when none is found, control falls through to generating a name.
                lookupOld:
                if (old != null && !entityItem.containsKey("TableName")) {
                    //如已有配置，沿用已有的配置
                    Map<String, Object> oem = (Map<String, Object>) old.get("entitymeta");
                    List<Map<String, Object>> items = (List<Map<String, Object>>) oem.get("Items");
                    for (Map<String, Object> item : items) {
                        if (item.get("Id").equals(entityItem.get("Id"))) {
                            if (item.containsKey("TableName")) {
                                entityItem.put("TableName", item.get("TableName"));
                                break lookupOld;
                            }
                        }
                    }
                }
                if (!entityItem.containsKey("TableName")) {
                    String id = FormMetaUtil.genIdUrlFriendly();
                    entityItem.put("TableName", String.format("%s%s", "t_up_", id));
                }
            }
        }
    }

    /**
     * 更新文件名
     *
     * @param entityItem 字段
     */
    private static void updateFieldName(Map<String, Object> entityItem) {
        // Runs in its own new transaction, so attachment renames commit separately from the
        // metadata save. UploadDefValue is a JSON list of objects with uid and name. Each
        // bd_attachment row with a matching uid gets that name when it differs, and all loaded
        // rows are saved. Duplicate uids make Collectors.toMap throw, which rolls back this
        // transaction and propagates.
        try (TXHandle txHandle = TX.requiresNew("setUpAttachmentTableName_updateFileName")) {
            try {
                // 1. 获取json
                // 2. 用uid解析成UID2Name
                // 3. 取出对应bd_attachment并修改name
                String uploadDefValue = (String) entityItem.get("UploadDefValue");
                if (StringUtils.isNotBlank(uploadDefValue)) {
                    List<Map<String, Object>> attachments = SerializationUtils.fromJsonStringToList(uploadDefValue, Map.class);
                    Map<String, String> uid2Name = attachments.stream()
                            .collect(Collectors.toMap(a -> (String) a.get("uid"), a -> (String) a.get("name")));
                    QFilter filter = new QFilter("uid", "in", uid2Name.keySet());
                    String selects = String.join(",", "id", "uid", "name");
                    DynamicObject[] dys = BusinessDataServiceHelper.load("bd_attachment", selects, filter.toArray());
                    Arrays.stream(dys).forEach(dyn -> {
                        String uid = dyn.getString("uid");
                        String name = dyn.getString("name");
                        if (!Objects.equals(name, uid2Name.get(uid))) {
                            dyn.set("name", uid2Name.get(uid));
                        }
                    });
                    SaveServiceHelper.save(dys);
                }
            } catch (Throwable e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 更新单据编码配置到单据编码字段
     *
     * @param entityMetadata 实体元数据
     */
    private void updateBillNoFieldSetting(EntityMetadata entityMetadata, FormAp rootAp) {
        // Copies the bill number settings from the root control's JSON into the bill number field.
        // A root of another type, a missing setting or a missing bill number field makes this do
        // nothing. billNoRandomNum must be an Integer in the JSON and the YMD/HMS flags must be
        // Booleans, or the casts fail.
        if (!(rootAp instanceof NoCodeBillFormAp)) {
            return;
        }
        String billNoSetting = ((NoCodeBillFormAp) rootAp).getBillNoSetting();
        if (StringUtils.isEmpty(billNoSetting)) {
            return;
        }

        Map<String, Object> billNoSettingMap = SerializationUtils.fromJsonString(billNoSetting, Map.class);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        NoCodeBillNoField billNoField = SYS_FIELD_HANDLER.getBillNoField(entityItems);
        if(Objects.isNull(billNoField)){
            return;
        }
        billNoField.setBillNoPreview((String) (billNoSettingMap.get("billNoPreview")));
        String billNoPrefix = (String) billNoSettingMap.get("billNoPrefix");

        int billNoRandomNum = (Integer) billNoSettingMap.get("billNoRandomNum");

        billNoField.setBillNoPrefix(billNoPrefix);
        billNoField.setBillNoYMD((Boolean) billNoSettingMap.get("billNoYMD"));
        billNoField.setBillNoHMS((Boolean) billNoSettingMap.get("billNoHMS"));

        billNoField.setBillNoRandomNum(billNoRandomNum);
    }


    /**
     * 校验实体和表单元数据中必填属性
     *
     * @param entityMetadata 实体元数据
     * @param metadata       表单的元数据
     * @param isDraft        是否草稿
     * @param content        原始校验数据
     */
    private void checkRequiredProperty(EntityMetadata entityMetadata,
                                       AbstractMetadata metadata,
                                       boolean isDraft,
                                       Map<String, Object> content,
                                       boolean onlyFixupContent) {
        // Every entity item except the bill entity needs a non-empty name. The checks on reference
        // fields, reference tables, upload types and select fields run only for non-drafts. The
        // form controls that isControl accepts are then checked whatever isDraft is. Every problem
        // is added as a level-2 ErrorInfo on the form metadata.
        for (EntityItem<?> item : entityMetadata.getItems()) {

            if (item instanceof NoCodeBillEntity) {
                continue;
            }
            if (Objects.isNull(item.getName()) || StringUtils.isEmpty(item.getName().getLocaleValue())) {
                // The key appears in the message only when the name object itself is null.
                String name = item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
                String errMsg = ResManager.loadKDString("名称不能为空。","NoCodeDesignerData_15",
                        "bos-nocode-core",
                        name);
                metadata.addError(getErrorInfo(item.getId(), "Name", errMsg));
            }
            // 保存为草稿时，不进行以下校验
            if (!isDraft) {
                if (item instanceof INoCodeRefBillField) {
                    INoCodeRefBillField refBillField = (INoCodeRefBillField) item;
                    checkRequiredProperty_RefBillField(metadata, refBillField, onlyFixupContent);
                }
                if (item instanceof NoCodeRefBillTable) {
                    NoCodeRefBillTable table = (NoCodeRefBillTable) item;
                    checkRequiredProperty_RefTable(metadata, table, onlyFixupContent);
                }
                //上传文件必填
                if (item instanceof NoCodeAttachmentUploadField) {
                    NoCodeAttachmentUploadField uploadField = (NoCodeAttachmentUploadField) item;
                    String type = uploadField.getAttachmentFileType();
                    if (StringUtils.isEmpty(type)) {
                        String errMsg = ResManager.loadKDString("上传文件类型不能为空。","NoCodeDesignerData_16", "bos-nocode-core");
                        metadata.addError(getErrorInfo(item.getId(), "AttachmentFileType", errMsg));
                    }
                }
                // 上传图片必填
                if (item instanceof NoCodeImageUploadField) {
                    NoCodeImageUploadField uploadField = (NoCodeImageUploadField) item;
                    String type = uploadField.getImageFileType();
                    if (StringUtils.isEmpty(type)) {
                        String errMsg = ResManager.loadKDString("上传图片类型不能为空。","NoCodeDesignerData_17", "bos-nocode-core");
                        metadata.addError(getErrorInfo(item.getId(), "ImageFileType", errMsg));
                    }
                }
                // 选择字段
                if (item instanceof NoCodeSelectItemField) {
                    NoCodeSelectItemField selectItemField = (NoCodeSelectItemField) item;
                    checkRequiredProperty_SelectedItemField(metadata, selectItemField);
                }
            }
        }
        FormMetadata formMetadata = (FormMetadata) metadata;
        formMetadata.getItems().stream()
                .filter(this::isControl)
                .forEach(e -> checkControlRequiredProperty(metadata, e, content));
    }

    private void checkRequiredProperty_RefBillField_DefaultValue(AbstractMetadata metadata,
                                                                 INoCodeRefBillField refBillField) {
        // For multi-select reference fields whose default has valueType 0, the number of
        // comma-separated ids must lie within the field's data range. For example, default "a,b,c"
        // with range 1 to 2 counts 3 and fails. Fields shown flat (show type "2") report the error
        // against their reference table instead of the field.
        String fieldId = refBillField.getId();
        if(!(refBillField instanceof NoCodeMulRefBillField)){
            return;
        }

        NoCodeMulRefBillField noCodeMulRefBillField = (NoCodeMulRefBillField) refBillField;
        String noCodeDefValue = noCodeMulRefBillField.getNoCodeDefValue();
        int multi = noCodeMulRefBillField.getMulti();
        // A blank default or a multi value of 0 ends the check.
        if(StringUtils.isBlank(noCodeDefValue) || multi == 0){
            return;
        }
        Map<String, Object> valueMap = SerializationUtils.fromJsonString(noCodeDefValue, Map.class);
        Integer valueType = (Integer) valueMap.get("valueType");
        // valueType 为 0 时才检测数量大小
        if(Objects.isNull(valueType) || valueType != 0){
            return;
        }
        String value = (String) valueMap.get("value");
        if (StringUtils.isBlank(value)) {
            return;
        }
        int minCount = Integer.parseInt(noCodeMulRefBillField.getDataRange().getMin());
        int maxCount = Integer.parseInt(noCodeMulRefBillField.getDataRange().getMax());
        // The count is the number of comma-separated parts; "a,,b" counts 3, because split drops
        // only trailing empty parts.
        int count = value.split(",").length;
        if (count < minCount || count > maxCount) {
            if ("2".equals(noCodeMulRefBillField.getShowType())) {
                fieldId = noCodeMulRefBillField.getRefTableId();
            }
            String errorMsg = ResManager.loadKDString("选择数量不能小于%1$s，不能大于%2$s。",
                    "NoCodeDesignerData_18", "bos-nocode-core",
                    minCount, maxCount);
            metadata.addError(getErrorInfo(fieldId, "NoCodeDefValue", errorMsg));
        }
    }

    private void checkRequiredProperty_RefBillField_PropDisplay(AbstractMetadata metadata,
                                                                INoCodeRefBillField refBillField) {
        // Fields shown flat (show type "2") are skipped; fixupRefBillType fills a blank display on
        // them from their reference table.
        String fieldId = refBillField.getId();
        if (refBillField instanceof NoCodeMulRefBillField) {
            NoCodeMulRefBillField mulRefBillField = (NoCodeMulRefBillField) refBillField;
            if ("2".equals(mulRefBillField.getShowType())) {
                return;
            }
        }
        String name = refBillField.getName() == null ? "" : refBillField.getName().getLocaleValue();
        String propsDisplay = refBillField.getPropsDisplay();
        if (StringUtils.isBlank(propsDisplay)) {
            String errorMsg = ResManager.loadKDString("请选择显示内容。","NoCodeDesignerData_19", "bos-nocode-core", name);
            metadata.addError(getErrorInfo(fieldId, "PropsDisplay", errorMsg));
        }
    }

    /**
     * Control kinds that checkControlRequiredProperty examines; all other controls are not checked
     * there.
     */
    private boolean isControl(ControlAp<?> controlAp) {
        return controlAp instanceof NoCodeGroupContainerAp ||
                controlAp instanceof NoCodeRichTextFieldAp ||
                controlAp instanceof NoCodeGraphicDisplayFieldAp ||
                controlAp instanceof NoCodeBizButtonAp;
    }

    /**
     * Each accepted control needs a name. Business buttons are checked by operation type. Type "2"
     * requires an input form, which is then validated, plus a valid process when triggering after
     * input is enabled. Type "1" requires a trigger process that still exists for the current
     * form. Graphic display and rich text controls need a default height that parses to a positive
     * integer; "0" or "auto" fails.
     */
    private void checkControlRequiredProperty(AbstractMetadata metadata, ControlAp<?> controlAp, Map<String, Object> content) {
        if (Objects.isNull(controlAp.getName()) || StringUtils.isEmpty(controlAp.getName().getLocaleValue())) {
            String errMsg = ResManager.loadKDString("名称不能为空。", "NoCodeDesignerData_15", "bos-nocode-core");
            metadata.addError(getErrorInfo(controlAp.getId(), "Name", errMsg));
        }
        if (controlAp instanceof NoCodeBizButtonAp) {
            NoCodeBizButtonAp ap = (NoCodeBizButtonAp) controlAp;
            if ("2".equals(ap.getOperationType())) {
                if (StringUtils.isBlank(ap.getInputForm())) {
                    String errMsg = ResManager.loadKDString("录入表单记录不能为空。", "NoCodeDesignerData_20", "bos-nocode-core");
                    metadata.addError(getErrorInfo(controlAp.getId(), "InputForm", errMsg));
                }else{
                    checkInputForm(ap, metadata, content);
                }
                String trigger = ap.getTriggerProcessAfterInput();
                if (StringUtils.isNotEmpty(trigger)){
                    // The trigger setting is JSON; only enable set to true together with a
                    // non-empty value leads to a process lookup.
                    JSONObject json = JSON.parseObject(trigger);
                    boolean enable = json.getBooleanValue("enable");
                    if (enable && json.containsKey("value")){
                        String value = json.get("value").toString();
                        if (StringUtils.isNotEmpty(value)){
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
                    // With no trigger process there is nothing to look up, so the method returns.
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
                // A non-positive height is thrown inside the try, so it and a parse failure end in
                // the same error.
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
     * The Id of the first entity item serves as the form id for workflow lookups.
     */
    private String getCurrentFormId(Map<String,Object> content){
        Map<String,Object> em = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
        Map<String,Object> item = entityItems.get(0);
        return item.get("Id").toString();
    }

    /**
     * Process ids bound to the entity are collected with empty ids dropped; the process is valid
     * only if its id is among them.
     */
    private boolean checkProcess(String process,String entityId){
        List<Map<String,Object>> ret = NoCodeWorkflowServiceUtil.getProcessesByEntityNumber(entityId);
        Set<String> processes = ret.stream().map(m -> m.getOrDefault("id", "").toString()).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        return processes.contains(process);
    }

    /**
     * Checks the form an input button writes records to, and that the fields it fills still exist.
     * Dotted values name one or two hops through single reference fields, each segment shaped
     * "form[field]". For "billNo.f2[r1]", r1 must be a top-level single reference of this form
     * pointing at form f2, whose design metadata must load; a third segment repeats that check
     * inside f2. Values with "$" but no dot target this form; any other value is a form id whose
     * metadata must load.
     */
    private void checkInputForm(NoCodeBizButtonAp ap, AbstractMetadata metadata, Map<String, Object> content) {
        // billNo ， billNo.xxxx[1234] , $xxxx , $xxxx.xxxx[2345] , $xxxxx.xxxx[1234].yyyy[4578]
        String inputForm = ap.getInputForm();
        Map<String,Object> target = null;
        if (inputForm.contains(".")){
            String[] split = inputForm.split("\\.");
            // Only two or three dot segments are accepted; "a.b[c].d[e].f[g]" fails with a plain
            // English message.
            if(split.length > 3 || split.length < 2){
                metadata.addError(getErrorInfo(ap.getId(), "InputForm", "invalid input form"));
                return;
            }
            String segment1 = split[1]; // xxxx[1234]
            String field1 = segment1.substring(segment1.indexOf('[')+1,segment1.indexOf(']'));//1234

            String id2 = segment1.substring(0,segment1.indexOf('['));
            //field1 是引用字段的标识, id2 是关联表单id
            Optional<Map<String, Object>> f1 = getRefEntityItem(content, field1);
            // The stored link must still match: the reference field must exist on this form and
            // still point at the form named in the segment.
            if (!f1.isPresent() || !f1.get().getOrDefault("BillEntityId","").equals(id2)){
                //保存当时关联的表单id, 和运行时读取的不一致
               metadata.addError(getErrorInfo(ap.getId(), "InputForm", ResManager.loadKDString(
                        "关联的表单元数据已发生变更。", "NoCodeDesignerData_121", "bos-nocode-core")));
               return;
            }
            Map<String, Object> meta = MetadataDao.loadDesignerMetadata(id2);
            target = meta;
            if (meta == null){
                metadata.addError(getErrorInfo(ap.getId(), "InputForm", ResManager.loadKDString(
                        "关联的表单元数据已发生变更。", "NoCodeDesignerData_121", "bos-nocode-core")));
                return;
            }
            if (split.length == 3){
                String segment2 = split[2];

                String field2 = segment2.substring(segment2.indexOf('[') + 1,segment2.indexOf(']'));//1234
                String id3 = segment2.substring(0,segment2.indexOf('['));
                //判断field2是不是关联表单内的引用字段, id3是否是该引用字段关联的表单id
                Optional<Map<String, Object>> f2 = getRefEntityItem(meta, field2);
                Map<String, Object> meta3 = MetadataDao.loadDesignerMetadata(id3);
                target = meta3;
                // Both the second hop's reference field and the final form must exist, with the
                // field pointing at that form.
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
            Map<String, Object> meta = MetadataDao.loadDesignerMetadata(inputForm);
            if (meta == null){
                metadata.addError(getErrorInfo(ap.getId(), "InputForm", ResManager.loadKDString(
                        "关联的表单元数据已发生变更。", "NoCodeDesignerData_121", "bos-nocode-core")));
                return;
            }
            target = meta;

        }
        // Field names in the input content's "value" array are compared with the target's entity
        // item keys after a "_startdate" or "_enddate" suffix has been removed from date ranges.
        // Any missing key adds an error on InputContent, and unreadable JSON adds a format error.
        String inputContent = ap.getInputContent();
        if (StringUtils.isNotEmpty(inputContent)){
            try {
                JSONArray array = JSON.parseObject(inputContent).getJSONArray("value");
                Set<String> fields = array.stream().map(s -> ((JSONObject) s).getString("fieldName"))
                        .map(f -> {
                            if (f.endsWith("_enddate")) {
                                return f.replace("_enddate", "");
                            } else if (f.endsWith("_startdate")) {
                                return f.replace("_startdate", "");
                            }
                            return f;
                        })
                        .collect(Collectors.toSet());

                List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) target.get("entitymeta")).get("Items");
                Set<String> itemKeys = items.stream().map(m -> m.get("Key").toString()).collect(Collectors.toSet());
                boolean all = itemKeys.containsAll(fields);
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
     * Finds a field by key among this content's single reference fields that are not inside a
     * NoCodeEntryEntity. Only NoCodeRefBillField or NoCodeMulRefBillField items whose Multi is
     * missing or equal to the string "0" qualify. The raw item map is returned so callers can read
     * its BillEntityId.
     */
    private static Optional<Map<String, Object>> getRefEntityItem(Map<String, Object> content, String field) {
        Map<String,Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
        List<Map<String,Object>> items = (List<Map<String, Object>>) entityMeta.get("Items");
        Set<Object> tables = items.stream().filter(i -> i.get("_Type_").equals("NoCodeEntryEntity")).map(i -> i.get("Id")).collect(Collectors.toSet());
        return items.stream()
                .filter(i -> !i.containsKey("ParentId") || !tables.contains(i.get("ParentId"))) //排除在分录内的字段
                .filter(i -> i.get("_Type_").equals("NoCodeRefBillField") || i.get("_Type_").equals("NoCodeMulRefBillField"))
                .filter(i -> i.getOrDefault("Multi","0").equals("0")) // 只保留 Multi 为 0 的字段
                .filter(i -> i.get("Key").equals(field)).findFirst(); //field 是不是这个表单的引用字段
    }

    /**
     * The bill number prefix must be non-blank and contain only letters and the symbols - @ # $ %
     * ^ & _ * [ ]; "PO-" passes and "PO1" fails. The random number setting must be between 4 and
     * 10 inclusive.
     */
    private void checkRequiredProperty_BillNoField(AbstractMetadata metadata, NoCodeBillNoField billNoField) {
        FormAp rootAp = ((FormMetadata) metadata).getRootAp();
        if (rootAp instanceof NoCodeBillFormAp) {
            String billNoSetting = ((NoCodeBillFormAp) rootAp).getBillNoSetting();
            if (StringUtils.isEmpty(billNoSetting)) {
                return;
            }
            Map<String, Object> billNoSettingMap = SerializationUtils.fromJsonString(billNoSetting, Map.class);
            String billNoPrefix = (String) billNoSettingMap.get("billNoPrefix");
            int billNoRandomNum = (int) billNoSettingMap.get("billNoRandomNum");
            if (StringUtils.isBlank(billNoPrefix)) {
                metadata.addError(getErrorInfo(billNoField.getKey(), "BillNoPrefix",
                        ResManager.loadKDString("编号前缀不能为空。", "NoCodeDesignerData_28", "bos-nocode-core")));
            } else if (!billNoPrefix.matches("^[a-zA-Z\\-@#$%^&_*\\[\\]]+$")) {
                metadata.addError(getErrorInfo(billNoField.getKey(), "BillNoPrefix",
                        ResManager.loadKDString("编号前缀只能输入字母。", "NoCodeDesignerData_29", "bos-nocode-core")));
            }
            if (billNoRandomNum < 4 || billNoRandomNum > 10) {
                metadata.addError(getErrorInfo(billNoField.getKey(), "BillNoRandomNum",
                        ResManager.loadKDString("编号随机数不在4到10的范围内。", "NoCodeDesignerData_30", "bos-nocode-core")));
            }
        }
    }

    /**
     * Skipped in fixup-only runs; otherwise the linked form, the display content, the default
     * count and the data range are checked in that order.
     */
    private void checkRequiredProperty_RefBillField(AbstractMetadata metadata, INoCodeRefBillField refBillField, boolean onlyFixupContent) {
        if (onlyFixupContent) {
            return;
        }
        checkRequiredProperty_RefBillField_BillEntityIdEx(metadata, refBillField);
        checkRequiredProperty_RefBillField_PropDisplay(metadata, refBillField);
        checkRequiredProperty_RefBillField_DefaultValue(metadata, refBillField);
        checkRequiredProperty_RefBillField_DataRange(metadata, refBillField);
    }

    /**
     * A reference table needs a linked form id; with source form "2" that form must still exist,
     * and the table must have display content. A missing id or missing form ends the check early.
     */
    private void checkRequiredProperty_RefTable(AbstractMetadata metadata, NoCodeRefBillTable table, boolean onlyFixupContent) {
        if (onlyFixupContent) {
            return;
        }
        String fieldId = table.getId();
        if (Objects.isNull(table.getBillEntityIdEx())) {
            String errorMsg = ResManager.loadKDString("不能为空。", "NoCodeDesignerData_31", "bos-nocode-core");
            metadata.addError(getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
            return;
        }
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
            String errorMsg = ResManager.loadKDString("请选择显示内容。", "NoCodeDesignerData_19", "bos-nocode-core", name);
            metadata.addError(getErrorInfo(fieldId, "PropsDisplay", errorMsg));
        }

    }

    /**
     * Multi-select reference fields need both ends of their data range; flat ones report the error
     * against their reference table.
     */
    private void checkRequiredProperty_RefBillField_DataRange(AbstractMetadata metadata, INoCodeRefBillField refBillField) {
        if (!(refBillField instanceof NoCodeMulRefBillField)) {
            return;
        }
        NoCodeMulRefBillField mulRefBillField = (NoCodeMulRefBillField) refBillField;
        NoCodeDataRangeField dataRange = mulRefBillField.getDataRange();
        if (Objects.isNull(dataRange) || StringUtils.isEmpty(dataRange.getMin()) || StringUtils.isEmpty(dataRange.getMax())) {
            String errorMsg = ResManager.loadKDString("不能为空。", "NoCodeDesignerData_31", "bos-nocode-core");
            String fieldId = refBillField.getId();
            if ("2".equals(mulRefBillField.getShowType())) {
                fieldId = mulRefBillField.getRefTableId();
            }
            metadata.addError(getErrorInfo(fieldId, "DataRange",
                    errorMsg));
        }
    }

    /**
     * Non-flat reference fields need both the linked form id and its extended id. The linked form
     * must exist, and the current user must hold view permission on it.
     */
    private void checkRequiredProperty_RefBillField_BillEntityIdEx(AbstractMetadata metadata, INoCodeRefBillField refBillField) {
        String fieldId = refBillField.getId();
        if (refBillField instanceof NoCodeMulRefBillField) {
            NoCodeMulRefBillField mulRefBillField = (NoCodeMulRefBillField) refBillField;
            if ("2".equals(mulRefBillField.getShowType())) {
                return;
            }
        }
        if (Objects.isNull(refBillField.getBillEntityId()) || Objects.isNull(refBillField.getBillEntityIdEx())) {
            String errorMsg = ResManager.loadKDString("不能为空。", "NoCodeDesignerData_31", "bos-nocode-core");
            metadata.addError(getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
        } else {
            String refid = refBillField.getBillEntityId();
            if (!NcEntityTypeUtil.isFormExist(refid)){
                String errorMsg = ResManager.loadKDString("表单不存在，可能已经被删除。", "NoCodeDesignerData_124", "bos-nocode-core");
                metadata.addError(getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
                return;
            }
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

    /**
     * Select fields need both a minimum and a maximum; the default count check parses them.
     */
    private void checkRequiredProperty_SelectedItemField_DataRange(AbstractMetadata metadata, NoCodeSelectItemField selectItemField) {
        NoCodeDataRangeField dataRange = selectItemField.getDataRange();
        if (Objects.isNull(dataRange) || StringUtils.isEmpty(dataRange.getMin()) || StringUtils.isEmpty(dataRange.getMax())) {
            String errorMsg = ResManager.loadKDString("不能为空。", "NoCodeDesignerData_31", "bos-nocode-core");
            metadata.addError(getErrorInfo(selectItemField.getId(), "DataRange",
                    errorMsg));
        }
    }
	
	/**
	 * The same count check as for reference fields, applied when the select item type is not 0;
	 * for example, default "x,y" with range 3 to 5 fails.
	 */
	private void checkRequiredProperty_SelectedItemField_DefaultValue(AbstractMetadata metadata,
			NoCodeSelectItemField selectItemField) {
		String fieldId = selectItemField.getId();
		String noCodeDefValue = selectItemField.getNoCodeDefValue();
		int multi = selectItemField.getSelectItemType();	// 多选
		if(StringUtils.isBlank(noCodeDefValue) || multi == 0) return;
		Map<String, Object> valueMap = SerializationUtils.fromJsonString(noCodeDefValue, Map.class);
		Integer valueType = (Integer)valueMap.get("valueType");
		if (!Objects.isNull(valueType) && valueType.intValue()==0) {
			String value = (String)valueMap.get("value");
			if (StringUtils.isBlank(value)) {
				return;
			}
			int minCount = Integer.parseInt(selectItemField.getDataRange().getMin());
			int maxCount = Integer.parseInt(selectItemField.getDataRange().getMax());
			int count = value.split(",").length;
			if (count < minCount || count > maxCount) {
				String errorMsg = ResManager.loadKDString("选择数量不能小于%1$s，不能大于%2$s。","NoCodeDesignerData_18","bos-nocode-core", new Object[] {minCount, maxCount});
				metadata.addError(getErrorInfo(fieldId, "NoCodeDefValue", errorMsg));
			}
		}
	}

	/**
	 * Builds a level-2 error of type "error" pinned to one item id and property name.
	 */
	private ErrorInfo getErrorInfo(String itemId, String propertyName, String errorMsg) {
		ErrorInfo info = new ErrorInfo();
		info.setItemId(itemId);
		info.setPropertyName(propertyName);
		info.setType("error");
		info.setLevel(2);
		info.setError(errorMsg);
		return info;
	}
	
	/**
	 * Renumbers Index among siblings in list order. Top-level items (blank ParentId) get 0, 1, 2
	 * and so on, and each parent's children are numbered from 0 separately, matching the parent id
	 * ignoring case. For example, top items A and B with C and D under A end as A=0, B=1, C=0,
	 * D=1. A parent with several children is renumbered once per child, with the same result each
	 * time.
	 */
	private void fixupFormMetaItemsIndex(List<Map<String,Object>> items, String parentId) {
		if(StringUtils.isBlank(parentId)) {
			List<Map<String,Object>> tops = items.stream()
					.filter(i -> StringUtils.isBlank((String )i.get("ParentId")))
					.collect(Collectors.toList());
			int idx = 0;
			for(Map<String, Object> top : tops) {
				top.put("Index", idx++);
			}
			List<Map<String, Object>> hasParents = items.stream()
					.filter(i -> StringUtils.isNotBlank((String )i.get("ParentId")))
					.collect(Collectors.toList());
			for(Map<String, Object> hasParent : hasParents) {
				String pId = (String)hasParent.get("ParentId");
				fixupFormMetaItemsIndex(items, pId);
			}
		}else {
			List<Map<String,Object>> childs = items.stream()
					.filter(i -> parentId.equalsIgnoreCase((String )i.get("ParentId")))
					.collect(Collectors.toList());
			int idx = 0;
			for(Map<String,Object> child : childs) {
				child.put("Index", idx++);
			}
		}
	}
	
	/**
	 * Stops at the first problem. A hyperlink whose URL fails UrlUtil.checkUrl, or a business
	 * button of operation type "3" with a null or empty target URL, adds one level-2 form error
	 * and returns false.
	 */
	private boolean checkUrl(FormMetadata metadata) {
		 for (ControlAp<?> item : metadata.getItems()) {
		    	if(item instanceof HyperlinkAp) {
		    		String url = ((HyperlinkAp) item).getLinkUrl();
		    		if(!UrlUtil.checkUrl(url)) {
		    			ErrorInfo info = new ErrorInfo();
			    		info.setItemId(item.getId());
			    		info.setPropertyName("LinkUrl");
			    		info.setType("formmeta");
			    		info.setLevel(2);	// 错误
			    		String name = item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
			    		info.setError(ResManager.loadKDString("超链接:%s 的链接地址格式不合法，请重新输入。",
			    				"NoCodeDesignerData_34", "bos-nocode-core", new Object[] {name}));
			    		metadata.addError(info);
			    		return false;
		    		}
		    	}
		    	if(item instanceof NoCodeBizButtonAp) {
		    		String operationType = ((NoCodeBizButtonAp) item).getOperationType();
		    		String url = ((NoCodeBizButtonAp) item).getTargetUrl();
		    		if("3".equals(operationType) && ("".equals(url) || url == null)) {
		    			ErrorInfo info = new ErrorInfo();
			    		info.setItemId(item.getId());
			    		info.setPropertyName("TargetUrl");
			    		info.setType("formmeta");
			    		info.setLevel(2);	// 错误
			    		info.setError(ResManager.loadKDString("目标链接不能为空。","NoCodeDesignerData_35","bos-nocode-core", new Object[0]));
			    		metadata.addError(info);
			    		return false;
		    		}
		    	}
		 }
		 return true;
	}
	
	/**
	 * A missing or blank form name is recorded on the entity metadata, so it blocks the save
	 * through the entity error check rather than the form one.
	 */
	private void checkFormName(FormMetadata metadata) {
		LocaleString name = metadata.getName();
	    if(null == name || StringUtils.isBlank(name.getLocaleValue())) {
	    	addBuildError(2, "Name",
	    			ResManager.loadKDString("页面名称不能为空。","NoCodeDesignerData_125","bos-nocode-core", new Object[0]),
	    			metadata.getEntityMetadata());
	    	return;
	    }
	}

	// 校验是否修改分片字段或索引字段
	private void checkInShardingOrIndicesField(EntityMetadata entityMetadata,
			EntityMetadata oldEntityMetadata) {
		String mainTableName = "";
		List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
		for (Entity<?, ?> entity : entitys) {
			if (entity instanceof BillEntity) {
				mainTableName = entity.getTableName();
				break;
			}
		}
		if (StringUtils.isEmpty(mainTableName)) {
			return;
		}
		ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(mainTableName);
		if (config == null || !config.isEnabled()) {
			return;
		}
		while (config instanceof ChildrenTableConfig) {
			config = (((ChildrenTableConfig) config).getParent());
		}
		Set<String> shardingSet = new HashSet<>(6);
		shardingSet.addAll(Arrays.asList(config.getShardingFields()));
		shardingSet.addAll(config.getOptions().getIndexNameSet());
		Set<String> keySet = new HashSet<>(shardingSet.size());
		List<EntityItem<?>> items = oldEntityMetadata.getItems();
		items.forEach(item -> {
			if (!(item instanceof Field)) {
				return;
			}
			String shardingFieldName = ((Field<?>) item).getFieldName();
			if (shardingSet.contains(shardingFieldName)) {
				keySet.add(item.getKey());
			}
		});
		for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
			String key = it.next();
			Field<?> fieldByKey = entityMetadata.getFieldByKey(key);
			if(fieldByKey == null) {
				addBuildError(2, "FieldKey",
						ResManager.loadKDString("%s做为分片属性或分片快速索引，标识不能修改和删除。",
								"NoCodeDesignerData_36","bos-nocode-core", new Object[] {key}),
								entityMetadata);
				return;
			}
		}
		for (Iterator<String> oldKeyIt = keySet.iterator(); oldKeyIt.hasNext();) {
			String key = oldKeyIt.next();
			Field<?> oldFieldByKey = oldEntityMetadata.getFieldByKey(key);
			String oldId = oldFieldByKey.getId();
			String fieldName = oldFieldByKey.getFieldName();
			EntityItem<?> itemById = entityMetadata.getItemById(oldId);
			String newFieldKey = itemById.getKey();
			if (!key.equals(newFieldKey)) {
				addBuildError(2, "FieldKey", ResManager.loadKDString("%s做为分片属性或分片快速索引，标识不能修改。", "NoCodeDesignerData_37", "bos-nocode-core",
						new Object[] { key }), entityMetadata);
				return;
			}
			Field<?> fieldByKey = entityMetadata.getFieldByKey(newFieldKey);
			if (!fieldName.equals(fieldByKey.getFieldName())) {
				addBuildError(2, "FieldKey", ResManager.loadKDString("%s做为分片属性或分片快速索引，字段名不能修改。", "NoCodeDesignerData_38",
						"bos-nocode-core", new Object[] { key }), entityMetadata);
				return;
			}
		}
	}
	
	// 校验表名是否符合管控策略限制
	private void checkControlStrategyConstraint(EntityMetadata entityMetadata) {
		// Table names of multi-basedata fields and of entities must not end with "_u", ignoring
		// case and surrounding spaces; "t_nc_abc_U" adds an error that names the table. Other
		// fields have no table name and are skipped.
		List<EntityItem<?>> entityItems = entityMetadata.getItems();
		for (EntityItem<?> item : entityItems) {
			String tableName = null;
			if (item instanceof Field) {
				if (item instanceof MulBasedataField) {
					tableName = ((MulBasedataField) item).getTableName();
				}
			} else if (item instanceof Entity) {
				tableName = ((Entity) item).getTableName();
			}
			if (tableName == null) {
				continue;
			}
			if (StringUtils.isNotBlank(tableName) && StringUtils.endsWithIgnoreCase(tableName.trim(), "_u")) {
				String msg = ResManager.loadKDString("由于管控策略限制表名 %s 不能以 _u 结尾。",
						"NoCodeDesignerData_39", "bos-nocode-core", new Object[] {});
				msg = String.format(msg, tableName);
				addBuildError(2, "TableName", msg, entityMetadata);
			}
		}
	}
	private static boolean ignoreCheckNumber = false;
	
	/**
	 * Number checks run unless the ignore switch is on.
	 */
	private boolean isCheckNumber() {
		return !ignoreCheckNumber;
	}

	/**
	 * Form keys ending in "_mob" in any case, such as "Order_MOB", are rejected unless the check
	 * is switched off.
	 */
	private boolean checkNumber(FormMetadata metadata) {
		String key = metadata.getRootAp().getKey().toLowerCase(Locale.ENGLISH);
		if (key.endsWith("_mob") && isCheckNumber()) {
			ErrorInfo info = new ErrorInfo();
			info.setItemId(metadata.getId());
			info.setPropertyName("Key");
			info.setType("formmeta");
			info.setLevel(2);
			info.setError(ResManager.loadKDString("表单标识不能用'_mob'做为后缀。",
					"NoCodeDesignerData_56", "bos-nocode-core", new Object[0]));
			metadata.addError(info);
			return false;
		}
		return true;
	}
	
	/**
	 * 异步清空子类的运行时元数据，子类还需清空扩展缓存
	 */
	private void clearSubRuntimeMeta(AbstractMetadata formMeta) {
		// For extension forms (devType "2"), the master form's child runtime metadata is cleared,
		// and this form's extension cache is cleared at once. For other forms, their own child
		// runtime metadata is cleared. The clearing runs on the shared pool with the current
		// request context.
		List<String> formIds = new ArrayList<>();
		if ("2".equals(formMeta.getDevType())) {	// 开发类型为子类
			formIds.add(formMeta.getMasterId());
			if(StringUtils.isNotBlank(formMeta.getId())) {
				MetadataDao.clearExtendCache(Collections.singletonList(formMeta.getId()));
			}
		} else {
			formIds.add(formMeta.getId());
		}
		es.execute(new ClearSubRuntimeMetaRunnable(RequestContext.get(), formIds));
	}
	
	/**
	 * Turns a designer map into metadata using the converter chosen for the model type.
	 */
	public AbstractMetadata convertTo(Map<String, Object> content, String modelType) {
		return getMetadataConverter(modelType).convertTo(content);
	}
	
	/**
	 * ap元数据转换成页面元数据结构
	 * @param metadata ap元数据
	 * @param modelType 版本
	 * @param localeId 语言
	 */
	public Map<String, Object> serializeToMap(AbstractMetadata metadata, String modelType, String localeId) {
		// The binder writes inherit flags and leaves out default values, so the map holds only the
		// non-default properties in the given language.
		MetadataSerializer serializer = new MetadataSerializer(modelType);
		DomainModelBinder binder = (DomainModelBinder) serializer.getBinder();
		binder.setLCId(localeId);
		binder.setWriteInheritFlag(true);
		binder.setSerializeDefaultValue(false);
		return serializer.serializeToMap(metadata);
	}
	
	/**
	 * 检查所有的控件都必须配置实体（字段，实体，子实体），还有就是实体的标识必须和控件一致
	 * @param metadata
	 */
	protected void checkEntityId(AbstractMetadata metadata) {
		// Field controls that are bound to a field, and entry controls, must find their own id or
		// their bound field or entry id among the entity item ids. Report lists, flat fields,
		// unbound field controls and all other controls are skipped. Only the first mismatch is
		// reported.
		if (metadata instanceof FormMetadata) {
			EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
			List<EntityItem<?>> entityItems = entityMetadata.getItems();
			List<String> entityIdList = entityItems.stream().map(AbstractElement::getId).collect(Collectors.toList());
			List<ControlAp<?>> aps = ((FormMetadata) metadata).getItems();
			for(ControlAp<?> ap : aps) {
				boolean entityExist = false;
				// 报表列表和平铺字段跳过校验
				if(ap instanceof ReportListAp || ap instanceof FlatFieldAp) {
					continue;
				}
				if(ap instanceof FieldAp) {
					// 未绑定字段的控件跳过校验
					if(StringUtils.isBlank(((FieldAp) ap).getFieldId())) {
						continue;
					}
					if(entityIdList.contains(ap.getId()) || entityIdList.contains(((FieldAp)ap).getFieldId())) {
						entityExist = true;
					}
				}else if(ap instanceof EntryAp) {
					if(entityIdList.contains(ap.getId()) || entityIdList.contains(((EntryAp) ap).getEntryId())) {
						entityExist = true;
					}
				}else {
					continue;
				}
				if(!entityExist) {
					addBuildError(2, "FieldKey", ResManager.loadKDString("实体名为 ", "NoCodeDesignerData_57", "bos-nocode-core", new Object[0])
							+ ap.getName().toString() 
							+ ResManager.loadKDString(" 对应的ID：", "NoCodeDesignerData_58", "bos-nocode-core", new Object[0])
							+ ap.getId() 
							+ ResManager.loadKDString("不存在。", "NoCodeDesignerData_59", "bos-nocode-core", new Object[0]),
							entityMetadata);
					return;
				}
			}
		}
	}

	/**
	 * 检验单据体字段加密属性变更
	 * @param entity 
	 * @param entityMetadata 
	 * @param oldEntityMetadata
	 */
	private void checkEncryptFieldInEntry(Entity<?, ?> entity, EntityMetadata entityMetadata,
			EntityMetadata oldEntityMetadata) {
		String dbrouteKey = entityMetadata.getDBRouteKey();
		List<Field<?>> cols = new ArrayList<>(16);
		for (EntityItem<?> item : entity.getItems()) {
			checkEncryptFieldSingle(oldEntityMetadata, cols, item);
		}
		if (cols.isEmpty()) {
			return;
		}
		// 获取实体对应的表结构
		DbMetadataTable table = AlterTableUtil.getTableSchema(dbrouteKey, entity.getTableName(), false);
		if (table == null || table.getColumns().isEmpty()) {
			return;
		}

		// 判断表是否有真实数据
		String sql = String.format("select top 1 %s from %s ;", table.getColumns().get(0).getName(),
				entity.getTableName());
		boolean existData = DB.query(new DBRoute(dbrouteKey), sql, null, new ResultSetHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
		});
		// 表中没有数据不予处理
		if (!existData) {
			return;
		}
		for (Field<?> field : cols) {
			handleEncryptErrMsg(entityMetadata, table, field);
		}

	}

	private void handleEncryptErrMsg(EntityMetadata entityMetadata, DbMetadataTable table, Field<?> field) {
		DbMetadataColumn column = null;
		boolean existedColumn = table.getColumns().TryGetValue(field.getFieldName(), new RefObject(column));
		// 字段不存在不予处理
		if (!existedColumn) {
			return;
		}
		// 加密存储字段有修改时，返回报错信息给设计器提示
		String msg = MessageFormat.format(ResManager.loadKDString(
				"\"{0}\"字段：不允许在数据表已有数据的情况下，修改【加密存储】属性。", "NoCodeDesignerData_129",
				"bos-nocode-core", new Object[] {}), field.getName().toString());
		addBuildError(2, "FieldKey", msg, entityMetadata);
	}

	private void checkEncryptFieldSingle(EntityMetadata oldEntityMetadata, List<Field<?>> cols, EntityItem<?> item) {
		if (item == null || !Field.class.isAssignableFrom(item.getClass())) {
			return;
		}
		Field<?> field = (Field<?>) item;
		if (StringUtils.isBlank(field.getFieldName())) {
			return;
		}
		if (isFieldEncryptChanged(field, oldEntityMetadata)) {
			cols.add(field);
		}
	}

	private boolean isFieldEncryptChanged(Field<?> currentField, EntityMetadata oldEntityMetadata) {
        if (oldEntityMetadata == null) {
            return false;
        }
        Field<?> oldfield = oldEntityMetadata.getFieldByKey(currentField.getKey());
        if (oldfield == null) {
            return false;
        }
        return !oldfield.isEncrypt() == currentField.isEncrypt();
    }
	
	/**
	 * 检验字段的key标识
	 * @param metadata
	 */
	protected void checkFieldKey(AbstractMetadata metadata) {
		// Control keys must be unique across the form, apart from the root FormAp and list
		// columns; each repeat adds an error. Keys ending in "_id" in any case, such as
		// "customer_ID", only add a warning.
		if(metadata instanceof FormMetadata) {
			FormMetadata formMetadata = (FormMetadata) metadata;
			List<ControlAp<?>> controlAps = formMetadata.getItems();
			Set<String> fieldKeys = new HashSet<>();
			for(ControlAp<?> ap : controlAps) {
				if((ap instanceof FormAp)||(ap instanceof ListColumnAp)) {
					continue;
				}
				String fieldKey = ap.getKey();
				if(fieldKeys.contains(fieldKey)) {
					addBuildError(2, "FieldKey", ap.getKey() + ResManager.loadKDString(" 标识重复。",
							"NoCodeDesignerData_61", "bos-nocode-core", new Object[0]), formMetadata.getEntityMetadata());
					continue;
				}
				if(StringUtils.endsWithIgnoreCase(ap.getKey(), "_id")) {
					addBuildError(1, "FieldKey", ResManager.loadKDString("请注意 %s 以特殊字符“_id”结尾。",
							"NoCodeDesignerData_62", "bos-nocode-core", new Object[] {ap.getKey()}), formMetadata.getEntityMetadata());
				}
				fieldKeys.add(ap.getKey());
			}
		}
	}

    /**
     * True when the trimmed text begins with a digit, as in " 7days"; blank text gives false.
     */
    protected boolean startWithNumber(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        return StringUtils.startsWithAny(str.trim(), NUMBERS);
    }

    /**
     * 设置实体必填和表名
     * 
     * @param entityMetadata 当前元数据
     * @param oldEntityMetadata 旧元数据
     */
    private void fixupEntry(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        // Every entity gets a table name first, then entry entities get their must-input flag.
        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
        if (entitys.isEmpty()) {
            return;
        }
        for (Entity<?, ?> entity : entitys) {
            genTableName(entity, oldEntityMetadata);
            if (entity instanceof EntryEntity) {
                setEntryMustInput((EntryEntity)entity, entityMetadata);
            }
        }
    }

    /**
     * 设置表名
     * 
     * @param entity 当前实体
     * @param oldEntityMetadata 旧元数据
     */
    private void genTableName(Entity<?, ?> entity, EntityMetadata oldEntityMetadata) {
        // Reference tables always lose their table name. Other entities keep a non-blank name, or
        // reuse the name of the old entry with the same id, or get "t_nc_" plus a generated id, so
        // a table keeps its name across saves once it has one.
        if (entity instanceof NoCodeRefBillTable) {
            entity.setTableName(null);
            return;
        }
        if (StringUtils.isNotBlank(entity.getTableName())) {
            return;
        }
        EntryEntity oldEntity = oldEntityMetadata.getEntryById(entity.getId());
        String tableName;
        if (oldEntity != null && StringUtils.isNotBlank(oldEntity.getTableName())) {
            tableName = oldEntity.getTableName();
        } else {
            tableName = String.format("%s%s", "t_nc_",
                FormMetaUtil.genIdUrlFriendly());
        }
        entity.setTableName(tableName);
    }

    /**
     * 修正表单引用字段
     * 
     * @param formMeta 元数据
     */
    private void fixupRefField(FormMetadata formMeta) {
        // Removes incomplete reference pairs from both the entity items and the form controls.
        // This covers a reference table whose reference field id no longer resolves, and a multi
        // reference field whose reference table id is set but no longer resolves, unless its
        // parent id is three characters long. Duplicate keys among items or controls make
        // Collectors.toMap throw.
        EntityMetadata em = formMeta.getEntityMetadata();
        List<EntityItem<?>> items = em.getItems();
        Map<String, EntityItem<?>> key2Item =
            items.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

        List<ControlAp<?>> controlAps = formMeta.getItems();
        Map<String, ControlAp<?>> key2Ap =
            controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

        for (Map.Entry<String, EntityItem<?>> entry : key2Item.entrySet()) {
            EntityItem<?> item = entry.getValue();
            if (item instanceof NoCodeRefBillTable) {
                NoCodeRefBillTable refBillTable = (NoCodeRefBillTable)item;
                if (em.getItemById(refBillTable.getRefBillId()) == null) {
                    items.remove(item);
                    ControlAp<?> ap = key2Ap.get(item.getKey());
                    controlAps.remove(ap);
                }
            } else if (item instanceof NoCodeMulRefBillField) {
                NoCodeMulRefBillField refBillField = (NoCodeMulRefBillField)item;
                if (!StringUtils.isBlank(refBillField.getRefTableId()) && refBillField.getParentId().length() != 3) {
                    if (em.getItemById(refBillField.getRefTableId()) == null) {
                        items.remove(item);
                        ControlAp<?> ap = key2Ap.get(item.getKey());
                        controlAps.remove(ap);
                    }
                }
            }
        }
    }

    /**
     * 修正单据引用类型
     * 
     * @param entityMetadata 当前元数据
     * @param oldEntityMetadata 旧元数据
     * @return boolean 重新刷新页面标识
     */
    private boolean fixupRefBillType(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        // For each reference table whose reference field exists: an inner-to-outer table drops
        // that flag when its source form is "2", otherwise the page must be refreshed. Field and
        // table learn each other's key, and the table gets the app id. Source form "1" with no
        // linked form gets a form id; otherwise the table copies the field's form id. A blank
        // display on the field is filled from the table.
        boolean refreshPage = false;
        List<Entity<?, ?>> entities = entityMetadata.getEntitys();
        for (Entity<?, ?> entity : entities) {
            if (entity instanceof NoCodeRefBillTable) {
                NoCodeRefBillTable refBillTable = (NoCodeRefBillTable)entity;
                // 跳过无效引用表单
                if (entityMetadata.getItemById(refBillTable.getRefBillId()) == null) {
                    continue;
                }
                if (refBillTable.isInner2Outer()) {
                    if ("2".equals(refBillTable.getSourceForm())) {
                        refBillTable.getCustomProperties().remove("inner2Outer");
                    } else {
                        refreshPage = true;
                    }
                }

                // 引用列设置
                NoCodeMulRefBillField refBillField =
                    (NoCodeMulRefBillField)entityMetadata.getItemById(refBillTable.getRefBillId());
                refBillField.setRefTableKey(refBillTable.getKey());
                refBillTable.setRefBillKey(refBillField.getKey());
                refBillTable.setAppId(entityMetadata.getBizappId());
                if ("1".equals(refBillTable.getSourceForm())
                    && StringUtils.isBlank(refBillField.getBillEntityId())) {
                    // A new id is generated first and replaced by the old table's extended id when
                    // one exists, so the linked form stays the same across saves.
                    String formId = FormMetaUtil.genIdUrlFriendly();
                    if (oldEntityMetadata.getEntryById(refBillTable.getId()) != null) {
                        NoCodeRefBillTable oldTable =
                            (NoCodeRefBillTable)oldEntityMetadata.getEntryById(refBillTable.getId());
                        if (StringUtils.isNotBlank(oldTable.getBillEntityIdEx())) {
                            formId = oldTable.getBillEntityIdEx();
                        }
                    }
                    refBillField.setBillEntityId(formId);
                    refBillField.setBillEntityIdEx(formId);
                    refBillTable.setBillEntityIdEx(formId);
                } else {
                    refBillTable.setBillEntityIdEx(refBillField.getBillEntityId());
                }
                if (StringUtils.isBlank(refBillField.getPropsDisplay())) {
                    refBillField.setPropsDisplay(refBillTable.getPropsDisplay());
                }
            }
        }
        return refreshPage;
    }

    /**
     * 设置实体必填
     * 
     * @param entity 当前实体
     * @param entityMetadata 当前元数据
     */
    private void setEntryMustInput(EntryEntity entity, EntityMetadata entityMetadata) {
        // Only direct children count: an entry is must-input when any Field whose parent id
        // matches it, ignoring case, is must-input. Fields of nested sub-entries are not
        // considered.
        boolean hasMustInputField =
            entityMetadata.getItems().stream().anyMatch(f -> entity.getId().equalsIgnoreCase(f.getParentId())
                && f instanceof Field && ((Field<?>)f).isMustInput());
        entity.setEntryMustInput(hasMustInputField);
    }

    /**
     * 生成字段名称
     * 
     * @param entityMetadata 当前元数据
     * @param oldEntityMetadata 旧元数据
     */
    private void genFieldName(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        // Fields without a column name reuse the name of the old field with the same key, or get
        // "f" plus a generated id. Date range fields fill their start and end names the same way.
        // Names that are already set are never changed.
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> field : entityList) {
            if (!(field instanceof Field)) {
                continue;
            }
            if (field instanceof DateRangeField) {
                DateRangeField drField = (DateRangeField)field;
                genFieldNameToDateRangeField(drField, oldEntityMetadata);
                continue;
            }

            if (StringUtils.isBlank(((Field<?>)field).getFieldName())) {
                Field<?> oldField = oldEntityMetadata.getFieldByKey(field.getKey());
                String fieldName;
                if (oldField != null && StringUtils.isNotBlank(oldField.getFieldName())) {
                    fieldName = oldField.getFieldName();
                } else {
                    fieldName =
                        String.format("%s%s", "f", FormMetaUtil.genIdUrlFriendly());
                }
                ((Field<?>)field).setFieldName(fieldName);
            }
        }
    }

    /**
     * 生成日期范围字段名称
     * 
     * @param dateRangeField 日期范围字段
     * @param oldEntityMetadata 旧元数据
     */
    private void genFieldNameToDateRangeField(DateRangeField dateRangeField, EntityMetadata oldEntityMetadata) {
        // The start and end names are filled independently, each from the old date range field
        // with the same key if it had one, otherwise generated.
        String fieldNameStart = "";
        String fieldNameEnd = "";
        Field<?> oldField = oldEntityMetadata.getFieldByKey(dateRangeField.getKey());
        if (StringUtils.isBlank(dateRangeField.getStartDateFieldName())) {
            if (oldField instanceof DateRangeField) {
                DateRangeField oldDateRangeField = (DateRangeField)oldField;
                if (StringUtils.isNotBlank(oldDateRangeField.getStartDateFieldName())) {
                    fieldNameStart = oldDateRangeField.getStartDateFieldName();
                }
            }
            if (StringUtils.isBlank(fieldNameStart)) {
                fieldNameStart =
                    String.format("%s%s", "f", FormMetaUtil.genIdUrlFriendly());
            }
            dateRangeField.setStartDateFieldName(fieldNameStart);
        }

        if (StringUtils.isBlank(dateRangeField.getEndDateFieldName())) {
            if (oldField instanceof DateRangeField) {
                DateRangeField oldDateRangeField = (DateRangeField)oldField;
                if (StringUtils.isNotBlank(oldDateRangeField.getEndDateFieldName())) {
                    fieldNameEnd = oldDateRangeField.getEndDateFieldName();
                }
            }
            if (StringUtils.isBlank(fieldNameEnd)) {
                fieldNameEnd =
                    String.format("%s%s", "f", FormMetaUtil.genIdUrlFriendly());
            }
            dateRangeField.setEndDateFieldName(fieldNameEnd);
        }
    }

    /**
     * 检查各实体内字段名称是否重复
     * 
     * @param entityMetadata 当前元数据
     */
    private void checkRepeatFieldName(EntityMetadata entityMetadata) {
        // 无路由且无表名时不校验
        if (StringUtils.isBlank(entityMetadata.getDBRouteKey())
            && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
            return;
        }

        // Within each entity except reference tables, column names must be unique, including the
        // extra columns of date ranges, time ranges and geo points. The first clash in an entity
        // adds an error and stops checking that entity; the other entities are still checked. For
        // example, a text field "f1" and a date range whose start column is "f1" clash.
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            // 暂不处理
            if (entity instanceof NoCodeRefBillTable) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(16);
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof Field) {
                    String key = ((Field<?>)item).getFieldName();
                    // A clash with an earlier column adds an error and ends this entity's loop.
                    // Otherwise the column is recorded, blank names included, and any range or geo
                    // sub-columns are checked next.
                    if (StringUtils.isNotBlank(key) && map.containsKey(key)) {
                        Field<?> field = (Field<?>)map.get(key);
                        addRepeatFieldNameErrMsg(entityMetadata, entity, (Field<?>)item, field);
                        break;
                    } else {
                        map.put(key, item);
                        // 日期范围、时间范围、经纬度字段还需校验其生成的子字段名
                        if (item instanceof DateRangeField) {
                            DateRangeField rangeField = (DateRangeField)item;
                            String startName = rangeField.getStartDateFieldName();
                            String endName = rangeField.getEndDateFieldName();
                            if (StringUtils.isNotBlank(startName) && map.containsKey(startName)) {
                                Field<?> field = (Field<?>)map.get(startName);
                                String rangeTip = getRepeatFieldMessage(startName, rangeField, true);
                                String existFieldTip = getRepeatFieldMessage(startName, field, false);
                                String errmsg = MessageFormat.format(getDoubleFieldFormat(),
                                    entity.getName().toString(), rangeTip, existFieldTip);
                                addBuildError(2, item.getKey(), errmsg, entityMetadata);
                                break;
                            } else {
                                map.put(startName, item);
                                if (StringUtils.isNotBlank(endName) && map.containsKey(endName)) {
                                    Field<?> field = (Field<?>)map.get(endName);
                                    String rangeTip = getRepeatFieldMessage(endName, rangeField, true);
                                    String existFieldTip = getRepeatFieldMessage(endName, field, false);
                                    String errmsg = MessageFormat.format(getDoubleFieldFormat(),
                                        entity.getName().toString(), rangeTip, existFieldTip);
                                    addBuildError(2, item.getKey(), errmsg, entityMetadata);
                                    break;
                                } else {
                                    map.put(endName, item);
                                }
                            }
                        }
                        if (item instanceof TimeRangeField) {
                            TimeRangeField rangeField = (TimeRangeField)item;
                            String startName = rangeField.getStartDateFieldName();
                            String endName = rangeField.getEndDateFieldName();
                            if (StringUtils.isNotBlank(startName) && map.containsKey(startName)) {
                                Field<?> field = (Field<?>)map.get(startName);
                                String rangeTip = getRepeatFieldMessage(startName, rangeField, true);
                                String existFieldTip = getRepeatFieldMessage(startName, field, false);
                                String errmsg = MessageFormat.format(getDoubleFieldFormat(),
                                    entity.getName().toString(), rangeTip, existFieldTip);
                                addBuildError(2, item.getKey(), errmsg, entityMetadata);
                                break;
                            } else {
                                map.put(startName, item);
                                if (StringUtils.isNotBlank(endName) && map.containsKey(endName)) {
                                    Field<?> field = (Field<?>)map.get(endName);
                                    String rangeTip = getRepeatFieldMessage(endName, rangeField, true);
                                    String existFieldTip = getRepeatFieldMessage(endName, field, false);
                                    String errmsg = MessageFormat.format(getDoubleFieldFormat(),
                                        entity.getName().toString(), rangeTip, existFieldTip);
                                    addBuildError(2, item.getKey(), errmsg, entityMetadata);
                                    break;
                                } else {
                                    map.put(endName, item);
                                }
                            }
                        }
                        // Geo points record their longitude, latitude and address columns in that
                        // order, each checked against everything recorded so far.
                        if (item instanceof GeoPointField) {
                            GeoPointField geoPointField = (GeoPointField)item;
                            String fieldKey = geoPointField.getLongitudeFieldName();
                            if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
                                addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey, getJdField(), map);
                                break;
                            } else {
                                map.put(fieldKey, item);
                                fieldKey = geoPointField.getLatitudeFieldName();
                                if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
                                    addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey, getWdField(),
                                        map);
                                    break;
                                } else {
                                    map.put(fieldKey, item);
                                    fieldKey = geoPointField.getAddressFieldName();
                                    if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
                                        addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey,
                                            getAddressField(), map);
                                        break;
                                    } else {
                                        map.put(fieldKey, item);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The message gives the entity name, then the new field's name and key, then the existing
     * field's name and key.
     */
    private void addRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, Field<?> item,
        Field<?> existField) {
        String msg = ResManager.loadKDString("重复的字段名：（%1$s）%2$s(%3$s)，%4$s(%5$s)", "NoCodeDesignerData_63",
            "bos-nocode-core", entity.getName().toString(), item.getName().toString(), item.getKey(),
            existField.getName().toString(), existField.getKey());
        addBuildError(2, item.getKey(), msg, entityMetadata);
    }

    /**
     * 添加经纬度字段冲突的重复字段名称错误提示，信息格式如：重复的字段名：（单据头：经纬度.经度(jd)
     */
    private void addGeoRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, EntityItem<?> item,
        String fieldKey, String fieldName, Map<String, Object> map) {
        // When the earlier field in the clash is itself a geo point, its label names the
        // sub-column it owns (name.label), unless the current item's label is already that
        // sub-column's label. The new item is always shown as its name followed by the given
        // label.
        Field<?> existField = (Field<?>)map.get(fieldKey);
        String existFieldName = existField.getName().toString();
        String f = "%s.%s";
        if (existField instanceof GeoPointField) {
            GeoPointField geoPointField = (GeoPointField)existField;
            if (fieldKey.equals(geoPointField.getLongitudeFieldName())
                && !getJdField().equals(fieldName)) {
                existFieldName = String.format(f, geoPointField.getName(), getJdField());
            }
            if (fieldKey.equals(geoPointField.getLatitudeFieldName()) && !getWdField().equals(fieldName)) {
                existFieldName = String.format(f, geoPointField.getName(), getWdField());
            }
            if (fieldKey.equals(geoPointField.getAddressFieldName())
                && !getAddressField().equals(fieldName)) {
                existFieldName = String.format(f, geoPointField.getName(), getAddressField());
            }
        }

        String errorMsg = ResManager.loadKDString("重复的字段名：（%1$s）%2$s(%3$s)，%4$s(%5$s)", "NoCodeDesignerData_63",
            "bos-nocode-core", entity.getName().toString(),
            String.format(f, item.getName().toString(), fieldName), item.getKey(), existFieldName, existField.getKey());
        addBuildError(2, item.getKey(), errorMsg, entityMetadata);
    }

    /**
     * 生成重复字段的提示信息
     * 
     * @param startField true-开始日期字段，false-结束日期字段
     */
    private String getRepeatFieldMessage(String existKey, Field<?> field, boolean startField) {
        // For range fields, equal start and end names (ignoring case) let startField choose the
        // label; otherwise the label depends on whether existKey is the start name. Other fields
        // show their name and column name.
        String repeatTip = null;
        if (field instanceof DateRangeField) {
            DateRangeField dateRangeField = (DateRangeField)field;
            String startDateFieldKey = dateRangeField.getStartDateFieldName();
            String endDateFieldKey = dateRangeField.getEndDateFieldName();
            boolean fieldSame = StringUtils.equalsIgnoreCase(startDateFieldKey, endDateFieldKey);
            if (fieldSame && startField || (!fieldSame) && StringUtils.equalsIgnoreCase(startDateFieldKey, existKey)) {
                repeatTip = String.format(DOUBLE_FIELD_FORMAT2, dateRangeField.getName(),
                    ResManager.loadKDString("开始日期字段", "NoCodeDesignerData_130", "bos-nocode-core"),
                    dateRangeField.getStartDateFieldKey());
            } else {
                repeatTip = String.format(DOUBLE_FIELD_FORMAT2, dateRangeField.getName(),
                    ResManager.loadKDString("结束日期字段", "NoCodeDesignerData_131", "bos-nocode-core"),
                    dateRangeField.getEndDateFieldKey());
            }

        } else if (field instanceof TimeRangeField) {
            TimeRangeField timeRangeField = (TimeRangeField)field;
            String startDateFieldKey = timeRangeField.getStartDateFieldName();
            String endDateFieldKey = timeRangeField.getEndDateFieldName();
            boolean fieldSame = StringUtils.equalsIgnoreCase(startDateFieldKey, endDateFieldKey);
            if (fieldSame && startField || (!fieldSame) && StringUtils.equalsIgnoreCase(startDateFieldKey, existKey)) {
                repeatTip = String.format(DOUBLE_FIELD_FORMAT2, timeRangeField.getName(),
                    ResManager.loadKDString("开始字段名", "NoCodeDesignerData_132", "bos-nocode-core"),
                    timeRangeField.getStartDateFieldKey());
            } else {
                repeatTip = String.format(DOUBLE_FIELD_FORMAT2, timeRangeField.getName(),
                    ResManager.loadKDString("结束字段名", "NoCodeDesignerData_133", "bos-nocode-core"),
                    timeRangeField.getEndDateFieldKey());
            }

        } else {
            repeatTip = String.format("%s（%s）", field.getName().getLocaleValue(), field.getFieldName());
        }
        return repeatTip;
    }

    /**
     * 检查数字字段小数位数是否小于最大长度
     * 
     * @param field 当前字段
     * @param entityMetadata 实体元数据
     * @param oldEntityMetadata 旧实体元数据
     */
    private void checkDecimalScale(DecimalField field, EntityMetadata entityMetadata,
        EntityMetadata oldEntityMetadata) {
        // A scale equal to or greater than the precision is rejected; for example, precision 10
        // with scale 10.
        if (field.getScale() >= field.getPrecision()) {
            String errorMsg = ResManager.loadKDString("小数位数大于等于最大长度。", "NoCodeDesignerData_134",
                "bos-nocode-core");
            entityMetadata.addError(getErrorInfo(field.getId(), "Scale", errorMsg));
        }

        Field<?> oldField = oldEntityMetadata.getFieldByKey(field.getKey());
        if (!(oldField instanceof DecimalField)) {
            return;
        }

        int oldScale = oldField instanceof AmountField ? ((AmountField)oldField).getScaleByPrecisionType()
            : ((DecimalField)oldField).getScale();
        int newScale = field instanceof AmountField ? ((AmountField)field).getScaleByPrecisionType() : field.getScale();
    }

    private void checkFieldLenthChange(Field field, EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        Field oldField = oldEntityMetadata.getFieldByKey(field.getKey());
        if (oldField == null) {
            return;
        }
        int oldLenth = 0;
        int newLenth = 0;
        if (field instanceof TextField) {
            newLenth = ((TextField)field).getMaxLength();
        } else if (field instanceof ComboField) {
            newLenth = ((ComboField)field).getMaxLength();
        }

        if (oldField instanceof TextField) {
            oldLenth = ((TextField)oldField).getMaxLength();
        } else if (oldField instanceof ComboField) {
            oldLenth = ((ComboField)oldField).getMaxLength();
        }
    }

	/**
	 * Checks a decimal default against its type and range. The integer digits of the default may
	 * not exceed precision minus scale: 12345.6 has 5 against the 4 allowed by (6,2), so it fails.
	 * Amount fields use their precision-type settings. NoCodeDecimalField ranges come from its
	 * data range and are inclusive; other decimals use the data scope, with "(" or ")" marking an
	 * exclusive end.
	 */
	private void checkDecimalDefValueAndScope(DecimalField decimalfield, EntityMetadata entityMetadata) {
		BigDecimal defVal = decimalfield.getDefValue();
		if (StringUtils.isBlank(defVal)) {
			return;
		}
		int precision = decimalfield.getPrecision();
		int scale = decimalfield.getScale();
		if (decimalfield instanceof AmountField) { // 金额类型，取精度设置值
			precision = ((AmountField) decimalfield).getPrecisionByPrecisionType();
			scale = ((AmountField) decimalfield).getScaleByPrecisionType();
		}
		if (defVal.precision() - defVal.scale() > precision - scale) {
			String errMsg = ResManager.loadKDString("超出精度范围（%1$s,%2$s）。", "NoCodeDesignerData_137",
					"bos-nocode-core", precision, scale);
			entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
			return;
		}
		String min = null;
		String max = null;
		if (decimalfield instanceof NoCodeDecimalField) {
			NoCodeDataRangeField range = ((NoCodeDecimalField) decimalfield).getDataRange();
			if (range != null) {
				min = range.getMin();
				max = range.getMax();
			}
		} else {
			min = decimalfield.getMinDataScope();
			max = decimalfield.getMaxDataScope();
		}
		boolean isMinExclude;
		boolean isMaxExclude;
		if (decimalfield instanceof NoCodeDecimalField) {
			isMinExclude = false;
			isMaxExclude = false;
		} else {
			isMinExclude = "(".equals(decimalfield.getMinDataScopeMark());
			isMaxExclude = ")".equals(decimalfield.getMaxDataScopeMark());
		}
		boolean isBlankMin = StringUtils.isBlank(min);
		boolean isBlankMax = StringUtils.isBlank(max);
		// With no range, only integer fields are checked, against their raw precision and scale.
		if (isBlankMin && isBlankMax) {
			// 没有校验范围，看类型默认值是否在类型范围内
			if (decimalfield instanceof IntegerField) { // 仅 integer 类型进行校验
				if (defVal.precision() - defVal.scale() > decimalfield.getPrecision()
						- decimalfield.getScale()) {
					String errMsg = ResManager.loadKDString("超出数值范围。", "NoCodeDesignerData_138",
							"bos-nocode-core");
					entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
				}
			}
		} else {
			// 已经设置了范围
			boolean validScope = true;
			// Range ends must first fit within the integer type's limits. A min above the max is
			// an error; otherwise the default must not fall below the min, or equal it when that
			// end is exclusive. The max end is checked only if the min end passed its limit check.
			if (!isBlankMin) {
				// 校验min
				BigDecimal minVal = new BigDecimal(min);
				validScope = validScope(decimalfield, minVal, entityMetadata);
				if (validScope) {
					if (!isBlankMax && new BigDecimal(min).compareTo(new BigDecimal(max)) > 0) {
						String errMsg = ResManager.loadKDString("最小值大于最大值。", "NoCodeDesignerData_139",
								"bos-nocode-core");
						entityMetadata.addError(
								getErrorInfo(decimalfield.getId(), "DataRange", errMsg));
					} else {
						// For example, an exclusive min of 0 with default 0 fails, while an
						// inclusive min of 0 with default 0 passes.
						if (isMinExclude ? defVal.compareTo(minVal) <= 0
								: defVal.compareTo(minVal) < 0) {
							String errMsg = ResManager.loadKDString("小于“数值范围”的最小值。",
									"NoCodeDesignerData_140", "bos-nocode-core");
							entityMetadata
									.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
						}
					}
				}
			}
			if (!isBlankMax) {
				// 校验max
				BigDecimal maxVal = new BigDecimal(max);
				if (validScope && validScope(decimalfield, maxVal, entityMetadata)) {
					if (isMaxExclude ? defVal.compareTo(maxVal) >= 0
							: defVal.compareTo(maxVal) > 0) {
						String errMsg = ResManager.loadKDString("大于“数值范围”的最大值。",
								"NoCodeDesignerData_141", "bos-nocode-core");
						entityMetadata
								.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
					}
				}
			}
		}
	}

	/**
	 * Only BigInt and integer fields have limits. A range end must lie strictly inside the Java
	 * long or int range, so Integer.MAX_VALUE itself is rejected. Other decimals always pass. The
	 * message prints the limits without decimals.
	 */
	private boolean validScope(DecimalField decimalfield, BigDecimal val,
			EntityMetadata entityMetadata) {
		BigDecimal[] scope = new BigDecimal[2];
		// Default data scope
		DecimalFormat df = new DecimalFormat("#");
		if (decimalfield instanceof BigIntField) {
			scope[0] = new BigDecimal(Long.MIN_VALUE);
			scope[1] = new BigDecimal(Long.MAX_VALUE);
		} else if (decimalfield instanceof IntegerField) {
			scope[0] = new BigDecimal(Integer.MIN_VALUE);
			scope[1] = new BigDecimal(Integer.MAX_VALUE);
		} else {
			return true;
		}
		boolean valid = scope[0].compareTo(val) < 0 && scope[1].compareTo(val) > 0;
		if (!valid) {
			String errMsg = ResManager.loadKDString("数值范围必须位于%1$s ~ %2$s之间。",
					"NoCodeDesignerData_142", "bos-nocode-core", df.format(scope[0]),
					df.format(scope[1]));
			entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DataRange", errMsg));
		}
		return valid;
	}

	/**
	 * A non-empty default longer than the maximum length fails; for example, "abcdef" with a
	 * maximum of 5.
	 */
	private void checkTextDefValueLengthAndMaxMin(TextField field, EntityMetadata entityMetadata) {
		String defVal = field.getDefValue();
		int maxLen = field.getMaxLength();
		if ((defVal != null) && !"".equals(defVal)) {
			int len = defVal.length();
			if (len > maxLen) {
				String errMsg = ResManager.loadKDString("长度必须小于“最大长度”。", "NoCodeDesignerData_136",
						"bos-nocode-core");
				entityMetadata.addError(getErrorInfo(field.getId(), "DefValue", errMsg));
			}
		}
	}

	/**
	 * 校验日期字段的缺省值是否在可选范围内
	 * 
	 * @param field
	 * @param meta
	 */
	private void checkDateTimeDefValue(DateTimeField field, EntityMetadata meta) {
		// Resolves the design default to a Date without any model context and checks it against
		// the optional bounds, both inclusive. A failure adds two errors: an entity-level message
		// naming the field, and an item-level one on DefValue.
		FieldDefValue defValueDesign = field.buildDesignDefValue();
		Date minDate = field.getDesignMinDate();
		Date maxDate = field.getDesignMaxDate();
		if (defValueDesign == null || (minDate == null && maxDate == null)) {
			return;
		}
		DefaultValueCalculator calculator = new DefaultValueCalculator();
		Object def = calculator.getValue2(null, null, null, defValueDesign);
		if (def == null) {
			return;
		}
		Date defDate = (Date) ConvertUtils.convert(def, Date.class);
		boolean left = minDate == null ? true : defDate.getTime() >= minDate.getTime();
		boolean right = maxDate == null ? true : defDate.getTime() <= maxDate.getTime();
		if (!left || !right) {
			addBuildError(2, field.getName().toString(),
					MessageFormat.format(ResManager.loadKDString(
							"“{0}”字段：字段“缺省值”超出“可选范围”。", "NoCodeDesignerData_82", "bos-nocode-core"),
							field.getName().toString()),
					meta);
			String errMsg = ResManager.loadKDString("超出“可选范围”。", "NoCodeDesignerData_135",
					"bos-nocode-core");
			meta.addError(getErrorInfo(field.getId(), "DefValue", errMsg));
		}
	}

	/**
	 * tables maps each table name to the display name of the first entity using it; the caller's
	 * map decides whether case matters. A repeat adds an error naming both entities, unless the
	 * first was recorded with an empty display name, in which case the later entity replaces it.
	 * Blank table names are ignored.
	 */
	private void checkRepeatTable(Map<String, String> tables, String tableName, EntityItem<?> entity,
			EntityMetadata entityMetadata) {
		if (StringUtils.isBlank(tableName)) {
			return;
		}
		if (tables.containsKey(tableName) && StringUtils.isNotBlank(tables.get(tableName))) {
			String sError = tables.get(tableName) + ResManager.loadKDString("和", "NoCodeDesignerData_84",
					"bos-nocode-core")
					+ (entity.getName() == null ? "" : entity.getName().getLocaleValue())
					+ ResManager.loadKDString("表名不能相同。", "NoCodeDesignerData_85", "bos-nocode-core");
			addBuildError(2, "Table", sError, entityMetadata);
		} else {
			tables.put(tableName, entity.getName() == null ? "" : entity.getName().getLocaleValue());
		}
	}

	/**
	 * 
	 * 检查基础资料字段权限维度和数据字段对应
	 * 
	 * @param basedataField
	 * @param entityMetadata
	 */
	private void checkPermissionDimension(BasedataField basedataField, EntityMetadata entityMetadata) {
		// Only the basedata field named as the root entity's permission data-dimension field is
		// checked. It is checked only when the dimension and its field are set, the field is not
		// an org field, and it has a base entity; its base entity must then equal the dimension's
		// data.
		if (entityMetadata.getRootEntity().getPermissionDimension() == null) {
			return;
		}
		if (basedataField instanceof OrgField) {
			return;
		}
		// 仅基础资料检测
		String fieldData = entityMetadata.getRootEntity().getPermissionDimension().getDataDimension();
		String fieldName = entityMetadata.getRootEntity().getPermissionDimension().getDataDimensionField();
		if (fieldData == null || fieldName == null) {
			return;
		}
		if (basedataField.getBaseEntityId() == null) {
			// 基础资料未填写基础资料标识，不进行校验
			return;
		}
		if (!StringUtils.equals(basedataField.getKey(), fieldName)) {
			// 不是对应的基础资料字段，不校验
			return;
		}
		if (!StringUtils.equals(basedataField.getBaseEntityId(), fieldData)) {
			addBuildError(2, fieldName, fieldName
					+ ResManager.loadKDString("与权限控制中的权限控制主字段关联不符。", "NoCodeDesignerData_86", "bos-nocode-core"),
					entityMetadata);
		}
	}

	/**
	 * An assistant field needs an assistant type id; without one a level-2 error is added.
	 */
	private void checkAssistantField(AssistantField field, EntityMetadata entityMetadata) {
		if (field.getAsstTypeId() == null) {
			addBuildError(2, "asstTypeId",
					ResManager.loadKDString("“%s”关联的“辅助资料类型”不能为空。", "NoCodeDesignerData_70", "bos-nocode-core",
							field.getName()),
					entityMetadata);
		}
	}

	/**
	 * 是否需要校验重复表名：仅单据和基础资料需要，模板单除外
	 *
	 * @param entityMetadata
	 * @param modelType
	 * @return 是否需要校验
	 */
	private boolean isNeedCheckTable(EntityMetadata entityMetadata, String modelType) {
		// Only bill and basedata models check entry table names, and not when the root entity is a
		// template.
		if (!"BillFormModel".equals(modelType) && !BASE_FORM_MODEL.equals(modelType)) {
			return false;
		}
		if (entityMetadata.getRootEntity().isTemplate()) {
			return false;// 模板单
		}
		return true;
	}

	/**
	 * 检验业务模型
	 * 
	 * @param entityMetadata
	 * @param oldEntityMetadata
	 * @param modelType
	 */
	private void checkForm(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata,
			String modelType) {
		// Walks all entity items once and applies the check for each kind. Bill entities get key,
		// table and primary-key checks, plus name and number fields on basedata; entries get table
		// repeat and blank checks; attachment counts need a column; decimal, text and date fields
		// check defaults; basedata fields check permission and assistant type; multi-basedata
		// fields check table names by model type. Blank entry tables become one warning, and a
		// meta-database query warns about entry tables used by other entities.
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		List<String> emptyEntryTables = new ArrayList<>();
		// 是否需要校验单据体表名
		boolean isNeedCheckTable = isNeedCheckTable(entityMetadata, modelType);
		Map<String, String> allTables = new CaseInsensitiveMap();// 不区分大小写
		Set<String> entryTables = new HashSet<>(10);
		for (EntityItem<?> entity : entityList) {
			if (entity instanceof BillEntity) {
				// A key that differs from the stored number is checked for availability; an
				// unchanged key is not.
				String number = getEntityNumberById(entity.getId());
				String pkFieldName = ((BillEntity) entity).getPkFieldName();
				String tableName = ((BillEntity) entity).getTableName();
				String key = entity.getKey();
				if (key != null && !key.equals(number)) {
					if (checkNumber(key)) {
						addBuildError(2, "Key",
								ResManager.loadKDString("表单标识已存在。", "NoCodeDesignerData_72",
										"bos-nocode-core"),
								entityMetadata);
					}
				}
				if (BASE_FORM_MODEL.equals(modelType)) {
					BaseEntity baseEntity = (BaseEntity) entity;
					if (StringUtils.isEmpty(baseEntity.getNameFieldId())) {
						addBuildError(1, "NameFieldId",
								ResManager.loadKDString("基础资料名称字段不能为空。", "NoCodeDesignerData_73",
										"bos-nocode-core"),
								entityMetadata);
					}
					if (StringUtils.isEmpty(baseEntity.getNumberFieldId())) {
						addBuildError(2, "numberFieldId",
								ResManager.loadKDString("基础资料编码字段不能为空。", "NoCodeDesignerData_74",
										"bos-nocode-core"),
								entityMetadata);
					}
				}
				// Bill entity table names join the shared repeat map and are checked with
				// checkEmpty true, so a blank one adds a warning.
				checkRepeatTable(allTables, tableName, entity, entityMetadata);
				this.checkFormResult(pkFieldName, tableName, key, true, entityMetadata);
			} else if (entity instanceof SubEntryEntity) {
				// Sub-entries need an existing parent entry; their table names go through the same
				// repeat and blank checks as entries.
				if (entityMetadata.getEntryById(((SubEntryEntity) entity).getParentId()) == null) {
					addBuildError(2,
							entity.getName() == null ? "" : entity.getName().getLocaleValue(),
							ResManager.loadKDString("子单据体的父单据体不能为空",
									"NoCodeDesignerData_75", "bos-nocode-core"),
							entityMetadata);
				}
				final String entrytableName = ((EntryEntity) entity).getTableName();
				if (isNeedCheckTable) {
					checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
					if (StringUtils.isBlank(entrytableName)) {
						emptyEntryTables
								.add(((EntryEntity) entity).getName().getLocaleValue());
						continue;
					}
					entryTables.add(entrytableName);
				}
			} else if (entity instanceof EntryEntity) {
				String entryPkFieldName = ((EntryEntity) entity).getEntryPkFieldName();
				final String entrytableName = ((EntryEntity) entity).getTableName();
				if (isNeedCheckTable) {// 在校验重复表名的情况下再校验
					// 校验该实体下，同级单据体表名是否重复
					checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
					if (StringUtils.isBlank(entrytableName)) {
						emptyEntryTables
								.add(((EntryEntity) entity).getName().getLocaleValue());
					} else {
						entryTables.add(entrytableName);
					}
				}
				// Entry checks pass the constant key "entrykey", so the key rule in
				// checkFormResult always passes for entries; their blank table names are collected
				// in the list instead.
				final String entrykey = "entrykey";
				this.checkFormResult(entryPkFieldName, entrytableName, entrykey, false,
						entityMetadata);
			} else if (entity instanceof IAttachmentCountField) {
				if (StringUtils.isBlank(((IAttachmentCountField) entity).getFieldName())) {
					addBuildError(2,
							entity.getName().getLocaleValue(),
							ResManager.loadKDString("附件数的字段名不能为空。", "NoCodeDesignerData_76",
									"bos-nocode-core"),
							entityMetadata);
				}
			} else if (entity instanceof DecimalField) {
				checkDecimalDefValueAndScope((DecimalField) entity, entityMetadata);
				checkDecimalScale((DecimalField) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof TextField) {
				checkTextDefValueLengthAndMaxMin((TextField) entity, entityMetadata);
				checkFieldLenthChange((Field) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof ComboField) {
				checkFieldLenthChange((Field) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof DateTimeField) {
				checkDateTimeDefValue((DateTimeField) entity, entityMetadata);
			} else if (entity instanceof BasedataField) {
				checkPermissionDimension((BasedataField) entity, entityMetadata);
				if (entity instanceof AssistantField) {
					checkAssistantField((AssistantField) entity, entityMetadata);
				}
			} else if (entity instanceof MulBasedataField) {
				MulBasedataField mulBasedataField = (MulBasedataField) entity;
				// Attachment fields on mobile, dynamic or report forms, and all multi-basedata
				// fields on parameter or report forms, need no table name; anywhere else a blank
				// one adds a warning.
				boolean isNeedCheckTableName = true;
				if (mulBasedataField instanceof IAttachmentField) {
					if ("MobileFormModel".equalsIgnoreCase(modelType)
							|| "DynamicFormModel".equalsIgnoreCase(modelType)
							|| "ReportFormModel".equalsIgnoreCase(modelType)) {
						isNeedCheckTableName = false;
					}
				}
				if ("ParameterFormModel_application".equals(modelType)
						|| "ParameterFormModel_public".equals(modelType)
						|| "ReportFormModel".equalsIgnoreCase(modelType)) {
					isNeedCheckTableName = false;
				}
				if (isNeedCheckTableName) {
					if (StringUtils.isBlank(mulBasedataField.getTableName())) {
						addBuildError(1, "TableName",
								ResManager.loadKDString("请注意", "NoCodeDesignerData_77",
										"bos-nocode-core")
										+ mulBasedataField.getName().getLocaleValue()
										+ getTableNameIsnull(),
								entityMetadata);
					}
				}
			}
		}
		// All blank entry table names are reported together in one warning, joined with "、".
		if (!emptyEntryTables.isEmpty()) {
			this.addBuildError(1, null,
					ResManager.loadKDString("请注意：", "NoCodeDesignerData_79", "bos-nocode-core")
							+ String.join("、", emptyEntryTables) + getTableNameIsnull(),
					entityMetadata);
		}

		if (!entryTables.isEmpty()) {
			try {
				SqlBuilder sqlbuilder = new SqlBuilder();
				sqlbuilder.append("select top 1 fid from t_meta_mainentityinfo where "
						+ "fid != ?", new SqlParameter(":fid", 12, entityMetadata.getId()))
						.append(" and ")
						.appendIn("ftablename", entryTables.toArray(new String[entryTables.size()]));
				// The query leaves out this entity's own id and asks whether any other main entity
				// uses one of the entry table names.
				boolean exist = DB.query(DBRoute.meta, sqlbuilder, rs -> {
					if (rs.next()) {
						return Boolean.TRUE;
					} else {
						return Boolean.FALSE;
					}
				});
				if (exist) {
					addBuildError(1, "TableName",
							ResManager.loadKDString("请注意存在单据体表名和其它单据主表冲突。",
									"NoCodeDesignerData_81", "bos-nocode-core"),
							entityMetadata);

				}
			} catch (Exception e) {
				// Query failures are only logged, so this warning may be missing without the save
				// being affected.
				log.warn(e);
			}
		}
	}
	
	/**
	 * Attaches an error to the entity metadata, using the entity id as item id; in
	 * saveDesignMetadata level 1 warns and level 2 blocks.
	 */
	protected void addBuildError(int level,String propertyName,String error,EntityMetadata entityMetadata) {
		ErrorInfo info = new ErrorInfo();
		info.setItemId(entityMetadata.getId());
		info.setPropertyName(propertyName);
		info.setType("error");
		info.setLevel(level);
		info.setError(error);
		entityMetadata.addError(info);
	}
	
	/**
	 * Names may contain only ASCII letters, digits and underscore, so "t_nc_abc-1" fails. A table
	 * name over 25 characters is an error, and a blank one is a warning only when checkEmpty is
	 * set. Primary keys over 25 characters are errors, while bad characters in them are only
	 * warnings. An empty or malformed key is an error.
	 */
	private void checkFormResult(String pkFieldName,String tableName,String key,boolean checkEmpty,EntityMetadata entityMetadata) {
	    final String regex = "[a-z0-9A-Z_]+";
	    if(StringUtils.isBlank(tableName)) {
	    	if(checkEmpty)
	    		addBuildError(1,"TableName",ResManager.loadKDString("请注意", "NoCodeDesignerData_77", "bos-nocode-core")+entityMetadata.getRootEntity().getName().getLocaleValue()+getTableNameIsnull(),entityMetadata);
	    }else {
	    	if(tableName.length()>25)
	    		addBuildError(2,"TableName",ResManager.loadKDString("表名长度不能大于25。", "NoCodeDesignerData_95", "bos-nocode-core"),entityMetadata);
	    	if(!Pattern.matches(regex, tableName))
	    		addBuildError(2,"TableName",ResManager.loadKDString("表名必须由字母、数字或下划线组成。", "NoCodeDesignerData_96", "bos-nocode-core"),entityMetadata);
	    }
	    if(StringUtils.isNotBlank(pkFieldName)) {
		    if(pkFieldName.length()>25)
		    	addBuildError(2,"PkFieldName",ResManager.loadKDString("主键长度不能大于25。", "NoCodeDesignerData_97", "bos-nocode-core"),entityMetadata);
		    if(!Pattern.matches(regex, pkFieldName))
		    	addBuildError(1,"PkFieldName",ResManager.loadKDString("主键必须由字母、数字或下划线组成。", "NoCodeDesignerData_98", "bos-nocode-core"),entityMetadata);
	    }
	    if(StringUtils.isEmpty(key))
	    	addBuildError(2,"Key",ResManager.loadKDString("标示不能为空。", "NoCodeDesignerData_99", "bos-nocode-core"),entityMetadata);
	    else if(!Pattern.matches(regex, key))
	    	addBuildError(2,"Key",ResManager.loadKDString("标识必须由字母、数字或下划线组成。", "NoCodeDesignerData_100", "bos-nocode-core"),entityMetadata);
	}
	
	/**
	 * Checks that controls are mapped to fields. Card entries are gathered first so mobile tables
	 * can be compared with them, and bill forms recurse into their mobile list and mobile metas
	 * with the same card list. List columns and field controls need field ids, and must-input
	 * mobile filters need a default (warning). Entry-type mobile tables need a data source; a
	 * table with one may not map a card entry, and its columns need a field mapping unless it did.
	 */
	private void checkEmptyFieldId(AbstractMetadata metadata,EntityMetadata entityMetadata, List<CardEntryAp> cardEntryApList) {
		
		if(metadata instanceof FormMetadata) {
			FormMetadata formMetadata=(FormMetadata)metadata;
			List<ControlAp<?>> controlAps=formMetadata.getItems();
			List<MobTableAp> dataSourceMobTableList=new ArrayList<>();
			List<MobTableColumnAp> mobTableColumnApList=new ArrayList<>();
			//单据体为主子单据做准备
			for(ControlAp<?> ap:controlAps) {
				if(ap instanceof CardEntryAp){
					cardEntryApList.add((CardEntryAp)ap);
				}
			}
			for(ControlAp<?> ap:controlAps) {
				
				if(ap instanceof BillFormAp) {
					checkEmptyFieldId(((BillFormAp)ap).getMobListMeta(),entityMetadata,cardEntryApList);
					checkEmptyFieldId(((BillFormAp)ap).getMobMeta(),entityMetadata,cardEntryApList);
				}
				if(ap instanceof ListColumnAp) {
					if(StringUtils.isBlank(((ListColumnAp) ap).getListFieldId())) {
						addBuildError(2,"ListFieldId",String.format(ResManager.loadKDString("请设置 %s %s 的字段映射\r\n", "NoCodeDesignerData_101", "bos-nocode-core"),ap.getKey(),ap.getName()),entityMetadata);						
					}
				}
				if(ap instanceof FieldAp) {
					if(StringUtils.isBlank(((FieldAp) ap).getFieldId())) {
						addBuildError(2,"FieldId",String.format(ResManager.loadKDString("请设置 %s %s 的字段映射\r\n", "NoCodeDesignerData_101", "bos-nocode-core"),ap.getKey(),ap.getName()),entityMetadata);	
					}
				}
				if(ap instanceof MobTableAp) {
					dataSourceMobTableList.add((MobTableAp) ap);
				}
				if(ap instanceof MobTableColumnAp) {
					mobTableColumnApList.add((MobTableColumnAp) ap);
				}
				if(ap instanceof MobCommonFilterColumnAp||ap instanceof MobCommonDateFilterColumnAp||ap instanceof MobCommonBaseDataFilterColumnAp||ap instanceof MobCommonCheckBoxFilterColumnAp) {
					 CommonFilterColumnAp filterColumnAp=(CommonFilterColumnAp)ap;
					 if(filterColumnAp.isMustInput()&&StringUtils.isBlank(filterColumnAp.getDefValue())) {
						 addBuildError(1,"FieldId",ResManager.loadKDString("%1$s(%2$s)字段设置了必录但是没有设置默认值。", "NoCodeDesignerData_102", "bos-nocode-core",filterColumnAp.getFieldName(),ap.getName()),entityMetadata);	
					 }
				}
			}
			//分录类型的表格必须设置数据源，已设置数据源的表格列必须设置字段映射
			for(MobTableAp mobTableAp:dataSourceMobTableList) {
				
				Map<String, Object> mobTableDataSource=mobTableAp.getMobTableDataSource();
				if(StringUtils.equals("entryTable", mobTableAp.getMobTableType())&&mobTableDataSource==null) {
					addBuildError(2,MOB_TABLE_FIELD,ResManager.loadKDString("请设置%1$s(%2$s)数据源。", "NoCodeDesignerData_103", "bos-nocode-core",mobTableAp.getName(),mobTableAp.getKey()),entityMetadata);
				}else if(mobTableDataSource!=null){
					boolean isNotCardEntryMapping=true;
					//表格不能绑定卡片分录
					for(CardEntryAp cardEntryAp: cardEntryApList) {
						// A mobile table is compared with card entries through the "Key" of its
						// data source.
						if(cardEntryAp.getKey().equals(mobTableAp.getMobTableDataSource().get("Key"))) {
							addBuildError(2,MOB_TABLE_FIELD,ResManager.loadKDString("%1$s(%2$s)暂不支持映射卡片分录。", "NoCodeDesignerData_104", "bos-nocode-core",mobTableAp.getName(),mobTableAp.getKey()),entityMetadata);
							isNotCardEntryMapping=false;
						}
					}
					for(MobTableColumnAp ap:mobTableColumnApList) {
						if(isNotCardEntryMapping&&StringUtils.equals(mobTableAp.getId(), ap.getParentId())&&StringUtils.isBlank(ap.getMobTableField()) ) {
							addBuildError(2,MOB_TABLE_FIELD,ResManager.loadKDString("请设置 %1$s %2$s 的字段映射。", "NoCodeDesignerData_105", "bos-nocode-core",ap.getKey(),ap.getName()),entityMetadata);
						}
					}
				}
			}
		}
	}
	
	/**
	 * On the first MainEntity, makes sure the delete, new and copy operations exist. It then
	 * clears the validations of every operation and adds the no-code field validator back only to
	 * save and save-and-new, so earlier validations do not survive a save. Each operation also
	 * gets the no-code operation plugin if it lacks it.
	 */
	private void sureOperationValidationsSetting(EntityMetadata entityMetadata) {
		
		List<EntityItem<?>> items = entityMetadata.getItems();
		Optional<EntityItem<?>> first = items.stream().filter(MainEntity.class::isInstance).findFirst();
		if(first.isPresent()) {
			MainEntity mainEntity = (MainEntity)first.get();
			List<Operation> operations = mainEntity.getOperations();
			 
			sureOperationExist(operations, "delete");
			sureOperationExist(operations, "new");
			sureOperationExist(operations, "copy");
			
			for(Operation operation : operations) {
				List<Validation> validations = operation.getValidations();
				validations.clear();
				if("save".equalsIgnoreCase(operation.getOperationType()) || "saveandnew".equalsIgnoreCase(operation.getOperationType())) {
					DynamicValidation dynamicValidation = new DynamicValidation();
					dynamicValidation.setRunClass("kd.bos.nocode.ext.operation.validate.NoCodeFieldValidator");
					dynamicValidation.setRuleType("DynamicValidate");
					dynamicValidation.setId(Uuid16.create().toString());
					String desc = ResManager.loadKDString("无代码字段校验。", "NoCodeDesignerData_106", "bos-nocode-core");
					dynamicValidation.setDescription(new LocaleString(desc));
					dynamicValidation.setEnabled(true);
					operation.getValidations().add(dynamicValidation);
				}
				sureOperationPluginSetting(operation);
			}
		}
	}
	
	/**
	 * Adds the no-code operation plugin once; the class name comparison ignores case.
	 */
	private void sureOperationPluginSetting(Operation operation) {
		
		boolean exist = operation.getPlugins().stream().anyMatch(p -> p.getClassName().equalsIgnoreCase("kd.bos.nocode.operate.NoCodeOpPlugin"));
		if(!exist){
			Plugin ncOpPlugin = new Plugin();
			ncOpPlugin.setClassName("kd.bos.nocode.operate.NoCodeOpPlugin");
			ncOpPlugin.setDescription(ResManager.loadKDString("无代码操作插件(所有操作)", "NoCodeDesignerData_143", "bos-nocode-core"));
			ncOpPlugin.setEnabled(true);
			operation.getPlugins().add(ncOpPlugin);
		}
	}
	
	/**
	 * Adds a missing operation with a fresh Uuid16 id, using the given name as both key and
	 * operation type; names other than delete, new and copy add nothing.
	 */
	private void sureOperationExist(List<Operation> operations,String operationKey) {
		
		Optional<Operation> first = operations.stream().filter(o -> o.getKey().equalsIgnoreCase(operationKey)).findFirst();
		if(!first.isPresent()) {
			if(operationKey.equalsIgnoreCase("delete")) {
				Operation del = new Operation();
				String id = Uuid16.create().toString();
				del.setId(id);
				del.setName(new LocaleString(ResManager.loadKDString("删除", "NoCodeDesignerData_144", "bos-nocode-core")));
				del.setKey("delete");
				del.setOperationType("delete");
				operations.add(del);
			}else if(operationKey.equalsIgnoreCase("new")) {
				Operation newOper = new Operation();
				String id = Uuid16.create().toString();
				newOper.setId(id);
				newOper.setName(new LocaleString(ResManager.loadKDString("新增", "NoCodeDesignerData_145", "bos-nocode-core")));
				newOper.setKey("new");
				newOper.setOperationType("new");
				operations.add(newOper);
			}else if(operationKey.equalsIgnoreCase("copy")) {
				Operation newOper = new Operation();
				String id = Uuid16.create().toString();
				newOper.setId(id);
				newOper.setName(new LocaleString(ResManager.loadKDString("复制", "NoCodeDesignerData_146", "bos-nocode-core")));
				newOper.setKey("copy");
				newOper.setOperationType("copy");
				operations.add(newOper);
			}
		}
	}
	
	/**
	 * Clears child runtime metadata away from the request thread. The captured RequestContext is
	 * installed on the worker first, so the DAO call runs under the caller's context. Failures are
	 * only logged at debug level, because the metadata save has already finished.
	 */
	public class ClearSubRuntimeMetaRunnable implements Runnable {
		
		private final Log logger = LogFactory.getLog(ClearSubRuntimeMetaRunnable.class);
		private List<String> formIds;
		private RequestContext ctx;
		public ClearSubRuntimeMetaRunnable(RequestContext ctx, List<String> formIds) {
			this.formIds = formIds;
			this.ctx = ctx;
		}
		@Override
		public void run() {
			logger.debug("保存元数据完成，开始清除子单据的运行时缓存，并重建");
			RequestContext.copyAndSet(this.ctx);
			try {
				MetadataDao.clearSubRuntimeMeta(this.formIds);
			}catch(Exception e) {
				String stack = ExceptionUtils.getExceptionStackTraceMessage(e);
				logger.debug("保存元数据已成功，但是重建子单据运行时出现了一些异常，ERR:" + stack);
			}
		}
	}
	
	enum MetaType{
		   Form(1),List(2),MobForm(3),MobList(4);
		   private short nCode;
		   //构造器默认也只能是private, 从而保证构造函数只能在内部使用
		   private MetaType(int _nCode) {
		       this.nCode = (short)_nCode;
		   }
		   public short getValue() {
		       return nCode;
		   }
		}
	/**
	 * <p>
	 * 将字段追加到指定单据的根实体中，并保存设计时元数据<br>
	 * </p>
	 * @param formId 单据标识
	 * @param fields 需要添加到单据中的字段及其布局
	 * @return 保存失败时的错误信息，成功时为 null
	 */
	public String addFields2Root(String formId,Map<Field<?>,FieldAp> fields) {
		// Adds the fields in APPEND mode; returns the joined error text, or null on success.
		return addFields2Root(formId, fields, AddFieldToRootModeEnum.APPEND);
	}
	
	public String addFields2RootPrepend(String formId,Map<Field<?>,FieldAp> fields) {
		return addFields2Root(formId, fields, AddFieldToRootModeEnum.PREPEND);
	}
	
	/**
	 * Loads the form's designer metadata in the request language. Each field gets a Uuid16 id when
	 * it has none, and field and control are put under the root entity with the same id, so the
	 * control binds to the field. The mode's consumers then insert both lists, and the rebuilt map
	 * goes through a normal save without old content.
	 */
	private String addFields2Root(String formId,Map<Field<?>,FieldAp> fields,AddFieldToRootModeEnum addFieldToRootModeEnum) {
		String modelType = "NoCodeModel";
		String localeId = RequestContext.get().getLang().toString();
		Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
		FormMetadata formMeta = (FormMetadata)convertTo(designerMetadata, modelType);
		EntityMetadata entityMetadata = formMeta.getEntityMetadata();
		String rootId = entityMetadata.getRootEntity().getId();
		
		int newFieldNum = fields.size();
		List<Field<?>> newFields = new ArrayList<>(newFieldNum);
		List<FieldAp> newFieldAps = new ArrayList<>(newFieldNum);
		for(Map.Entry<Field<?>,FieldAp> entry : fields.entrySet()) {
			Field<?> field = entry.getKey();
			FieldAp fieldAp = entry.getValue();
			String fieldId = field.getId();
			if(StringUtils.isBlank(fieldId)) {
				fieldId = Uuid16.create().toString();
			}
			field.setId(fieldId);
			field.setParentId(rootId);
			newFields.add(field);
			
			fieldAp.setId(fieldId);
			fieldAp.setField(field);
			fieldAp.setFieldId(fieldId);
			fieldAp.setParentId(rootId);
			newFieldAps.add(fieldAp);
		}
		
		addFieldToRootModeEnum.getEntityMetaItemsConsumer().accept(entityMetadata.getItems(), newFields);
		addFieldToRootModeEnum.getFormMetaConsumer().accept(formMeta.getItems(), newFieldAps);
		
		Map<String,Object> content = formMeta.buildDesignMeta(localeId);
		Map<String,Object> result = save(content);
		// The save result must hold a Boolean success flag; on failure its errors list is joined
		// into one message.
		if(!(boolean)result.get("success")) {
			@SuppressWarnings("unchecked")
			List<ErrorInfo> errorList = (List<ErrorInfo>)result.get("errors");
			return buildErrMsg(errorList);
		}
		
		return null;
	}
	
	/**
	 * Does nothing when the formmeta row is already enabled. Otherwise it sets enabled on the
	 * formmeta and entitymeta rows with the same id, makes every app menu bound to the form
	 * (ignoring case) visible, and saves the three objects in that order, each with its own call.
	 */
	public void enableForm(String appId, String formId) {
		  
	    // Load entities
	    DynamicObject formMeta = BusinessDataServiceHelper.loadSingle("bos_formmeta", new QFilter("id", "=", formId).toArray());
	    if (formMeta.getBoolean("enabled")) return; // already enabled
	    DynamicObject entityMeta = BusinessDataServiceHelper.loadSingle("bos_entitymeta", new QFilter("id", "=", formId).toArray());
	    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
	    // Start set enable flag
	    // bos_formmeta
	    formMeta.set("enabled", true);
	    // bos_entitymeta
	    entityMeta.set("enabled", true);
	    // Appmeta menu item is enabled
	    appMetadata.getAppMenus().stream()
	    .filter(e -> e.getFormId() != null && e.getFormId().equalsIgnoreCase(formId))
	    .forEach(e -> e.setVisible(Boolean.TRUE.toString()));
	    // Save to dynamic form
	    SaveServiceHelper.update(formMeta);
	    // Save to entity runtime
	    SaveServiceHelper.update(entityMeta);
	    // Update app meta
	    AppMetaServiceHelper.save(appMetadata);
	 }
    /**
     * 调整主行实体字段，添加本次设置的字段
     */
    public String deleteAndAddFields2Root(String formId,Map<Field<?>, FieldAp> fields) {
        // Removes every entity item except the four created/modified system fields and the bill
        // entity, together with their controls, then adds the given fields. A given field whose
        // key already existed is added in its new form only when its column name (the start column
        // for date ranges) is non-blank and unchanged; otherwise the old item and control are put
        // back. The save compares against the loaded metadata.
        String modelType = "NoCodeModel";
        String localeId = RequestContext.get().getLang().toString();
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
        FormMetadata formMeta = (FormMetadata)this.convertTo(designerMetadata, modelType);
        EntityMetadata entityMetadata = formMeta.getEntityMetadata();
        List<EntityItem<?>> items = entityMetadata.getItems();
        Map<String, EntityItem<?>> key2Item = items.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        List<ControlAp<?>> controlAps = formMeta.getItems();
        Map<String, ControlAp<?>> key2Ap = controlAps.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        String rootId = entityMetadata.getRootEntity().getId();
        // 先删除除系统字段和单据实体外的所有字段
        for (Map.Entry<String, EntityItem<?>> entry : key2Item.entrySet()) {
            EntityItem<?> entityItem = entry.getValue();
            if (!(entityItem instanceof NoCodeCreateDateField) && !(entityItem instanceof NoCodeCreatorField)
                    && !(entityItem instanceof NoCodeModifyDateField)
                    && !(entityItem instanceof NoCodeModifierField) && !(entityItem instanceof NoCodeBillEntity)){
                ControlAp<?> controlAp = key2Ap.get(entry.getKey());
                items.remove(entityItem);
                controlAps.remove(controlAp);
            }
        }

        // 再添加本次字段
        for(Map.Entry<Field<?>,FieldAp> entry: fields.entrySet()){
            Field<?> field = entry.getKey();
            FieldAp fieldAp = entry.getValue();
            // item为对应key的字段元数据
            EntityItem<?> entityItem = key2Item.get(field.getKey());
            // controlAp为对应key的控件元数据
            ControlAp<?> controlAp = key2Ap.get(fieldAp.getKey());

            String fieldId = field.getId();
            if (StringUtils.isBlank(fieldId)) {
                fieldId = Uuid16.create().toString();
            }
            field.setId(fieldId);
            field.setParentId(rootId);

            fieldAp.setId(fieldId);
            fieldAp.setField(field);
            fieldAp.setFieldId(fieldId);
            fieldAp.setParentId(rootId);

            // Keys that were not present before are simply added with their control.
            if(Objects.isNull(entityItem)){
                items.add(field);
                controlAps.add(fieldAp);
            }else{
            	 // 不同元数据类型用不同字段名来判断字段号是否发生变化
                String fieldName = field.getFieldName();
                String oldFieldName = ((Field<?>) entityItem).getFieldName();
                if(field instanceof NoCodeDateRangeField) {
	                	  NoCodeDateRangeField rangeField=(NoCodeDateRangeField)field;
	                	  fieldName = rangeField.getStartDateFieldName();
	                	  NoCodeDateRangeField oldRangeField=(NoCodeDateRangeField)entityItem;
	                	  oldFieldName = oldRangeField.getStartDateFieldName();
                }
                // 字段号未发生变化 新增
                if(!StringUtils.isBlank(fieldName) && fieldName.equals(oldFieldName)) {
                	// 原字段号不应为空
                	if(StringUtils.isBlank(oldFieldName)) {
                		throw new KDBizException(ResManager.loadKDString("字段名不能为空", "NoCodeDesignerData_147", "bos-nocode-core", new Object[0]));
                	}
                	// 按新增处理（旧项已删除）
                	items.add(field);
                    controlAps.add(fieldAp);
                }else {
                	// 字段号发生变化  不进行更改
                	items.add(entityItem);
                	controlAps.add(controlAp);
                }
            }
        }
        Map<String, Object> content = formMeta.buildDesignMeta(localeId);

        // Saving with the loaded map as old content lets generated names be reused and newly added
        // keys be detected.
        Map<String, Object> result = this.save(content, designerMetadata, false);
        if(!(boolean)result.get("success")){
            List<ErrorInfo> errorList = (List<ErrorInfo>)result.get("errors");
            return  buildErrMsg(errorList);
        }
        return null;
    }

    /**
     * 更新表单名称、菜单名称及主行实体字段
     */
    public String updateFieldItem(String formId, Map<Field<?>, FieldAp> fields, String formName) {
        String modelType = "NoCodeModel";
        String localeId = RequestContext.get().getLang().toString();
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
        FormMetadata formMeta = (FormMetadata)this.convertTo(designerMetadata, modelType);
        EntityMetadata entityMetadata = formMeta.getEntityMetadata();
        // The form name is passed through FormMetaUtil and written to the form, the entity and the
        // app menu. Each given field replaces the item with its key, or is added if there is none;
        // replaced items move to the end of the list, and form controls stay unchanged.
        formName = FormMetaUtil.getValidFormName(formName);
        formMeta.setName(new LocaleString(formName));
        entityMetadata.setName(new LocaleString(formName));
        // 修改菜单名
        AppMenuService.create().updateMenuName(entityMetadata.getOriginAppNumber(), formId, formName);
        String rootId = entityMetadata.getRootEntity().getId();
        List<EntityItem<?>> items = entityMetadata.getItems();
        Map<String, EntityItem<?>> key2Item = items.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        for(Map.Entry<Field<?>,FieldAp> entry: fields.entrySet()){
            Field<?> field = entry.getKey();
            String key = field.getKey();
            EntityItem<?> entityItem = key2Item.get(key);
            String fieldId = field.getId();
            if (StringUtils.isBlank(fieldId)) {
                fieldId = Uuid16.create().toString();
            }
            field.setId(fieldId);
            field.setParentId(rootId);

            if(Objects.isNull(entityItem)){
                items.add(field);
            }else{
                items.remove(entityItem);
                items.add(field);
            }
        }

        Map<String, Object> content = formMeta.buildDesignMeta(localeId);
        Map<String, Object> result = this.save(content);
        if(!(boolean)result.get("success")){
            List<ErrorInfo> errorList = (List<ErrorInfo>)result.get("errors");
            return  buildErrMsg(errorList);
        }
        return null;
    }



    /**
     *
     * @param fieldInfos  本次要修改的字段
     */
    public String updateOrDel(String formId, Map<String,Object> fieldInfos) {
        // fieldInfos maps field keys to maps whose "status" is "delete" or "edit" (with "title");
        // other statuses are ignored. Deleting a flat multi-reference field also deletes its
        // reference table, the table's control, and afterwards every item and control whose parent
        // is that table.
        log.debug("本次要调整的字段为:"+fieldInfos+"FormId为:"+formId);
        String modelType = "NoCodeModel";
        String localeId = RequestContext.get().getLang().toString();
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
        FormMetadata formMeta = (FormMetadata)this.convertTo(designerMetadata, modelType);
        EntityMetadata entityMetadata = formMeta.getEntityMetadata();
        List<EntityItem<?>> items = entityMetadata.getItems();
        Map<String, EntityItem<?>> key2Item = items.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        // 找到form中的所有控件
        List<ControlAp<?>> controlAps = formMeta.getItems();
        Map<String, ControlAp<?>> key2Ap = controlAps.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        List<String> parentIds = new ArrayList<>(10);
        for (Map.Entry<String, Object> entry : fieldInfos.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> fieldInfo = (Map<String, Object>)entry.getValue();
            EntityItem<?> entityItem = key2Item.get(key);
            ControlAp<?> controlAp = key2Ap.get(key);
            String operateType = (String)fieldInfo.get("status");
            // 删除单个字段
            if("delete".equals(operateType)){
                // 选单据 平铺类型，删除选单据字段 以及 引用的单据体
                if (entityItem instanceof NoCodeMulRefBillField) {
                    if ("2".equals(((NoCodeMulRefBillField) entityItem).getShowType())) {
                        String tableKey = ((NoCodeMulRefBillField) entityItem).getRefTableKey();
                        EntityItem<?> tableItem = key2Item.get(tableKey);
                        ControlAp<?> tableAp = key2Ap.get(tableKey);
                        items.remove(tableItem);
                        // Table ids are remembered so their child fields can be removed after the
                        // loop, using the key map built before any removal.
                        parentIds.add(tableItem.getId());
                        if(tableAp != null){
                            controlAps.remove(tableAp);
                        }
                    }
                }

                items.remove(entityItem);
                if(controlAps != null && controlAp != null){
                    controlAps.remove(controlAp);
                }
            }else if("edit".equals(operateType)){
                String name = (String)fieldInfo.get("title");
                if(entityItem != null){
                    entityItem.setName(new LocaleString(name));
                }
                if(controlAp != null){
                    controlAp.setName(new LocaleString(name));
                }
            }
        }

        // 删除已删除单据体下的字段
        for (Map.Entry<String, EntityItem<?>> entry : key2Item.entrySet()) {
            if (parentIds.contains(entry.getValue().getParentId())) {
                items.remove(entry.getValue());
                ControlAp<?> childAp = key2Ap.get(entry.getKey());
                controlAps.remove(childAp);
            }
        }

        Map<String, Object> content = formMeta.buildDesignMeta(localeId);
        Map<String, Object> result = this.save(content);
        if(!(boolean)result.get("success")){
            List<ErrorInfo> errorList = (List<ErrorInfo>)result.get("errors");
            return  buildErrMsg(errorList);
        }
        return null;
    }
    /**
     * 调整主行实体字段  增加 更新 删除
     */
    public String updateFieldItem(String formId, Map<Field<?>, FieldAp> fields,List<String> deleteKeys, List<Map<String,String>> editKeys, boolean inner2Outer) {
        // Adds, replaces, deletes and renames root fields in one save. A new key is added at the
        // end, with control status "4" unless inner2Outer is set. An existing key is replaced in
        // place, keeping its old parent, only when its column name is unchanged; otherwise the old
        // item stays. Multi-reference fields keep the old display content.
        log.debug("updateFieldItem本次要调整的字段为:"+fields+"FormId为:"+formId+"要删除的字段为："+deleteKeys);
        String modelType = "NoCodeModel";
        String localeId = RequestContext.get().getLang().toString();
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
        FormMetadata formMeta = (FormMetadata)this.convertTo(designerMetadata, modelType);
        EntityMetadata entityMetadata = formMeta.getEntityMetadata();

        String rootId = entityMetadata.getRootEntity().getId();
        List<EntityItem<?>> items = entityMetadata.getItems();
        Map<String, EntityItem<?>> key2Item = items.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        // 找到form中的所有控件
        List<ControlAp<?>> controlAps = formMeta.getItems();
        Map<String, ControlAp<?>> key2Ap = controlAps.stream()
                .collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

        // 新增对应字段
        for (Map.Entry<Field<?>, FieldAp> entry : fields.entrySet()) {
            Field<?> field = entry.getKey();
            String key = field.getKey();
            // item为对应key的字段元数据
            EntityItem<?> entityItem = key2Item.get(key);
            // controlAp为对应key的控件元数据
            ControlAp<?> controlAp = key2Ap.get(key);
            FieldAp fieldAp = entry.getValue();
            String fieldId = field.getId();
            if (StringUtils.isBlank(fieldId)) {
                fieldId = Uuid16.create().toString();
            }
            field.setId(fieldId);
            field.setParentId(rootId);

            if(field instanceof NoCodeMulRefBillField && entityItem instanceof NoCodeMulRefBillField){
                ((NoCodeMulRefBillField) field).setPropsDisplay(((NoCodeMulRefBillField) entityItem).getPropsDisplay());
            }

            fieldAp.setId(fieldId);
            fieldAp.setField(field);
            fieldAp.setFieldId(fieldId);
            fieldAp.setParentId(rootId);

            if(Objects.isNull(entityItem)){
                items.add(field);
                // Status "4" is set on the control only when inner2Outer is false; fieldAp must
                // then be a NoCodeFieldAp.
                if(!inner2Outer) {
                    ((NoCodeFieldAp)fieldAp).setStatus("4");
                }
                controlAps.add(fieldAp);
            }else{
                int index = items.indexOf(entityItem);
                if(index != -1){
                    // 不同元数据类型用不同字段名来判断字段号是否发生变化
                    String fieldName = field.getFieldName();
                    String oldFieldName = ((Field<?>) entityItem).getFieldName();
                    if(field instanceof NoCodeDateRangeField) {
                                NoCodeDateRangeField rangeField=(NoCodeDateRangeField)field;
                                fieldName = rangeField.getStartDateFieldName();
                                NoCodeDateRangeField oldRangeField=(NoCodeDateRangeField)entityItem;
                                oldFieldName = oldRangeField.getStartDateFieldName();
                    }

                    // 字段号未发生变化 替换
                    if(!StringUtils.isBlank(fieldName) && fieldName.equals(oldFieldName)) {
                        // 原字段号不应为空
                        if(StringUtils.isBlank(oldFieldName)) {
                            throw new KDBizException(ResManager.loadKDString("字段名不能为空。", "NoCodeDesignerData_147", "bos-nocode-core", new Object[0]));
                        }
                        // 在原位置替换旧项
                        field.setParentId(entityItem.getParentId());
                        items.remove(index);
                        items.add(index,field);
                    }
                }

                // The control is replaced at its own index under the same column-name rule, so the
                // entity item and its control change together.
                int apIndex = controlAps.indexOf(controlAp);
                if(apIndex != -1){
                    String fieldName = field.getFieldName();
                    String oldFieldName = ((Field<?>) entityItem).getFieldName();
                    if(field instanceof NoCodeDateRangeField) {
                        NoCodeDateRangeField rangeField=(NoCodeDateRangeField)field;
                        fieldName = rangeField.getStartDateFieldName();
                        NoCodeDateRangeField oldRangeField=(NoCodeDateRangeField)entityItem;
                        oldFieldName = oldRangeField.getStartDateFieldName();
                    }

                    if(!StringUtils.isBlank(fieldName) && fieldName.equals(oldFieldName)) {
                        fieldAp.setParentId(controlAp.getParentId());
                        controlAps.remove(apIndex);
                        controlAps.add(apIndex,fieldAp);
                    }
                }
            }
        }

        // Deletions work like the delete status in updateOrDel: a flat multi-reference field takes
        // its reference table and the table's children with it.
        if(!deleteKeys.isEmpty()) {
            log.debug("本次操作删除的字段是"+deleteKeys);
            List<String> parentIds = new ArrayList<>(10);
            for (String key : deleteKeys) {
                // item为对应key的字段元数据
                EntityItem<?> entityItem = key2Item.get(key);
                // 选单据 平铺类型，删除选单据字段 以及 引用的单据体
                if (entityItem instanceof NoCodeMulRefBillField) {
                    if ("2".equals(((NoCodeMulRefBillField) entityItem).getShowType())) {
                        String tableKey = ((NoCodeMulRefBillField) entityItem).getRefTableKey();
                        EntityItem<?> tableItem = key2Item.get(tableKey);
                        ControlAp<?> tableAp = key2Ap.get(tableKey);
                        items.remove(tableItem);
                        parentIds.add(tableItem.getId());
                        if(tableAp != null){
                            controlAps.remove(tableAp);
                        }
                    }
                }
                items.remove(entityItem);
                ControlAp<?> controlAp = key2Ap.get(key);
                controlAps.remove(controlAp);
            }

            // 删除已删除单据体下的字段
            for (Map.Entry<String, EntityItem<?>> entry : key2Item.entrySet()) {
                if (parentIds.contains(entry.getValue().getParentId())) {
                    items.remove(entry.getValue());
                    ControlAp<?> childAp = key2Ap.get(entry.getKey());
                    controlAps.remove(childAp);
                }
            }
        }

        // editKeys entries carry fieldKey and fieldCaption; the caption renames both the item and
        // its control.
        if(!editKeys.isEmpty()) {
            for(Map<String, String> editKey: editKeys){
                String key = editKey.get("fieldKey");
                // item为对应key的字段元数据
                EntityItem<?> entityItem = key2Item.get(key);
                // controlAp为对应key的控件元数据
                ControlAp<?> controlAp = key2Ap.get(key);
                String name = editKey.get("fieldCaption");
                if(entityItem != null){
                    entityItem.setName(new LocaleString(name));
                }
                if(controlAp != null){
                    controlAp.setName(new LocaleString(name));
                }
            }
        }

        Map<String, Object> content = formMeta.buildDesignMeta(localeId);
        // When inner2Outer is false, rule-related properties are restored from the loaded metadata
        // before saving, so this edit does not change them.
        if(!inner2Outer){
            // 找回业务规则相关属性
            this.resetRuleProps(content, designerMetadata);
        }
        // The loaded map is passed as old content, so generated names are reused and newly added
        // keys are detected for permissions.
        Map<String, Object> result = this.save(content,designerMetadata,false);
        if(!(boolean)result.get("success")){
            List<ErrorInfo> errorList = (List<ErrorInfo>)result.get("errors");
            return  buildErrMsg(errorList);
        }
        return null;
    }

    /**
     * 重置前端业务规则属性
     */
    private void resetRuleProps(Map<String,Object> content,Map<String,Object> oldContent){
        //表单元数据
        this.resetFormMeta(content, oldContent, "formmeta");
        //实体元数据
        this.resetFormMeta(content, oldContent, "entitymeta");
    }

    /**
     * 重置本次修改的业务规则属性
     */
    private void resetFormMeta(Map<String, Object> content, Map<String, Object> oldContent, String type) {
        // Matches items by Key against the old content and copies back the listed properties:
        // required, status and visibility for controls; default values and required for entity
        // items. Duplicate keys in the old list make Collectors.toMap throw.
        List<Map<String, Object>> list = (ArrayList<Map<String, Object>>) ((Map<String, Object>) content.get(type)).get("Items");
        List<Map<String, Object>> oldList = (ArrayList<Map<String, Object>>) ((Map<String, Object>) oldContent.get(type)).get("Items");
        Map<String, Map<String, Object>> map = oldList.stream()
                .collect(Collectors.toMap(oldItem -> (String) oldItem.get("Key"), Function.identity()));
        for (Map<String, Object> item : list) {
            if ("formmeta".equals(type)) {
                resetProp(item, map, "FieldRequired");
                resetProp(item, map, "Status");
                resetProp(item, map, "Visibility");
            } else {
                resetProp(item, map, "NoCodeDefValue");
                resetProp(item, map, "UploadDefValue");
                resetProp(item, map, "PictureDefValue");
                resetProp(item, map, "DateRangeDefValue");
                resetProp(item, map, "FieldRequired");
            }
        }
    }

    /**
     * 重置字段属性
     */
    private void resetProp(Map<String, Object> item, Map<String, Map<String, Object>> map, String propName) {
        // An item that did not exist in the old content loses the property, except Status, which
        // it keeps. For an old item the value is copied, or removed when the old item lacked it.
        Map<String, Object> oldItem = map.get(item.get("Key"));
        if(oldItem==null){
            if("Status".equals(propName)) {
                return;
            }
            item.remove(propName);
            return;
        }
        if(oldItem.containsKey(propName)){
            item.put(propName, oldItem.get(propName));
        }else{
            item.remove(propName);
        }
    }

    /**
     * Joins the error texts and turns every '。' except the final character into '，'; for example,
     * "A。B。" becomes "A，B。".
     */
    private String buildErrMsg(List<ErrorInfo> errorList) {
        List<String> list = new ArrayList<>(10);
        for(ErrorInfo error: errorList){
            list.add(error.getError());
        }
        StringBuilder str = new StringBuilder();
        for (String c : list) {
            str.append(c);
        }
        //将除最后一个字符外的。换成，
        for (int i = 0; i < str.length() - 1; i++) {
            if (str.charAt(i) == '。') {
                str.setCharAt(i, '，');
            }
        }
        return str.toString();
    }

    /**
     * Creates a new writer for the model type on each call; because the method is protected, a
     * subclass can return a different writer.
     */
    protected MetadataWriter getMetadataWriter(String modelType) {
        return new MetadataWriter(modelType);
    }
}
