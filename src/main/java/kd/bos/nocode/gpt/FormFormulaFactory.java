/*
 * Maps a form caption to the class name of the FormulaGenerator subclass for that form and
 * delegates formula rule generation to it. The generator comes from
 * TypesContainer.getOrRegisterSingletonInstance, so each subclass is used as one shared instance
 * across calls.
 */
package kd.bos.nocode.gpt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;

public class FormFormulaFactory {
    private Map<String, String> formMap = new HashMap<>();

    public FormFormulaFactory() {
        init();
    }

    private void init() {
        formMap.put("采购申请单", CgsqdFormulaGen.class.getName());
        formMap.put("差旅报销单", ClbxdFormulaGen.class.getName());
        formMap.put("费用报销单", FybxdFormulaGen.class.getName());
    }

    public List<DynamicObject> genFormulaRule(String formCaption, List<Map<String, String>> fields, String formId) {
        // An unknown caption gives null here, while a known one always gets a list, possibly
        // empty.
        if (!formMap.containsKey(formCaption)) {
            return null;
        }
        FormulaGenerator generator = (FormulaGenerator) TypesContainer.getOrRegisterSingletonInstance(formMap.get(formCaption));
        return generator.genFormulaRules(formId, fields);
    }
}
