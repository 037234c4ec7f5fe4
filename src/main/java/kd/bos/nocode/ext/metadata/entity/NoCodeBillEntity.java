package kd.bos.nocode.ext.metadata.entity;

import kd.bos.metadata.entity.BillEntity;

/**
 * The root entity of a no-code form. enableCodeRule is set when the form numbers its records by
 * its code rule.
 */
public class NoCodeBillEntity extends BillEntity {
    private boolean enableCodeRule;

    public boolean isEnableCodeRule() {
        return enableCodeRule;
    }

    public void setEnableCodeRule(boolean enableCodeRule) {
        this.enableCodeRule = enableCodeRule;
    }
}
