// Stand-in for the maker's SDS core delivery packages (not available): told when a package's delivery ends.
package com.evvalio.sds.deliverypackage;

import org.eclipse.persistence.sessions.UnitOfWork;

public interface DeliveryPackageListener {
    void deliveryComplete(UnitOfWork uow, DeliveryPackage pkg, DeliveryPackageResult result, boolean bureauIndicator);
}
