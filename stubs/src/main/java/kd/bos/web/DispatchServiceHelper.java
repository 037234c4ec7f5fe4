/*
 * Host stand-in: the web layer's dispatch to a host service by name (see kd.bos.standin.Services).
 */
package kd.bos.web;

import kd.bos.standin.Services;

public final class DispatchServiceHelper {
	private DispatchServiceHelper() {
	}

	public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
		return Services.invoke(serviceName, methodName, args);
	}
}
