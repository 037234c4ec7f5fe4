/*
 * Creation time system field whose display pattern defaults to date plus time to the second, and
 * can be replaced through the setter.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.nocode.metadata.IDateFormatSupport;

/**
 * The system field holding when a record was created.
 */
public class NoCodeCreateDateField extends DateTimeField implements IDateFormatSupport {
    private String formatType = "yyyy-MM-dd HH:mm:ss";

    @Override
    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }
}
