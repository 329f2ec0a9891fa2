// Stand-in for the maker's messaging layer (not available): base class of the message-driven beans.
// onMessage hands each message to processReceivedMessage; an exception from it is given to
// handleException and then thrown on as an EJBException, so the container rolls back and the
// broker redelivers the message. Replies are sent on the container's transacted session.
package com.evvalio.standardinfrastructure.ejb.messagebeans;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.log4j.Logger;

import appserver.MessageBeanContainer;

public abstract class SessionMessageDrivenBean implements MessageDrivenBean, MessageListener {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(SessionMessageDrivenBean.class);

    /** The setting naming the default reply queue, used when a message has no JMSReplyTo. */
    public static final String REPLY_DESTINATION_SETTING = "reply_destination";

    private transient Message currentMessage;

    /** Handles one received message. */
    public abstract void processReceivedMessage(Message msg) throws Exception;

    public void onMessage(Message msg) {
        currentMessage = msg;
        try {
            processReceivedMessage(msg);
        } catch (RuntimeException e) {
            handleException(e);
            throw e;
        } catch (Exception e) {
            handleException(e);
            throw new EJBException(e);
        } finally {
            currentMessage = null;
        }
    }

    /** Called with any exception from processReceivedMessage. */
    public void handleException(Exception e) {
    }

    public void setMessageDrivenContext(MessageDrivenContext context) throws EJBException {
    }

    public void ejbCreate() {
    }

    public void ejbRemove() throws EJBException {
    }

    /** The name of the queue (or topic) the message being processed came from, or null. */
    public String getQueueName() {
        try {
            Destination d = currentMessage == null ? null : currentMessage.getJMSDestination();
            if (d instanceof Queue)
                return ((Queue) d).getQueueName();
            if (d instanceof Topic)
                return ((Topic) d).getTopicName();
        } catch (JMSException e) {
            log.warn("Could not read the message destination: " + e);
        }
        return null;
    }

    /** The JMS session the container delivered the message on. */
    public Session getSession(Message msg) {
        return MessageBeanContainer.currentSession();
    }

    /**
     * Sends the message to the default reply destination: the JMSReplyTo of the message being
     * processed, else the queue named by the setting reply_destination.
     */
    public void sendMessage(Message msg, Session session, int priority) throws JMSException {
        Destination replyTo = currentMessage == null ? null : currentMessage.getJMSReplyTo();
        if (replyTo == null) {
            String name = System.getProperty(REPLY_DESTINATION_SETTING);
            if (name == null)
                throw new MessageDrivenException("No JMSReplyTo and setting " + REPLY_DESTINATION_SETTING + " is not set");
            replyTo = session.createQueue(name);
        }
        send(msg, session, priority, replyTo);
    }

    /** Sends the message to the named destination; the type is "Queue" or "Topic" (any case). */
    public void sendMessage(Message msg, Session session, int priority, String destinationName, String destinationType)
            throws JMSException {
        if (destinationName == null)
            throw new MessageDrivenException("No destination name given");
        Destination d = "Topic".equalsIgnoreCase(destinationType) ? session.createTopic(destinationName)
                : session.createQueue(destinationName);
        send(msg, session, priority, d);
    }

    private void send(Message msg, Session session, int priority, Destination destination) throws JMSException {
        MessageProducer producer = session.createProducer(destination);
        try {
            producer.send(msg, DeliveryMode.PERSISTENT, priority, 0);
        } finally {
            producer.close();
        }
        log.debug("Sent " + msg.getJMSType() + " to " + destination);
    }
}
