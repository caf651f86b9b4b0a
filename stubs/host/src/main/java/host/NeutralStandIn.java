package host;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the BI engine's services and cells, which are not rebuilt. For an interface it
 * gives an object whose methods answer with empty or neutral values: false, 0, empty collections,
 * Optional.empty(), and for an interface result another such object, so that call chains run
 * through. Any other result is null.
 */
public final class NeutralStandIn {

    private static final Map<Class<?>, Object> STAND_INS = new ConcurrentHashMap<>();

    private NeutralStandIn() {
    }

    /**
     * The stand-in for an interface; null for a class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type) {
        if (!type.isInterface()) {
            return null;
        }
        return (T) STAND_INS.computeIfAbsent(type, NeutralStandIn::create);
    }

    private static Object create(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    return type.getSimpleName() + " stand-in";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    return neutralValue(method.getReturnType());
            }
        });
    }

    public static Object neutralValue(Class<?> returnType) {
        if (returnType == void.class || returnType == Object.class) {
            return null;
        }
        if (returnType == boolean.class) {
            return false;
        }
        if (returnType == char.class) {
            return '\0';
        }
        if (returnType.isPrimitive()) {
            return returnType == long.class ? 0L : returnType == double.class ? 0D
                    : returnType == float.class ? 0F : returnType == byte.class ? (byte) 0
                    : returnType == short.class ? (short) 0 : 0;
        }
        if (returnType == Optional.class) {
            return Optional.empty();
        }
        if (returnType.isAssignableFrom(ArrayList.class)) {
            return new ArrayList<>();
        }
        if (returnType.isAssignableFrom(HashSet.class)) {
            return new HashSet<>();
        }
        if (returnType.isAssignableFrom(HashMap.class)) {
            return new HashMap<>();
        }
        if (returnType.isInterface()) {
            return of(returnType);
        }
        return null;
    }
}
