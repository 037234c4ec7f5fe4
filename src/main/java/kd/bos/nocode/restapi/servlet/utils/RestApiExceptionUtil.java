/*
 * Turns a thrown exception into a failed REST result. handleException unwraps reflection wrappers
 * and picks the error code. It then fills the RestApiResult bound to the current RestApiContext
 * and sends the matching HTTP status through ApiStreamUtil. getExceptionMessage walks the cause
 * chain so the message shown is the deepest one available.
 */
package kd.bos.nocode.restapi.servlet.utils;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

public class RestApiExceptionUtil {

    private RestApiExceptionUtil() {
    }

    /**
     * Fills the context result with the failure: a RestApiException keeps its error code and HTTP
     * status; anything else is a server error. Reflection wrappers are unwrapped first.
     */
    public static void handleException(Throwable exception, HttpServletRequest req) {
        Throwable ex = unwrap(exception);
        // Only the unwrapped exception is tested, so a RestApiException wrapped in any other
        // exception type is reported as SERVER_ERROR.
        RestApiErrorCode code = ex instanceof RestApiException ? ((RestApiException) ex).getErrorCode()
                : RestApiErrorCode.SERVER_ERROR;
        RestApiResult result = RestApiContext.getResult();
        result.setStatus(false);
        // The body carries the code's own status code, while the response status sent below comes
        // from its HTTP status; the two can differ.
        result.setErrorCode(code.getStatusCode());
        result.setMessage(getExceptionMessage(ex));
        result.setData(null);
        // The trace id is copied only when a request context is bound to this thread; otherwise
        // the result's trace id is left untouched.
        if (RequestContext.get() != null) {
            result.setTraceId(RequestContext.get().getTraceId());
        }
        ApiStreamUtil.sendStatus(code.getHttpStatus().getStatusCode());
    }

    /**
     * The message of the innermost cause that has one, else the exception's class name.
     */
    public static String getExceptionMessage(Throwable exception) {
        String message = null;
        // Deeper causes overwrite earlier messages. For example, a wrapper saying "failed" whose
        // cause says "timeout" yields "timeout", and a cause with a null message keeps the one
        // found above it.
        for (Throwable t = unwrap(exception); t != null; t = t.getCause()) {
            if (t.getMessage() != null) {
                message = t.getMessage();
            }
            // Stops on a cause that returns itself, which would otherwise loop forever.
            if (t.getCause() == t) {
                break;
            }
        }
        // A null exception gives an empty string; a chain with no messages gives the class name of
        // the unwrapped exception.
        return message != null ? message : exception == null ? "" : unwrap(exception).getClass().getName();
    }

    private static Throwable unwrap(Throwable exception) {
        Throwable ex = exception;
        // Peels nested InvocationTargetExceptions one by one. One whose target is null is returned
        // as it is.
        while (ex instanceof InvocationTargetException && ((InvocationTargetException) ex).getTargetException() != null) {
            ex = ((InvocationTargetException) ex).getTargetException();
        }
        return ex;
    }
}
