package kd.bos.nocode.design;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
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
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.nocode.ext.NoCodeBillTemplateEx;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * Builds, converts and checks no-code designer metadata for forms and their entities. Design
 * metadata is built in the fixed locale held in localeId.
 */
public class NoCodeDesignerData {
	private String localeId = "zh_CN";

	private final static Log log = LogFactory.getLog(NoCodeDesignerData.class);

	private static String checkNumber = "designer.save.ignorechecknumber";

	/**
	 * Three ways to build: copy the entity's default PC layout, extend the layout named by
	 * parentId, or start from the blank no-code template.
	 */
	public Map<String, Object> createOriginalLayout(Map<String, Object> parameters) {

		String modelType = (String) parameters.get("modelType");

		String key = (String) parameters.get("id");
		Object objName = parameters.get("name");
		// String.valueOf(null) gives "null", so a missing flag reads as false; either a Boolean or
		// the text "true" turns it on.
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
		String parentId = (String) parameters.get("parentId");
		Object layoutObj = parameters.get("islayout");
		String bizappid = (String) parameters.get("bizappid");
		String devType = (String) parameters.get("devType");
		devType = StringUtils.isBlank(devType) ? "0" : devType;
		boolean isLayout = false;
		boolean isPc = true;
		if (layoutObj != null) {
			// A present "islayout" value must be a Boolean, or this cast throws.
			isLayout = (boolean) layoutObj;
		}

		// Model-type defaults apply only when the caller gave no parent. A mobile list is never
		// treated as a layout and is never PC.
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
		String entityId = (String) parameters.get("entityId");

		NoCodeBillTemplateEx template = new NoCodeBillTemplateEx();
		FormMetadata formMeta = null;

		if (StringUtils.isBlank(parentId)) {
			// Only a PC layout copies the entity's default layout. A null result falls back to the
			// blank template.
			if (isLayout && isPc) {
				formMeta = (FormMetadata) MetadataDao.readDefaultLayout(entityId, isRuntime);
			}
			if (formMeta == null) {
				formMeta = template.getFormMetadata();
			} else {
				String id = DBServiceHelper.genStringId();
				// Parent and inherit path are taken from the copied layout's id, so both must be
				// set before setId replaces that id.
				formMeta.setParentId(formMeta.getId());
				formMeta.setInheritPath(formMeta.getInheritPath() + "," + formMeta.getId());
				formMeta.setId(id);
				formMeta.setModelType(modelType);
				formMeta.setDevType(devType);
			}
		} else {
			formMeta = (FormMetadata) MetadataDao.readDefaultLayout(parentId, isRuntime);
			formMeta.setId(DBServiceHelper.genStringId());
			String inheritPath = formMeta.getInheritPath();
			formMeta.setModelType(modelType);
			formMeta.setParentId(parentId);
			// The master id is set only when devType "2" is requested over a parent whose devType
			// is not "2".
			if ("2".equals(devType) && !"2".equals(formMeta.getDevType())) {
				formMeta.setMasterId(parentId);
			}
			formMeta.setDevType(devType);
			if (!StringUtils.isEmpty(parentId)) {
				// The path grows by one id per level, e.g. "a,b" with parent "c" gives "a,b,c"; a
				// blank path gives just "c".
				if (StringUtils.isBlank(inheritPath)) {
					inheritPath = parentId;
				} else {
					inheritPath = inheritPath + ',' + parentId;
				}
				formMeta.setInheritPath(inheritPath);
				// Everything copied from the parent is marked inherited.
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
			entityMeta = isLayout ? (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity)
					: (EntityMetadata) MetadataDao.readMeta(formMeta.getEntityId(), MetaCategory.Entity);
			// The copied entity takes the form's new id, so form and entity share one id, and
			// entityId follows it.
			entityMeta.setParentId(parentId);
			entityMeta.setId(formMeta.getId());
			entityMeta.setModelType(modelType);
			entityMeta.getRootEntity().setTemplate(false);
			setInheritFlag(entityMeta.getItems());
			entityId = formMeta.getId();
			String mobListEntityId = (String) parameters.get("mobListEntityId");
			if (StringUtils.isNotBlank(mobListEntityId)) {
				BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
				if(billListAp!=null) {
					billListAp.setEntityId(mobListEntityId);
				}
			}
		} else {
			// The template entity also takes the form's id.
			entityMeta = template.getEntityMetadata();
			entityId = formMeta.getId();
			entityMeta.setId(entityId);

		}

		// Key, name and db route are written only for non-layout forms. These need a business app;
		// a blank bizappid throws here.
		if (!isLayout) {// 非套版单据才设置
			entityMeta.setKey(key);
			entityMeta.setName(new LocaleString(localeId, name));
			entityMeta.getRootEntity().setKey(key);
			if (StringUtils.isNotBlank(bizappid)) {
				DynamicObject bizapp = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "dbroute");
				String dbRoute = bizapp.getString("dbroute");
				entityMeta.getRootEntity().setdbRoute(dbRoute);
			} else {
				throw new KDException(BosErrorCode.bOS,
						new Object[] { String.format("Error:%s", getBizAppIdIsnull()) });
			}
		}

		formMeta.setBizappId(bizappid);
		entityMeta.setBizappId(bizappid);
		formMeta.bindEntityMetadata(entityMeta);
		formMeta.setEntityId(entityId);

		String currentIsv = ISVService.getISVInfo().getId();

		// A blank ISV id falls back to a fixed default.
		if (StringUtils.isBlank(currentIsv)) {
			currentIsv = "kingdee";
		}

		formMeta.setIsv(currentIsv);

		return formMeta.buildDesignMeta(localeId);
	}

