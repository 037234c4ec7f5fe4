/*
 * Tests which rules and control states the form rule container applies when a preset form is
 * opened under different statuses, workflow-node input settings, field permissions, soft-deleted
 * fields, nested views, chained rules and added entry rows. Most tests read visibility, required
 * and read-only states through RuleForms.state, where null means no state was set. Tests that add
 * their own rules create a separate form.
 */
package kd.bos.nocode.rule;

import static kd.bos.nocode.rule.RuleForms.state;
import static kd.bos.nocode.rule.RuleForms.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Jdbc;

public class NoCodeFormRuleContainerTest {

    /**
     * Created once for the whole class; the perm and softdelete commands in
     * fieldPermissionHidesAndSoftDeleteLocks run against this same form.
     */
    private static RuleForms form;

    @BeforeAll
    static void createForm() {
        form = new RuleForms("1");
    }

    @Test
    void addNewLoadsEveryRuleViewAndEditOnlyTypeZero() {
        // the generated formula rules have type "1": only a new bill computes 退/补 on opening
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(value(form.open("{'formId':'$F','status':'ADDNEW'}"), form.key("退/补")).toString())));
        assertNull(value(form.open("{'formId':'$F','status':'VIEW'}"), form.key("退/补")));
        assertNull(value(form.open("{'formId':'$F','status':'EDIT'}"), form.key("退/补")));
    }

    @Test
    void userInputContentOverridesEverything() {
        // The workflow-node input content maps field placeholders to a display mode for each
        // field.
        Map<String, Object> o = form.open("{'formId':'$F','status':'EDIT','container':{'targetFormId':'$F',"
                + "'NoCodeWfNodeUserInputContent':{'{报销部门}':'MUSTINPUT','{填写日期}':'HIDDEN'}}}");
        // MUSTINPUT makes the field both required and visible, HIDDEN hides it, and a field
        // missing from the map, such as the accountant, is hidden as well.
        assertEquals(true, state(o, form.key("报销部门"), "mustInput"));
        assertEquals(true, state(o, form.key("报销部门"), "visible"));
        assertEquals(false, state(o, form.key("填写日期"), "visible"));
        assertEquals(false, state(o, form.key("会计"), "visible"));
    }

    @Test
    void fieldPermissionHidesAndSoftDeleteLocks() throws Exception {
        // One field is given only input permission and another only view permission, and the
        // cashier field is soft-deleted.
        form.run("perm", "{'formId':'$F','input':['{会计}'],'view':['{复核}']}");
        form.run("softdelete", "{'formId':'$F','fields':{'{出纳}':'出纳'}}");
        Map<String, Object> o = form.open("{'formId':'$F','status':'ADDNEW'}");
        assertEquals(false, state(o, form.key("会计"), "visible"));
        // On ADDNEW the field that has only view permission gets no visibility state; on VIEW it
        // is hidden.
        assertNull(state(o, form.key("复核"), "visible"));
        // The soft-deleted field stays on the form but is read-only.
        assertEquals(true, state(o, form.key("出纳"), "readOnly"));
        assertEquals(false, state(form.open("{'formId':'$F','status':'VIEW'}"), form.key("复核"), "visible"));
    }

    @Test
    void outerRefTableFieldsKeepTheirPermission() throws Exception {
        RuleForms other = new RuleForms("2");
        // Rewrites the second form's stored designer data so that every SourceForm "1" reference
        // reads "2" before permissions are set.
        Jdbc.update("update t_meta_design set fdata = replace(fdata, '\"SourceForm\":\"1\"', '\"SourceForm\":\"2\"') where fid = ?", other.id);
        other.run("perm", "{'formId':'$F','view':['{数量}','{项目}']}");
        Map<String, Object> o = other.open("{'formId':'$F','status':'VIEW'}");
        // With view permission on both fields, quantity gets no visibility state while the project
        // field is hidden.
        assertNull(state(o, other.key("数量"), "visible"));
        assertEquals(false, state(o, other.key("项目"), "visible"));
    }

    @Test
    void nestedViewGetsButtonRulesFromParentPage() {
        // A nested view takes its rules from params.buttonRules rather than from saved rules; the
        // parent page sets the claimant, and the rules copy it into the payee and make the payee
        // read-only.
        Map<String, Object> o = form.open("{'formId':'$F','parent':{'formId':'$F','params':{'parentPageId':'@self'},"
                + "'steps':[{'set':'{报销人}','value':'王五'}]},'params':{'nested':true,'buttonRules':["
                + "{'formid':'$F','ruletype':'1','expression':'{\"value\":\"{报销人}\"}','affectfldkeys':'{会计}'},"
                + "{'formid':'$F','ruletype':'1','expression':'{\"valueType\":1,\"value\":\"{报销人}@@x@@1\"}','affectfldkeys':'{领款人}'},"
                + "{'formid':'$F','ruletype':'0','expression':'force:true','trueaction':'[{\"actionType\":3,\"fieldName\":[\"{领款人}\"]}]'}]}}");
        assertEquals("王五", value(o, form.key("领款人")));
        assertEquals(true, state(o, form.key("领款人"), "readOnly"));
    }

    @Test
    void chainedRulesStopAtARepeatedField() throws Exception {
        RuleForms f = new RuleForms("1");
        // The two rules feed each other: each appends a character to the other field's value.
        f.run("addrule", "{'formid':'$F','ruletype':'1','depfldkeys':'{单位领导审批}','affectfldkeys':'{部门领导签批}',"
                + "'expression':'{\"valueType\":1,\"value\":\"{单位领导审批} + \\'1\\'\"}'}");
        f.run("addrule", "{'formid':'$F','ruletype':'1','depfldkeys':'{部门领导签批}','affectfldkeys':'{单位领导审批}',"
                + "'expression':'{\"valueType\":1,\"value\":\"{部门领导签批} + \\'2\\'\"}'}");
        Map<String, Object> o = f.open("{'formId':'$F','status':'EDIT','steps':[{'set':'{单位领导审批}','value':'A'}]}");
        // Setting "A" gives the second field "A1", which gives the first field "A12"; evaluation
        // then stops instead of looping, since that field was already changed.
        assertEquals("A1", value(o, f.key("部门领导签批")));
        assertEquals("A12", value(o, f.key("单位领导审批")));
    }

    @Test
    void addedEntryRowRunsTheEntryRules() throws Exception {
        RuleForms f = new RuleForms("1");
        // A type 2 rule keyed on the entry fires action type 4 on the claimant field.
        f.run("addrule", "{'formid':'$F','ruletype':'2','depfldkeys':'{报销详情}','affectfldkeys':'{报销人}',"
                + "'expression':'force:true','trueaction':'[{\"actionType\":4,\"fieldName\":[\"{报销人}\"]}]'}");
        // Opening without adding a row leaves the claimant with no state; adding a row runs the
        // rule and hides the field.
        assertNull(state(f.open("{'formId':'$F','status':'VIEW'}"), f.key("报销人"), "visible"));
        Map<String, Object> o = f.open("{'formId':'$F','status':'VIEW','steps':[{'addRow':'{报销详情}'}]}");
        assertEquals(false, state(o, f.key("报销人"), "visible"));
    }
}
