/*
 * Sums values for the SUM formula function. It works either over a property of another form's
 * records or over values passed in directly, and getInstance gives each expression context its own
 * instance.
 */
package kd.bos.nocode.func;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;

/**
 * 求和：SUM(值) 或 SUM(单据标识, 数值属性, 单据主键...)
 */
public class SumFunc extends AggregateFuncBase {

    @Override
    public String getName() {
        return "SUM";
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext context) {
        // A fresh instance per call keeps expContext from being shared between expressions.
        SumFunc func = new SumFunc();
        func.expContext = context;
        return func;
    }

    @Override
    protected Object calc(String billEntityId, String propKey, String mulRefBillValue) {
        BigDecimal sum = BigDecimal.ZERO;
        try (DataSet ds = getData(billEntityId, propKey, mulRefBillValue)) {
            for (Row row : ds) {
                BigDecimal v = row.getBigDecimal(propKey);
                if (v != null) {
                    sum = sum.add(v);
                }
            }
        }
        return Boolean.TRUE.equals(getUseStrFormat()) ? sum.toPlainString() : sum;
    }

    /**
     * 无值（null）时结果为 null
     */
    @Override
    protected Object calc(Object[] values) {
        if (values == null) {
            return null;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Object v : values) {
            // Each element is cast to BigDecimal, and an empty array yields zero.
            sum = sum.add((BigDecimal) v);
        }
        return sum;
    }
}
