package com.evvalio.stdsds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.BeforeClass;

import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;

import appserver.ApplicationServer;

/**
 * Starts the application server once in the test JVM, on an in-memory database, and talks to it
 * over JMS as a host or a bureau would.
 */
public abstract class ServerTestSupport {

    private static boolean started;

    @BeforeClass
    public static synchronized void startServer() throws Exception {
        if (started)
            return;
        System.setProperty("sds.db.url", "jdbc:h2:mem:sds;DB_CLOSE_DELAY=-1");
        System.setProperty("ftpserver.root", "target/test-ftpsite");
        ApplicationServer.start();
        started = true;
    }

    /** Puts an object message on a queue. */
    protected static void send(String queue, Serializable body, String correlationId) throws Exception {
        Connection connection = new ActiveMQConnectionFactory(System.getProperty("broker.url")).createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue(queue));
            Message message = session.createObjectMessage(body);
            message.setJMSCorrelationID(correlationId);
            producer.send(message);
        } finally {
            connection.close();
        }
    }

    /** The messages that arrive on a queue within the time (milliseconds), at most max of them. */
    protected static List<Message> receive(String queue, int max, long millis) throws Exception {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(System.getProperty("broker.url"));
        factory.setTrustAllPackages(true);
        Connection connection = factory.createConnection();
        List<Message> messages = new ArrayList<Message>();
        try {
            connection.start();
            MessageConsumer consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
                    .createConsumer(new org.apache.activemq.command.ActiveMQQueue(queue));
            long end = System.currentTimeMillis() + millis;
            while (messages.size() < max && System.currentTimeMillis() < end) {
                Message message = consumer.receive(Math.max(1, end - System.currentTimeMillis()));
                if (message != null)
                    messages.add(message);
            }
        } finally {
            connection.close();
        }
        return messages;
    }

    /** Waits until the workflow engine has nothing queued or running. */
    protected static void awaitWorkflows() throws InterruptedException {
        for (int i = 0; i < 300 && !WorkflowServices.isIdle(); i++)
            Thread.sleep(100);
    }
}
