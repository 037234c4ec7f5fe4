/*
 * Checks how ResultProcessUtil's private getMessage turns the failed records of a
 * RestBaseFilterResult into one message, calling it through reflection.
 */
package kd.bos.nocode.restapi.servlet.result;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

class ResultProcessUtilTest {

    private static String message(RestBaseFilterItemData... items) throws Exception {
        RestBaseFilterResult result = new RestBaseFilterResult();
        result.setResult(Arrays.asList(items));
        // getMessage is private and declared with an Object parameter, so it is looked up by that
        // type and made accessible; it is static, so invoke receives a null target.
        Method m = ResultProcessUtil.class.getDeclaredMethod("getMessage", Object.class);
        m.setAccessible(true);
        return (String) m.invoke(null, result);
    }

    @Test
    void failedRecordsMakeOneMessage() throws Exception {
        RestBaseFilterItemData ok = new RestBaseFilterItemData(1, 1L, Collections.emptyList());
        RestBaseFilterItemData two = new RestBaseFilterItemData(2, null, Arrays.asList("a。", "b"));
        RestBaseFilterItemData three = new RestBaseFilterItemData(3, null, Collections.singletonList("c。。"));
        // Record 1 has no errors and is skipped. Record 2 becomes "a，b", with its trailing full
        // stop dropped, and record 3's doubled stop is dropped too. Records are joined with "；"
        // and one final "。" is added.
        assertEquals("第2条表单记录：a，b；第3条表单记录：c。", message(ok, two, three));
        // A record numbered 0 gets no record prefix and no closing full stop.
        assertEquals("x，y", message(new RestBaseFilterItemData(0, null, Arrays.asList("x", "y"))));
        // With no failed record the message is empty.
        assertEquals("", message(ok));
    }
}
