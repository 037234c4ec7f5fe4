/*
 * Host stand-in: a container of types by name. getOrRegisterSingletonInstance creates one instance per
 * class name (public no-argument constructor) and hands out the same instance afterwards.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static Object getOrRegisterSingletonInstance(String className) {
        return SINGLETONS.computeIfAbsent(className, name -> {
            try {
                return Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create " + name, e);
            }
        });
    }
}
