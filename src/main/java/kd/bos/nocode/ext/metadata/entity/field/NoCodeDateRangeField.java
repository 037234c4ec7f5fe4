package kd.bos.nocode.ext.metadata.entity.field;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.nocode.metadata.IDateFormatSupport;

/**
 * A start and end date. Its two parts are keyed "&lt;key&gt;_startdate" and "&lt;key&gt;_enddate"
 * unless other keys are set; dateRangeDefValue holds the "start" and "end" defaults.
 */
public class NoCodeDateRangeField extends DateRangeField implements IDateFormatSupport {
    private String formatType = "yyyy-MM-dd";
    private Map<String, Object> dateRangeDefValue;

    @Override
    public String getStartDateFieldKey() {
        String key = super.getStartDateFieldKey();
        return key == null || key.isEmpty() ? getKey() + "_startdate" : key;
    }

    @Override
    public String getEndDateFieldKey() {
        String key = super.getEndDateFieldKey();
        return key == null || key.isEmpty() ? getKey() + "_enddate" : key;
    }

    @Override
    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    public Map<String, Object> getDateRangeDefValue() {
        return dateRangeDefValue;
    }

    public void setDateRangeDefValue(Map<String, Object> dateRangeDefValue) {
        this.dateRangeDefValue = dateRangeDefValue;
    }
}
