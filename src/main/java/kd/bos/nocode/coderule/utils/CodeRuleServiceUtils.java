/*
 * Turns on code rule numbering for a form by editing its metadata in place. setBusinessControl
 * sets the flag on a NoCodeBillEntity root. addCodeRulePlugin registers the form plug-in on a
 * NoCodeBillFormAp root control. addCodeRuleOpPlugin registers the operation plug-in on each save
 * operation. Each method does nothing when the root is null or of another type, and none of them
 * reads what another wrote, so they can be called in any order.
 */
package kd.bos.nocode.coderule.utils;

import java.util.List;

import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;

/**
 * Wires a form to its code rule: the entity flag, the form plug-in and the save operation plug-in
 * that number new records. Each plug-in is added once.
 */
public class CodeRuleServiceUtils {
    public static final String CODE_RULE_PLUGIN = "kd.bos.nocode.coderule.CodeRuleFormPlugin";
    public static final String CODE_RULE_OP_PLUGIN = "kd.bos.nocode.coderule.CodeRuleOpPlugin";

    private CodeRuleServiceUtils() {
    }

    /**
     * Passing false clears only the flag; plug-ins already added stay registered.
     */
    public static void setBusinessControl(FormMetadata formMeta, boolean enable) {
        MainEntity root = formMeta.getEntityMetadata() == null ? null : formMeta.getEntityMetadata().getRootEntity();
        if (root instanceof NoCodeBillEntity) {
            ((NoCodeBillEntity) root).setEnableCodeRule(enable);
        }
    }

    public static void addCodeRulePlugin(FormMetadata formMeta) {
        FormAp rootAp = formMeta.getRootAp();
        if (rootAp instanceof NoCodeBillFormAp) {
            addPlugin(((NoCodeBillFormAp) rootAp).getPlugins(), CODE_RULE_PLUGIN);
        }
    }

    public static void addCodeRuleOpPlugin(FormMetadata formMeta) {
        MainEntity root = formMeta.getEntityMetadata() == null ? null : formMeta.getEntityMetadata().getRootEntity();
        if (root == null) {
            return;
        }
        // The type compare ignores case, so "Save" also matches, and each matching operation gets
        // its own plug-in entry.
        for (Operation operation : root.getOperations()) {
            if ("save".equalsIgnoreCase(operation.getOperationType())) {
                addPlugin(operation.getPlugins(), CODE_RULE_OP_PLUGIN);
            }
        }
    }

    /**
     * Matches by class name and changes the given list in place, so repeated calls leave a single
     * entry for that class.
     */
    private static void addPlugin(List<Plugin> plugins, String className) {
        if (plugins.stream().noneMatch(p -> className.equals(p.getClassName()))) {
            plugins.add(new Plugin(className));
        }
    }
}
