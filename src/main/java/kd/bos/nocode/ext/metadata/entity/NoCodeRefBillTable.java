package kd.bos.nocode.ext.metadata.entity;

import kd.bos.metadata.entity.EntryEntity;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDataRangeField;

/**
 * A table on a no-code form whose rows are records of another form (source form "2") or of an
 * inner form of its own (source form "1"). It is paired with a NoCodeMulRefBillField: refBillId and
 * refBillKey point at that field. The "inner2Outer" flag is a custom property of the design map.
 */
public class NoCodeRefBillTable extends EntryEntity {
    private String refBillId;
    private String refBillKey;
    private String sourceForm;
    private String showType;
    private String propsDisplay;
    private String billEntityIdEx;
    private String appId;
    private NoCodeDataRangeField dataRange;

    public boolean isInner2Outer() {
        return Boolean.parseBoolean(String.valueOf(getCustomProperties().get("inner2Outer")));
    }

    public String getRefBillId() {
        return refBillId;
    }

    public void setRefBillId(String refBillId) {
        this.refBillId = refBillId;
    }

    public String getRefBillKey() {
        return refBillKey;
    }

    public void setRefBillKey(String refBillKey) {
        this.refBillKey = refBillKey;
    }

    public String getSourceForm() {
        return sourceForm;
    }

    public void setSourceForm(String sourceForm) {
        this.sourceForm = sourceForm;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getPropsDisplay() {
        return propsDisplay;
    }

    public void setPropsDisplay(String propsDisplay) {
        this.propsDisplay = propsDisplay;
    }

    public String getBillEntityIdEx() {
        return billEntityIdEx;
    }

    public void setBillEntityIdEx(String billEntityIdEx) {
        this.billEntityIdEx = billEntityIdEx;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public NoCodeDataRangeField getDataRange() {
        return dataRange;
    }

    public void setDataRange(NoCodeDataRangeField dataRange) {
        this.dataRange = dataRange;
    }
}
