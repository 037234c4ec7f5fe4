/*
 * Host stand-in: the registry behind the host's dispatch helpers. A service is found by name: a registered
 * instance, else the stand-in class kd.bos.standin.service.<name>, created once. Methods are called by name.
 */
package kd.bos.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Services {
	private static final Map<String, Object> REGISTRY = new ConcurrentHashMap<>();

	private Services() {
	}

	public static void register(String serviceName, Object impl) {
		REGISTRY.put(serviceName, impl);
	}

	public static Object lookup(String serviceName) {
		return REGISTRY.computeIfAbsent(serviceName, name -> {
			try {
				return Class.forName("kd.bos.standin.service." + name).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("service not found: " + name, e);
			}
		});
	}

	public static Object invoke(String serviceName, String methodName, Object... args) {
		Object service = lookup(serviceName);
		int count = args == null ? 0 : args.length;
		for (Method m : service.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == count) {
				try {
					return m.invoke(service, args);
				} catch (InvocationTargetException e) {
					Throwable t = e.getTargetException();
					throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException("method not found: " + serviceName + "." + methodName + "/" + count);
	}
}
