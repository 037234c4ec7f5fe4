package kd.bos.nocode.design;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.mservice.svc.attach.IAttachmentCountField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDataRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

public class NoCodeDesignerData {
	private static final Log log = LogFactory.getLog(NoCodeDesignerData.class);

	private static String checkNumber = "designer.save.ignorechecknumber";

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
		// Compares integer-digit counts (precision minus scale). For example, 12345.6 has
		// precision 6 and scale 1, so 5 integer digits, which fits a (10,4) field allowing 6. 1E+3
		// has precision 1 and scale -3, so it counts 4 digits.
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
		// No-code decimal ranges are always inclusive; other fields take exclusivity from the "("
		// and ")" marks.
		if (decimalfield instanceof NoCodeDecimalField) {
			isMinExclude = false;
			isMaxExclude = false;
		} else {
			isMinExclude = "(".equals(decimalfield.getMinDataScopeMark());
			isMaxExclude = ")".equals(decimalfield.getMaxDataScopeMark());
		}
		boolean isBlankMin = StringUtils.isBlank(min);
		boolean isBlankMax = StringUtils.isBlank(max);
		// With no range set, only integer fields are checked, against the field's raw precision
		// and scale rather than any amount precision type.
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
			if (!isBlankMin) {
				// 校验min
				BigDecimal minVal = new BigDecimal(min);
				validScope = validScope(decimalfield, minVal, entityMetadata);
				if (validScope) {
					// When min exceeds max, the default is not compared against min; the max
					// comparison below still runs.
					if (!isBlankMax && new BigDecimal(min).compareTo(new BigDecimal(max)) > 0) {
						String errMsg = ResManager.loadKDString("最小值大于最大值。", "NoCodeDesignerData_139",
								"bos-nocode-core");
						entityMetadata.addError(
								getErrorInfo(decimalfield.getId(), "DataRange", errMsg));
					} else {
						// With min 0, a default of 0 fails when the bound is exclusive and passes
						// when it is inclusive.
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
				// Max is only compared once the min bound, when present, passed its type-limit
				// check, so a rejected min suppresses every max message.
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

	private boolean validScope(DecimalField decimalfield, BigDecimal val,
			EntityMetadata entityMetadata) {
		// Only big-int and integer fields have type limits; every other decimal is accepted
		// without an error.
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
		// Both comparisons are strict, so a bound equal to the type's own limit, such as
		// Integer.MAX_VALUE, is rejected too.
		boolean valid = scope[0].compareTo(val) < 0 && scope[1].compareTo(val) > 0;
		if (!valid) {
			String errMsg = ResManager.loadKDString("数值范围必须位于%1$s ~ %2$s之间。",
					"NoCodeDesignerData_142", "bos-nocode-core", df.format(scope[0]),
					df.format(scope[1]));
			entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DataRange", errMsg));
		}
		return valid;
	}

	private void checkTextDefValueLengthAndMaxMin(TextField entity, EntityMetadata entityMetadata) {
		String defVal = entity.getDefValue();
		int maxLen = entity.getMaxLength();
		// An empty default is skipped; length counts UTF-16 chars, and a length equal to the
		// maximum passes.
		if ((defVal != null) && !"".equals(defVal)) {
			int len = defVal.length();
			if (len > maxLen) {
				String errMsg = ResManager.loadKDString("长度必须小于“最大长度”。", "NoCodeDesignerData_136",
						"bos-nocode-core");
				entityMetadata.addError(getErrorInfo(entity.getId(), "DefValue", errMsg));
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
		FieldDefValue defValueDesign = field.buildDesignDefValue();
		Date minDate = field.getDesignMinDate();
		Date maxDate = field.getDesignMaxDate();
		if (defValueDesign == null || (minDate == null && maxDate == null)) {
			return;
		}
		DefaultValueCalculator calculator = new DefaultValueCalculator();
		// The default is evaluated with no model context; a null result means there is nothing to
		// compare.
		Object def = calculator.getValue2(null, null, null, defValueDesign);
		if (def == null) {
			return;
		}
		Date defDate = (Date) ConvertUtils.convert(def, Date.class);
		// Both date bounds are inclusive, and a missing bound leaves that side open.
		boolean left = minDate == null ? true : defDate.getTime() >= minDate.getTime();
		boolean right = maxDate == null ? true : defDate.getTime() <= maxDate.getTime();
		if (!left || !right) {
			// Reports both a form-level build error and a field-level error on DefValue.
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

	private void checkRepeatTable(Map<String, String> tables, String tableName, EntityItem<?> entity,
			EntityMetadata entityMetadata) {
		if (StringUtils.isBlank(tableName)) {
			return;
		}
		// The first entity to claim a table keeps it and later ones are reported against its name.
		// A name recorded as empty counts as free, so the next entity with that table overwrites
		// it without an error.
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
		if (entityMetadata.getRootEntity().getPermissionDimension() == null) {
			return;
		}
		// Org fields are exempt, and only the field whose key equals the dimension field is
		// compared against the dimension's base entity.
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
		// Duplicate-table checks apply only to bill and base-data models, and never to templates.
		if (!"BillFormModel".equals(modelType) && !"BaseFormModel".equals(modelType)) {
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
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		List<String> emptyEntryTables = new ArrayList<>();
		// 是否需要校验单据体表名
		boolean isNeedCheckTable = isNeedCheckTable(entityMetadata, modelType);
		// Table names clash regardless of case, so "T_A" and "t_a" are duplicates.
		Map<String, String> allTables = new CaseInsensitiveMap();// 不区分大小写
		Set<String> entryTables = new HashSet<>(10);
		for (EntityItem<?> entity : entityList) {
			if (entity instanceof BillEntity) {
				String number = getEntityNumberById(entity.getId());
				String pkFieldName = ((BillEntity) entity).getPkFieldName();
				String tableName = ((BillEntity) entity).getTableName();
				String key = entity.getKey();
				// Uniqueness of the key is checked only when it differs from the number found for
				// this entity id.
				if (key != null && !key.equals(number)) {
					if (checkNumber(key)) {
						addBuildError(2, "Key",
								ResManager.loadKDString("表单标识已存在。", "NoCodeDesignerData_72",
										"bos-nocode-core"),
								entityMetadata);
					}
				}
				if ("BaseFormModel".equals(modelType)) {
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
				checkRepeatTable(allTables, tableName, entity, entityMetadata);
				this.checkFormResult(pkFieldName, tableName, key, true, entityMetadata);
			} else if (entity instanceof SubEntryEntity) {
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
						// A nameless sub-entry table is listed once for the warning and kept out
						// of the cross-form query.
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
				boolean isNeedCheckTableName = true;
				// Attachment fields need no table in mobile, dynamic or report forms. Parameter
				// forms, compared case-sensitively, and reports exempt every multi-basedata field.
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
		// All entries without a table name are reported together in one warning, joined with "、".
		if (!emptyEntryTables.isEmpty()) {
			this.addBuildError(1, null,
					ResManager.loadKDString("请注意：", "NoCodeDesignerData_79", "bos-nocode-core")
							+ String.join("、", emptyEntryTables) + getTableNameIsnull(),
					entityMetadata);
		}

		// Looks for any other main entity (different fid) whose main table matches one of these
		// entry tables; one row is enough to warn.
		if (!entryTables.isEmpty()) {
			try {
				SqlBuilder sqlbuilder = new SqlBuilder();
				sqlbuilder.append("select top 1 fid from t_meta_mainentityinfo where "
						+ "fid != ?", new SqlParameter(":fid", 12, entityMetadata.getId()))
						.append(" and ")
						.appendIn("ftablename", entryTables.toArray(new String[entryTables.size()]));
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
				log.warn(e);
			}
		}
	}
}
