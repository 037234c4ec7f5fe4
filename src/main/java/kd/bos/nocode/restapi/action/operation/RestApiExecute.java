/*
 * Dispatches a REST api request by its operation path to a factory in a static table, then runs
 * the created operation. Success wraps its data with HTTP 200. A runtime failure is caught and its
 * error code, message and cause are recorded instead. The elapsed time is measured around both
 * outcomes.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.nocode.restapi.action.operation.upper.AbstractRestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiServiceResult;
import kd.bos.nocode.restapi.common.constant.HttpStatus;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;

/**
 * Runs the operation that a REST api request names (the path after the form id) and wraps its
 * answer, or its failure, in a RestApiServiceData.
 */
public class RestApiExecute {

    /**
     * Filled once in the static block and only read afterwards. Keys are operation paths as
     * returned by getOperation.
     */
    private static final Map<String, Function<RestApiRequest<Map<String, Object>>, AbstractRestApiOperation<?>>> OPERATIONS = new HashMap<>();

    static {
        OPERATIONS.put("save", SaveRestApiOperation::new);
        OPERATIONS.put("perm/manage", PermManageRestApiOperation::new);
        // Both share paths build the same class, which branches on the operation name.
        OPERATIONS.put("share/verify", ShareRestApiOperation::new);
        OPERATIONS.put("share/verify_config", ShareRestApiOperation::new);
    }

    private RestApiExecute() {
    }

    public static RestApiServiceData<RestApiServiceResult> execute(RestApiRequest<Map<String, Object>> request) {
        long start = System.currentTimeMillis();
        RestApiServiceData<RestApiServiceResult> serviceData = new RestApiServiceData<>();
        try {
            Function<RestApiRequest<Map<String, Object>>, AbstractRestApiOperation<?>> factory = OPERATIONS.get(request.getOperation());
            // An unlisted path is reported as NOT_FOUND through the same catch block as other
            // failures.
            if (factory == null) {
                throw new RestApiException(RestApiErrorCode.NOT_FOUND, "No such api: " + request.getUrl());
            }
            Object data = factory.apply(request).execute();
            serviceData.setStatus(true);
            serviceData.setResponse(new RestApiServiceResult(data, HttpStatus.OK.getStatusCode()));
        } catch (RuntimeException e) {
            // A RestApiException keeps its own error code, and any other runtime exception becomes
            // SERVER_ERROR. For example, a NullPointerException inside an operation answers
            // SERVER_ERROR's HTTP status with no data.
            RestApiErrorCode code = e instanceof RestApiException ? ((RestApiException) e).getErrorCode() : RestApiErrorCode.SERVER_ERROR;
            serviceData.setStatus(false);
            serviceData.setErrorCode(code.getStatusCode());
            serviceData.setMessage(e.getMessage());
            serviceData.setStack(e);
            serviceData.setResponse(new RestApiServiceResult(null, code.getHttpStatus().getStatusCode()));
        }
        // Set after either branch, so failed calls also carry their time in milliseconds.
        serviceData.setModelTimeCost(System.currentTimeMillis() - start);
        return serviceData;
    }
}
