/*
 * A platform text field with a raw default-value string and the two IFieldTypeChangeSupport
 * values, kept as plain state with no logic.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.TextField;

/**
 * A single-line text field. noCodeDefValue is the designer's default, e.g. {"valueType":0,"value":"x"}.
 */
public class NoCodeTextField extends TextField implements IFieldTypeChangeSupport {
    private String noCodeDefValue;
    /**
     * Starts false; only setFieldTypeChanged, declared by IFieldTypeChangeSupport, changes it.
     */
    private boolean fieldTypeChanged;
    /**
     * Free text whose format is not checked here; it is null until set.
     */
    private String modifyFlag;

    public String getNoCodeDefValue() {
        return noCodeDefValue;
    }

    public void setNoCodeDefValue(String noCodeDefValue) {
        this.noCodeDefValue = noCodeDefValue;
    }

    public boolean isFieldTypeChanged() {
        return fieldTypeChanged;
    }

    @Override
    public void setFieldTypeChanged(boolean fieldTypeChanged) {
        this.fieldTypeChanged = fieldTypeChanged;
    }

    public String getModifyFlag() {
        return modifyFlag;
    }

    @Override
    public void setModifyFlag(String modifyFlag) {
        this.modifyFlag = modifyFlag;
    }
}
