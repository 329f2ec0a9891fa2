// Stand-in for the maker's EJB utilities (not available): a JMS message as text for logs and alarms.
package com.evvalio.standardinfrastructure.ejb.utils;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

public class MessageDisplay {

    /** The headers, the properties and the body (or its size) of the message. */
    public static String stringifyJMSMessage(Message msg) {
        if (msg == null)
            return "<null message>";
        StringBuilder s = new StringBuilder();
        try {
            s.append(msg.getClass().getSimpleName()).append("[id=").append(msg.getJMSMessageID())
                    .append(", type=").append(msg.getJMSType())
                    .append(", correlationId=").append(msg.getJMSCorrelationID())
                    .append(", priority=").append(msg.getJMSPriority())
                    .append(", destination=").append(msg.getJMSDestination())
                    .append(", replyTo=").append(msg.getJMSReplyTo());
            for (Enumeration<?> e = msg.getPropertyNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                s.append(", ").append(name).append('=').append(msg.getObjectProperty(name));
            }
            if (msg instanceof TextMessage)
                s.append(", text=").append(((TextMessage) msg).getText());
            else if (msg instanceof BytesMessage)
                s.append(", bytes=").append(((BytesMessage) msg).getBodyLength());
            else if (msg instanceof ObjectMessage)
                s.append(", object=").append(((ObjectMessage) msg).getObject());
            s.append(']');
        } catch (Exception e) {
            s.append(" <unreadable: ").append(e).append('>');
        }
        return s.toString();
    }
}
