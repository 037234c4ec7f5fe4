/*
 * Copies the business rule records of one form to another: BusinessDataServiceHelper loads the
 * rules and creates the records, and SaveServiceHelper stores them.
 */
package kd.bos.nocode.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Helpers for the business rules (bos_nocode_rule records) of no-code forms.
 */
public class RuleServiceHelper {
    private static final String RULE_ENTITY = "bos_nocode_rule";
    private static final String[] COPIED = {"name", "number", "expression", "depfldkeys", "affectfldkeys",
            "trueaction", "ruletype", "valuetype", "creater", "key"};

    private RuleServiceHelper() {
    }

    /**
     * Copies every rule of form srcFormId to form targetFormId as new records; the source rules stay.
     */
    public static void cloneRules(String srcFormId, String targetFormId) {
        // Loads only id, formid and the copied properties of the source form's rules.
        DynamicObject[] rules = BusinessDataServiceHelper.load(RULE_ENTITY, "id,formid," + String.join(",", COPIED),
                new QFilter("formid", "=", srcFormId).toArray());
        // With no rules, nothing is saved.
        if (rules == null || rules.length == 0) {
            return;
        }
        DynamicObject[] copies = new DynamicObject[rules.length];
        for (int i = 0; i < rules.length; i++) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(RULE_ENTITY);
            for (String prop : COPIED) {
                // Only the listed properties are copied and id is not, so each copy is a separate
                // new record; formid is then set to the target.
                copy.set(prop, rules[i].get(prop));
            }
            copy.set("formid", targetFormId);
            copies[i] = copy;
        }
        // All copies are saved in one call.
        SaveServiceHelper.save(copies);
    }
}
