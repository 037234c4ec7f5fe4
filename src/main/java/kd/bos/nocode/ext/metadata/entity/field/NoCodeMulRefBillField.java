package kd.bos.nocode.ext.metadata.entity.field;

/**
 * A field that refers to several records of another form. With show type "2" the records are shown
 * as the rows of the NoCodeRefBillTable named by refTableId / refTableKey.
 */
public class NoCodeMulRefBillField extends NoCodeRefBillField {
    private int multi;
    private String showType;
    private String refTableId;
    private String refTableKey;
    private NoCodeDataRangeField dataRange;

    @Override
    public boolean isMultiSelect() {
        return multi != 0;
    }

    public int getMulti() {
        return multi;
    }

    public void setMulti(int multi) {
        this.multi = multi;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getRefTableId() {
        return refTableId;
    }

    public void setRefTableId(String refTableId) {
        this.refTableId = refTableId;
    }

    public String getRefTableKey() {
        return refTableKey;
    }

    public void setRefTableKey(String refTableKey) {
        this.refTableKey = refTableKey;
    }

    public NoCodeDataRangeField getDataRange() {
        return dataRange;
    }

    public void setDataRange(NoCodeDataRangeField dataRange) {
        this.dataRange = dataRange;
    }
}
