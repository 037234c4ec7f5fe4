package kd.bos.nocode.restapi.common.constant;

/**
 * The errorCode written into a REST api result, with the HTTP status a failure of that kind gets.
 */
public enum RestApiErrorCode {
    OK("OK", HttpStatus.OK),
    ERROR("ERROR", HttpStatus.BAD_REQUEST),
    HTTP_BAD_REQUEST("HTTP_BAD_REQUEST", HttpStatus.BAD_REQUEST),
    NOT_FOUND("NOT_FOUND", HttpStatus.NOT_FOUND),
    SERVER_ERROR("SERVER_ERROR", HttpStatus.INTERNAL_SERVER_ERROR);

    private final String statusCode;
    private final HttpStatus httpStatus;

    RestApiErrorCode(String statusCode, HttpStatus httpStatus) {
        this.statusCode = statusCode;
        this.httpStatus = httpStatus;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
