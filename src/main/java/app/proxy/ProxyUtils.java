/*
 * Builds dynamic proxies for an interface that forward each call to a target object. Each call
 * runs on the target's own class loader's copy of the declaring class, so the interface and the
 * target may come from different loaders. Typical use is createProxy(iface,
 * createHandler(target)). A null target gives a null handler and then a null proxy. The class also
 * checks feature names against a whitelist.
 */
package app.proxy;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

public class ProxyUtils {
    /**
     * The proxy is defined in this class's own loader, so clazz must be visible there. The method
     * returns null when handler is null.
     */
    public static <T> T createProxy(Class<T> clazz, InvocationHandler handler) {
        if (handler == null) return null;

        return clazz.cast(Proxy.newProxyInstance(
                ProxyUtils.class.getClassLoader(),
                new Class<?>[]{clazz},
                handler
        ));
    }

    // On eng/userdebug builds a feature also counts when listed with the ":dev" suffix
    public static boolean containsFeature(Collection<String> whitelist, String feature) {
        return whitelist.contains(feature) ||
                (isDebugBuild() && whitelist.contains(feature + ":dev"));
    }

    public static InvocationHandler createHandler(Object target) {
        if (target == null) return null;
        return new DelegatingHandler(target);
    }

    private static class DelegatingHandler implements InvocationHandler {
        private final Object target;

        public DelegatingHandler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The method is looked up again by reflection on every call, and nothing is cached
            // between calls.
            ClassLoader targetLoader = target.getClass().getClassLoader();
            try {
                Method targetMethod = resolveMethod(method, targetLoader);
                return targetMethod.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException(); // Unwrap the true exception
            } catch (ReflectiveOperationException e) {
                // A class or method missing on the target side becomes an unchecked exception,
                // since callers of the proxied interface cannot declare reflective checked
                // exceptions.
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }

    // Looks up the same method on the class of the same name loaded by the given class loader
    public static Method resolveMethod(Method proxyMethod, ClassLoader targetClassLoader)
            throws ClassNotFoundException, NoSuchMethodException {

        // Loads the class of the same name through the target's loader, initializing it if needed.
        Class<?> targetClass = Class.forName(
                proxyMethod.getDeclaringClass().getName(),
                true,
                targetClassLoader
        );

        Class<?>[] paramTypes = proxyMethod.getParameterTypes();

        // getDeclaredMethod only sees methods declared directly on that class, not inherited ones.
        // The parameter types must be the very same Class objects on both sides, such as
        // primitives or platform types, for the lookup to match.
        return targetClass.getDeclaredMethod(proxyMethod.getName(), paramTypes);
    }

    private static boolean isDebugBuild() {
        return "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
    }
}
