/*
 * Hands out a new JMSPackageListener on every request, without using the unit of work.
 */
package com.evvalio.stdsds.jmsimpl;

import com.evvalio.sds.deliverypackage.DeliveryPackageListener;
import com.evvalio.sds.deliverypackage.PackageListenerLocator;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Supplies a JMS package listener for a client.
 */
public class JMSPackageListenerLocator
implements PackageListenerLocator
{
    public JMSPackageListenerLocator()
    {
        Message.trace ("JMSPackageListenerLocator: Inside constructor");
    }

    /**
     * Never caches or throws in practice. The listener reads its destination and encryption
     * settings from system and bean properties, not from the client id.
     */
    public DeliveryPackageListener getDefaultPackageListener (short clientId,
        UnitOfWork uow)
        throws DuplicateDBObjectException
    {
        final String title = "JMSPackageListenerLocatorpl.getDefaultPackageListener(): ";

        Message.trace (title + "clientId = " + clientId);

        Message.trace("   ---- Valid listener found and returned");
        return new JMSPackageListener (clientId);
    }
}
