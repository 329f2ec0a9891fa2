// Stand-in for the maker's messaging layer (not available): a JMS provider, named by class in the settings.
package com.evvalio.standardinfrastructure.ejb.messagebeans;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

public interface MessageQueueProvider {

    /** Reads the provider's settings. */
    void setProperties();

    /** The connection factory of that name. */
    ConnectionFactory getConnectionFactory(String factoryName) throws JMSException;
}
