// Stand-in for the maker's SDS core delivery packages (not available): finds a destination's packages by id.
package com.evvalio.sds.deliverypackage;

import java.io.Serializable;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

public class DeliveryPackageLocator implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The package with that id in the scope, or null. */
    public DeliveryPackage getPackage(UnitOfWork uow, String id, Scope scope) throws DuplicateDeliveryPackageException {
        return DeliveryPackageHelper.locate(uow, id, scope);
    }
}
