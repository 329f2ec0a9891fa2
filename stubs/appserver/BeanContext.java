// Part of the application server stand-in (WebSphere is not available): the SessionContext or
// MessageDrivenContext given to a bean. It offers the bean's home, EJB object and env entries only.
package appserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

final class BeanContext implements InvocationHandler {

    private final String beanName;
    private final Map<String, Object> env;
    private final Object home;
    private final Supplier<Object> ejbObject;

    private BeanContext(String beanName, Map<String, Object> env, Object home, Supplier<Object> ejbObject) {
        this.beanName = beanName;
        this.env = env;
        this.home = home;
        this.ejbObject = ejbObject;
    }

    /** A context of the given interface (SessionContext or MessageDrivenContext). */
    static <T> T create(Class<T> type, String beanName, Map<String, Object> env, Object home, Supplier<Object> ejbObject) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                new BeanContext(beanName, env, home, ejbObject)));
    }

    public Object invoke(Object proxy, Method m, Object[] args) {
        switch (m.getName()) {
        case "getEJBHome":
            if (home == null)
                break;
            return home;
        case "getEJBObject":
            if (ejbObject == null)
                break;
            return ejbObject.get();
        case "getEnvironment":
            Properties p = new Properties();
            for (Map.Entry<String, Object> e : env.entrySet())
                p.setProperty(e.getKey(), e.getValue().toString());
            return p;
        case "lookup":
            String name = (String) args[0];
            return env.get(name.startsWith("java:comp/env/") ? name.substring(14) : name);
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        case "toString":
            return "BeanContext[" + beanName + "]";
        }
        throw new IllegalStateException(m.getName() + " is not supported by this container");
    }
}
