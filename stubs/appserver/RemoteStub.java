// Part of the application server stand-in (WebSphere is not available): the client's view of a
// home or EJB object, sent by value: a Proxy of the bean's interface whose calls go to the server
// over RMI through an Invoker. (The JDK's own RMI stubs refuse methods that an interface inherits
// from a non-remote business interface, as every remote interface here does.)
package appserver;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.RemoteObject;

public final class RemoteStub implements InvocationHandler, Serializable {

    private static final long serialVersionUID = 1L;

    /** The server side of a home or EJB object; methods are named by key(Method). */
    public interface Invoker extends Remote {
        Object invoke(String method, Object[] args) throws Exception;
    }

    private final Invoker invoker;
    private final String label;

    private RemoteStub(Invoker invoker, String label) {
        this.invoker = invoker;
        this.label = label;
    }

    /** A stub of the given interface calling the invoker. */
    static Object create(Class<?> type, Invoker invoker, String label) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new RemoteStub(invoker, label));
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        if (m.getDeclaringClass() == Object.class) {
            switch (m.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return stub(invoker).hashCode();
            default:
                return label;
            }
        }
        return invoker.invoke(key(m), args);
    }

    /** The name of a method: its name and parameter types. */
    static String key(Method m) {
        StringBuilder s = new StringBuilder(m.getName()).append('(');
        for (Class<?> p : m.getParameterTypes())
            s.append(p.getName()).append(',');
        return s.append(')').toString();
    }

    private static Remote stub(Invoker invoker) {
        try {
            return RemoteObject.toStub(invoker);
        } catch (NoSuchObjectException e) {
            return invoker;
        }
    }
}
