/*
 * Tests ListConfigUtils against two no-code forms that are stored once before any test runs: a
 * small referenced form LCR and a bill form LCB. LCB has text, decimal, select, date-range,
 * attachment and reference fields, a hidden field, a group container and an entry. The tests check
 * list column config and its group tree, the field maps and select set, row pruning by field
 * existence and permission, the user id and QFilters chosen per environment, the sort string, and
 * the fixed approver list configs. Every test depends on the request context for user 100001 and
 * on the saved metadata from the @BeforeAll step.
 */
package kd.bos.nocode.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.restapi.api.model.ListFilterRequestBO;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

@SuppressWarnings("unchecked")
class ListConfigUtilsTest {
    /**
     * LCR is the reference target. Its title field has a form item, but price exists only in the
     * entity metadata. Single quotes keep the JSON readable inside Java and are turned into double
     * quotes in save.
     */
    static final String REF = "{'formmeta':{'Id':'LCR','Key':'lc_ref','Name':'客户','EntityId':'LCR','Items':[{'_Type_':'NoCodeBillFormAp','Id':'LCR','Key':'lc_ref'},"
            + "{'_Type_':'NoCodeFieldAp','Id':'r1','Key':'title','ParentId':'LCR','FieldId':'rf1','Name':'名称'}]},"
            + "'entitymeta':{'Id':'LCR','Key':'lc_ref','Name':'客户','Items':[{'_Type_':'NoCodeBillEntity','Id':'LCR','Key':'lc_ref'},"
            + "{'_Type_':'NoCodeTextField','Id':'rf1','Key':'title','Name':'名称','ParentId':'LCR'},"
            + "{'_Type_':'NoCodeDecimalField','Id':'rf2','Key':'price','Name':'单价','ParentId':'LCR'}]}}";
    /**
     * In LCB, amount has Status 2 and secret has Status 4. The tests expect amount to stay in the
     * list config and secret to be left out. The item field belongs to entry en1 and appears only
     * in the entity metadata, so the entry itself is listed but item is not.
     */
    static final String BILL = "{'formmeta':{'Id':'LCB','Key':'lc_bill','Name':'报销单','EntityId':'LCB','Items':[{'_Type_':'NoCodeBillFormAp','Id':'LCB','Key':'lc_bill'},"
            + "{'_Type_':'NoCodeFieldAp','Id':'a1','Key':'remark','ParentId':'LCB','FieldId':'f1','Name':'备注'},"
            + "{'_Type_':'NoCodeGroupContainerAp','Id':'g1','Key':'grp','ParentId':'LCB','Name':'金额信息'},"
            + "{'_Type_':'NoCodeFieldAp','Id':'a2','Key':'amount','ParentId':'g1','FieldId':'f2','Name':'金额','Status':'2'},"
            + "{'_Type_':'NoCodeFieldAp','Id':'a3','Key':'kind','ParentId':'g1','FieldId':'f3','Name':'类别'},"
            + "{'_Type_':'NoCodeFieldAp','Id':'a4','Key':'period','ParentId':'LCB','FieldId':'f4','Name':'期间'},"
            + "{'_Type_':'NoCodeFieldAp','Id':'a5','Key':'files','ParentId':'LCB','FieldId':'f5','Name':'附件'},"
            + "{'_Type_':'NoCodeFieldAp','Id':'a6','Key':'cust','ParentId':'LCB','FieldId':'f6','Name':'客户'},"
            + "{'_Type_':'NoCodeFieldAp','Id':'a7','Key':'secret','ParentId':'LCB','FieldId':'f7','Name':'隐藏','Status':'4'},"
            + "{'_Type_':'NoCodeEntryAp','Id':'e1','Key':'entry','ParentId':'LCB','EntryId':'en1','Name':'明细'}]},"
            + "'entitymeta':{'Id':'LCB','Key':'lc_bill','Name':'报销单','Items':[{'_Type_':'NoCodeBillEntity','Id':'LCB','Key':'lc_bill'},"
            + "{'_Type_':'NoCodeTextField','Id':'f1','Key':'remark','Name':'备注','ParentId':'LCB'},"
            + "{'_Type_':'NoCodeDecimalField','Id':'f2','Key':'amount','Name':'金额','ParentId':'LCB','Precision':'18','Scale':'2'},"
            + "{'_Type_':'NoCodeSelectItemField','Id':'f3','Key':'kind','Name':'类别','ParentId':'LCB','Items':[{'Caption':'差旅','Value':'1'},{'Caption':'办公','Value':'2'}]},"
            + "{'_Type_':'NoCodeDateRangeField','Id':'f4','Key':'period','Name':'期间','ParentId':'LCB'},"
            + "{'_Type_':'NoCodeAttachmentUploadField','Id':'f5','Key':'files','Name':'附件','ParentId':'LCB'},"
            + "{'_Type_':'NoCodeRefBillField','Id':'f6','Key':'cust','Name':'客户','ParentId':'LCB','BillEntityId':'LCR','PropsDisplay':'title'},"
            + "{'_Type_':'NoCodeTextField','Id':'f7','Key':'secret','Name':'隐藏','ParentId':'LCB'},"
            + "{'_Type_':'EntryEntity','Id':'en1','Key':'entry','Name':'明细','ParentId':'LCB'},"
            + "{'_Type_':'NoCodeTextField','Id':'f8','Key':'item','Name':'项目','ParentId':'en1'}]}}";

