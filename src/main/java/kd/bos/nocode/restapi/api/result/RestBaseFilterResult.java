package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a batch operation, one item per record.
 */
public class RestBaseFilterResult {

    private List<RestBaseFilterItemData> result = new ArrayList<>();

    public List<RestBaseFilterItemData> getResult() {
        return result;
    }

    public void setResult(List<RestBaseFilterItemData> result) {
        this.result = result;
    }

}
