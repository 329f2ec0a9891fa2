// Stand-in for the maker's SDS core bureau destinations (not available): a bureau that produces cards from delivered packages.
// Its named keys come from the settings "bureau.ID.key.NAME" (hex key values).
package com.evvalio.sds.bureaudestination;

import java.util.HexFormat;
import java.util.List;

import javax.persistence.Entity;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.bureaudestination.exception.InvalidBureauIdException;
import com.evvalio.sds.bureaudestination.exception.MultipleBureauIdException;
import com.evvalio.sds.deliverypackage.DeliveryPackageLocator;
import com.evvalio.sds.destination.CommonDestinationImpl;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;

@Entity
public abstract class BureauDestination extends CommonDestinationImpl {
    private static final long serialVersionUID = 1L;

    protected BureauDestination() {
    }

    protected BureauDestination(String destinationId, Area area) {
        super(destinationId, area);
    }

    /** The bureau with that id in the scope. */
    public static BureauDestination locate(UnitOfWork uow, String scope, String id)
            throws InvalidBureauIdException, MultipleBureauIdException {
        List<BureauDestination> found = SessionManagerTx.getEntityManager()
                .createQuery("select b from BureauDestination b where b.scope.name = :scope and b.destinationId = :id",
                        BureauDestination.class)
                .setParameter("scope", scope).setParameter("id", id).getResultList();
        if (found.size() > 1)
            throw new MultipleBureauIdException("More than one bureau " + scope + "|" + id);
        if (found.isEmpty())
            throw new InvalidBureauIdException("No bureau " + scope + "|" + id);
        return found.get(0);
    }

    /** The bureau's key of that name, or null. */
    public MIEncryptedKey getNamedKey(String name) {
        String value = System.getProperty("bureau." + getDestinationId() + ".key." + name);
        return value == null ? null : new MIEncryptedKey(name, getArea(), HexFormat.of().parseHex(value));
    }

    /** Whether card keys are put in the delivery packages (setting bureau.ID.keysRequiredInDP). */
    public boolean getKeysRequiredInDP() {
        return Boolean.getBoolean("bureau." + getDestinationId() + ".keysRequiredInDP");
    }

    public DeliveryPackageLocator getPackageLocator() {
        return new DeliveryPackageLocator();
    }
}
