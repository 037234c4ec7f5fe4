/*
 * Turns a service call's outcome into the per-request result held by RestApiContext and writes it
 * to the response. processResult copies the headers, data, status, error code, message and trace
 * id from RestApiServiceData into the context's RestApiResult and sets the HTTP status. It then
 * passes that result to processResultHandler, which picks a stream or JSON handler from the Accept
 * and Content-Type headers. getMessage builds one error text from the failed records of a batch
 * result. processException passes the context's exception to RestApiExceptionUtil.handleException
 * first, then calls processResult with no service data, so only the context result as it already
 * stands is written.
 */
package kd.bos.nocode.restapi.servlet.result;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiServiceResult;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.HttpStatus;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.servlet.context.ParameterHelper;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;
import kd.bos.nocode.restapi.servlet.utils.ApiUtil;
import kd.bos.nocode.restapi.servlet.utils.RestApiExceptionUtil;

import org.apache.commons.lang3.StringUtils;

public class ResultProcessUtil {

    private ResultProcessUtil() {

    }

    /**
     * JSON is the default handler, and an Accept of application/octet-stream wins over the content
     * type. The JSON branch picks the same handler as the default, so any other content type also
     * ends with the JSON handler.
     */
    public static void processResultHandler(String contentType, Object resultData, HttpServletResponse resp) {
        ResultHandler resultHandler = new JsonResultHandler();
        if (ApiUtil.isAcceptType("application/octet-stream")) {
            resultHandler = new StreamResultHandler();
        } else if (ApiUtil.isContentType("application/json", contentType)) {
            resultHandler = new JsonResultHandler();
        }
        resultHandler.handleResult(resultData, resp);
    }

    /**
     * When apiServiceData or its response is null, nothing in the context result is changed and it
     * is only written out.
     */
    public static void processResult(RestApiServiceData<RestApiServiceResult> apiServiceData, HttpServletRequest req) {

        Map<String, String> respHeaders = null;
        if (apiServiceData != null && apiServiceData.getResponse() != null) {
            respHeaders = apiServiceData.getResponse().getResponseHeaders();
            ParameterHelper.setResponseHeaders(RestApiContext.getResponse(), respHeaders);
            Object data = apiServiceData.getResponse().getData();
            RestApiResult contextResult =  RestApiContext.getResult();
            RestApiContext.getContext().setModelTimeCost(apiServiceData.getModelTimeCost());
            contextResult.setData(data);
            contextResult.setStatus(apiServiceData.isStatus());
            String errorCode = apiServiceData.getErrorCode();
            String message = apiServiceData.getMessage();

            // A call that reports success can still get the ERROR code. For example, a status of
            // true with a RestBaseFilterResult holding one item whose isBillStatus is false gives
            // ERROR plus that item's errors as the message, while the result's status stays true.
            if (apiServiceData.isStatus()) {
                errorCode = RestApiErrorCode.OK.getStatusCode();
                message = getMessage(data);
                if (StringUtils.isNotBlank(message)) {
                    errorCode = RestApiErrorCode.ERROR.getStatusCode();
                }
            }

            // On failure, a service-supplied code and message are kept. Only an empty code is
            // replaced by ERROR, and then the message is rebuilt from the data, which may give "".
            if (!apiServiceData.isStatus() && StringUtil.isEmpty(errorCode)) {
                errorCode = RestApiErrorCode.ERROR.getStatusCode();
                message = getMessage(data);
            }

            contextResult.setErrorCode(errorCode);
            // getMessage never returns null, so the stack text is used only on a failure that kept
            // its own non-empty error code but has a null message.
            if (!apiServiceData.isStatus() && apiServiceData.getStack() != null) {
                String stackMsg = RestApiExceptionUtil.getExceptionMessage(apiServiceData.getStack());
                if (message == null) {
                    message = "Error occurred,Reason:" + stackMsg;
                }
            }
            contextResult.setMessage(message);

            // The status is replaced by the service's httpStatus only while the current one is
            // below 400. getStatus gives 0 when no response is bound. An error status already set,
            // for example during exception handling, is therefore kept.
            if (ApiStreamUtil.getStatus() < HttpStatus.BAD_REQUEST.getStatusCode()) {
                int httpStatus = apiServiceData.getResponse().getHttpStatus();
                ApiStreamUtil.sendStatus(httpStatus);
            }
            contextResult.setTraceId(RequestContext.get().getTraceId());
        }

        String contentType = RestApiContext.getRequest() == null ? "" : RestApiContext.getRequest().getHeader("Content-Type");
        processResultHandler(contentType, RestApiContext.getResult(), RestApiContext.getResponse());
    }

    /**
     * Only a RestBaseFilterResult with a non-empty item list yields text, and anything else gives
     * "". Items whose isBillStatus is true are skipped. An item with a non-zero bill index has its
     * errors joined with "，" and filled into the localized per-record template together with its
     * index. Index 0 joins its raw errors. The per-item pieces are joined with no separator.
     */
    private static String getMessage(Object data) {
        if (data instanceof RestBaseFilterResult) {
            List<RestBaseFilterItemData> result = ((RestBaseFilterResult) data).getResult();
            if (result != null && !result.isEmpty()) {
                String Message = result.stream()
                        .filter(r -> !r.isBillStatus())
                        .map(r -> {
                            if (r.getBillIndex() != 0) {
                                List<String> errors = r.getErrors();
                                // "。*$" strips any run of trailing full stops from each error so
                                // that the template's own closing full stop is not doubled, for
                                // example "名称必填。。" becomes "名称必填".
                                String errorMessage = errors.stream().map(e -> e.replaceAll("。*$", ""))
                                        .collect(Collectors.joining("，"));
                                return ResManager.loadKDString("第%1$s条表单记录：%2$s。", "ResultProcessUtil_1", "bos-nocode-core", new Object[]{r.getBillIndex(), errorMessage});
                            } else {
                                return String.join("，", r.getErrors());
                            }
                        }).collect(Collectors.joining(""));

                // every full stop except the last one becomes a semicolon
                if (Message.contains("。")) {
                    // Example: "A。B。" splits into prefix "A。B" and suffix "。", giving "A；B。". Full
                    // stops inside error texts are replaced too.
                    int lastPeriodIndex = Message.lastIndexOf("。");
                    String prefix = Message.substring(0, lastPeriodIndex);
                    String suffix = Message.substring(lastPeriodIndex);
                    Message = prefix.replace("。", "；") + suffix;
                }
                return Message;
            }
        }
        return "";
    }

    public static void processException(HttpServletRequest req) {
        Throwable exception = RestApiContext.getContext().getException();
        RestApiExceptionUtil.handleException(exception, req);
        processResult(null, req);
    }

}
