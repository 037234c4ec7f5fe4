package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome for one record of a batch: its 1-based index in the request (0 for a single record),
 * its id, whether it succeeded, and its errors.
 */
public class RestBaseFilterItemData {

    private int billIndex;
    private Object id;
    private boolean billStatus;
    private List<String> errors = new ArrayList<>();

    public RestBaseFilterItemData() {
    }

    public RestBaseFilterItemData(int billIndex, Object id, List<String> errors) {
        this.billIndex = billIndex;
        this.id = id;
        this.errors = errors;
        this.billStatus = errors.isEmpty();
    }

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
