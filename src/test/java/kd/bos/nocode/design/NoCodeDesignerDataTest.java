/*
 * Exercises NoCodeDesignerData against a fresh app, with content maps built the way the designer
 * client builds them. setUp saves a business app record and its AppMetadata, and blank then passes
 * that app's id as bizappid. addField appends a field to the entitymeta Items and a matching
 * control to the formmeta Items. saved adds text, decimal, inner-table and multi-reference fields,
 * saves them, and reloads the stored designer metadata. Most tests check their result by reading
 * back through MetadataDao, the business data helpers or a direct query, rather than trusting the
 * map that the call returned.
 */
package kd.bos.nocode.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeTextFieldAp;
import kd.bos.nocode.util.MenuMetaUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Settings;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The content maps are nested, untyped Map and List values, so nearly every read of them needs an
 * unchecked cast.
 */
@SuppressWarnings("unchecked")
class NoCodeDesignerDataTest {
    /**
     * JUnit Jupiter builds a new test instance for each test method by default, so each test gets
     * its own designer.
     */
    private final NoCodeDesignerData designer = new NoCodeDesignerData();
    /**
     * Holds the id of the app saved in setUp; blank passes it as bizappid, and enableForm reads
     * that app's menus through it.
     */
    private String appId;

    @BeforeEach
    void setUp() {
        // Sets up the request context for the configured user before any service helper is called.
        RequestContext.create(Settings.userId());
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        // The nanoTime suffix gives each setUp run a distinct app number, because every test saves
        // a new app.
        app.set("number", "app" + System.nanoTime());
        app.set("dbroute", "nocode");
        SaveServiceHelper.save(new DynamicObject[]{app});
        // The id is read after the save, so appId is the id the stored record carries.
        appId = app.getString("id");
        // Saves app metadata under the same id, so loadAppMetadataById(appId, false) can find it
        // later.
        AppMetadata appMeta = new AppMetadata();
        appMeta.setId(appId);
        AppMetaServiceHelper.save(appMeta);
    }

    /**
     * Extra params are read as key and value pairs and overwrite the defaults. For example,
     * blank("d1list", "modelType", "MobileListModel") replaces NoCodeModel. An odd count of params
     * makes params[i + 1] go out of bounds.
     */
    private Map<String, Object> blank(String key, Object... params) {
        Map<String, Object> p = new HashMap<>();
        p.put("id", key);
        p.put("name", key + "名");
        p.put("modelType", "NoCodeModel");
        p.put("bizappid", appId);
        for (int i = 0; i < params.length; i += 2) {
            p.put((String) params[i], params[i + 1]);
        }
        return designer.createBlankModel(p);
    }

    private static List<Map<String, Object>> items(Map<String, Object> content, String meta) {
        // Returns the live Items list of the named meta map, so adding to it changes the content
        // in place.
        return (List<Map<String, Object>>) ((Map<String, Object>) content.get(meta)).get("Items");
    }

