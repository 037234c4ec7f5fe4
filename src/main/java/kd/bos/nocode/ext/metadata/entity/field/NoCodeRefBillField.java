/*
 * Carries the designer's settings for a field that points at one record of another form; the
 * overridden getters serve the INoCodeRefBillField interface, and the setters are the only way the
 * values change.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.metadata.INoCodeRefBillField;

/**
 * A field that refers to one record of another no-code form (billEntityId); propsDisplay names
 * the fields of that form shown for the record.
 */
public class NoCodeRefBillField extends Field<NoCodeRefBillField> implements INoCodeRefBillField {
    private String billEntityId;
    private String billEntityIdEx;
    private String propsDisplay;
    private String noCodeDefValue;

    /**
     * Always false in this class; NoCodeMulRefBillField overrides it so that its multi flag
     * decides.
     */
    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    @Override
    public String getBillEntityIdEx() {
        return billEntityIdEx;
    }

    public void setBillEntityIdEx(String billEntityIdEx) {
        this.billEntityIdEx = billEntityIdEx;
    }

    @Override
    public String getPropsDisplay() {
        return propsDisplay;
    }

    public void setPropsDisplay(String propsDisplay) {
        this.propsDisplay = propsDisplay;
    }

    /**
     * Kept as the raw designer text; nothing in this class parses or checks it.
     */
    public String getNoCodeDefValue() {
        return noCodeDefValue;
    }

    public void setNoCodeDefValue(String noCodeDefValue) {
        this.noCodeDefValue = noCodeDefValue;
    }
}
