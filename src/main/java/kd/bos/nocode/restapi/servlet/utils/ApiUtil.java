package kd.bos.nocode.restapi.servlet.utils;

import javax.servlet.http.HttpServletRequest;

import kd.bos.nocode.restapi.servlet.context.RestApiContext;

public class ApiUtil {

    private ApiUtil() {
    }

    /**
     * Whether the current request's Accept header names the type.
     */
    public static boolean isAcceptType(String type) {
        HttpServletRequest req = RestApiContext.getRequest();
        String accept = req == null ? null : req.getHeader("Accept");
        return accept != null && accept.toLowerCase().contains(type.toLowerCase());
    }

    /**
     * Whether the content type, without its parameters, is the type.
     */
    public static boolean isContentType(String type, String contentType) {
        return contentType != null && contentType.split(";")[0].trim().equalsIgnoreCase(type);
    }
}
