// Stand-in for the maker's messaging layer (not available): the failure of a message bean or sender.
package com.evvalio.standardinfrastructure.ejb.messagebeans;

import javax.jms.JMSException;

public class MessageDrivenException extends JMSException {

    private static final long serialVersionUID = 1L;

    public MessageDrivenException(String reason) {
        super(reason);
    }
}
