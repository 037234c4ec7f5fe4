package kd.bos.nocode.restapi.api.result;

/**
 * The outcome of one REST api execution: success flag, error code and message, the failure's
 * cause, the response and the time the operation took in milliseconds.
 */
public class RestApiServiceData<T> {

    private boolean status;
    private String errorCode;
    private String message;
    private Throwable stack;
    private T response;
    private long modelTimeCost;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Throwable getStack() {
        return stack;
    }

    public void setStack(Throwable stack) {
        this.stack = stack;
    }

    public T getResponse() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
    }

    public long getModelTimeCost() {
        return modelTimeCost;
    }

    public void setModelTimeCost(long modelTimeCost) {
        this.modelTimeCost = modelTimeCost;
    }
}
