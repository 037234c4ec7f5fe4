package kd.bos.nocode.design;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.IMetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.nocode.ext.INoCodeTemplateEx;
import kd.bos.nocode.ext.NoCodeBillTemplateEx;
import kd.bos.nocode.ext.NoCodePageTemplateEx;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 无码设计器后台生成表单元数据和实体元数据
 */
public class NoCodeDesignerData {

    public static final String TYPE = "_Type_";
    public static final String PERMISSION_ITEM = "PermissionItem";
    public static final String BILL_ENTITY_ID_EX = "BillEntityIdEx";

    public static final String ITEM_ID = "ItemId";
    public static final String DEF_VALUE = "DefValue";
    public static final String IS_COPY = "isCopy";

    /**
     * Language used for plain-string names and for building the returned design metadata.
     */
    private String localeId = "zh_CN";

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
    /**
     * Uses full-width parentheses to match the Chinese message text.
     */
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
     * One pool shared by all instances of this class.
     */
    protected static ExecutorService es = ThreadPools.newCachedExecutorService("NoCode-DesignerData-Thread", 3, 6);
    private static final Log log = LogFactory.getLog(NoCodeDesignerData.class);
    private static final SysFieldHandler SYS_FIELD_HANDLER = SysFieldHandler.create();
    private static final String KINGDEE = "kingdee";

    private boolean saveTableMetas = false;

    public void setSaveTableMetas(boolean saveTableMetas) {
        this.saveTableMetas = saveTableMetas;
    }

    private boolean syncTableMetas = false;

    public void setSyncTableMetas(boolean syncTableMetas) {
        this.syncTableMetas = syncTableMetas;
    }

    /**
     * "PrintModel" gets the print converter and every other type the form converter; modeType must
     * not be null.
     */
    private IMetadataConverter getMetadataConverter(String modeType){
        if (modeType.equals("PrintModel")){
            return new PrintMetadataConverter();
        }else {
            return new FormMetadataConverter();
        }
    }

