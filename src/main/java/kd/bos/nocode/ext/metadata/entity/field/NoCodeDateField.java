/*
 * Date field carrying a display pattern, a default value kept as text, and the type-change state
 * required by IFieldTypeChangeSupport; every member is a plain property.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.nocode.metadata.IDateFormatSupport;

/**
 * A date field shown in formatType, e.g. "yyyy-MM-dd".
 */
public class NoCodeDateField extends DateTimeField implements IDateFormatSupport, IFieldTypeChangeSupport {
    /**
     * Shows the date only by default, unlike the create time field, which also shows the time.
     */
    private String formatType = "yyyy-MM-dd";
    private String noCodeDefValue;
    /**
     * Stays false, with modifyFlag null, until the setters from IFieldTypeChangeSupport are
     * called.
     */
    private boolean fieldTypeChanged;
    private String modifyFlag;

    @Override
    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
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
