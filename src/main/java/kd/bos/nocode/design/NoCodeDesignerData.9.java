package kd.bos.nocode.design;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.validation.DynamicValidation;
import kd.bos.metadata.entity.validation.Validation;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonCheckBoxFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonDateFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonFilterColumnAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.MobTableColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

public class NoCodeDesignerData {
	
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
	 * All three names must fully match letters, digits or underscore; for example "t_bill-1" fails
	 * on the hyphen.
	 */
	private void checkFormResult(String pkFieldName,String tableName,String key,boolean checkEmpty,EntityMetadata entityMetadata) {
	    final String regex = "[a-z0-9A-Z_]+";
	    // A blank table name is reported only when checkEmpty is set; length and pattern are
	    // checked only for a non-blank name.
	    if(StringUtils.isBlank(tableName)) {
	    	if(checkEmpty)
	    		addBuildError(1,"TableName",ResManager.loadKDString("请注意", "NoCodeDesignerData_77", "bos-nocode-core")+entityMetadata.getRootEntity().getName().getLocaleValue()+getTableNameIsnull(),entityMetadata);
	    }else {
	    	// The limit is 25 characters, so a 26-character name is rejected.
	    	if(tableName.length()>25)
	    		addBuildError(2,"TableName",ResManager.loadKDString("表名长度不能大于25。", "NoCodeDesignerData_95", "bos-nocode-core"),entityMetadata);
	    	if(!Pattern.matches(regex, tableName))
	    		addBuildError(2,"TableName",ResManager.loadKDString("表名必须由字母、数字或下划线组成。", "NoCodeDesignerData_96", "bos-nocode-core"),entityMetadata);
	    }
	    // A blank primary key name is accepted without any error.
	    if(StringUtils.isNotBlank(pkFieldName)) {
		    if(pkFieldName.length()>25)
		    	addBuildError(2,"PkFieldName",ResManager.loadKDString("主键长度不能大于25。", "NoCodeDesignerData_97", "bos-nocode-core"),entityMetadata);
		    if(!Pattern.matches(regex, pkFieldName))
		    	addBuildError(1,"PkFieldName",ResManager.loadKDString("主键必须由字母、数字或下划线组成。", "NoCodeDesignerData_98", "bos-nocode-core"),entityMetadata);
	    }
	    if(StringUtils.isEmpty(key))
	    	addBuildError(2,"Key",ResManager.loadKDString("标示不能为空。", "NoCodeDesignerData_99", "bos-nocode-core"),entityMetadata);
	    else if(!Pattern.matches(regex, key))
	    	addBuildError(2,"Key",ResManager.loadKDString("标识必须由字母、数字或下划线组成。", "NoCodeDesignerData_100", "bos-node-core"),entityMetadata);
	}
	
