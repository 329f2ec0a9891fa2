// Stand-in for the maker's SDS core delivery packages (not available): gives the listener of a client's packages (a plug-in named in the settings).
package com.evvalio.sds.deliverypackage;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.exception.DuplicateDBObjectException;

public interface PackageListenerLocator {
    DeliveryPackageListener getDefaultPackageListener(short clientId, UnitOfWork uow) throws DuplicateDBObjectException;
}
