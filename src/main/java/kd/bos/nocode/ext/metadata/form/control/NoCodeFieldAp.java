package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.control.FieldAp;

/**
 * The control of a no-code field; status is a FieldStatusEnum code.
 */
public class NoCodeFieldAp extends FieldAp {
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