    /**
     * Builds the design metadata for a new form and its entity, from a template, a parent form or
     * an existing entity, and returns it built for localeId.
     */
    public Map<String,Object> createBlankModel(Map<String,Object> parameters) {
        // custom and islayout must be Booleans when present; a missing value means false.
        boolean custom = (boolean)parameters.getOrDefault("custom", false);
        String modelType = (String)parameters.get(MODEL_TYPE);
        String key = (String)parameters.get("id");
        Object objName =  parameters.get("name");
        LocaleString name;
        // A plain string name is stored under localeId only; an OrmLocaleValue is copied entry by
        // entry.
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
        // A blank devType defaults to "0"; only "2" marks an extension.
        devType = StringUtils.isBlank(devType)?"0":devType;
        boolean isExt = "2".equals(devType);
        // Accepts a Boolean or any string that parses as "true"; a missing value reads as "null"
        // and means false.
        boolean isCopy  = parameters.get(IS_COPY) instanceof Boolean
                                        ? (boolean)parameters.get(IS_COPY):Boolean.parseBoolean(String.valueOf(parameters.get(IS_COPY)));
        // Copying is decided before every other option, so layout, template and devType settings
        // do not apply to a copy.
        if (isCopy){
            return copyMeta(parameters);
        }

        boolean isLayout = false;
        if (layoutObj!=null){
            isLayout = (boolean)layoutObj;
        }
        //模板创建基础表单
        if (StringUtils.isBlank(parentId)){
            if ("MobileListModel".equals(modelType)){
                parentId = "766c473d000001ac";
                isLayout =false;
            }else if ("ReportFormModel".equals(modelType)){
                parentId = "1b760aa100003bac";
            }
        }

        INoCodeTemplateEx template = null;
        // The template supplies the form when there is no parent and the entity when there is
        // neither an entityId nor a parent.
        if (custom){
            template = new NoCodePageTemplateEx();
        }else{
            template = new NoCodeBillTemplateEx();
        }
        FormMetadata formMeta ;
        if (StringUtils.isBlank(parentId)){
            formMeta = template.getFormMetadata();
        }else{
            // An extension ("2") starts from the parent's design metadata, while other types start
            // from its runtime metadata.
            if (isExt)
                formMeta = (FormMetadata)MetadataDao.readMeta(parentId,MetaCategory.Form);
            else
                formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(parentId,MetaCategory.Form);
            formMeta.setId(DBServiceHelper.genStringId());
            String inheritPath = formMeta.getInheritPath();
            formMeta.setModelType(modelType);
            formMeta.setParentId(parentId);
            // This is checked before setDevType below overwrites the value, so it still sees the
            // parent's devType. masterId is set only when an extension ("2") is made from a parent
            // that is not itself one.
            if("2".equals(devType) && !"2".equals(formMeta.getDevType())){
                //生成脚本实体时设置masterId 保持父子关系
                formMeta.setMasterId(parentId);
            }
            formMeta.setDevType(devType);
            // Ids are appended comma-separated from the oldest ancestor down, e.g. inheritPath "A"
            // with parentId "B" becomes "A,B"; a blank path becomes just "B".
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

        String entityId = (String)parameters.get(ENTITY_ID);
        // An explicit entityId binds the form to that existing entity as it is; its id and
        // parentId are not changed here.
        if(StringUtils.isNotBlank(entityId)){
            if(isLayout){
                entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId,MetaCategory.Entity);
            }else{
                if(!isExt)
                    entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId,MetaCategory.Entity);
                else
                    entityMeta = (EntityMetadata)MetadataDao.readMeta(entityId,MetaCategory.Entity);
            }
            // For a query list the root entity must be a QueryEntity; its entity name is replaced
            // only when one is passed.
            if("QueryListModel".equals(modelType)){
                QueryEntity queryEntity = (QueryEntity) entityMeta.getRootEntity();
                if(parameters.get("entityName")!=null) {
                    queryEntity.setEntityName((String)parameters.get("entityName"));
                }
            }
        }else if (StringUtils.isNotBlank(parentId)) {
            if(isLayout){
                entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),MetaCategory.Entity);
            }else{
                if(!isExt)
                    entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),MetaCategory.Entity);
                else
                    entityMeta = (EntityMetadata) MetadataDao.readMeta(formMeta.getEntityId(),MetaCategory.Entity);
            }
            entityMeta.setParentId(parentId);
            // The entity takes the form's new id, and entityId follows it, so the form and its
            // entity share one id.
            entityMeta.setId(formMeta.getId());
            entityMeta.setModelType(modelType);
            entityMeta.getRootEntity().setTemplate(false);
            // Extensions keep the parent's page settings; any other bill entity starts with all
            // four page settings empty.
            if(entityMeta.getRootEntity() instanceof BillEntity && !isExt){
                ((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
            }
            setInheritFlag(entityMeta.getItems());

            entityId = formMeta.getId();
            String mobListEntityId = (String) parameters.get(MOB_LIST_ENTITY_ID);
            if (StringUtils.isNotBlank(mobListEntityId)) {
                BillListAp billListAp = (BillListAp)formMeta.getItem("1DRUs1sCNW");
                if (billListAp != null) {
                    billListAp.setEntityId(mobListEntityId);
                }
            }
        } else {
            entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }
        DynamicObject bizappObj = null;
        if(StringUtils.isNotBlank(bizappid)){
            bizappObj = BusinessDataServiceHelper.loadSingle(bizappid,"bos_devportal_bizapp","industry,dbroute");
        }
        // A layout reuses an existing entity, so its key, name and dbroute are left as they are
        // and bizappid is not required. Every other model must name a bizapp that loads, or
        // creation fails.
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
        formMeta.bindEntityMetadata(entityMeta);
        // This is set after binding, so the entityId chosen above is the value left on the form.
        formMeta.setEntityId(entityId);
        String currentIsv = ISVService.getISVInfo().getId();
        // A blank ISV id falls back to KINGDEE for both metas.
        if (StringUtils.isBlank(currentIsv)){
            currentIsv = KINGDEE;
        }
        entityMeta.setIsv(currentIsv);
        formMeta.setIsv(currentIsv);
        // enabled is applied only when given and must then be a Boolean; otherwise both metas keep
        // their current value.
        Boolean enabled = (Boolean) parameters.get("enabled");
        if (Objects.nonNull(enabled)){
            formMeta.setEnabled(enabled);
            entityMeta.setEnabled(enabled);
        }

        return formMeta.buildDesignMeta(localeId);
    }

    /**
     * Copies the design metadata of srcFormId under a new id, key and name; bizappid must name an
     * app that loads.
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

        FormMetadata formMeta = (FormMetadata)MetadataDao.readMeta(srcFormId,MetaCategory.Form);
        // Only a form whose id equals its entity id can be copied, because the copy below gives
        // the form and the entity one shared new id; any other source is rejected before anything
        // is changed.
        if (!StringUtils.equals(formMeta.getId(),formMeta.getEntityId())){
            throw new KDException(BosErrorCode.bOS,String.format(ERROR_FORMAT,ResManager.loadKDString("该类型单据不支持复制。", "NoCodeDesignerData_7", NoCodeDesignerData.BOS_NOCODE_CORE)));
        }
        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setModelType(modelType);
        formMeta.setParentId(parentId);
        formMeta.setKey(key);
        formMeta.setName(name);

        String entityId = formMeta.getEntityId();
        EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readMeta(entityId,MetaCategory.Entity);
        entityMeta.setId(formMeta.getId());
        entityMeta.setModelType(modelType);
        entityMeta.getRootEntity().setTemplate(false);
        // Unlike creation, the copy clears the page settings of any bill entity, with no check for
        // extensions.
        if(entityMeta.getRootEntity() instanceof BillEntity){
            ((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
        }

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



}
