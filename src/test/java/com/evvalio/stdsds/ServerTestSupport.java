package com.evvalio.stdsds;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.BeforeClass;

import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.StagedPackage;
import com.evvalio.stdsds.ejb.common.User;
import com.evvalio.stdsds.ejb.destinationdelivery.DestinationDeliveryBeanProxyFactory;
import com.evvalio.stdsds.ejb.destinationquery.DestinationQueryBeanProxyFactory;
import com.evvalio.stdsds.examples.HostSubmit;

import appserver.ApplicationServer;

/**
 * Starts the application server once in the test JVM, on an in-memory database, and talks to it
 * over JMS as a host or a bureau would.
 */
public abstract class ServerTestSupport {

    /**
     * Guarded by the class lock of startServer; the server starts once per JVM and is shared by
     * all test classes.
     */
    private static boolean started;

    @BeforeClass
    public static synchronized void startServer() throws Exception {
        if (started)
            return;
        // Set before ApplicationServer.start. DB_CLOSE_DELAY=-1 keeps the H2 in-memory database
        // for the life of the JVM, even with no open connection.
        System.setProperty("sds.db.url", "jdbc:h2:mem:sds;DB_CLOSE_DELAY=-1");
        System.setProperty("ftpserver.root", "target/test-ftpsite");
        // Clears files left by earlier runs; reverse order deletes children before their
        // directories. A missing directory on the first run is not an error.
        try (Stream<Path> old = Files.walk(Path.of("target/test-ftpsite"))) {
            old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (NoSuchFileException firstRun) {
        }
        ApplicationServer.start();
        started = true;
    }

    /** Puts an object message on a queue. */
    protected static void send(String queue, Serializable body, String correlationId) throws Exception {
        // A fresh connection per call, closed in finally, so nothing stays open between tests.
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
        // changes is read in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < changes.length; i += 2)
            lines.setProperty(changes[i], changes[i + 1]);
        return HostSubmit.readRequest(lines);
    }

    /** Sends the bureau's text message on the server's bureau inbound queue. */
    protected static void bureauSends(String jmsType, String text) throws Exception {
        Connection connection = new ActiveMQConnectionFactory(System.getProperty("broker.url")).createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            TextMessage message = session.createTextMessage(text);
            message.setJMSType(jmsType);
            session.createProducer(session.createQueue(System.getProperty("bureau_inbound_queue"))).send(message);
        } finally {
            connection.close();
        }
    }

    /** The messages that arrive on a queue within the time (milliseconds), at most max of them. */
    protected static List<Message> receive(String queue, int max, long millis) throws Exception {
        return receive(queue, null, max, millis);
    }

    /** The messages, selected by a JMS selector, that arrive on a queue within the time, at most max of them. */
    protected static List<Message> receive(String queue, String selector, int max, long millis) throws Exception {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(System.getProperty("broker.url"));
        // ActiveMQ refuses to deserialize ObjectMessage bodies from untrusted packages by default;
        // this lets tests read the server's classes.
        factory.setTrustAllPackages(true);
        Connection connection = factory.createConnection();
        List<Message> messages = new ArrayList<Message>();
        try {
            // Without start() the consumer receives nothing.
            connection.start();
            MessageConsumer consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
                    .createConsumer(new org.apache.activemq.command.ActiveMQQueue(queue), selector);
            long end = System.currentTimeMillis() + millis;
            while (messages.size() < max && System.currentTimeMillis() < end) {
                // At least 1 ms, because receive(0) would block indefinitely.
                Message message = consumer.receive(Math.max(1, end - System.currentTimeMillis()));
                if (message != null)
                    messages.add(message);
            }
        } finally {
            connection.close();
        }
        return messages;
    }

    /**
     * Destination id of the example bureau in scope EXAMPLE.
     */
    protected static final String BUREAU = "ExampleBureau|ExampleSite";

    /** The ids of the packages staged at a destination of scope EXAMPLE. */
    protected static List<String> staged(String destination) throws Exception {
        DestinationId id = new DestinationId();
        id.scope = "EXAMPLE";
        id.id = destination;
        User user = new User();
        user.name = "tester";
        StagedPackage[] packages = new DestinationQueryBeanProxyFactory().createQueryProxy().queryStagedPackages(user, id, null);
        // Stream.toList gives an unmodifiable list.
        return Arrays.stream(packages).map(p -> p.packageId.id).toList();
    }

    /** Submits a create request for a package and waits until it is stored. */
    protected static void create(String packageId, String... changes) throws Exception {
        // packageId is appended last, so it overrides any packageId given in changes.
        String[] all = Arrays.copyOf(changes, changes.length + 2);
        all[changes.length] = "packageId";
        all[changes.length + 1] = packageId;
        // The package id doubles as the JMS correlation id.
        send(System.getProperty("submit_queue"), request("create-pkg1.txt", all), packageId);
        awaitStaged(BUREAU, packageId);
    }

    /** Waits up to 10 seconds until the package is staged at a destination of scope EXAMPLE; whether it is. */
    protected static boolean awaitStaged(String destination, String packageId) throws Exception {
        // Polls every 100 ms, up to 100 times: about 10 seconds.
        for (int i = 0; i < 100 && !staged(destination).contains(packageId); i++)
            Thread.sleep(100);
        // Checked once more after the loop, so a package staged during the last sleep still
        // counts.
        return staged(destination).contains(packageId);
    }

    /** Asks the server, as DeliverRequestsUtility does, to deliver a destination of scope EXAMPLE. */
    protected static boolean deliver(String destination) throws Exception {
        User user = new User();
        user.name = "tester";
        DestinationId id = new DestinationId();
        id.scope = "EXAMPLE";
        id.id = destination;
        boolean accepted = new DestinationDeliveryBeanProxyFactory().createDeliveryProxy().deliverPackagesRequest(991, user, id, "0", 1);
        // Returns only after the workflows started by the request have finished or the wait has
        // run out.
        awaitWorkflows();
        return accepted;
    }

    /** The files on the bureau's FTP site whose text contains all the given strings. */
    protected static List<File> siteFiles(String... contents) throws Exception {
        List<File> found = new ArrayList<File>();
        // listFiles returns null when the root does not exist, which makes the loop throw.
        File[] files = new File(System.getProperty("ftpserver.root")).listFiles(File::isFile);
        for (File file : files) {
            String text = Files.readString(file.toPath());
            if (Arrays.stream(contents).allMatch(text::contains))
                found.add(file);
        }
        return found;
    }

    /** Whether BureauDeliveryFileAlerts for these files reach the bureau within 20 seconds. */
    protected static boolean alerted(File... files) throws Exception {
        StringBuilder texts = new StringBuilder();
        // Up to 20 receives of one second each; alerts pile up until every file name appears after
        // a FileName tag.
        for (int i = 0; i < 20 && !Arrays.stream(files).allMatch(f -> texts.indexOf("<FileName>" + f.getName()) >= 0); i++)
            for (Message alert : receive(System.getProperty("bureau_outbound_queue"), "JMSType = 'BureauDeliveryFileAlert'", 1, 1000))
                texts.append(((TextMessage) alert).getText());
        // Re-evaluated after the loop against the texts gathered so far.
        return Arrays.stream(files).allMatch(f -> texts.indexOf("<FileName>" + f.getName()) >= 0);
    }

    /** Waits until the workflow engine has nothing queued or running. */
    protected static void awaitWorkflows() throws InterruptedException {
        // 300 polls of 100 ms: returns after about 30 seconds even when not idle, without failing.
        for (int i = 0; i < 300 && !WorkflowServices.isIdle(); i++)
            Thread.sleep(100);
    }
}