    private static Map<String, Object> item(Object... kv) {
        // A LinkedHashMap keeps the pairs in the order given, which is also the order they are
        // written.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Adds a field and its control under the root, as the designer client does. */
    private static void addField(Map<String, Object> content, String type, String apType, String id, String key, Object... extra) {
        // The root id is the content id, which createBlankModel makes equal to the entitymeta Id.
        String root = (String) content.get("id");
        // The extra pairs are merged into the field only; the control gets fixed keys and links
        // back through a FieldId equal to the field's Id.
        Map<String, Object> field = item("_Type_", type, "Id", id, "Key", key, "Name", key + "名", "ParentId", root);
        field.putAll(item(extra));
        items(content, "entitymeta").add(field);
        items(content, "formmeta").add(item("_Type_", apType, "Id", id, "Key", key, "Name", key + "名", "ParentId", root, "FieldId", id));
    }

    /** A blank form with a text field, a decimal field and an inner table, saved. */
    private Map<String, Object> saved(String key) {
        Map<String, Object> content = blank(key);
        addField(content, "NoCodeTextField", "NoCodeTextFieldAp", "t1", key + "_t");
        addField(content, "NoCodeDecimalField", "NoCodeFieldAp", "d1", key + "_d", "Scale", 2, "Precision", 10);
        String root = (String) content.get("id");
        // The table's RefBillId names rf1, the multi-reference field added below, and that field's
        // RefTableId names tb1 back; the entry control links to the table through EntryId.
        items(content, "entitymeta").add(item("_Type_", "NoCodeRefBillTable", "Id", "tb1", "Key", key + "_tb", "Name", "明细",
                "ParentId", root, "SourceForm", "1", "ShowType", "2", "RefBillId", "rf1", "PropsDisplay", "a",
                "DataRange", item("min", "0", "max", "100")));
        items(content, "formmeta").add(item("_Type_", "NoCodeEntryAp", "Id", "tb1", "Key", key + "_tb", "Name", "明细",
                "ParentId", root, "EntryId", "tb1"));
        addField(content, "NoCodeMulRefBillField", "NoCodeFieldAp", "rf1", key + "_rf", "ShowType", "2", "Multi", "1",
                "RefTableId", "tb1", "DataRange", item("min", "0", "max", "100"));
        Map<String, Object> result = designer.save(content);
        // On failure, the assertion message shows the whole result map.
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        // Returns the stored designer metadata rather than the input content, so callers see what
        // the save wrote.
        return MetadataDao.loadDesignerMetadata((String) content.get("id"), "zh_CN");
    }

    private static List<String> keys(Map<String, Object> content, String meta) {
        // Keys come in Items order, and the index checks in editFields rely on that order.
        return items(content, meta).stream().map(i -> (String) i.get("Key")).collect(Collectors.toList());
    }

    @Test
    void createBlankModel() {
        Map<String, Object> content = blank("d1bill");
        // In a blank model, the bill form control comes first in formmeta and the root entity
        // comes first in entitymeta.
        assertEquals("NoCodeBillFormAp", items(content, "formmeta").get(0).get("_Type_"));
        Map<String, Object> root = items(content, "entitymeta").get(0);
        assertEquals("NoCodeBillEntity", root.get("_Type_"));
        assertTrue(((String) root.get("TableName")).startsWith("t_nc_"));
        assertEquals(content.get("id"), ((Map<String, Object>) content.get("entitymeta")).get("Id"));

        // These params have no bizappid, and the call must throw a KDException whose message names
        // bizappid.
        Map<String, Object> p = new HashMap<>();
        p.put("id", "d1none");
        p.put("name", "x");
        KDException e = assertThrows(KDException.class, () -> designer.createBlankModel(p));
        assertTrue(e.getMessage().contains("bizappid为空"));

        String srcId = (String) saved("d1src").get("id");
        // A copy of d1src gets a new id but keeps the source's text field; its formmeta Key comes
        // from the new id, d1copy.
        Map<String, Object> copy = blank("d1copy", "isCopy", true, "srcFormId", srcId);
        assertNotEquals(srcId, copy.get("id"));
        assertTrue(keys(copy, "entitymeta").contains("d1src_t"));
        assertEquals("d1copy", ((Map<String, Object>) copy.get("formmeta")).get("Key"));
        // A MobileListModel form, once saved, must carry the fixed parent id given here.
        assertEquals("766c473d000001ac", MetadataDao.readMeta((String) designer.save(blank("d1list", "modelType", "MobileListModel")).get("id"),
                MetaCategory.Form).getParentId());
    }

    @Test
    void createOriginalLayout() {
        String formId = (String) saved("d2bill").get("id");
        Map<String, Object> p = new HashMap<>();
        p.put("id", "d2layout");
        p.put("name", "布局");
        p.put("modelType", "NoCodeModel");
        p.put("entityId", formId);
        p.put("islayout", true);
        // A layout built from entityId points its formmeta EntityId at the form and gets its own
        // Id; it also copies the form's controls.
        Map<String, Object> layout = designer.createOriginalLayout(p);
        Map<String, Object> fm = (Map<String, Object>) layout.get("formmeta");
        assertEquals(formId, fm.get("EntityId"));
        assertNotEquals(formId, fm.get("Id"));
        assertTrue(keys(layout, "formmeta").contains("d2bill_t"));
        // from a parent layout, with no entity id given
        p.remove("entityId");
        // With no entityId given, the parentId value ends up as the layout's formmeta ParentId.
        p.put("parentId", formId);
        assertEquals(formId, ((Map<String, Object>) designer.createOriginalLayout(p).get("formmeta")).get("ParentId"));
    }

    @Test
    void saveWithChecks() {
        Map<String, Object> stored = saved("d3bill");
        EntityMetadata em = (EntityMetadata) MetadataDao.readMeta((String) stored.get("id"), MetaCategory.Entity);
        // The save gives the text field a generated column name starting with "f". It also adds a
        // creator field, and the root entity ends up with four operations.
        assertTrue(((Field<?>) em.getFieldByKey("d3bill_t")).getFieldName().startsWith("f"));
        assertTrue(em.getItems().stream().anyMatch(i -> i instanceof NoCodeCreatorField));
        assertEquals(4, em.getRootEntity().getOperations().size());

        // repeat field names: nothing is stored
        Map<String, Object> dup = blank("d3dup");
        // Both text fields share FieldName fsame. The save must fail with the duplicate field name
        // error, and checkNumber must then find no form.
        addField(dup, "NoCodeTextField", "NoCodeTextFieldAp", "a1", "k1", "FieldName", "fsame");
        addField(dup, "NoCodeTextField", "NoCodeTextFieldAp", "a2", "k2", "FieldName", "fsame");
        Map<String, Object> result = designer.save(dup);
        assertEquals(Boolean.FALSE, result.get("success"));
        assertTrue(String.valueOf(result.get("errors")).contains("重复的字段名"), String.valueOf(result));
        assertFalse(designer.checkNumber("d3dup"));
        // a draft skips the entity checks
        assertEquals(Boolean.TRUE, designer.save(dup, true, false).get("success"));

        // A form key ending in _mob is refused, and the error text names that suffix.
        Map<String, Object> mob = blank("d3bill_mob");
        result = designer.save(mob);
        assertEquals(Boolean.FALSE, result.get("success"));
        assertTrue(String.valueOf(result.get("errors")).contains("_mob"));
        assertFalse(designer.checkNumber("d3bill_mob"));

        // fixupContent fills in entitymeta, including the creator field, but does not store the
        // form.
        Map<String, Object> fixed = designer.fixupContent(blank("d3fix"), null);
        assertTrue(fixed.containsKey("entitymeta"));
        assertTrue(keys(fixed, "entitymeta").contains("creator"));
        assertFalse(designer.checkNumber("d3fix"));
    }

    @Test
    void billNoSettingAddsFieldAndCodeRule() {
        Map<String, Object> content = blank("d3no2");
        content.put("sysSetting", item("enableBillNo", true));
        // With 3 random digits the save fails; the retry below, with 5 digits and the date part
        // on, succeeds.
        content.put("billNoSetting", item("billNoPrefix", "AB", "billNoRandomNum", 3));
        assertEquals(Boolean.FALSE, designer.save(content).get("success"));
        // Both settings are put again before the retry save.
        content.put("sysSetting", item("enableBillNo", true));
        content.put("billNoSetting", item("billNoPrefix", "AB", "billNoRandomNum", 5, "billNoYMD", true));
        assertEquals(Boolean.TRUE, designer.save(content).get("success"));
        // The successful save adds a billno field carrying the prefix and turns on the code rule
        // for the root entity.
        EntityMetadata em = (EntityMetadata) MetadataDao.readMeta((String) content.get("id"), MetaCategory.Entity);
        NoCodeBillNoField billNo = (NoCodeBillNoField) em.getFieldByKey("billno");
        assertEquals("AB", billNo.getBillNoPrefix());
        assertTrue(((NoCodeBillEntity) em.getRootEntity()).isEnableCodeRule());
        // The code rule row reads back as prefix|ymd|random. Here AB, date part on (stored as 1)
        // and 5 digits give "AB|1|5"; with no row, the lambda returns null and the check fails.
        assertEquals("AB|1|5", DB.query(DBRoute.meta, "select fprefix, fymd, frandomnum from t_nc_coderule where fformid = ?",
                new Object[]{content.get("id")}, rs -> rs.next() ? rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getInt(3) : null));
    }

    @Test
    void readBack() {
        Map<String, Object> stored = saved("d4bill");
        // The method names getMeatadata and getDesignerMeatadata are used as the class spells
        // them. The designer metadata call returns a map of two entries.
        Map<String, Object> meta = designer.getMeatadata(stored, "zh_CN");
        assertTrue(keys(meta, "formmeta").contains("d4bill_t"));
        assertEquals(2, designer.getDesignerMeatadata(stored).size());
        // generateTemplateMeta puts the given id, tpl4, into the form id, the root entity key and
        // the root control id.
        FormMetadata tpl = designer.generateTemplateMeta(stored, "tpl4");
        assertEquals("tpl4", tpl.getId());
        assertEquals("tpl4", tpl.getEntityMetadata().getRootEntity().getKey());
        assertEquals("tpl4", tpl.getRootAp().getId());
    }

    private static Map<Field<?>, FieldAp> textFields(String... keys) {
        // A LinkedHashMap keeps the keys in the order given; addFields2Root adds them in that
        // order.
        Map<Field<?>, FieldAp> fields = new LinkedHashMap<>();
        for (String key : keys) {
            NoCodeTextField f = new NoCodeTextField();
            f.setKey(key);
            // An empty key gives an empty name, which is how editFields triggers the name check.
            f.setName(new LocaleString(key.isEmpty() ? "" : key + "名"));
            NoCodeTextFieldAp ap = new NoCodeTextFieldAp();
            ap.setKey(key);
            ap.setName(f.getName());
            fields.put(f, ap);
        }
        return fields;
    }

    @Test
    void editFields() {
        String id = (String) saved("d5bill").get("id");
        // addFields2Root returns null on success and appends at the end. With N controls, d5a
        // lands at N - 2 and d5b at N - 1.
        assertNull(designer.addFields2Root(id, textFields("d5a", "d5b")));
        List<String> aps = keys(MetadataDao.loadDesignerMetadata(id, "zh_CN"), "formmeta");
        assertEquals(aps.size() - 2, aps.indexOf("d5a"));
        assertEquals(aps.size() - 1, aps.indexOf("d5b"));

        // The prepend variant puts d5p at index 1, so only the item at index 0 precedes it, and it
        // comes ahead of the saved fields.
        assertNull(designer.addFields2RootPrepend(id, textFields("d5p")));
        aps = keys(MetadataDao.loadDesignerMetadata(id, "zh_CN"), "formmeta");
        assertEquals(1, aps.indexOf("d5p"));
        assertTrue(aps.indexOf("d5p") < aps.indexOf("d5bill_t"));

        // The infos map is keyed by field key: the edit status renames the field from its title,
        // and the delete status removes the field.
        Map<String, Object> infos = new HashMap<>();
        infos.put("d5a", item("status", "edit", "title", "新名"));
        infos.put("d5b", item("status", "delete"));
        assertNull(designer.updateOrDel(id, infos));
        FormMetadata form = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        assertEquals("新名", form.getEntityMetadata().getFieldByKey("d5a").getName().getLocaleValue());
        assertNull(form.getEntityMetadata().getFieldByKey("d5b"));

        // A field with an empty name is not added; the call returns the error message instead of
        // null.
        assertEquals("名称不能为空。", designer.addFields2Root(id, textFields("")));
    }

    @Test
    void enableForm() {
        // The form is saved disabled, and a menu entry for it is stored before it is enabled.
        Map<String, Object> content = blank("d6bill", "enabled", false);
        String id = (String) content.get("id");
        assertEquals(Boolean.TRUE, designer.save(content).get("success"));
        MenuMetaUtils.saveMenuInfo("d6", id, AppMetaServiceHelper.loadAppMetadataById(appId, false), new HashMap<>());
        // Enabling sets enabled on both the formmeta and entitymeta records and makes the app's
        // first menu visible.
        designer.enableForm(appId, id);
        assertTrue(BusinessDataServiceHelper.loadSingle("bos_formmeta", new QFilter("id", "=", id).toArray()).getBoolean("enabled"));
        assertTrue(BusinessDataServiceHelper.loadSingle("bos_entitymeta", new QFilter("id", "=", id).toArray()).getBoolean("enabled"));
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        assertEquals("true", app.getAppMenus().get(0).getVisible());
        // already enabled: returns before touching the menu
        app.getAppMenus().get(0).setVisible("false");
        AppMetaServiceHelper.save(app);
        designer.enableForm(appId, id);
        assertEquals("false", AppMetaServiceHelper.loadAppMetadataById(appId, false).getAppMenus().get(0).getVisible());
    }

    @Test
    void lookups() {
        String id = (String) saved("d7bill").get("id");
        // checkNumber matches the form number, and checkName matches the saved name, which is the
        // key followed by 名.
        assertTrue(designer.checkNumber("d7bill"));
        assertFalse(designer.checkNumber("d7none"));
        assertTrue(designer.checkName("d7bill名"));
        assertFalse(designer.checkName("d7none"));
        assertEquals("d7bill", NoCodeDesignerData.getNumberById(id));
        assertEquals("d7bill", NoCodeDesignerData.getEntityNumberById(id));
        assertEquals(id, NoCodeDesignerData.getMasterId(id));
        // An unknown id gives a null number.
        assertNull(NoCodeDesignerData.getNumberById("none"));
    }
}
