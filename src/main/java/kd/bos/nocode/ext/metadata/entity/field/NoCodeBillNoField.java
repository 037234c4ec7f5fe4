/*
 * Bill number system field carrying the numbering settings that CodeRuleService writes to
 * t_nc_coderule; all its members are plain properties with no logic.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.TextField;

/**
 * The bill number system field with its number settings: prefix, date (YMD), time (HMS) and a
 * count of random digits.
 */
public class NoCodeBillNoField extends TextField {
    /**
     * Stored as given; nothing here builds the preview from the other settings.
     */
    private String billNoPreview;
    private String billNoPrefix;
    /**
     * Boxed so that an unset date or time part stays null, which CodeRuleService stores as "0",
     * the same as false.
     */
    private Boolean billNoYMD;
    private Boolean billNoHMS;
    /**
     * The count of random digits; it defaults to 0 when unset.
     */
    private int billNoRandomNum;

    public String getBillNoPreview() {
        return billNoPreview;
    }

    public void setBillNoPreview(String billNoPreview) {
        this.billNoPreview = billNoPreview;
    }

    public String getBillNoPrefix() {
        return billNoPrefix;
    }

    public void setBillNoPrefix(String billNoPrefix) {
        this.billNoPrefix = billNoPrefix;
    }

    public Boolean getBillNoYMD() {
        return billNoYMD;
    }

    public void setBillNoYMD(Boolean billNoYMD) {
        this.billNoYMD = billNoYMD;
    }

    public Boolean getBillNoHMS() {
        return billNoHMS;
    }

    public void setBillNoHMS(Boolean billNoHMS) {
        this.billNoHMS = billNoHMS;
    }

    public int getBillNoRandomNum() {
        return billNoRandomNum;
    }

    public void setBillNoRandomNum(int billNoRandomNum) {
        this.billNoRandomNum = billNoRandomNum;
    }
}