	private void checkEmptyFieldId(AbstractMetadata metadata,EntityMetadata entityMetadata, List<CardEntryAp> cardEntryApList) {
		
		// Anything that is not FormMetadata, including null, is silently skipped.
		if(metadata instanceof FormMetadata) {
			FormMetadata formMetadata=(FormMetadata)metadata;
			List<ControlAp<?>> controlAps=formMetadata.getItems();
			List<MobTableAp> dataSourceMobTableList=new ArrayList<>();;
			List<MobTableColumnAp> mobTableColumnApList=new ArrayList<>();;
			//单据体为主子单据做准备
			for(ControlAp<?> ap:controlAps) {
				if(ap instanceof CardEntryAp){
					cardEntryApList.add((CardEntryAp)ap);
				}
			}
			for(ControlAp<?> ap:controlAps) {
				
				if(ap instanceof BillFormAp) {
					// Recursion into the mobile list and mobile form metadata passes the same
					// list, so card entries from every level are gathered and errors land on the
					// same entity metadata.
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
					 // Relies on each of the four mobile filter column types being a
					 // CommonFilterColumnAp; any other type would fail this cast.
					 CommonFilterColumnAp filterColumnAp=(CommonFilterColumnAp)ap;
					 // A required filter with no default value is reported at level 1, unlike the
					 // missing-mapping errors at level 2.
					 if(filterColumnAp.isMustInput()&&StringUtils.isBlank(filterColumnAp.getDefValue())) {
						 addBuildError(1,"FieldId",ResManager.loadKDString("%1$s(%2$s)字段设置了必录但是没有设置默认值。", "NoCodeDesignerData_102", "bos-nocode-core",filterColumnAp.getFieldName(),ap.getName()),entityMetadata);	
					 }
				}
			}
			//分录类型的表格必须设置数据源，已设置数据源的表格列必须设置字段映射
			for(MobTableAp mobTableAp:dataSourceMobTableList) {
				
				Map<String, Object> mobTableDataSource=mobTableAp.getMobTableDataSource();
				// Only entry-type tables must have a data source; other table types without one
				// pass unchecked.
				if(StringUtils.equals("entryTable", mobTableAp.getMobTableType())&&mobTableDataSource==null) {
					addBuildError(2,"MobTableField",ResManager.loadKDString("请设置%1$s(%2$s)数据源。", "NoCodeDesignerData_103", "bos-nocode-core",mobTableAp.getName(),mobTableAp.getKey()),entityMetadata);
				}else if(mobTableDataSource!=null){
					boolean isNotCardEntryMapping=true;
					//表格不能绑定卡片分录
					for(CardEntryAp cardEntryAp: cardEntryApList) {
						// The data source map's "Key" entry is compared with each card entry key;
						// every match adds its own error.
						if(cardEntryAp.getKey().equals(mobTableAp.getMobTableDataSource().get("Key"))) {
							addBuildError(2,"MobTableField",ResManager.loadKDString("%1$s(%2$s)暂不支持映射卡片分录。", "NoCodeDesignerData_104", "bos-nocode-core",mobTableAp.getName(),mobTableAp.getKey()),entityMetadata);
							isNotCardEntryMapping=false;
						}
					}
					for(MobTableColumnAp ap:mobTableColumnApList) {
						// Columns belong to a table through their parent id; column mappings are
						// not checked once the table is bound to a card entry.
						if(isNotCardEntryMapping&&StringUtils.equals(mobTableAp.getId(), ap.getParentId())&&StringUtils.isBlank(ap.getMobTableField()) ) {
							addBuildError(2,"MobTableField",ResManager.loadKDString("请设置 %1$s %2$s 的字段映射。", "NoCodeDesignerData_105", "bos-nocode-core",ap.getKey(),ap.getName()),entityMetadata);
						}
					}
				}
			}
		}
	}
	
