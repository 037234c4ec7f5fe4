/*
 * Maps a fixed set of service names to implementation classes and hands out one instance per name.
 * The instance is built through the no-argument constructor on first request and reused after
 * that.
 */
package kd.bos.nocode.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.nocode.mservice.impl.NoCodeDefValueCalculatorServiceImpl;
import kd.bos.nocode.mservice.impl.NoCodeSoftDeleteServiceImpl;

/**
 * 无代码微服务工厂：按服务名取实现
 */
public final class ServiceFactory {

    private static final Map<String, Class<?>> SERVICES = new HashMap<>();
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        SERVICES.put("NoCodeSoftDeleteService", NoCodeSoftDeleteServiceImpl.class);
        SERVICES.put("NoCodeDefValueCalculatorService", NoCodeDefValueCalculatorServiceImpl.class);
    }

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        Class<?> clazz = SERVICES.get(serviceName);
        // An unknown name fails here, before the instance map is touched.
        if (clazz == null) {
            throw new IllegalArgumentException("service not found: " + serviceName);
        }
        // computeIfAbsent on the concurrent map builds each name's instance at most once, even
        // under concurrent calls. If construction fails, the IllegalStateException propagates and
        // nothing is stored, so the next call tries again.
        return INSTANCES.computeIfAbsent(serviceName, k -> {
            try {
                return clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
