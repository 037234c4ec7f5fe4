package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows answered by a query operation.
 */
public class RestApiQueryResult {

    private List<Object> rows = new ArrayList<>();

    public RestApiQueryResult() {
    }

    public RestApiQueryResult(List<Object> rows) {
        this.rows = rows;
    }

    public List<Object> getRows() {
        return rows;
    }

    public void setRows(List<Object> rows) {
        this.rows = rows;
    }

}