    /**
     * Reports each sub-entry control whose parent entry has no control on the form. Controls whose
     * entry or parent entry is not in the entity are skipped.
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
        for (Map.Entry<String, List<EntryAp>> ent : subEntryMap.entrySet()) {
            String parentEntryKey = ent.getKey();
            // A non-null list means the parent entry has at least one control, so its sub-entries
            // are fine.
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

    /**
     * Walks a container's controls recursively. A field whose parent entity differs from the
     * current entry key, compared case-insensitively, is reported. A nested entry control is
     * checked against its own entry key.
     */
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
                // An unbound entry control is reported and its children are not walked.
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

    /**
     * Checks that each base data property field's control field sits on the root entity, on this
     * entity, or on one of this entry's ancestors. Entries below this one are checked by
     * recursion.
     */
    private void validateEntityItemMapping(Entity<?, ?> entity, EntityMetadata entityMetadata,
                                           BiFunction<EntityItem<?>, EntityMetadata, Entity<?, ?>> getParentFunc) {
        // Case-insensitive, so keys differing only in case are accepted.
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
            // A base data property field's control field must also sit on the same entity as the
            // property field itself.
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

    private void setInheritFlag(List<? extends AbstractElement> els) {
        for (AbstractElement el : els) {
            el.setInherit(true);
        }
    }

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
	 * Saves as a non-draft and not from preview.
	 */
	public Map<String, Object> save(Map<String, Object> content) {
		return saveDesignMetadata(content, false, false);
	}

	public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent, boolean fromPreview) {
		return saveDesignMetadata(content, oldContent, false, fromPreview, false);
	}

    public Map<String, Object> save(Map<String, Object> content, boolean isDraft, boolean fromPreview) {
        return saveDesignMetadata(content, isDraft, fromPreview);
    }

    /**
     * Converts the content to a no-code form and forces the given id onto the form id, form key,
     * entity id, entity key and root entity key.
     */
    public FormMetadata generateTemplateMeta(Map<String, Object> content, String id) {

		FormMetadata formMeta = (FormMetadata) convertTo(content, "NoCodeModel");

		formMeta.setId(id);

		formMeta.setKey(id);

		EntityMetadata entityMeta = formMeta.getEntityMetadata();
		entityMeta.setId(id);

		// An item's default value is cleared when its "value" text contains the localized "查找"
		// string. Any failure, such as an item without these methods or no default value, is
		// logged and that item is left as is.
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

	public List<AbstractDesignMeta> getDesignerMeatadata(Map<String, Object> content) {

		Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
		String modelType = (String) formMeta.get("ModelType");

		AbstractMetadata metadata = convertTo(content, modelType);
		MetadataWriter writer = getMetadataWriter(metadata.getModelType());

		// The entity metadata is added only when the form's id equals its entity id, that is when
		// the form owns its entity.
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
	 * Unlike the designer load above, this builds the design metadata in the caller's language.
	 */
	public Map<String, Object> getMeatadata(Map<String, Object> content, String lang) {

		Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");

		String modelType = (String) formMeta.get("ModelType");

		AbstractMetadata metadata = convertTo(content, modelType);

		return metadata.buildDesignMeta(lang);

	}

	/**
	 * Delegates without old content, and with the last flag false.
	 */
	public Map<String, Object> saveDesignMetadata(Map<String, Object> content, boolean isDraft, boolean fromPreview) {
		return saveDesignMetadata(content, null, isDraft, fromPreview, false);
	}
}
