// Stand-in for the maker's SDS core card destinations (not available): one card's online deliveries
// at an online card destination: whether a delivery is running and which package is in progress.
package com.evvalio.sds.carddestination;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.carddestination.exception.DuplicateCardDestinationException;
import com.evvalio.sds.carddestination.exception.NoPackagesException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.DeliveryPackageState;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidArgumentException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.destination.DestinationListener;
import com.evvalio.sds.destination.DestinationResult;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.destination.exception.DeliveryInProgressException;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

@Entity
public class CardDestination implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id @GeneratedValue
    private long oid;
    private String cardId;
    @ManyToOne
    private Scope scope;
    @ManyToOne
    private OnLineCardDestination destination;
    private int platform;
    private boolean deliveryInProgress;
    /** The oid of the package whose card scripts are being sent, 0 for none. */
    private long currentPackage;
    @Transient
    private transient DestinationListener listener;

    protected CardDestination() {
    }

    CardDestination(String cardId, OnLineCardDestination destination) {
        this.cardId = cardId;
        this.scope = destination.getScope();
        this.destination = destination;
    }

    /** The card destination of the card in the scope, or null. */
    public static CardDestination locateByCardId(UnitOfWork uow, String scope, String cardId)
            throws DuplicateCardDestinationException {
        List<CardDestination> found = SessionManagerTx.getEntityManager()
                .createQuery("select c from CardDestination c where c.scope.name = :scope and c.cardId = :card",
                        CardDestination.class)
                .setParameter("scope", scope).setParameter("card", cardId).getResultList();
        if (found.size() > 1)
            throw new DuplicateCardDestinationException(found.size() + " card destinations for card " + cardId + " in scope " + scope);
        return found.isEmpty() ? null : found.get(0);
    }

    public boolean isDeliveryInProgress() {
        return deliveryInProgress;
    }

    /** The card's platform (PlatformType number), from its packages. */
    public int getPlatform(UnitOfWork uow) {
        return platform;
    }

    /** The listener told of each package's result and of the progress. */
    public void setDestinationListener(DestinationListener listener) {
        this.listener = listener;
    }

    /** Starts a delivery of these staged packages of the card from the destination. */
    void startDelivery(OnLineCardDestination destination, List<DeliveryPackage> staged) {
        this.destination = destination;
        platform = staged.get(0).getCardPlatform();
        for (DeliveryPackage pkg : staged)
            pkg.setState(DeliveryPackageState.DELIVERING);
        deliveryInProgress = true;
        currentPackage = 0;
    }

    /**
     * The next step of the delivery: the visitor sends the card the next card script of the package in
     * progress, or (when a package is done) its result goes to the listener and the next package is
     * visited. Returns null while the card has a script to answer, the result of the whole delivery when
     * all packages are done.
     */
    public DestinationResult deliverPackages(DeliveryVisitor visitor, UnitOfWork uow)
            throws ExternalProblemException, CardTerminalException, DeliverPackagesException, NoPackagesException,
            DeliveryInProgressException {
        if (!deliveryInProgress)
            throw new NoPackagesException("No delivery is running for card " + cardId);
        if (!(visitor instanceof CardDeliveryVisitor))
            throw new DeliverPackagesException("Visitor " + visitor + " cannot deliver to a card");
        CardDeliveryVisitor cardVisitor = (CardDeliveryVisitor) visitor;
        String destinationId = destination.getDestinationId();
        while (true) {
            if (currentPackage != 0) {
                DeliveryPackage pkg = SessionManagerTx.getEntityManager().find(DeliveryPackage.class, currentPackage);
                if (pkg != null && pkg.getState() == DeliveryPackageState.DELIVERING) {
                    if (cardVisitor.sendNextScript()) {
                        progress(cardVisitor);
                        return null;
                    }
                    DeliveryPackageResult result = cardVisitor.getPackageResult();
                    result.setDateApplied(new Date());
                    pkg.setState(result.isSuccessful() ? DeliveryPackageState.COMPLETE : DeliveryPackageState.FAILED);
                    if (listener != null)
                        listener.deliveryComplete(uow, destinationId, new DestinationResult(destinationId, result));
                }
                currentPackage = 0;
            }
            List<DeliveryPackage> next = destination.packagesInState(cardId, DeliveryPackageState.DELIVERING);
            if (next.isEmpty()) {
                deliveryInProgress = false;
                return new DestinationResult(destinationId, cardVisitor.getDeliveryResult(scope));
            }
            DeliveryPackage pkg = next.get(0);
            currentPackage = pkg.getOid();
            try {
                pkg.visit(cardVisitor);
            } catch (VisitFailedException e) {
                cardVisitor.packageFailed("Package " + pkg.getPackageId() + " cannot be delivered: " + e.getMessage());
            } catch (InvalidArgumentException e) {
                throw new DeliverPackagesException(e.getMessage());
            }
        }
    }

    /** Ends the delivery; the packages not yet done are staged again. */
    public void terminateDeliverPackages(UnitOfWork uow) {
        for (DeliveryPackage pkg : destination.packagesInState(cardId, DeliveryPackageState.DELIVERING))
            pkg.setState(DeliveryPackageState.STAGED);
        deliveryInProgress = false;
        currentPackage = 0;
    }

    /** Tells the listener how many card scripts are done and how many are left. */
    private void progress(CardDeliveryVisitor visitor) {
        if (listener == null)
            return;
        int total = visitor.getScriptsAnswered() + visitor.getScriptsLeft();
        for (DeliveryPackage pkg : destination.packagesInState(cardId, DeliveryPackageState.DELIVERING))
            if (pkg.getOid() != currentPackage)
                for (Iterator<?> i = pkg.getOperations(); i.hasNext(); i.next())
                    total++;
        int left = total - visitor.getScriptsAnswered();
        listener.deliveryProgress(total, visitor.getScriptsAnswered(), visitor.getScriptsFailed(),
                left * visitor.getAverageScriptTime());
    }

    public String toString() {
        return "[CardDestination: " + scope + "|" + cardId + " at " + destination + (deliveryInProgress ? ", delivering" : "") + "]";
    }
}