	private void sureOperationValidationsSetting(EntityMetadata entityMetadata) {
		
		List<EntityItem<?>> items = entityMetadata.getItems();
		// Only the first MainEntity among the items is processed; with none, nothing is changed.
		Optional<EntityItem<?>> first = items.stream().filter(MainEntity.class::isInstance).findFirst();
		if(first.isPresent()) {
			MainEntity mainEntity = (MainEntity)first.get();
			List<Operation> operations = mainEntity.getOperations();
			 
			// Missing delete, new and copy operations are added before the loop so that they also
			// get the no-code operation plugin.
			sureOperationExist(operations, "delete");
			sureOperationExist(operations, "new");
			sureOperationExist(operations, "copy");
			
			for(Operation operation : operations) {
				List<Validation> validations = operation.getValidations();
				// Every run discards all existing validations on every operation, so only the
				// no-code field validator added below survives, and only on save and saveandnew.
				validations.clear();
				if("save".equalsIgnoreCase(operation.getOperationType()) || "saveandnew".equalsIgnoreCase(operation.getOperationType())) {
					DynamicValidation dynamicValidation = new DynamicValidation();
					dynamicValidation.setRunClass("kd.bos.nocode.ext.operation.validate.NoCodeFieldValidator");
					dynamicValidation.setRuleType("DynamicValidate");
					// A fresh id is generated on every run because the previous validation was
					// just cleared.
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
	
	private void sureOperationPluginSetting(Operation operation) {
		
		// The class name is compared case-insensitively, so repeated runs never add a second copy
		// of the plugin.
		boolean exist = operation.getPlugins().stream().anyMatch(p -> p.getClassName().equalsIgnoreCase("kd.bos.nocode.operate.NoCodeOpPlugin"));
		if(!exist){
			Plugin ncOpPlugin = new Plugin();
			ncOpPlugin.setClassName("kd.bos.nocode.operate.NoCodeOpPlugin");
			ncOpPlugin.setDescription(ResManager.loadKDString("无代码操作插件(所有操作)", "NoCodeDesignerData_143", "bos-nocode-core"));
			ncOpPlugin.setEnabled(true);
			operation.getPlugins().add(ncOpPlugin);
		}
	}
	
	private void sureOperationExist(List<Operation> operations,String operationKey) {
		
		// Keys are matched case-insensitively; keys other than delete, new and copy add nothing.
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
			// Runs on another thread, so the caller's request context is copied onto this thread
			// before any metadata call.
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
		   /**
		    * The codes 1 to 4 are stored as short values.
		    */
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
		return addFields2Root(formId, fields, AddFieldToRootModeEnum.APPEND);
	}
	
	/**
	 * Same as addFields2Root, but the new fields are put in front of the existing items.
	 */
	public String addFields2RootPrepend(String formId,Map<Field<?>,FieldAp> fields) {
		return addFields2Root(formId, fields, AddFieldToRootModeEnum.PREPEND);
	}
	
	/**
	 * Loads the designer metadata in the current request language, so the rebuilt design content
	 * is written back in that same language.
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
		// New items are inserted in the map's iteration order.
		for(Map.Entry<Field<?>,FieldAp> entry : fields.entrySet()) {
			Field<?> field = entry.getKey();
			FieldAp fieldAp = entry.getValue();
			// Caller-supplied fields and layouts are changed in place; a blank id is replaced by a
			// new Uuid16.
			String fieldId = field.getId();
			if(StringUtils.isBlank(fieldId)) {
				fieldId = Uuid16.create().toString();
			}
			field.setId(fieldId);
			field.setParentId(rootId);
			newFields.add(field);
			
			// The layout takes the same id as its field and points to it through the field id.
			fieldAp.setId(fieldId);
			fieldAp.setField(field);
			fieldAp.setFieldId(fieldId);
			fieldAp.setParentId(rootId);
			newFieldAps.add(fieldAp);
		}
		
		// The mode decides whether new fields and layouts go before or after the existing items.
		addFieldToRootModeEnum.getEntityMetaItemsConsumer().accept(entityMetadata.getItems(), newFields);
		addFieldToRootModeEnum.getFormMetaConsumer().accept(formMeta.getItems(), newFieldAps);
		
		Map<String,Object> content = formMeta.buildDesignMeta(localeId);
		Map<String,Object> result = save(content);
		// Returns the combined error messages when saving fails, or null on success.
		if(!(boolean)result.get("success")) {
			@SuppressWarnings("unchecked")
			List<ErrorInfo> errorList = (List<ErrorInfo>)result.get("errors");
			return buildErrMsg(errorList);
		}
		
		return null;
	}
	
	public void enableForm(String appId, String formId) {
		  
	    // Load entities
	    DynamicObject formMeta = BusinessDataServiceHelper.loadSingle("bos_formmeta", new QFilter("id", "=", formId).toArray());
	    // An already enabled form returns at once, so its entity metadata and app menu items are
	    // left as they are.
	    if (formMeta.getBoolean("enabled")) return; // already enabled
	    // Entity metadata is looked up by the same id as the form metadata.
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
}