    /**
     * Runs once for the class. RequestContext.create binds user 100001 to the calling thread, and
     * this is the id that the runtime lookups in environmentDecidesUser expect. LCB's cust field
     * points at LCR by its Id, and the cust.title expectations read REF's title name.
     */
    @BeforeAll
    static void saveForms() {
        RequestContext.create("100001");
        save(REF);
        save(BILL);
    }

    @SuppressWarnings("unchecked")
    static void save(String text) {
        // The quote replacement turns the text into valid JSON before fastjson parses it into a
        // map. The entity metadata is saved together with the form.
        FormMetadata form = (FormMetadata) new FormMetadataConverter().convertTo(JSON.parseObject(text.replace('\'', '"'), Map.class));
        new MetadataWriter("NoCodeModel").save(false, form, form.getEntityMetadata());
    }

    static Map<String, Map<String, Object>> byNumber(List<Map<String, Object>> items) {
        // Keys rows by their number. On duplicates the first row wins, and LinkedHashMap keeps
        // list order so that the key-order assertions check the order the utility returned.
        return items.stream().collect(Collectors.toMap(m -> (String) m.get("number"), m -> m, (a, b) -> a, LinkedHashMap::new));
    }

    @Test
    void listItemAndTreeConfig() {
        Map<String, Map<String, Object>> items = byNumber(ListConfigUtils.getListItemConfig("LCB"));
        // The date range period becomes two columns, period_startdate and period_enddate. The
        // hidden secret field is absent, and the group container grp is not a column itself; its
        // fields amount and kind sit in form order.
        assertEquals(Arrays.asList("remark", "amount", "kind", "period_startdate", "period_enddate", "files", "cust", "entry"),
                new ArrayList<>(items.keySet()));
        assertEquals("nocodedecimalfield", items.get("amount").get("type"));
        assertEquals(2, items.get("amount").get("scale"));
        assertEquals("2", items.get("amount").get("status"));
        assertEquals(2, ((List<?>) items.get("kind").get("items")).size());
        assertEquals("yyyy-MM-dd", items.get("period_enddate").get("formatType"));
        assertEquals(3, ((List<?>) items.get("files").get("filterFields")).size());
        assertEquals("LCR", items.get("cust").get("entityId"));
        // With the second argument true, the reference's display field is added as cust.title. Its
        // name joins the reference field name and the target field name with a dot.
        assertEquals("客户.名称", byNumber(ListConfigUtils.getListItemConfig("LCB", true)).get("cust.title").get("name"));

        // Tree size worked: 8 list items minus amount and kind, which move under grp, gives 6.
        // Adding the grp node gives 7.
        List<Map<String, Object>> tree = ListConfigUtils.getListTreeConfig("LCB", new ArrayList<>(items.values()), false);
        Map<String, Object> group = byNumber(tree).get("grp");
        assertEquals("金额信息", group.get("name"));
        assertEquals(Arrays.asList("amount", "kind"), byNumber((List<Map<String, Object>>) group.get("children")).keySet().stream()
                .collect(Collectors.toList()));
        assertEquals(7, tree.size());
    }

    @Test
    void fieldsAndSelectSet() {
        // cust.title follows cust only when the flag is true. With an explicit list, the unknown
        // name none is dropped without error, and the form can be named by its key lc_bill as well
        // as by its id.
        assertEquals("[remark, amount, kind, period_startdate, period_enddate, files, cust, cust.title, entry]",
                ListConfigUtils.getDirectFields("LCB", true).keySet().toString());
        assertEquals("[amount, kind]", ListConfigUtils.getDirectFields("lc_bill", false, Arrays.asList("amount", "none", "kind")).keySet().toString());
        // The all-fields map also reaches into the entry's row fields, unlike the direct fields.
        assertTrue(ListConfigUtils.getAllFields("lc_bill").containsKey("item"));
        // The select set is the direct field numbers plus id. It has no cust.title and no secret.
        assertEquals(new HashSet<>(Arrays.asList("id", "remark", "amount", "kind", "period_startdate", "period_enddate", "files", "cust", "entry")),
                ListConfigUtils.sureSelectSet("lc_bill"));
        RestApiException e = assertThrows(RestApiException.class, () -> ListConfigUtils.getDirectFields("nope"));
        // An unknown form fails with a RestApiException that carries this exact form-missing
        // message.
        assertEquals("表单不存在，可能已经被删除。", e.getMessage());
    }

