// Stand-in for the maker's JMS console test tool (not available): the bureau's side of the bureau
// queues. It sends to the server's bureau inbound queue (setting bureau_inbound_queue) and receives
// from the bureau outbound queue (setting bureau_outbound_queue) on the broker at broker.url; the
// settings come from sds.properties on the class path (a -D wins).
package com.evvalio.standardinfrastructure.jms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

import appserver.Settings;

public class TestClient {

    private final Connection connection;
    private final Session session;
    private final MessageProducer producer;
    private final MessageConsumer consumer;

    /** Connects to the broker and the bureau queues. */
    public TestClient() {
        Settings.load();
        // a test tool shows the traces of the code it runs
        org.apache.log4j.Logger.getLogger("SDS").setLevel(org.apache.log4j.Level.DEBUG);
        String brokerUrl = System.getProperty("broker.url", "tcp://localhost:61616");
        try {
            ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
            factory.setTrustAllPackages(true);
            connection = factory.createConnection();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            producer = session.createProducer(session.createQueue(System.getProperty("bureau_inbound_queue", "SDS.BUREAU.IN")));
            consumer = session.createConsumer(session.createQueue(System.getProperty("bureau_outbound_queue", "SDS.BUREAU.OUT")));
            connection.start();
        } catch (JMSException e) {
            throw new IllegalStateException("Could not connect to the broker at " + brokerUrl + ": " + e, e);
        }
    }

    /** Prints the prompt and reads a line; "quit" at the end of the input. */
    public static String getData(String prompt, PrintStream out, BufferedReader in) throws IOException {
        out.print(prompt + ": ");
        out.flush();
        String line = in.readLine();
        return line == null ? "quit" : line.trim();
    }

    /** Sends the text, with the given JMS type, to the server's bureau inbound queue. */
    public void sendTextMessage(String text, String jmsType) throws JMSException {
        TextMessage message = session.createTextMessage(text);
        message.setJMSType(jmsType);
        producer.send(message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 0);
    }

    /** Waits for the next message on the bureau outbound queue. */
    public Message receiveMessage() throws JMSException {
        return consumer.receive();
    }

    /** The common commands: help (returns false) and quit or exit (closes, returns true). */
    public boolean doTask(String task, String[] cmdHelp) throws JMSException {
        if (task.equalsIgnoreCase("help")) {
            System.out.println("Commands:");
            for (String help : cmdHelp)
                System.out.println("  " + help);
            System.out.println("  help");
            System.out.println("  quit");
            return false;
        }
        if (task.equalsIgnoreCase("quit") || task.equalsIgnoreCase("exit")) {
            connection.close();
            return true;
        }
        System.out.println("Unknown command: " + task + " (enter 'help')");
        return false;
    }
}
