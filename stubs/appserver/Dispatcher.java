// Part of the application server stand-in (WebSphere is not available): the server side of a
// RemoteStub, exported over RMI; it hands each call to the container's handler.
package appserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

final class Dispatcher implements RemoteStub.Invoker {

    private final Map<String, Method> methods = new HashMap<String, Method>();
    private final InvocationHandler handler;

    Dispatcher(Class<?> type, InvocationHandler handler) {
        for (Method m : type.getMethods())
            methods.put(RemoteStub.key(m), m);
        this.handler = handler;
    }

    public Object invoke(String method, Object[] args) throws Exception {
        Method m = methods.get(method);
        if (m == null)
            throw new RemoteException("No such method: " + method);
        try {
            return handler.invoke(null, m, args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RemoteException(t.toString(), t);
        }
    }
}
