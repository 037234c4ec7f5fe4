/*
 * Host stand-in helper: the entity type of a no-code form, built from its saved entity metadata (found by
 * number, else by id). Each field makes its own property: text a NoCodeTextProp, a decimal a DecimalProp
 * (a no-code decimal a NoCodeDecimalProp),
 * a combo a ComboProp, a date a date property, a date range a start and an end date property, a ref bill
 * field a NoCodeRefBillProp / NoCodeMulRefBillProp, an upload field a NoCodeAttachmentProp, a ref bill
 * table a NoCodeRefBillTableProp and any other entry an EntryProp with its own fields. Every type and entry
 * row has the primary key "id"; entry rows also "seq". Ref bill properties carry the field's show type
 * ("showType", "1" when missing); the system fields' properties are marked as system fields.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreateDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeImageUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifierField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifyDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeRefBillField;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeFieldProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.ext.property.NoCodeTextProp;

public final class EntityTypes {
	private static final Map<String, Optional<EntityMetadata>> METAS = new ConcurrentHashMap<>();

	private static volatile String stamp;

	private EntityTypes() {
	}

	private static EntityMetadata metadata(String number) {
		if (number == null) {
			return null;
		}
		// what was read is forgotten when the store changes (a save or delete, in this process or another)
		String now = MetadataDao.stamp();
		if (!now.equals(stamp)) {
			METAS.clear();
			stamp = now;
		}
		Optional<EntityMetadata> meta = METAS.get(number);
		if (meta == null) {
			EntityMetadata m = (EntityMetadata) MetadataDao.readMetaByNumber(number, MetaCategory.Entity);
			if (m == null && MetadataDao.getEntityNumberById(number) != null) {
				m = (EntityMetadata) MetadataDao.readMeta(number, MetaCategory.Entity);
			}
			meta = Optional.ofNullable(m);
			METAS.put(number, meta);
		}
		return meta.orElse(null);
	}

	/** The entity type of the saved entity metadata with that number (or id); null when none is saved. */
	public static MainEntityType fromMetadata(String number) {
		EntityMetadata meta = metadata(number);
		MainEntity root = meta == null ? null : meta.getRootEntity();
		if (root == null) {
			return null;
		}
		MainEntityType type = new MainEntityType(meta.getKey());
		type.setDisplayName(meta.getName());
		type.setAppId(meta.getBizappId());
		fill(type, root.getItems(), Long.class);
		return type;
	}

	/** The operations (maps with key, type, name) in the saved entity metadata with that number. */
	public static List<Map<String, Object>> operations(String number) {
		EntityMetadata meta = metadata(number);
		List<Map<String, Object>> list = new ArrayList<>();
		MainEntity root = meta == null ? null : meta.getRootEntity();
		for (Operation op : root == null ? new ArrayList<Operation>() : root.getOperations()) {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("key", op.getKey());
			map.put("type", op.getOperationType());
			map.put("name", op.getName() == null ? op.getKey() : op.getName().getLocaleValue());
			list.add(map);
		}
		return list;
	}

	private static void fill(DynamicObjectType type, List<EntityItem<?>> items, Class<?> pkType) {
		DynamicProperty pk = new DynamicProperty("id", pkType);
		pk.setPrimaryKey(true);
		type.addProperty(pk);
		for (EntityItem<?> item : items) {
			if (item instanceof EntryEntity) {
				EntryType rowType = new EntryType(item.getKey());
				rowType.setDisplayName(item.getName());
				fill(rowType, ((EntryEntity) item).getItems(), Long.class);
				rowType.addProperty(new DynamicProperty("seq", Integer.class));
				EntryProp entry;
				if (item instanceof NoCodeRefBillTable) {
					NoCodeRefBillTable table = (NoCodeRefBillTable) item;
					NoCodeRefBillTableProp p = new NoCodeRefBillTableProp(item.getKey(), rowType);
					p.setId(table.getId());
					p.setRefBillKey(table.getRefBillKey());
					p.setSourceForm(table.getSourceForm());
					p.setBillEntityIdEx(table.getBillEntityIdEx());
					entry = p;
				} else {
					entry = new EntryProp(item.getKey(), rowType);
				}
				entry.setDisplayName(item.getName());
				type.addProperty(entry);
			} else if (item instanceof DateRangeField) {
				DateRangeField f = (DateRangeField) item;
				type.addProperty(prop(f.getStartDateFieldKey() != null ? f.getStartDateFieldKey() : f.getKey() + "_startdate",
						new NoCodeFieldProp(null, Date.class), item));
				type.addProperty(prop(f.getEndDateFieldKey() != null ? f.getEndDateFieldKey() : f.getKey() + "_enddate",
						new NoCodeFieldProp(null, Date.class), item));
			} else if (item instanceof Field) {
				DynamicProperty p = prop(item.getKey(), property((Field<?>) item), item);
				p.setSysField(item instanceof NoCodeCreatorField || item instanceof NoCodeCreateDateField
						|| item instanceof NoCodeModifierField || item instanceof NoCodeModifyDateField
						|| item instanceof NoCodeBillNoField);
				type.addProperty(p);
			}
		}
	}

	private static DynamicProperty prop(String name, DynamicProperty p, EntityItem<?> item) {
		p.setName(name);
		p.setDisplayName(item.getName());
		return p;
	}

	private static DynamicProperty property(Field<?> field) {
		if (field instanceof NoCodeRefBillField) {
			NoCodeRefBillField f = (NoCodeRefBillField) field;
			NoCodeRefBillProp p;
			Object showType = f.getCustomProperties().get("ShowType");
			if (f instanceof NoCodeMulRefBillField) {
				p = new NoCodeMulRefBillProp();
				p.setRefTableKey(((NoCodeMulRefBillField) f).getRefTableKey());
				showType = ((NoCodeMulRefBillField) f).getShowType();
			} else {
				p = new NoCodeRefBillProp();
				p.setPropertyType(Long.class);
			}
			p.setCustomProperty("showType", showType == null ? "1" : showType.toString());
			p.setBillEntityId(f.getBillEntityId());
			p.setPropsDisplay(f.getPropsDisplay());
			return p;
		}
		if (field instanceof IAttachmentField || field instanceof NoCodeImageUploadField) {
			DynamicObjectType rowType = new DynamicObjectType(field.getKey());
			DynamicProperty pk = new DynamicProperty("id", Long.class);
			pk.setPrimaryKey(true);
			rowType.addProperty(pk);
			rowType.addProperty(new DynamicProperty("seq", Integer.class));
			rowType.addProperty(new DynamicProperty("fbasedataid", Object.class));
			return new NoCodeAttachmentProp(field.getKey(), rowType);
		}
		if (field instanceof DecimalField) {
			DecimalProp p = field instanceof NoCodeDecimalField ? new NoCodeDecimalProp() : new DecimalProp();
			p.setPrecision(((DecimalField) field).getPrecision());
			p.setScale(((DecimalField) field).getScale());
			return p;
		}
		if (field instanceof ComboField) {
			ComboProp p = new ComboProp();
			List<ValueMapItem> items = new ArrayList<>();
			for (ComboItem item : ((ComboField) field).getItems()) {
				items.add(new ValueMapItem(null, item.getValue(), item.getCaption()));
			}
			p.setComboItems(items);
			p.setPropertyType(String.class);
			return p;
		}
		if (field instanceof DateTimeField) {
			return new NoCodeFieldProp(null, Date.class);
		}
		if (field instanceof BasedataField) {
			return new NoCodeFieldProp(null, Long.class);
		}
		return new NoCodeTextProp();
	}
}
