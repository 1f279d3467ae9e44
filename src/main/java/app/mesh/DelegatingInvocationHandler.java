/*
 * Forwards each proxy call to the held ProxyTarget. It looks up a method with the same name and
 * parameter types on the called method's declaring class, loaded by name through ProxyTarget's
 * class loader, and invokes it reflectively on the delegate.
 */
package app.mesh;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DelegatingInvocationHandler implements InvocationHandler {
    public final ProxyTarget delegate;

    public DelegatingInvocationHandler(ProxyTarget delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ClassLoader classLoader = ProxyTarget.class.getClassLoader();
        try {
            Class<?> declaringClass = Class.forName(method.getDeclaringClass().getName(), true, classLoader);
            Class<?>[] parameterTypes = method.getParameterTypes();
            Method targetMethod = declaringClass.getDeclaredMethod(method.getName(), parameterTypes);
            return targetMethod.invoke(this.delegate, args);
        } catch (InvocationTargetException e) {
            // Unwrapping rethrows the delegate's own exception to the proxy caller; lookup and
            // access failures instead surface as a RuntimeException naming the method.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}
