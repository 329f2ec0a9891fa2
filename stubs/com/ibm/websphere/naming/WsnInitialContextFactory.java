// Stand-in for WebSphere's naming client (not available): a naming context over the RMI registry at
// the host and port of Context.PROVIDER_URL ("iiop://host:port" or a corbaloc form; default
// localhost:2809). Names are registry names taken whole (they contain '/'). "java:comp/env/NAME"
// is the env entry NAME of the bean the thread runs for.
package com.ibm.websphere.naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import appserver.BeanEnvironment;

public class WsnInitialContextFactory implements InitialContextFactory {

    public static final String DEFAULT_PROVIDER_URL = "iiop://localhost:2809";
    private static final String ENV_PREFIX = "java:comp/env/";

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        Object url = environment == null ? null : environment.get(Context.PROVIDER_URL);
        final String providerUrl = url == null ? DEFAULT_PROVIDER_URL : url.toString();
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                String name = args != null && args.length > 0 && args[0] != null ? args[0].toString() : null;
                switch (m.getName()) {
                case "lookup":
                    return lookup(providerUrl, name);
                case "rebind":
                    rebind(providerUrl, name, args[1]);
                    return null;
                case "unbind":
                    unbind(providerUrl, name);
                    return null;
                case "close":
                    return null;
                case "toString":
                    return "WsnContext[" + providerUrl + "]";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                // Only lookup, rebind, unbind and close do naming work in this stub; every other
                // Context method, such as bind, list or createSubcontext, throws
                // OperationNotSupportedException, whereas WebSphere's context supports them.
                default:
                    throw new OperationNotSupportedException(m.getName() + " is not supported");
                }
            }
        };
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, handler);
    }

    /** The host and port of a provider URL. */
    public static InetSocketAddress hostAndPort(String providerUrl) {
        String host = "localhost";
        int port = 2809;
        Matcher m = Pattern.compile("([^:/@,]+):(\\d+)").matcher(providerUrl);
        boolean found = false;
        while (m.find()) {
            host = m.group(1);
            port = Integer.parseInt(m.group(2));
            found = true;
        }
        if (!found) {
            m = Pattern.compile("//([^:/]+)").matcher(providerUrl);
            if (m.find())
                host = m.group(1);
        }
        return InetSocketAddress.createUnresolved(host, port);
    }

    private static Registry registry(String providerUrl) throws NamingException {
        InetSocketAddress address = hostAndPort(providerUrl);
        try {
            // The stub resolves names in an RMI registry at the URL's host and port, whereas
            // WebSphere's naming client uses CORBA naming over IIOP, so names here are flat
            // registry keys and '/' builds no subcontexts.
            return LocateRegistry.getRegistry(address.getHostString(), address.getPort());
        } catch (Exception e) {
            throw communication(providerUrl, e);
        }
    }

    private static Object lookup(String providerUrl, String name) throws NamingException {
        if (name == null)
            throw new NameNotFoundException("null name");
        if (name.startsWith(ENV_PREFIX)) {
            Object value = BeanEnvironment.current().get(name.substring(ENV_PREFIX.length()));
            if (value == null)
                throw new NameNotFoundException(name);
            return value;
        }
        try {
            return registry(providerUrl).lookup(name);
        } catch (NotBoundException e) {
            throw new NameNotFoundException(name);
        } catch (Exception e) {
            throw communication(providerUrl, e);
        }
    }

    private static void rebind(String providerUrl, String name, Object obj) throws NamingException {
        if (!(obj instanceof Remote))
            throw new OperationNotSupportedException("Only remote objects can be bound: " + name);
        try {
            registry(providerUrl).rebind(name, (Remote) obj);
        } catch (Exception e) {
            throw communication(providerUrl, e);
        }
    }

    private static void unbind(String providerUrl, String name) throws NamingException {
        try {
            registry(providerUrl).unbind(name);
        } catch (NotBoundException e) {
            // nothing to do
        } catch (Exception e) {
            throw communication(providerUrl, e);
        }
    }

    private static NamingException communication(String providerUrl, Exception e) {
        NamingException n = new CommunicationException("Naming service at " + providerUrl + ": " + e);
        n.setRootCause(e);
        return n;
    }
}