    @Test
    void clearNoExistFieldDropsRemovedAndHidden() {
        // The rows are mutable maps in an ArrayList because clearNoExistField removes entries from
        // the passed list in place.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String f : Arrays.asList("remark", "gone", "secret", "item")) {
            rows.add(new HashMap<>(Collections.singletonMap("fieldName", f)));
        }
        // item exists in the entry but is marked as having no view permission for user 100001 on
        // LCB just before the call. Only remark survives: gone is not a field, secret is hidden,
        // and item is withheld.
        NoCodePermissionServiceHelper.setNoPermProperties(100001L, "LCB", "view", Collections.singleton("item"));
        ListConfigUtils.clearNoExistField("LCB", rows);
        assertEquals("[{fieldName=remark}]", rows.toString());
    }

    @Test
    void environmentDecidesUser() {
        // Matching of the environment name ignores case (DESIGN, Design, runtime). Design maps to
        // user 0, while runtime and null both map to the current user 100001.
        assertEquals(0, ListConfigUtils.getDBUserIdByEnv("DESIGN"));
        assertEquals(100001, ListConfigUtils.getDBUserIdByEnv("runtime"));
        assertEquals(100001, ListConfigUtils.getDBUserIdByEnv((String) null));
        // The third constructor argument, 7, is the user id that the runtime filter of this
        // request uses, as the last assertion shows.
        ListFilterRequestBO bo = new ListFilterRequestBO("app", "LCB", 7);
        // The cfg type declares no properties, so the values set below are kept under their own
        // names.
        DynamicObject config = new DynamicObject(new DynamicObjectType("cfg"));
        config.set("appid", "app");
        config.set("formid", "LCB");
        config.set("userid", 0L);
        // With userid 0 the record passes the design filters but not the runtime filter for user
        // 7.
        assertTrue(QFilter.testAll(ListConfigUtils.getQFilterByEnv(bo, "Design"), config));
        assertFalse(QFilter.testAll(ListConfigUtils.getQFilterByEnv(bo, "runtime"), config));
        assertTrue(QFilter.testAll(ListConfigUtils.getQFiltersByEnv("app", "LCB", NoCodeEnvironmentEnum.DESIGN), config));
        config.set("userid", 100001L);
        // getQFiltersByEnv at runtime matches userid 100001, the context user, not the 7 held in
        // the request object.
        assertTrue(QFilter.testAll(ListConfigUtils.getQFiltersByEnv("app", "LCB", NoCodeEnvironmentEnum.RUNTIME), config));
        assertEquals("(userid = '7')", ListConfigUtils.getRuntimeQFilter(bo)[2].toString());
    }

    @Test
    void orderInfoComposition() {
        // An empty sort (null) falls back to newest id first.
        assertEquals("id desc", ListConfigUtils.buildOrderInfo(null));
        Map<String, Object> a = new HashMap<>();
        a.put("number", "a");
        a.put("isAsc", false);
        Map<String, Object> b = new HashMap<>();
        b.put("number", "b");
        b.put("isAsc", true);
        b.put("asc", false);
        // a is desc from isAsc false. b has isAsc true but asc false and still comes out desc, so
        // asc prevails when both keys are present. c has no direction key and is written bare.
        // Entries are joined by a comma with no space.
        assertEquals("a desc,b desc,c", ListConfigUtils.buildOrderInfo(Arrays.asList(a, b, Collections.singletonMap("number", "c"))));
    }

    @Test
    void approverListConfigs() {
        // The user approver list has 5 columns. gender is a combofield with 2 options.
        List<Map<String, Object>> user = ListConfigUtils.getWfUserApproverListConfig();
        assertEquals(2, ((List<?>) byNumber(user).get("gender").get("items")).size());
        assertEquals(5, user.size());
        assertEquals("combofield", byNumber(user).get("gender").get("type"));
        assertEquals(2, ListConfigUtils.getWfNodeApproverListConfig().size());
        assertEquals("roleName", ListConfigUtils.getWfAppRoleApproverListConfig().get(0).get("number"));
        assertEquals("组织编号", ListConfigUtils.getWfOrgApproverListConfig().get(1).get("name"));
    }
}
