// Stand-in for the maker's messaging layer (not available): where and how a MessageSender sends.
package com.evvalio.standardinfrastructure.ejb.messagebeans;

import java.io.Serializable;

public class MessageSendProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String destination;
    private final String destinationType;
    private final String connectionFactory;
    private final String providerClassName;
    private final boolean useEncryption;
    private final String keyAlias;

    /** Without encryption. */
    public MessageSendProperties(String destination, String destinationType, String connectionFactory,
            String providerClassName) {
        this(destination, destinationType, connectionFactory, providerClassName, false, null);
    }

    public MessageSendProperties(String destination, String destinationType, String connectionFactory,
            String providerClassName, boolean useEncryption, String keyAlias) {
        this.destination = destination;
        this.destinationType = destinationType;
        this.connectionFactory = connectionFactory;
        this.providerClassName = providerClassName;
        this.useEncryption = useEncryption;
        this.keyAlias = keyAlias;
    }

    public String getDestination() {
        return destination;
    }

    /** "Queue" or "Topic" (any case). */
    public String getDestinationType() {
        return destinationType;
    }

    public String getConnectionFactory() {
        return connectionFactory;
    }

    public String getProviderClassName() {
        return providerClassName;
    }

    public boolean isUseEncryption() {
        return useEncryption;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public String toString() {
        return "MessageSendProperties[destination=" + destination + ", destinationType=" + destinationType
                + ", connectionFactory=" + connectionFactory + ", provider=" + providerClassName
                + ", useEncryption=" + useEncryption + ", keyAlias=" + keyAlias + "]";
    }
}
