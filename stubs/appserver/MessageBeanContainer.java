// Part of the application server stand-in (WebSphere is not available): one deployed message-driven
// bean. One bean instance listens on its bound queue through a transacted JMS session; each message
// is one container transaction (SessionManagerTx) committed together with the session. A
// RuntimeException rolls both back and the broker redelivers the message (3 redeliveries, then the
// broker's dead letter queue).
package appserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.ejb.MessageDrivenBean;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.RedeliveryPolicy;
import org.apache.log4j.Logger;

import com.evvalio.standardinfrastructure.database.SessionManagerTx;

public final class MessageBeanContainer implements MessageListener {

    private static final Logger log = Logger.getLogger(MessageBeanContainer.class);

    private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

    private final Descriptors.Bean descriptor;
    private final Class<?> beanClass;
    private MessageListener bean;
    private Connection connection;
    private Session session;

    /** The JMS session of the message being delivered on this thread, or null. */
    public static Session currentSession() {
        return SESSION.get();
    }

    /** Loads the bean's class (ClassNotFoundException or LinkageError when absent). */
    MessageBeanContainer(Descriptors.Bean descriptor, ClassLoader loader) throws ClassNotFoundException {
        this.descriptor = descriptor;
        beanClass = Class.forName(descriptor.ejbClass, true, loader);
    }

    /** Creates the bean and starts listening on its queue. */
    void start(String brokerUrl) throws Exception {
        Map<String, Object> previous = BeanEnvironment.set(descriptor.env);
        try {
            bean = (MessageListener) beanClass.getDeclaredConstructor().newInstance();
            // The bean gets a null context here, where an EJB container passes a
            // MessageDrivenContext; a bean that uses its context gets a NullPointerException.
            if (bean instanceof MessageDrivenBean)
                ((MessageDrivenBean) bean).setMessageDrivenContext(null);
            for (Method m : beanClass.getMethods()) {
                if (m.getName().equals("ejbCreate") && m.getParameterCount() == 0)
                    m.invoke(bean);
            }
        } catch (InvocationTargetException e) {
            throw new Exception("Could not create " + descriptor.name + ": " + e.getCause(), e.getCause());
        } finally {
            BeanEnvironment.set(previous);
        }
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
        factory.setTrustAllPackages(true);
        RedeliveryPolicy redelivery = factory.getRedeliveryPolicy();
        redelivery.setMaximumRedeliveries(3);
        redelivery.setInitialRedeliveryDelay(1000);
        redelivery.setRedeliveryDelay(1000);
        connection = factory.createConnection();
        session = connection.createSession(true, Session.SESSION_TRANSACTED);
        session.createConsumer(session.createQueue(descriptor.binding)).setMessageListener(this);
        connection.start();
    }

    /** Stops listening and removes the bean. */
    void stop() {
        try {
            if (connection != null)
                connection.close();
        } catch (JMSException e) {
            log.warn("Could not close the connection of " + descriptor.name + ": " + e);
        }
        connection = null;
        if (bean instanceof MessageDrivenBean) {
            Map<String, Object> previous = BeanEnvironment.set(descriptor.env);
            try {
                ((MessageDrivenBean) bean).ejbRemove();
            } catch (RuntimeException e) {
                log.warn("ejbRemove failed in " + descriptor.name + ": " + e);
            } finally {
                BeanEnvironment.set(previous);
            }
        }
    }

    public void onMessage(Message message) {
        Map<String, Object> previous = BeanEnvironment.set(descriptor.env);
        SESSION.set(session);
        try {
            SessionManagerTx.begin();
            bean.onMessage(message);
            SessionManagerTx.commit();
            session.commit();
        } catch (RuntimeException | Error e) {
            log.error(descriptor.name + " failed on a message from " + descriptor.binding + "; rolling back", e);
            try {
                SessionManagerTx.rollback();
            } catch (RuntimeException x) {
                log.error("Rollback failed", x);
            }
            rollbackSession();
        } catch (JMSException e) {
            log.error("Could not commit the JMS session of " + descriptor.name, e);
            rollbackSession();
        } finally {
            SESSION.remove();
            BeanEnvironment.set(previous);
        }
    }

    private void rollbackSession() {
        try {
            session.rollback();
        } catch (JMSException x) {
            log.error("JMS rollback failed in " + descriptor.name, x);
        }
    }
}
