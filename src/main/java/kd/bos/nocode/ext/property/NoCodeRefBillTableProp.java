package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * The property of a ref bill table: an entry whose rows come from the records referenced by the
 * ref bill field named by refBillKey. sourceForm "1" copies the rows, "2" shows an outer form's rows.
 */
public class NoCodeRefBillTableProp extends EntryProp {
    private String id;
    private String refBillKey;
    private int multi;
    private String sourceForm;
    private String billEntityIdEx;

    public NoCodeRefBillTableProp() {
    }

    public NoCodeRefBillTableProp(String name, DynamicObjectType entryType) {
        super(name, entryType);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRefBillKey() {
        return refBillKey;
    }

    public void setRefBillKey(String refBillKey) {
        this.refBillKey = refBillKey;
    }

    public int getMulti() {
        return multi;
    }

    public void setMulti(int multi) {
        this.multi = multi;
    }

    public String getSourceForm() {
        return sourceForm;
    }

    public void setSourceForm(String sourceForm) {
        this.sourceForm = sourceForm;
    }

    public String getBillEntityIdEx() {
        return billEntityIdEx;
    }

    public void setBillEntityIdEx(String billEntityIdEx) {
        this.billEntityIdEx = billEntityIdEx;
    }
}
