/*
 * Number field with a value range, a default kept as text and the type-change state; nothing in
 * this class checks values against the range.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.DecimalField;

/**
 * A number field; dataRange holds the inclusive minimum and maximum.
 */
public class NoCodeDecimalField extends DecimalField implements IFieldTypeChangeSupport {
    /**
     * Null when no range is set. Its min and max are text, so they need parsing before any numeric
     * comparison.
     */
    private NoCodeDataRangeField dataRange;
    /**
     * The default is kept as text, not as a number.
     */
    private String noCodeDefValue;
    private boolean fieldTypeChanged;
    private String modifyFlag;

    public NoCodeDataRangeField getDataRange() {
        return dataRange;
    }

    public void setDataRange(NoCodeDataRangeField dataRange) {
        this.dataRange = dataRange;
    }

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
