// Stand-in for the maker's SDS core delivery packages (not available): stores and finds delivery packages.
package com.evvalio.sds.deliverypackage;

import java.util.List;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

public class DeliveryPackageHelper {

    /** Stores a new package in the scope and area; its id must be new in the scope. */
    public static DeliveryPackage create(DeliveryPackage pkg, Scope scope, Area area, UnitOfWork uow)
            throws DuplicateDeliveryPackageException {
        if (locate(uow, pkg.getPackageId(), scope) != null)
            throw new DuplicateDeliveryPackageException("Delivery package " + scope + "|" + pkg.getPackageId() + " already exists");
        pkg.setScope(scope);
        pkg.setArea(area);
        SessionManagerTx.getEntityManager().persist(pkg);
        return pkg;
    }

    /** The package with that id in the scope, or null. */
    public static DeliveryPackage locate(UnitOfWork uow, String packageId, Scope scope)
            throws DuplicateDeliveryPackageException {
        List<DeliveryPackage> found = SessionManagerTx.getEntityManager()
                .createQuery("select p from DeliveryPackage p where p.packageId = :id and p.scope = :scope", DeliveryPackage.class)
                .setParameter("id", packageId).setParameter("scope", scope).getResultList();
        if (found.size() > 1)
            throw new DuplicateDeliveryPackageException("Delivery package " + scope + "|" + packageId + " is stored twice");
        return found.isEmpty() ? null : found.get(0);
    }
}
