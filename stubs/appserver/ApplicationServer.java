// The application server stand-in (WebSphere is not available). main() and start() load
// sds.properties into the system properties (a -D wins), make WsnInitialContextFactory the default
// naming, start an RMI registry on the port of ibmProviderURL and an embedded ActiveMQ broker on
// broker.url, start the SDS core (com.evvalio.sds.SdsCore) and the bureau's FTP site
// (com.evvalio.sds.common.BureauFtpSite) when present, deploy the beans of META-INF/ejb-jar.xml
// under their bindings in META-INF/ibm-ejb-jar-bnd.xml (a bean whose classes are absent is skipped
// with a warning) and print "SDS application server ready". stop() undoes it all.
package appserver;

import java.lang.reflect.InvocationTargetException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Logger;

import com.ibm.websphere.naming.WsnInitialContextFactory;

public final class ApplicationServer {

    private static final Logger log = Logger.getLogger(ApplicationServer.class);

    public static final String READY = "SDS application server ready";

    private static Registry registry;
    private static BrokerService broker;
    private static final List<SessionBeanContainer> sessionBeans = new ArrayList<SessionBeanContainer>();
    private static final List<MessageBeanContainer> messageBeans = new ArrayList<MessageBeanContainer>();

    private ApplicationServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(ApplicationServer::stop));
        new CountDownLatch(1).await();
    }

    /** Starts the server in this JVM; does nothing when it is running already. */
    public static synchronized void start() throws Exception {
        if (broker != null)
            return;
        try {
            Settings.load();
            String providerUrl = System.getProperty("ibmProviderURL", WsnInitialContextFactory.DEFAULT_PROVIDER_URL);
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, WsnInitialContextFactory.class.getName());
            System.setProperty(Context.PROVIDER_URL, providerUrl);
            if (System.getProperty("java.rmi.server.hostname") == null)
                System.setProperty("java.rmi.server.hostname", WsnInitialContextFactory.hostAndPort(providerUrl).getHostString());
            // the registry takes the home stubs, which are sent by value
            if (System.getProperty("sun.rmi.registry.registryFilter") == null)
                System.setProperty("sun.rmi.registry.registryFilter", RemoteStub.class.getName());
            registry = LocateRegistry.createRegistry(WsnInitialContextFactory.hostAndPort(providerUrl).getPort());

            broker = new BrokerService();
            broker.setBrokerName("sds");
            broker.setPersistent(false);
            broker.setUseJmx(false);
            broker.setUseShutdownHook(false);
            broker.setDataDirectory("target/activemq-data");
            broker.addConnector(brokerUrl());
            broker.start();
            broker.waitUntilStarted();

            callIfPresent("com.evvalio.sds.SdsCore", "start", true);
            callIfPresent("com.evvalio.sds.common.BureauFtpSite", "start", true);
            deploy();
        } catch (Exception e) {
            stop();
            throw e;
        }
        System.out.println(READY);
    }

    /** Stops what start() started. */
    public static synchronized void stop() {
        Context naming = null;
        try {
            naming = new InitialContext();
        } catch (Exception e) {
            log.warn("No naming context: " + e);
        }
        for (MessageBeanContainer c : messageBeans)
            c.stop();
        messageBeans.clear();
        for (SessionBeanContainer c : sessionBeans)
            c.undeploy(naming);
        sessionBeans.clear();
        for (String className : new String[] { "com.evvalio.sds.common.BureauFtpSite", "com.evvalio.sds.SdsCore" }) {
            try {
                callIfPresent(className, "stop", false);
            } catch (Exception e) {
                log.warn(className + ".stop() failed: " + e);
            }
        }
        if (broker != null) {
            try {
                broker.stop();
                broker.waitUntilStopped();
            } catch (Exception e) {
                log.warn("Could not stop the broker: " + e);
            }
            broker = null;
        }
        if (registry != null) {
            try {
                UnicastRemoteObject.unexportObject(registry, true);
            } catch (Exception e) {
                log.warn("Could not stop the registry: " + e);
            }
            registry = null;
        }
    }

    private static String brokerUrl() {
        return System.getProperty("broker.url", "tcp://localhost:61616");
    }

    private static void deploy() throws Exception {
        ClassLoader loader = ApplicationServer.class.getClassLoader();
        Context naming = new InitialContext();
        for (Descriptors.Bean bean : Descriptors.read(loader)) {
            // A bean with no binding is skipped here. WebSphere would give it a default binding.
            if (bean.binding == null) {
                log.warn("Bean " + bean.name + " has no binding (or its setting is not set); not deployed");
                continue;
            }
            try {
                if (bean.session) {
                    SessionBeanContainer c = new SessionBeanContainer(bean, loader);
                    c.deploy(naming);
                    sessionBeans.add(c);
                    log.info("Deployed session bean " + bean.name + " as " + bean.binding);
                } else {
                    MessageBeanContainer c = new MessageBeanContainer(bean, loader);
                    c.start(brokerUrl());
                    messageBeans.add(c);
                    log.info("Deployed message-driven bean " + bean.name + " on queue " + bean.binding);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // A bean whose classes are missing is only logged and skipped here. A real EJB
                // container fails the deployment instead.
                log.warn("Bean " + bean.name + " not deployed: a class is not available: " + e);
            }
        }
    }

    /** Calls the static no-argument method if the class and method exist (warning if not, when asked). */
    private static void callIfPresent(String className, String method, boolean warn) throws Exception {
        Class<?> c;
        try {
            c = Class.forName(className);
        } catch (ClassNotFoundException e) {
            if (warn)
                log.warn(className + " is not available; " + method + "() skipped");
            return;
        }
        try {
            c.getMethod(method).invoke(null);
        } catch (NoSuchMethodException e) {
            if (warn)
                log.warn(className + " has no " + method + "(); skipped");
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception)
                throw (Exception) e.getCause();
            throw e;
        }
    }
}
