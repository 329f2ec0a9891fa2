// Stand-in for the maker's messaging layer (not available): sends JMS messages to one destination.
package com.evvalio.standardinfrastructure.ejb.messagebeans;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

import com.evvalio.standardinfrastructure.ejb.messagebeans.mqproviders.IbmMessageQueueProvider;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionPropertiesUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionUtils;

public class MessageSender {

    private static final Logger log = Logger.getLogger(MessageSender.class);

    private final MessageSendProperties properties;
    private Connection connection;
    private Session session;
    private MessageProducer producer;

    public MessageSender(MessageSendProperties properties) {
        this.properties = properties;
    }

    public MessageSendProperties getMessageSendProperties() {
        return properties;
    }

    /**
     * Sends the object (encrypted into a BytesMessage when the properties ask for encryption,
     * otherwise as an ObjectMessage) with the given JMS properties; label is used in the log only.
     * The connection is closed after each send.
     */
    public synchronized void sendObjectMessage(Serializable payload, int priority, String label, Properties messageProperties)
            throws MessageDrivenException {
        try {
            Session s = open();
            Message message;
            if (properties.isUseEncryption()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(payload);
                out.close();
                BytesMessage bytesMessage = s.createBytesMessage();
                bytesMessage.writeBytes(EncryptionUtils.encrypt(bytes.toByteArray(), properties.getKeyAlias(),
                        EncryptionPropertiesUtils.getEncoding()));
                message = bytesMessage;
            } else {
                message = s.createObjectMessage(payload);
            }
            if (messageProperties != null) {
                for (Map.Entry<Object, Object> e : messageProperties.entrySet())
                    message.setObjectProperty(e.getKey().toString(), e.getValue());
            }
            send(message, priority);
            log.debug(label + ": sent " + payload.getClass().getName() + " to " + properties.getDestination());
        } catch (Exception e) {
            throw failure("Could not send object message", e);
        } finally {
            closeAll();
        }
    }

    /** Closes the connection, if open. */
    public synchronized void closeAll() {
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
                log.warn("Could not close JMS connection: " + e);
            }
        }
        connection = null;
        session = null;
        producer = null;
    }

    /** The (non-transacted) session, connecting first if needed. */
    protected synchronized Session open() throws Exception {
        if (session == null) {
            if (properties.getDestination() == null)
                throw new MessageDrivenException("No destination configured: " + properties);
            String providerClass = properties.getProviderClassName() != null ? properties.getProviderClassName()
                    : IbmMessageQueueProvider.class.getName();
            MessageQueueProvider provider = (MessageQueueProvider) Class.forName(providerClass)
                    .getDeclaredConstructor().newInstance();
            provider.setProperties();
            connection = provider.getConnectionFactory(properties.getConnectionFactory()).createConnection();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Destination destination = "Topic".equalsIgnoreCase(properties.getDestinationType())
                    ? session.createTopic(properties.getDestination())
                    : session.createQueue(properties.getDestination());
            producer = session.createProducer(destination);
        }
        return session;
    }

    /** Sends a message made with the session of open(). */
    protected synchronized void send(Message message, int priority) throws JMSException {
        producer.send(message, DeliveryMode.PERSISTENT, priority, 0);
    }

    /** Closes the connection and wraps the cause. */
    protected MessageDrivenException failure(String what, Exception cause) {
        closeAll();
        if (cause instanceof MessageDrivenException)
            return (MessageDrivenException) cause;
        MessageDrivenException e = new MessageDrivenException(what + " (" + properties + "): " + cause);
        e.setLinkedException(cause);
        e.initCause(cause);
        return e;
    }
}
