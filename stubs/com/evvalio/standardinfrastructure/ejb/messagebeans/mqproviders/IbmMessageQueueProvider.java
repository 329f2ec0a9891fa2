// Stand-in for the maker's IBM MQ provider (not available): hands out ActiveMQ connection factories.
package com.evvalio.standardinfrastructure.ejb.messagebeans.mqproviders;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageQueueProvider;

public class IbmMessageQueueProvider implements MessageQueueProvider {

    /** The only factory name the code uses. */
    public static final String FACTORY_NAME = "ivtQCF";

    private String brokerUrl;

    public IbmMessageQueueProvider() {
        setProperties();
    }

    /** Reads the broker address from the setting broker.url (default tcp://localhost:61616). */
    public void setProperties() {
        brokerUrl = System.getProperty("broker.url", "tcp://localhost:61616");
    }

    public ConnectionFactory getConnectionFactory(String factoryName) throws JMSException {
        if (!FACTORY_NAME.equals(factoryName))
            throw new JMSException("Unknown connection factory: " + factoryName);
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
        factory.setTrustAllPackages(true);
        return factory;
    }
}
