package kd.bos.nocode.restapi.common.constant;

public enum HttpMethod {
    GET, POST
}
