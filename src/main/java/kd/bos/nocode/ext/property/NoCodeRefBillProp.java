package kd.bos.nocode.ext.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * The property of a ref bill field: its value is the key of a record of another no-code form. The
 * display props name the fields of that form shown with it.
 */
public class NoCodeRefBillProp extends DynamicProperty implements NoCodeProp, INoCodeRefBillProp {
    private String billEntityId;
    private String refTableKey;
    private boolean multiSelect;
    private List<String> propsDisplay = new ArrayList<>();

    @Override
    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    @Override
    public String getRefTableKey() {
        return refTableKey;
    }

    public void setRefTableKey(String refTableKey) {
        this.refTableKey = refTableKey;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public List<String> getPropsDisplay() {
        return propsDisplay;
    }

    /** The display props as a comma-separated list of field keys. */
    public void setPropsDisplay(String propsDisplay) {
        this.propsDisplay = propsDisplay == null || propsDisplay.trim().isEmpty() ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList(propsDisplay.trim().split("\\s*,\\s*")));
    }

    /** The referenced form's entity type as seen through this field (empty when the form is gone). */
    public NoCodeBillEntityType getBillEntityType() {
        MainEntityType type = NcEntityTypeUtil.getDataEntityType(billEntityId);
        return new NoCodeBillEntityType(type == null ? new DynamicObjectType(billEntityId) : type);
    }
}
