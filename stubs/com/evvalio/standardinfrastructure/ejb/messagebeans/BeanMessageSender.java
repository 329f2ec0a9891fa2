// Stand-in for the maker's messaging layer (not available): the message sender of a session bean.
// Its only user is BureauManagerBean, which talks to the bureau: the destination is the queue named
// by the bean setting (env entry, else system property) bureau_outbound_queue. The connection stays
// open until closeAll().
package com.evvalio.standardinfrastructure.ejb.messagebeans;

import java.io.Serializable;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

import com.evvalio.standardinfrastructure.ejb.messagebeans.mqproviders.IbmMessageQueueProvider;
import com.evvalio.standardinfrastructure.ejb.utils.BeanProperty;

public class BeanMessageSender extends MessageSender {

    private static final Logger log = Logger.getLogger(BeanMessageSender.class);

    /** The setting naming the destination queue. */
    public static final String DESTINATION_SETTING = "bureau_outbound_queue";

    public BeanMessageSender() throws MessageDrivenException {
        super(new MessageSendProperties(BeanProperty.getString(DESTINATION_SETTING), "Queue",
                IbmMessageQueueProvider.FACTORY_NAME, IbmMessageQueueProvider.class.getName()));
        if (getMessageSendProperties().getDestination() == null)
            throw new MessageDrivenException("Setting " + DESTINATION_SETTING + " is not set");
    }

    /** Sends the object as an ObjectMessage with the given correlation id. */
    public void sendMessage(Serializable payload, String correlationId, int priority) throws MessageDrivenException {
        try {
            Message message = open().createObjectMessage(payload);
            message.setJMSCorrelationID(correlationId);
            send(message, priority);
        } catch (Exception e) {
            throw failure("Could not send object message", e);
        }
    }

    /** Sends the text as a TextMessage of the given JMS type. */
    public void sendMessage(String text, String jmsType, int priority) throws MessageDrivenException {
        sendMessage(text, jmsType, priority, false);
    }

    /** Sends the text as a TextMessage of the given JMS type, logging the text when trace is set. */
    public void sendMessage(String text, String jmsType, int priority, boolean trace) throws MessageDrivenException {
        try {
            TextMessage message = open().createTextMessage(text);
            message.setJMSType(jmsType);
            send(message, priority);
            if (trace)
                log.info("Sent " + jmsType + " to " + getMessageSendProperties().getDestination() + ": " + text);
        } catch (Exception e) {
            throw failure("Could not send text message", e);
        }
    }
}
