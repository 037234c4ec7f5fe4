/*
 * Supplies the counts for the COUNT formula function, either of the rows a query returns or of the
 * values passed in.
 */
package kd.bos.nocode.func;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;

/**
 * 计数：COUNT(值) 或 COUNT(单据标识, 数值属性, 单据主键...)，数的是查到的记录
 */
public class CountFunc extends AggregateFuncBase {

    @Override
    public String getName() {
        return "COUNT";
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext context) {
        // Each call gives a fresh instance bound to its own context, so no two evaluations share a
        // context.
        CountFunc func = new CountFunc();
        func.expContext = context;
        return func;
    }

    @Override
    protected Object calc(String billEntityId, String propKey, String mulRefBillValue) {
        int count = 0;
        try (DataSet ds = getData(billEntityId, propKey, mulRefBillValue)) {
            for (Row ignored : ds) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected Object calc(Object[] values) {
        // A null argument array counts as 0; three values give 3, nulls included.
        return values == null ? 0 : values.length;
    }
}
