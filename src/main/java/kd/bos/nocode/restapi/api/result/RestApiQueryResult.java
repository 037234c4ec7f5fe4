/*
 * Holds the row list a query operation answers, stored as passed without being copied.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.List;

/**
 * Rows answered by a query operation.
 */
public class RestApiQueryResult {

    private final List<Object> rows;

    public RestApiQueryResult(List<Object> rows) {
        this.rows = rows;
    }

    public List<Object> getRows() {
        return rows;
    }
}
