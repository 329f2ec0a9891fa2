// Stand-in for the maker's SDS core destinations (not available): a persistent destination of delivery packages (a bureau, or cards).
package com.evvalio.sds.destination;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.ManyToOne;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageState;
import com.evvalio.sds.deliverypackage.StagedPackageData;
import com.evvalio.sds.deliverypackage.exception.CancelPackageException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.destination.exception.CardNotAvailableException;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.destination.exception.DeliveryInProgressException;
import com.evvalio.sds.destination.exception.InvalidCardIdException;
import com.evvalio.sds.destination.exception.InvalidDestinationTypeException;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

@Entity
@Inheritance
@DiscriminatorColumn(name = "DESTTYPE")
public abstract class Destination implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id @GeneratedValue
    private long oid;
    private String destinationId;
    @ManyToOne
    private Scope scope;
    @ManyToOne
    private Area area;

    protected Destination() {
    }

    protected Destination(String destinationId, Area area) {
        this.destinationId = destinationId;
        this.area = area;
        this.scope = area.getScope();
    }

    public String getDestinationId() {
        return destinationId;
    }

    /** The kind of destination, e.g. BatchBureau. */
    public String getDestinationType() {
        return getClass().getSimpleName();
    }

    public Area getArea() {
        return area;
    }

    public Scope getScope() {
        return scope;
    }

    /** Stages the package here, to be delivered later. */
    public void submitPackage(DeliveryPackage pkg, BigDecimal batchOid, UnitOfWork uow, int priority)
            throws InvalidDeliveryPackageException, InvalidCardIdException {
        pkg.setDestination(this);
        pkg.setPriority(priority);
        pkg.setState(DeliveryPackageState.STAGED);
    }

    /** The packages staged here, for one card or (cardId null) all. */
    public ArrayList<StagedPackageData> stagedPackages(String cardId, UnitOfWork uow) throws InvalidDestinationTypeException {
        ArrayList<StagedPackageData> staged = new ArrayList<StagedPackageData>();
        for (DeliveryPackage pkg : packagesInState(cardId, DeliveryPackageState.STAGED)) {
            StagedPackageData data = new StagedPackageData();
            data.m_packageScope = pkg.getScope();
            data.m_packageId = pkg.getPackageId();
            data.m_dateProduced = pkg.getDateProduced();
            data.m_dateExpired = pkg.getDateExpired();
            data.m_forced = pkg.isForced();
            data.m_timeToInstall = pkg.getTimeToInstall();
            staged.add(data);
        }
        return staged;
    }

    /** The packages of this destination in a state, oldest first, for one card or (cardId null) all. */
    public List<DeliveryPackage> packagesInState(String cardId, int state) {
        String card = cardId == null ? "" : " and p.cardId = :card";
        javax.persistence.TypedQuery<DeliveryPackage> query = SessionManagerTx.getEntityManager()
                .createQuery("select p from DeliveryPackage p where p.destination = :dest and p.state = :state" + card
                        + " order by p.oid", DeliveryPackage.class)
                .setParameter("dest", this).setParameter("state", state);
        if (cardId != null)
            query.setParameter("card", cardId);
        List<DeliveryPackage> found = new ArrayList<DeliveryPackage>();
        Date now = new Date();
        for (DeliveryPackage pkg : query.getResultList())
            if (pkg.getDateExpired() == null || pkg.getDateExpired().after(now))
                found.add(pkg);
        return found;
    }

    /** Cancels a package of this destination that is not yet delivered. */
    public void cancelPackage(String packageId, Scope scope, boolean force, UnitOfWork uow, String trackingNo, String reason)
            throws CancelPackageException {
        List<DeliveryPackage> found = SessionManagerTx.getEntityManager()
                .createQuery("select p from DeliveryPackage p where p.destination = :dest and p.packageId = :id and p.scope = :scope",
                        DeliveryPackage.class)
                .setParameter("dest", this).setParameter("id", packageId).setParameter("scope", scope).getResultList();
        if (found.isEmpty())
            throw new CancelPackageException("Package " + scope + "|" + packageId + " not found at " + destinationId);
        DeliveryPackage pkg = found.get(0);
        if (pkg.getState() > DeliveryPackageState.DELIVERED && !force)
            throw new CancelPackageException("Cannot cancel package " + packageId + ": "
                    + DeliveryPackageState.getDescription(pkg.getState()));
        pkg.setToCancelled();
    }

    /** Starts the delivery of all staged packages; null when there is nothing to deliver. */
    public WorkflowStub deliverPackages(DestinationListener listener, short client, UnitOfWork uow, int priority)
            throws DeliverPackagesException, DeliveryInProgressException, CardNotAvailableException {
        return deliverPackages(listener, client, null, uow, priority);
    }

    /** Starts the delivery of the staged packages of one group; null when there is nothing to deliver. */
    public WorkflowStub deliverPackages(DestinationListener listener, short client, String group, UnitOfWork uow, int priority)
            throws DeliverPackagesException, DeliveryInProgressException, CardNotAvailableException {
        throw new DeliverPackagesException(getDestinationType() + " " + destinationId + " does not deliver on request");
    }

    public String toString() {
        return scope + "|" + destinationId;
    }
}
