package kd.bos.metadata.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.standin.EntityTypes;
import kd.bos.standin.Jdbc;
import kd.bos.standin.orm.RecordStore;
import org.junit.jupiter.api.Test;

class MetadataStoreTest {
	/** A form as a designer sends it: the root items still carry the template id "tpl". */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> content(String id, String key) {
		String text = "{'formmeta':{'Id':'ID','Key':'KEY','Name':{'zh_CN':'报销单','en_US':'Claim'},'EntityId':'ID',"
				+ "'Items':[{'_Type_':'BillFormAp','Id':'tpl','Key':'KEY'},"
				+ "{'_Type_':'FieldAp','Id':'a1','Key':'amount','ParentId':'tpl','FieldId':'f1','Name':'金额','Tip':'x'},"
				+ "{'_Type_':'EntryAp','Id':'e1','Key':'entry','ParentId':'tpl','EntryId':'en1'}]},"
				+ "'entitymeta':{'Id':'ID','Key':'KEY','Name':'报销单','Items':[{'_Type_':'BillEntity','Id':'tpl',"
				+ "'Key':'KEY','TableName':'t_nc_KEY','Operations':[{'Key':'save','OperationType':'save'}]},"
				+ "{'_Type_':'DecimalField','Id':'f1','Key':'amount','ParentId':'ID','Scale':'2','DefValue':'1.50'},"
				+ "{'_Type_':'ComboField','Id':'f2','Key':'kind','ParentId':'ID','Items':[{'Caption':'A','Value':'a'}]},"
				+ "{'_Type_':'EntryEntity','Id':'en1','Key':'entry','ParentId':'ID','TableName':'t_nc_KEY_e'}]}}";
		return JSON.parseObject(text.replace('\'', '"').replace("ID", id).replace("KEY", key), Map.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	void mapperRoundTrip() {
		FormMetadata form = (FormMetadata) new FormMetadataConverter().convertTo(content("F1", "bill1"));
		EntityMetadata entity = form.getEntityMetadata();
		assertEquals("F1", form.getRootAp().getId());
		assertEquals("F1", entity.getRootEntity().getId());
		assertEquals("F1", form.getItems().get(1).getParentId());
		assertEquals(BillEntity.class, entity.getRootEntity().getClass());
		assertEquals(new BigDecimal("1.50"), ((DecimalField) entity.getItemById("f1")).getDefValue());
		assertEquals(2, ((DecimalField) entity.getItemById("f1")).getScale());
		assertEquals("a", ((ComboField) entity.getItemById("f2")).getItems().get(0).getValue());
		assertEquals("save", entity.getRootEntity().getOperations().get(0).getKey());
		FieldAp ap = (FieldAp) form.getItem("a1");
		assertEquals("amount", ap.getField().getKey());
		assertEquals("en1", ((EntryAp) form.getItem("e1")).getEntry().getId());
		assertEquals(3, entity.getRootEntity().getItems().size());
		assertEquals("x", ap.getCustomProperties().get("Tip"));

		Map<String, Object> design = form.buildDesignMeta("en_US");
		Map<String, Object> fm = (Map<String, Object>) design.get("formmeta");
		assertEquals("Claim", fm.get("Name"));
		Map<String, Object> item = ((List<Map<String, Object>>) fm.get("Items")).get(1);
		assertEquals("FieldAp", item.get("_Type_"));
		assertEquals("x", item.get("Tip"));
		assertFalse(item.containsKey("Field"));
		FormMetadata again = (FormMetadata) new FormMetadataConverter().convertTo(design);
		assertEquals(design, again.buildDesignMeta("en_US"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void unknownTypeIsRejected() {
		Map<String, Object> content = content("F9", "bill9");
		((List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items")).get(1)
				.put("_Type_", "NoSuchField");
		assertThrows(IllegalArgumentException.class, () -> new FormMetadataConverter().convertTo(content));
	}

	@Test
	void storeKeepsDesignMapsAndRecordsInStep() {
		FormMetadata form = (FormMetadata) new FormMetadataConverter().convertTo(content("F2", "bill2"));
		form.setEnabled(false);
		form.getEntityMetadata().setEnabled(false);
		form.setName(new LocaleString("zh_CN", "差旅单"));
		Map<String, Object> result = new MetadataWriter("NoCodeModel").save(false, form, form.getEntityMetadata());
		assertEquals(Boolean.TRUE, result.get("success"));

		assertTrue(MetadataDao.checkNumber("bill2"));
		assertFalse(MetadataDao.checkNumber("bill3"));
		assertTrue(MetadataDao.checkName("差旅单"));
		assertEquals("bill2", MetadataDao.getNumberById("F2"));
		assertEquals("bill2", MetadataDao.getEntityNumberById("F2"));
		assertEquals("F2", MetadataDao.getMasterId("F2"));
		assertNull(MetadataDao.getNumberById("nope"));
		assertEquals("F2", Jdbc.query("select top 1 fid from t_meta_mainentityinfo where ftablename in (?)",
				rs -> next(rs), "t_nc_bill2"));

		FormMetadata read = (FormMetadata) MetadataDao.readMeta("F2", MetaCategory.Form);
		assertEquals("amount", read.getEntityMetadata().getItemById("f1").getKey());
		assertFalse(read.isEnabled());
		assertEquals("差旅单", ((Map<?, ?>) MetadataDao.loadDesignerMetadata("F2", "zh_CN").get("formmeta")).get("Name"));
		assertNull(MetadataDao.loadDesignerMetadata("nope", "zh_CN"));

		MainEntityType type = EntityTypes.fromMetadata("bill2");
		assertTrue(type.getProperty("amount") instanceof DecimalProp);
		assertTrue(type.getProperty("kind") instanceof ComboProp);
		assertTrue(type.getProperty("entry") instanceof EntryProp);
		assertNull(EntityTypes.fromMetadata("bill3"));

		DynamicObject rec = RecordStore.load("bos_formmeta", "F2");
		assertFalse(rec.getBoolean("enabled"));
		rec.set("enabled", true);
		RecordStore.save(rec);
		assertTrue(MetadataDao.readMeta("F2", MetaCategory.Form).isEnabled());
	}

	private static String next(java.sql.ResultSet rs) {
		try {
			return rs.next() ? rs.getString(1) : null;
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
