/*
 * Host stand-in: the host's dispatch helper. It finds a service by name in the stand-in registry
 * (kd.bos.standin.Services) and calls the named method by reflection; cloud and app ids are not used.
 */
package kd.bos.servicehelper;

import kd.bos.standin.Services;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        return Services.invoke(serviceName, methodName, paras);
    }

    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... paras) {
        return Services.invoke(serviceName, methodName, paras);
    }
}
