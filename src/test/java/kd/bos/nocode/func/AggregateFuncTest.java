/*
 * Checks the SUM, COUNT and DISP aggregate functions in two ways. The first runs them through
 * NoCodeCalcExprParser over a comma-separated value bound to entry.x. The second calls them
 * directly with a form id, a field key and record ids. records runs once before all tests and
 * saves two records of RuleForms form "1", with 原借款 set to 100 and 250.5. All tests share the form
 * and the joined ids of those records.
 */
package kd.bos.nocode.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.rule.RuleForms;

public class AggregateFuncTest {

    private static RuleForms form;
    private static String ids;

    @BeforeAll
    static void records() {
        form = new RuleForms("1");
        Object id1 = RuleForms.value(form.open("{'formId':'$F','steps':[{'set':'{原借款}','value':100}],'save':true}"), "id");
        Object id2 = RuleForms.value(form.open("{'formId':'$F','steps':[{'set':'{原借款}','value':250.5}],'save':true}"), "id");
        // Joins the two record ids with a comma, in the same form that COUNT and DISP take them.
        ids = id1 + "," + id2;
    }

    private static Object calc(String expression, Object x) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("entry.x", x);
        return NoCodeCalcExprParser.getExpressionValue(new ExpressionParameter(expression), vars);
    }

    private static String error(AggregateFuncBase f, Object... args) {
        // Returns the message of the KDBizException that the call must throw.
        return assertThrows(KDBizException.class, () -> f.call(args)).getMessage();
    }

    @Test
    void sumOverValues() {
        // 3 + 5 + 8 gives 16; compareTo ignores scale. Null, blank or all-blank items give null,
        // and the upper-case name works too.
        assertEquals(0, new BigDecimal(16).compareTo((BigDecimal) calc("sum(entry.x)", "3,5,8")));
        assertNull(calc("SUM(entry.x)", null));
        assertNull(calc("SUM(entry.x)", " "));
        assertNull(calc("SUM(entry.x)", ", ,"));
    }

    @Test
    void countOverValues() {
        assertEquals(3, calc("COUNT(entry.x)", "3,5,8"));
        // A single blank still counts as one item, although SUM gives null for it.
        assertEquals(1, calc("COUNT(entry.x)", " "));
    }

    @Test
    void dispOverValues() {
        assertEquals("3,5,8", calc("DISP(entry.x)", "3,5,8"));
        assertEquals("", calc("DISP(entry.x)", null));
    }

    @Test
    void functionsAnswerFromRecords() {
        String[] keys = ids.split(",");
        String loanKey = form.key("原借款");
        // The ids may come as separate arguments: 100 + 250.5 = 350.5. A "#useStrFormat" argument
        // among them makes the result the string "350.5".
        assertEquals(0, new BigDecimal("350.5").compareTo((BigDecimal) new SumFunc().call(form.id, loanKey, keys[0], keys[1])));
        assertEquals("350.5", new SumFunc().call(form.id, loanKey, keys[0], "#useStrFormat", keys[1]));
        assertEquals(2, new CountFunc().call(form.id, loanKey, ids));
        assertEquals("100,250.5", new DispFunc().call(form.id, loanKey, ids, "#useStrFormat"));
    }

    @Test
    void argumentChecks() {
        String loanKey = form.key("原借款");
        // A quoted form id gives 0 instead of raising an error.
        assertEquals(0, new SumFunc().call("\"test\"", loanKey, ids));
        assertEquals("函数引用的表单不存在，确认是否已删除。", error(new SumFunc(), "nosuchform", loanKey, ids));
        assertEquals("函数引用的属性不存在，确认是否已删除。", error(new CountFunc(), form.id, "nosuchfield", ids));
        // DISP on the text field 报销人 is refused as a non-numeric field.
        assertEquals("函数引用的字段为非数值字段，不能运算。", error(new DispFunc(), form.id, form.key("报销人"), ids));
        // A null, "0" or empty ids argument gives 0, 0 and "" instead of an error.
        assertEquals(0, new SumFunc().call(form.id, loanKey, null));
        assertEquals(0, new CountFunc().call(form.id, loanKey, "0"));
        assertEquals("", new DispFunc().call(form.id, loanKey, ""));
        // A call with no ids argument, or with a null argument array, raises the formula error.
        assertEquals("公式错误。", error(new SumFunc(), form.id, loanKey));
        assertEquals("公式错误。", error(new SumFunc(), (Object[]) null));
    }
}
