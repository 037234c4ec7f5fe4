package kd.bos.nocode.design;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.control.UrlUtil;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class NoCodeDesignerData {

	protected static ExecutorService es =
			ThreadPools.newCachedExecutorService("NoCode-DesignerData-Thread", 3, 6);
	
	private void checkRequiredProperty_SelectedItemField_DefaultValue(AbstractMetadata metadata,
			NoCodeSelectItemField selectItemField) {
		String fieldId = selectItemField.getId();
		String noCodeDefValue = selectItemField.getNoCodeDefValue();
		int multi = selectItemField.getSelectItemType();	// 多选
		// Only a multi-select field (type not 0) with a non-blank default is checked.
		if(StringUtils.isBlank(noCodeDefValue) || multi == 0) return;
		Map<String, Object> valueMap = SerializationUtils.fromJsonString(noCodeDefValue, Map.class);
		Integer valueType = (Integer)valueMap.get("valueType");
		if (!Objects.isNull(valueType) && valueType.intValue()==0) {
			String value = (String)valueMap.get("value");
			if (StringUtils.isBlank(value)) {
				return;
			}
			// The range bounds must parse as integers, otherwise NumberFormatException is thrown.
			int minCount = Integer.parseInt(selectItemField.getDataRange().getMin());
			int maxCount = Integer.parseInt(selectItemField.getDataRange().getMax());
			// The count is the number of comma-separated entries, and trailing empty entries are
			// dropped: "a,b," counts 2. With a range of 1..2, "a,b,c" is an error.
			int count = value.split(",").length;
			if (count < minCount || count > maxCount) {
				String errorMsg = ResManager.loadKDString("选择数量不能小于%1$s，不能大于%2$s。","NoCodeDesignerData_18","bos-nocode-core", new Object[] {minCount, maxCount});
				metadata.addError(getErrorInfo(fieldId, "NoCodeDefValue", errorMsg));
			}
		}
	}

	/**
	 * Builds a level-2 error of type "error" tied to the given item and property.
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
	 * A blank parentId renumbers top-level items 0..n-1 in list order, then renumbers the siblings
	 * under each referenced parent. For example, A and B at top with C and D under A give A=0,
	 * B=1, C=0, D=1. A parent is renumbered again for each of its children, which gives the same
	 * result. ParentId is matched case-insensitively.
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
	
	private boolean checkUrl(FormMetadata metadata) {
		 // Returns false at the first invalid control, so at most one error is added per call.
		 for (ControlAp<?> item : metadata.getItems()) {
		    	if(item instanceof HyperlinkAp) {
		    		String url = ((HyperlinkAp) item).getLinkUrl();
		    		if(!UrlUtil.checkUrl(url)) {
		    			ErrorInfo info = new ErrorInfo();
			    		info.setItemId(item.getId());
			    		info.setPropertyName("LinkUrl");
			    		info.setType("formmeta");
			    		info.setLevel(2);	// 错误
			    		// The name falls back to the control key when the control has no name.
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
		    		// Operation type "3" needs a target URL; both null and empty are rejected.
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
	
	private void checkFormName(FormMetadata metadata) {
		LocaleString name = metadata.getName();
	    // A missing name and a name that is blank in the current locale are treated the same.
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
		// The main table is the first BillEntity's table. Without one, no sharding check is made.
		String mainTableName = "";
		List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
		for (Entity<?, ?> entity2 : entitys) {
			if (entity2 instanceof BillEntity) {
				mainTableName = entity2.getTableName();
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
		// Child-table configs are walked up to the root config, whose sharding fields and index
		// names apply to the whole table family.
		while (config instanceof ChildrenTableConfig) {
			config = (((ChildrenTableConfig) config).getParent());
		}
		Set<String> shardingSet = new HashSet<>(6);
		shardingSet.addAll(Arrays.asList(config.getShardingFields()));
		shardingSet.addAll(config.getOptions().getIndexNameSet());
		Set<String> keySet = new HashSet<>(shardingSet.size());
		// Keys are collected from the old metadata, so a protected field that was renamed or
		// removed is still caught.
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
		// Each protected key must still exist in the new metadata. Only the first missing key is
		// reported.
		for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
			String key = (String) it.next();
			Field<?> fieldByKey = entityMetadata.getFieldByKey(key);
			if(fieldByKey == null) {
				addBuildError(2, "FieldKey",
						ResManager.loadKDString("%s做为分片属性或分片快速索引，标识不能修改和删除。",
								"NoCodeDesignerData_36","bos-nocode-core", new Object[] {key}),
								entityMetadata);
				return;
			}
		}
		// The same element is found by id to tell a renamed key apart from a changed database
		// field name. Checking stops at the first error.
		for (Iterator<String> oldKeyIt = keySet.iterator(); oldKeyIt.hasNext();) {
			String key = (String) oldKeyIt.next();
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
		List<EntityItem<?>> entityItems = entityMetadata.getItems();
		for (kd.bos.metadata.entity.EntityItem<?> item : entityItems) {
			String tableName = null;
			if (item instanceof Field) {
				if (item instanceof MulBasedataField) {
					tableName = ((MulBasedataField) item).getTableName();
				}
			} else if (item instanceof Entity) {
				tableName = ((Entity) item).getTableName();
			}
			// Among fields, only MulBasedataField carries a table name to check.
			if (tableName == null) {
				continue;
			}
			// The table name is trimmed and compared case-insensitively, so "t_x_U " is rejected.
			if (StringUtils.isNotBlank(tableName) && StringUtils.endsWithIgnoreCase(tableName.trim(), "_u")) {
				String msg = ResManager.loadKDString("由于管控策略限制表名 %s 不能以 _u 结尾。",
						"NoCodeDesignerData_39", "bos-nocode-core", new Object[] {});
				// The table name is filled in after loading because no format arguments are passed
				// to loadKDString.
				msg = String.format(msg, tableName);
				addBuildError(2, "TableName", msg, entityMetadata);
			}
		}
	}

	private static String checkNumber = "designer.save.ignorechecknumber";
	private static boolean ignoreCheckNumber = false;
	
	static {
		// The flag is read from a system property at class load. The change observer ignores the
		// value it receives and rereads the system property.
		ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(checkNumber));
		ConfigurationUtil.observeChange(checkNumber, (key,newValue) -> {
			ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(checkNumber));
		});
	}
	
	private boolean isCheckNumber() {
		return !ignoreCheckNumber;
	}

	private boolean checkNumber(FormMetadata metadata) {
		// Lower-casing with Locale.ENGLISH keeps the "_mob" test independent of the default
		// locale's case rules.
		String key = metadata.getRootAp().getKey().toLowerCase(Locale.ENGLISH);
		// The "_mob" suffix is allowed only when the ignore flag is set.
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
	@SuppressWarnings("unused")
	private void clearSubRuntimeMeta(AbstractMetadata formMeta) {
		List<String> formIds = new ArrayList<>();
		// For dev type "2", the master's runtime metadata is cleared and this form's extend cache
		// is cleared right away. Only the runtime clearing is asynchronous.
		if ("2".equals(formMeta.getDevType())) {	// 开发类型为子类
			formIds.add(formMeta.getMasterId());
			if(StringUtils.isNotBlank(formMeta.getId())) {
				MetadataDao.clearExtendCache(Collections.singletonList(formMeta.getId()));
			}
		} else {
			formIds.add(formMeta.getId());
		}
		// The request context is captured here and handed to the pooled task.
		es.execute(new ClearSubRuntimeMetaRunnable(RequestContext.get(), formIds));
	}
	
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
		MetadataSerializer serializer = new MetadataSerializer(modelType);
		DomainModelBinder binder = (DomainModelBinder) serializer.getBinder();
		binder.setLCId(localeId);
		// Inherit flags are written, and values equal to their defaults are left out of the map.
		binder.setWriteInheritFlag(true);
		binder.setSerializeDefaultValue(false);
		return serializer.serializeToMap(metadata);
	}
	
	/**
	 * 检查所有的控件都必须配置实体（字段，实体，子实体），还有就是实体的标识必须和控件一致
	 * @param metadata
	 */
	protected void checkEntityId(AbstractMetadata metadata) {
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
					// A control passes if either its own id or its bound field id is an entity
					// item id.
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
					// Only the first unbound control is reported.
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
		for (EntityItem<?> ap : entity.getItems()) {
			checkEncryptFieldSingle(oldEntityMetadata, cols, ap);
		}
		// No field changed its encryption flag, so the schema lookup and the data query are
		// skipped.
		if (cols.isEmpty()) {
			return;
		}
		// 获取实体对应的表结构
		DbMetadataTable table = AlterTableUtil.getTableSchema(dbrouteKey, entity.getTableName(), false);
		// There is no physical table or it has no columns yet, so no stored data can be affected.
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
		for (Field<?> ap : cols) {
			handleEncryptErrMsg(entityMetadata, table, ap);
		}

	}

	private void handleEncryptErrMsg(EntityMetadata entityMetadata, DbMetadataTable table, Field<?> ap) {
		DbMetadataColumn column = null;
		// Columns are looked up by the field's database name. Only whether the column exists is
		// used; the RefObject output is never read.
		boolean existedColumn = table.getColumns().TryGetValue(ap.getFieldName(), new RefObject(column));
		// 字段不存在不予处理
		if (!existedColumn) {
			return;
		}
		// 加密存储字段有修改时，返回报错信息给设计器提示
		String msg = MessageFormat.format(ResManager.loadKDString(
				"\"{0}\"字段：不允许在数据表已有数据的情况下，修改【加密存储】属性。", "NoCodeDesignerData_129",
				"bos-nocode-core", new Object[] {}), ap.getName().toString());
		addBuildError(2, "FieldKey", msg, entityMetadata);
	}

	private void checkEncryptFieldSingle(EntityMetadata oldEntityMetadata, List<Field<?>> cols, EntityItem<?> ap) {
		// Only fields with a database field name are compared; other entity items are ignored.
		if (ap == null || !Field.class.isAssignableFrom(ap.getClass())) {
			return;
		}
		Field<?> f = (Field<?>) ap;
		if (StringUtils.isBlank(f.getFieldName())) {
			return;
		}
		if (isFieldEncryptChanged((Field<?>) ap, oldEntityMetadata)) {
			cols.add((Field<?>) ap);
		}
	}

	private boolean isFieldEncryptChanged(Field<?> currentField, EntityMetadata oldEntityMetadata) {
        if (oldEntityMetadata == null) {
            return false;
        }
        // Fields are matched by key, so a field that is new or has a new key never counts as an
        // encryption change.
        Field<?> oldfield = oldEntityMetadata.getFieldByKey(currentField.getKey());
        if (oldfield == null) {
            return false;
        }
        // Because of precedence this reads (!old) == current, so it is true exactly when the flag
        // differs. For example, old false and new true gives true == true, which counts as a
        // change.
        return !oldfield.isEncrypt() == currentField.isEncrypt();
    }
	
	/**
	 * 检验字段的key标识
	 * @param metadata
	 */
	protected void checkFieldKey(AbstractMetadata metadata) {
		if(metadata instanceof FormMetadata) {
			FormMetadata formMetadata = (FormMetadata) metadata;
			List<ControlAp<?>> controlAps = formMetadata.getItems();
			Set<String> fieldKeys = new HashSet<>();
			for(ControlAp<?> ap : controlAps) {
				if((ap instanceof FormAp)||(ap instanceof ListColumnAp)) {
					continue;
				}
				String fieldKey = ap.getKey();
				// The first occurrence stays in the set, so every later repeat of a key is
				// reported. Repeats also skip the "_id" warning.
				if(fieldKeys.contains(fieldKey)) {
					addBuildError(2, "FieldKey", ap.getKey() + ResManager.loadKDString(" 标识重复。",
							"NoCodeDesignerData_61", "bos-nocode-core", new Object[0]), formMetadata.getEntityMetadata());
					continue;
				}
				if(StringUtils.endsWithIgnoreCase(ap.getKey(), "_id")) {
					// Level 1 is a warning here, while the other build errors use level 2.
					addBuildError(1, "FieldKey", ResManager.loadKDString("请注意 %s 以特殊字符“_id”结尾。",
							"NoCodeDesignerData_62", "bos-nocode-core", new Object[] {ap.getKey()}), formMetadata.getEntityMetadata());
				}
				fieldKeys.add(ap.getKey());
			}
		}
	}

}
