/*
 * Exercises formula, copy and query rules on preset AI forms through RuleForms. Each test creates
 * a fresh form, adds any extra rules with the addrule command, opens the form with scripted steps
 * that set fields or add entry rows, and then checks the computed values and the errors list.
 * Fields are named by caption placeholders that RuleForms maps to real keys, and numbers are
 * compared by value rather than by text.
 */
package kd.bos.nocode.rule;

import static kd.bos.nocode.rule.RuleForms.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.shell.DesignerShell;

public class HeadFormulaBizRuleExecutorTest {

    /**
     * compareTo ignores scale, so "1500" matches 1500.00. The actual value goes through
     * String.valueOf, so a null becomes "null" and fails when parsed.
     */
    private static void assertDecimal(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), expected + " <> " + actual);
    }

    @Test
    void expenseClaimTotalsAndRefund() {
        RuleForms f = new RuleForms("1");
        // Two entry rows of 1000 and 500 and a loan of 2000 are entered.
        Map<String, Object> o = f.open("{'formId':'$F','steps':[{'addRow':'{报销详情}'},{'set':'{金额}','value':1000,'row':0},"
                + "{'addRow':'{报销详情}'},{'set':'{金额}','value':500,'row':1},{'set':'{原借款}','value':2000}]}");
        // The total sums the rows, 1000 + 500 = 1500; the refund is the loan minus the total, 2000
        // - 1500 = 500.
        assertDecimal("1500", value(o, f.key("总计")));
        assertDecimal("500", value(o, f.key("退/补")));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(Map<String, Object> opened, String entryKey, int index) {
        // An entry's value is a list of row maps; an index past the end throws.
        return ((List<Map<String, Object>>) value(opened, entryKey)).get(index);
    }

    @Test
    void purchaseRequestEntryFormulasPerRow() {
        RuleForms f = new RuleForms("2");
        Map<String, Object> o = f.open("{'formId':'$F','steps':[{'addRow':'{采购详情}'},{'set':'{数量}','value':2,'row':0},"
                + "{'set':'{单价}','value':10,'row':0},{'set':'{税率}','value':0.13,'row':0},{'addRow':'{采购详情}'},"
                + "{'set':'{数量}','value':5,'row':1},{'set':'{单价}','value':4.5,'row':1},{'set':'{税率}','value':0.06,'row':1}]}");
        // For row 1: amount 5 × 4.5 = 22.5, tax 22.5 × 0.06 = 1.35, total with tax 22.5 + 1.35 =
        // 23.85.
        Map<String, Object> second = row(o, f.key("采购详情"), 1);
        assertDecimal("22.5", second.get(f.key("金额")));
        assertDecimal("1.35", second.get(f.key("税额")));
        assertDecimal("23.85", second.get(f.key("价税合计")));
        // Row 0 gives 2 × 10 = 20 plus 2.6 tax, which is 22.6; 22.6 + 23.85 = 46.45.
        assertDecimal("46.45", value(o, f.key("价税总计")));
    }

    @Test
    void travelDaysByDatedifAndSubtotalsOverBlankFees() {
        RuleForms f = new RuleForms("0");
        // A date-range field is set through its key plus the _startdate and _enddate suffixes.
        Map<String, Object> o = f.open("{'formId':'$F','steps':[{'set':'{出差起止时间}_startdate','value':'2024-10-01'},"
                + "{'set':'{出差起止时间}_enddate','value':'2024-10-05'},{'addRow':'{报销详情}'},{'addRow':'{报销详情}'},"
                + "{'set':'{日期范围}_startdate','value':'2024-10-02','row':1},{'set':'{日期范围}_enddate','value':'2024-10-09','row':1},"
                + "{'set':'{机票费}','value':50.5,'row':1},{'set':'{住宿费}','value':20,'row':1}]}");
        // Oct 1 to Oct 5 counts both ends: a 4-day difference plus 1 gives 5.
        assertDecimal("5", value(o, f.key("出差天数")));
        // Oct 2 to Oct 9 is 7 days apart, which counts as 8.
        assertDecimal("8", row(o, f.key("报销详情"), 1).get(f.key("天数")));
        // 50.5 + 20 = 70.5; the fees left blank in this row add nothing.
        assertDecimal("70.5", row(o, f.key("报销详情"), 1).get(f.key("小计")));
        // Row 0 has no fee set at all, so its subtotal stays null instead of 0.
        assertNull(row(o, f.key("报销详情"), 0).get(f.key("小计")));
    }

    @Test
    void copyRuleMissingTargetAndFailingExpression() throws Exception {
        RuleForms f = new RuleForms("1");
        // Three copy rules: a valid one, one whose target field does not exist, and one whose
        // expression "ABS(" cannot be parsed.
        f.run("addrule", "{'formid':'$F','ruletype':'1','depfldkeys':'{报销人}','affectfldkeys':'{领款人}','expression':'{\"valueType\":1,\"value\":\"{报销人}\"}'}");
        f.run("addrule", "{'formid':'$F','ruletype':'1','depfldkeys':'{报销人}','affectfldkeys':'nosuchfield','expression':'{\"valueType\":1,\"value\":\"{报销人}\"}'}");
        f.run("addrule", "{'formid':'$F','ruletype':'1','depfldkeys':'{会计}','affectfldkeys':'{复核}','expression':'{\"valueType\":1,\"value\":\"ABS(\"}'}");
        Map<String, Object> o = f.open("{'formId':'$F','status':'EDIT','steps':[{'set':'{报销人}','value':'赵六'},{'set':'{会计}','value':'钱七'}]}");
        // The valid rule copies the claimant into the payee, and the directly set value is kept.
        assertEquals("赵六", value(o, f.key("领款人")));
        assertEquals("钱七", value(o, f.key("会计")));
        // The broken expression leaves its target empty, and the two faulty rules together yield
        // exactly one error.
        assertNull(value(o, f.key("复核")));
        List<?> errors = (List<?>) o.get("errors");
        assertEquals(1, errors.size(), String.valueOf(errors));
    }

    @Test
    void refBillTableKeyGivesTheReferencedKeys() throws Exception {
        RuleForms f = new RuleForms("1");
        f.run("addrule", "{'formid':'$F','ruletype':'1','depfldkeys':'{报销详情}','affectfldkeys':'{会计}','expression':'{\"valueType\":1,\"value\":\"{报销详情}\"}'}");
        // The reference field is set through its ref-bill key to "11,12", and the copied value is
        // that same key list.
        Map<String, Object> o = f.open("{'formId':'$F','status':'EDIT','steps':[{'set':'" + refBillKey(f) + "','value':'11,12'}]}");
        assertEquals("11,12", value(o, f.key("会计")));
    }

    private static String refBillKey(RuleForms f) {
        // The form's entity type yields the reference table property, whose ref-bill key is where
        // the referenced ids are stored.
        return ((kd.bos.nocode.ext.property.NoCodeRefBillTableProp) kd.bos.entity.EntityMetadataCache.getDataEntityType(f.id)
                .findProperty(f.key("报销详情"))).getRefBillKey();
    }

    @Test
    void mulRefBillOfDeletedBillsGivesNull() throws Exception {
        RuleForms f = new RuleForms("1");
        // Adds a multi-select reference field "mrb" that points back to this same form and shows
        // its claimant.
        DesignerShell.run("addFields2Root", new String[]{f.id, f.spec("[{'field':{'_Type_':'NoCodeMulRefBillField','Key':'mrb','Name':'关联单',"
                + "'BillEntityId':'$F','BillEntityIdEx':'$F','PropsDisplay':'{报销人}','ShowType':'1','Multi':'1','DataRange':{'min':'0','max':'100'}}}]")});
        // The rule reads the claimant through the reference, written as mrb.{caption}.
        f.run("addrule", "{'formid':'$F','ruletype':'1','depfldkeys':'mrb.{报销人}','affectfldkeys':'{复核}','expression':'{\"valueType\":1,\"value\":\"mrb.{报销人}\"}'}");
        Map<String, Object> o = f.open("{'formId':'$F','status':'EDIT','steps':[{'set':'mrb','value':'999999'}]}");
        // Referencing id 999999 leaves the target null and records no error.
        assertNull(value(o, f.key("复核")));
        assertTrue(((List<?>) o.get("errors")).isEmpty(), String.valueOf(o.get("errors")));
    }

    @Test
    void queryFormRuleFillsFromTheMatchingRecord() throws Exception {
        RuleForms source = new RuleForms("1");
        // 'save' stores the source record so the query rule below can find it.
        source.open("{'formId':'$F','steps':[{'set':'{报销人}','value':'张三'},{'set':'{报销部门}','value':'研发部'}],'save':true}");
        RuleForms f = new RuleForms("1");
        // A valueType 2 rule looks up the source form for a row whose claimant equals this form's
        // payee and copies that row's department into this form's department.
        f.run("addrule", ("{'formid':'$F','ruletype':'1','depfldkeys':'{领款人}','affectfldkeys':'{报销部门}','expression':{'valueType':2,"
                + "'value':{'formId':'" + source.id + "','conditions':[{'fieldName':'" + source.key("报销人") + "','compareType':'=','field':'{领款人}'}],"
                + "'fields':{'{报销部门}':'" + source.key("报销部门") + "'}}}}"));
        // A payee that matches the saved record pulls in its department.
        assertEquals("研发部", value(f.open("{'formId':'$F','status':'EDIT','steps':[{'set':'{领款人}','value':'张三'}]}"), f.key("报销部门")));
        // A payee with no match keeps the value already entered and reports no error.
        Map<String, Object> o = f.open("{'formId':'$F','status':'EDIT','steps':[{'set':'{报销部门}','value':'原值'},{'set':'{领款人}','value':'李四'}]}");
        assertEquals("原值", value(o, f.key("报销部门")));
        assertTrue(((List<?>) o.get("errors")).isEmpty());
    }
}
