// Part of the application server stand-in (WebSphere is not available): one deployed session bean.
// Its home is a stub (RemoteStub) of the home interface whose Dispatcher is exported over RMI, bound
// under the bean's binding name; create(...) makes a bean instance and returns a stub of the remote
// interface.
// Each business call is one container transaction (SessionManagerTx), with the SessionSynchronization
// callbacks; a system exception (RuntimeException, Error or RemoteException) rolls back and reaches
// the client as a RemoteException, an application exception commits and is thrown as it is.
package appserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionSynchronization;
import javax.naming.Context;

import org.apache.log4j.Logger;

import com.evvalio.standardinfrastructure.database.SessionManagerTx;

/**
 * Stands in for an EJB container hosting one session bean; the home answers only create methods,
 * each making and exporting a new bean instance, and each business call on that instance runs
 * inside its own SessionManagerTx transaction.
 */
final class SessionBeanContainer implements InvocationHandler {

    private static final Logger log = Logger.getLogger(SessionBeanContainer.class);

    private final Descriptors.Bean descriptor;
    private final Class<?> beanClass;
    private final Class<?> homeClass;
    private final Class<?> remoteClass;
    private final Set<Instance> instances = ConcurrentHashMap.newKeySet();
    private Dispatcher homeDispatcher;

    /** Loads the bean's classes (ClassNotFoundException or LinkageError when one is absent). */
    SessionBeanContainer(Descriptors.Bean descriptor, ClassLoader loader) throws ClassNotFoundException {
        this.descriptor = descriptor;
        beanClass = Class.forName(descriptor.ejbClass, true, loader);
        homeClass = Class.forName(descriptor.home, true, loader);
        remoteClass = Class.forName(descriptor.remote, true, loader);
    }

    /** Exports the home and binds it under the bean's binding name. */
    void deploy(Context naming) throws Exception {
        homeDispatcher = new Dispatcher(homeClass, this);
        UnicastRemoteObject.exportObject(homeDispatcher, 0);
        EJBHome home = (EJBHome) RemoteStub.create(homeClass, homeDispatcher, "Home[" + descriptor.name + "]");
        naming.rebind(descriptor.binding, home);
    }

    /** Unbinds the home and unexports it and every live bean. */
    void undeploy(Context naming) {
        try {
            naming.unbind(descriptor.binding);
        } catch (Exception e) {
            log.warn("Could not unbind " + descriptor.binding + ": " + e);
        }
        unexport(homeDispatcher);
        for (Instance i : instances)
            unexport(i.dispatcher);
        instances.clear();
    }

    /** Calls on the home. */
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        if (name.startsWith("create"))
            return create(m, args);
        // Both EJBHome.remove methods throw RemoveException in this stub, whereas an EJB container
        // removes a session object given its Handle and refuses only removal by primary key.
        if (name.equals("remove"))
            throw new RemoveException("Session beans have no primary key");
        throw new RemoteException(name + " is not supported by this container");
    }

    private Object create(Method m, Object[] args) throws Throwable {
        Map<String, Object> previous = BeanEnvironment.set(descriptor.env);
        try {
            Instance instance = new Instance(beanClass.getDeclaredConstructor().newInstance());
            ((SessionBean) instance.bean).setSessionContext(null);
            String ejbCreate = "ejbC" + m.getName().substring(1);
            call(beanClass.getMethod(ejbCreate, m.getParameterTypes()), instance.bean, args);
            instance.dispatcher = new Dispatcher(remoteClass, instance);
            UnicastRemoteObject.exportObject(instance.dispatcher, 0);
            EJBObject remote = (EJBObject) RemoteStub.create(remoteClass, instance.dispatcher,
                    "EJBObject[" + descriptor.name + "]");
            instances.add(instance);
            return remote;
        } catch (RuntimeException | Error | ReflectiveOperationException e) {
            log.error("Could not create " + descriptor.name, e);
            throw new RemoteException("Could not create " + descriptor.name + ": " + e, e);
        } finally {
            BeanEnvironment.set(previous);
        }
    }

    /** One bean instance and the server side of its remote object; calls on it are serialized. */
    private final class Instance implements InvocationHandler {
        final Object bean;
        Dispatcher dispatcher;
        boolean removed;

        Instance(Object bean) {
            this.bean = bean;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            synchronized (this) {
                if (removed)
                    throw new NoSuchObjectException(descriptor.name + " was removed");
                Map<String, Object> previous = BeanEnvironment.set(descriptor.env);
                try {
                    if (m.getDeclaringClass() == EJBObject.class)
                        return ejbObjectCall(m);
                    return businessCall(m, args);
                } finally {
                    BeanEnvironment.set(previous);
                }
            }
        }

        private Object ejbObjectCall(Method m) throws Exception {
            switch (m.getName()) {
            case "remove":
                removed = true;
                instances.remove(this);
                try {
                    ((SessionBean) bean).ejbRemove();
                } catch (RuntimeException e) {
                    throw new RemoteException("ejbRemove failed: " + e, e);
                } finally {
                    unexport(dispatcher);
                }
                return null;
            // Only remove works on the remote object in this stub: getEJBHome, getHandle,
            // getPrimaryKey and isIdentical all throw RemoteException, while an EJB container
            // answers all of them but getPrimaryKey for a session bean.
            default:
                throw new RemoteException("Session beans have no primary key");
            }
        }

        private Object businessCall(Method m, Object[] args) throws Throwable {
            SessionSynchronization sync = bean instanceof SessionSynchronization ? (SessionSynchronization) bean : null;
            Object result = null;
            Throwable applicationException = null;
            try {
                Method target = beanClass.getMethod(m.getName(), m.getParameterTypes());
                SessionManagerTx.begin();
                if (sync != null)
                    sync.afterBegin();
                try {
                    result = call(target, bean, args);
                } catch (RuntimeException | Error | RemoteException e) {
                    throw e;
                } catch (Throwable e) {
                    applicationException = e;
                }
                if (sync != null)
                    sync.beforeCompletion();
                SessionManagerTx.commit();
            } catch (Throwable e) {
                log.error((applicationException == null ? "System exception in " : "Commit failed after ")
                        + descriptor.name + "." + m.getName() + "; rolling back", e);
                try {
                    SessionManagerTx.rollback();
                    if (sync != null)
                        sync.afterCompletion(false);
                } catch (RuntimeException x) {
                    log.error("Rollback failed", x);
                }
                if (applicationException != null)
                    throw applicationException; // the commit failed: rolled back, the bean's exception stands
                if (e instanceof RemoteException)
                    throw e;
                throw new RemoteException(descriptor.name + "." + m.getName() + " failed: " + e, e);
            }
            if (sync != null) {
                try {
                    sync.afterCompletion(true);
                } catch (RuntimeException e) {
                    log.error("afterCompletion failed in " + descriptor.name, e);
                }
            }
            if (applicationException != null)
                throw applicationException;
            return result;
        }
    }

    static Object call(Method m, Object target, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static void unexport(Remote r) {
        try {
            if (r != null)
                UnicastRemoteObject.unexportObject(r, true);
        } catch (NoSuchObjectException e) {
            // already unexported
        }
    }
}
