package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * A picture shown on the form (no field behind it); defaultHeight must be a positive whole number.
 */
public class NoCodeGraphicDisplayFieldAp extends ControlAp<NoCodeGraphicDisplayFieldAp> {
    private String defaultHeight;

    public String getDefaultHeight() {
        return defaultHeight;
    }

    public void setDefaultHeight(String defaultHeight) {
        this.defaultHeight = defaultHeight;
    }
}
