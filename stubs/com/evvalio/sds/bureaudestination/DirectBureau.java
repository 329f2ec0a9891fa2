// Stand-in for the maker's SDS core bureau destinations (not available): a bureau that is sent each package as it is submitted,
// through the package sender session bean (StdBatchPackageSender), whose home is bound under the setting
// destination.type.DirectBureau.packageSenderJndiName (else destination.default.packageSenderJndiName, else ejb/PackageSender).
package com.evvalio.sds.bureaudestination;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.Entity;
import javax.rmi.PortableRemoteObject;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.bureaudestination.exception.PackageSendException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageState;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.destination.DestinationConfigManager;
import com.evvalio.sds.destination.exception.InvalidCardIdException;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.systemlogging.Message;

@Entity
public class DirectBureau extends BureauDestination {
    private static final long serialVersionUID = 1L;

    /** The setting key of the JNDI name of the package sender bean's home. */
    public static final String PACKAGE_SENDER_JNDI_NAME = "packageSenderJndiName";

    protected DirectBureau() {
    }

    public DirectBureau(String destinationId, Area area) {
        super(destinationId, area);
    }

    /** The most packages in one file (setting bureau.ID.maxDPsPerFile, default 1). */
    public int getMaxDPsPerFile() {
        return Integer.getInteger("bureau." + getDestinationId() + ".maxDPsPerFile", 1);
    }

    /** Stages the package, then sends it at once in a batch of its own; it is then DELIVERING. */
    public void submitPackage(DeliveryPackage pkg, BigDecimal batchOid, UnitOfWork uow, int priority)
            throws InvalidDeliveryPackageException, InvalidCardIdException {
        super.submitPackage(pkg, batchOid, uow, priority);
        DestinationConfigManager config = DestinationConfigManager.getInstance();
        String jndiName = config.getPropertyByType(getDestinationType(), PACKAGE_SENDER_JNDI_NAME);
        if (jndiName == null)
            jndiName = config.getDefaultProperty(PACKAGE_SENDER_JNDI_NAME);
        if (jndiName == null)
            jndiName = "ejb/PackageSender";
        PackageSender sender;
        try {
            Object ref = new InitialContext().lookup(jndiName);
            sender = ((PackageSenderHome) PortableRemoteObject.narrow(ref, PackageSenderHome.class)).create();
            sender.send(this, pkg, priority);
        } catch (NamingException | CreateException | RemoteException | PackageSendException e) {
            throw new InvalidDeliveryPackageException("Package " + pkg.getPackageId() + " could not be sent to bureau " + this
                    + ": " + e.getMessage());
        }
        try {
            sender.remove();
        } catch (Exception e) {
            Message.trace("Package sender not removed: " + e);
        }
        pkg.setState(DeliveryPackageState.DELIVERING);
    }
}
