/*
 * Forwards service calls to DispatchServiceHelper.invokeService with the arguments as given; the
 * short overload fills in this package as factory and bos as app, so callers only name the service
 * and method.
 */
package kd.bos.nocode.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 调用平台服务的入口：按服务工厂包、应用、服务名和方法名分发。
 */
public class DispatchApiServiceHelper {
    private static final String NOCODE_FACTORY = "kd.bos.nocode.servicehelper";
    private static final String BOS_APP = "bos";

    public static Object invokeApiService(String factory, String appId, String serviceName, String methodName, Object... args) {
        return DispatchServiceHelper.invokeService(factory, appId, serviceName, methodName, args);
    }

    public static Object invokeApiService(String serviceName, String methodName, Object... args) {
        return invokeApiService(NOCODE_FACTORY, BOS_APP, serviceName, methodName, args);
    }
}
