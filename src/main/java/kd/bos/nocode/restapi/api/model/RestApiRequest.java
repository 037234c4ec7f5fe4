package kd.bos.nocode.restapi.api.model;

import java.util.Map;

import kd.bos.nocode.restapi.common.constant.HttpMethod;

/**
 * One REST api call as read from the HTTP request. The url is the api path without the leading
 * slash, e.g. "v2/bill1/save"; the form id is its segment after the version.
 */
public class RestApiRequest<T> {

    private String url;
    private String formId;
    private String operation;
    private HttpMethod method;
    private Map<String, String> httpQueryString;
    private T data;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * The path after the form id, e.g. "save" or "perm/manage".
     */
    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public Map<String, String> getHttpQueryString() {
        return httpQueryString;
    }

    public void setHttpQueryString(Map<String, String> httpQueryString) {
        this.httpQueryString = httpQueryString;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
