package com.evvalio.stdsds;

import java.io.FileReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.BeforeClass;

import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.stdsds.examples.HostSubmit;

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

    /** The request that a request file of the examples describes, with some lines changed (key, value, ...). */
    protected static Serializable request(String file, String... changes) throws Exception {
        Properties lines = new Properties();
        try (FileReader reader = new FileReader("examples/submit/" + file)) {
            lines.load(reader);
        }
        for (int i = 0; i < changes.length; i += 2)
            lines.setProperty(changes[i], changes[i + 1]);
        return HostSubmit.readRequest(lines);
    }

    /** The messages that arrive on a queue within the time (milliseconds), at most max of them. */
    protected static List<Message> receive(String queue, int max, long millis) throws Exception {
        return receive(queue, null, max, millis);
    }

    /** The messages, selected by a JMS selector, that arrive on a queue within the time, at most max of them. */
    protected static List<Message> receive(String queue, String selector, int max, long millis) throws Exception {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(System.getProperty("broker.url"));
        factory.setTrustAllPackages(true);
        Connection connection = factory.createConnection();
        List<Message> messages = new ArrayList<Message>();
        try {
            connection.start();
            MessageConsumer consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
                    .createConsumer(new org.apache.activemq.command.ActiveMQQueue(queue), selector);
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
