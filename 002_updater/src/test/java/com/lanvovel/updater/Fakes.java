/*
 * Builds JDK dynamic proxies that stand in for an interface. Each call other than an Object method
 * is appended to the caller's list and then answered by the function registered under the method's
 * name, so overloads share one answer. Without an answer, the return type picks a default. Object
 * methods answer with identity equality, identity hash and a fixed label, so fakes can sit in sets
 * and print readably.
 */
package com.lanvovel.updater;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Interface fakes for the tests: the named methods answer through the given functions, every call
 * is recorded, and other methods return null, false or 0.
 */
public final class Fakes {

    private Fakes() {
    }

    public record Call(String method, Object[] args) {
    }

    public static <T> T fake(Class<T> type, List<Call> calls, Map<String, Function<Object[], Object>> answers) {
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode")
                        ? System.identityHashCode(p) : type.getSimpleName() + " fake";
            }
            calls.add(new Call(m.getName(), args));
            Function<Object[], Object> answer = answers.get(m.getName());
            if (answer != null) {
                return answer.apply(args);
            }
            Class<?> r = m.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            // Boxed zeros for int and long are needed because a null returned for a primitive
            // return type would fail when the proxy unboxes it.
            return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        });
        return type.cast(proxy);
    }

    public static <T> T fake(Class<T> type) {
        return fake(type, new CopyOnWriteArrayList<>(), Map.of());
    }
}
