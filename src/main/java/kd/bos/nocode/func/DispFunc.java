/*
 * Joins values into comma-separated text for the DISP formula function, taken either from queried
 * rows or from the given arguments; empty input yields an empty string.
 */
package kd.bos.nocode.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;

/**
 * 显示：DISP(值) 或 DISP(单据标识, 数值属性, 单据主键...)，各值以逗号连接的文本；
 * 带 #useStrFormat 时数值去掉末尾的 0
 */
public class DispFunc extends AggregateFuncBase {

    @Override
    public String getName() {
        return "DISP";
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext context) {
        DispFunc func = new DispFunc();
        func.expContext = context;
        return func;
    }

    @Override
    protected Object calc(String billEntityId, String propKey, String mulRefBillValue) {
        List<String> texts = new ArrayList<>();
        try (DataSet ds = getData(billEntityId, propKey, mulRefBillValue)) {
            for (Row row : ds) {
                // Rows whose value is null are skipped, so no empty slot appears between commas.
                BigDecimal v = row.getBigDecimal(propKey);
                if (v != null) {
                    // With the string format flag set, 1.500 becomes "1.5" and 100 becomes "100";
                    // without it, toPlainString keeps "1.500".
                    texts.add(Boolean.TRUE.equals(getUseStrFormat()) ? v.stripTrailingZeros().toPlainString() : v.toPlainString());
                }
            }
        }
        return String.join(",", texts);
    }

    @Override
    protected Object calc(Object[] values) {
        if (values == null) {
            return "";
        }
        List<String> texts = new ArrayList<>();
        for (Object v : values) {
            // String.valueOf turns a null argument into the text "null"; each entry is trimmed, so
            // " a " and "b" give "a,b".
            texts.add(String.valueOf(v).trim());
        }
        return String.join(",", texts);
    }

    @Override
    protected Object getValueWhenMulRefBillValueIsEmpty() {
        return "";
    }
}
