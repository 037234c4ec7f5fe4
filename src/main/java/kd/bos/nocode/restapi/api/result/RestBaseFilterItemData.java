package kd.bos.nocode.restapi.api.result;

import java.util.List;

/**
 * The outcome for one record of a batch: its 1-based index in the request (0 for a single record),
 * its id, whether it succeeded, and its errors.
 */
public class RestBaseFilterItemData {

    private final int billIndex;
    private final Object id;
    private final boolean billStatus;
    private final List<String> errors;

    public RestBaseFilterItemData(int billIndex, Object id, List<String> errors) {
        this.billIndex = billIndex;
        this.id = id;
        this.errors = errors;
        this.billStatus = errors.isEmpty();
    }

    public int getBillIndex() {
        return billIndex;
    }

    public Object getId() {
        return id;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public List<String> getErrors() {
        return errors;
    }
}
