package kd.bos.nocode.restapi.common.exception;

import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;

public class RestApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final RestApiErrorCode errorCode;

    public RestApiException(String message) {
        this(RestApiErrorCode.ERROR, message);
    }

    public RestApiException(RestApiErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public RestApiException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.errorCode = RestApiErrorCode.SERVER_ERROR;
    }

    public RestApiErrorCode getErrorCode() {
        return errorCode;
    }
}
