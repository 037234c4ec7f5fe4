/*
 * Extends the platform combo field with no-code settings: a choice-type code read through isMulti,
 * a default value, a data range and the two values of IFieldTypeChangeSupport, whose setters are
 * the overrides here.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.ComboField;

/**
 * A choice field; selectItemType 0 is single choice, any other value multiple choice, whose count
 * dataRange limits.
 */
public class NoCodeSelectItemField extends ComboField implements IFieldTypeChangeSupport {
    private int selectItemType;
    private String noCodeDefValue;
    private NoCodeDataRangeField dataRange;
    /**
     * Set through IFieldTypeChangeSupport and read back by isFieldTypeChanged; it is false until
     * set.
     */
    private boolean fieldTypeChanged;
    private String modifyFlag;

    /**
     * Any nonzero code counts as multiple choice, so 1 and 2 both give true and only 0 gives
     * single choice.
     */
    public boolean isMulti() {
        return selectItemType != 0;
    }

    public int getSelectItemType() {
        return selectItemType;
    }

    public void setSelectItemType(int selectItemType) {
        this.selectItemType = selectItemType;
    }

    public String getNoCodeDefValue() {
        return noCodeDefValue;
    }

    public void setNoCodeDefValue(String noCodeDefValue) {
        this.noCodeDefValue = noCodeDefValue;
    }

    public NoCodeDataRangeField getDataRange() {
        return dataRange;
    }

    public void setDataRange(NoCodeDataRangeField dataRange) {
        this.dataRange = dataRange;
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
