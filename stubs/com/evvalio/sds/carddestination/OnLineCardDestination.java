// Stand-in for the maker's SDS core online card destination (not available): cards that take their
// packages through a terminal.
package com.evvalio.sds.carddestination;

import java.util.List;

import javax.persistence.Entity;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.carddestination.exception.DeliveryRequestException;
import com.evvalio.sds.carddestination.exception.DuplicateCardDestinationException;
import com.evvalio.sds.carddestination.exception.NoPackagesException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageState;
import com.evvalio.sds.destination.CommonDestinationImpl;
import com.evvalio.sds.destination.exception.DeliveryInProgressException;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

@Entity
public class OnLineCardDestination extends CommonDestinationImpl {
    private static final long serialVersionUID = 1L;

    protected OnLineCardDestination() {
    }

    public OnLineCardDestination(String destinationId, Area area) {
        super(destinationId, area);
    }

    /** The online destination with that id in the scope, or null. */
    public static OnLineCardDestination locate(UnitOfWork uow, Scope scope, String destinationId) {
        List<OnLineCardDestination> found = SessionManagerTx.getEntityManager()
                .createQuery("select d from OnLineCardDestination d where d.scope = :scope and d.destinationId = :id",
                        OnLineCardDestination.class)
                .setParameter("scope", scope).setParameter("id", destinationId).getResultList();
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Starts the delivery of the card's packages staged here; returns the card's destination (made on
     * its first delivery).
     */
    public CardDestination requestDelivery(String cardId, UnitOfWork uow)
            throws DeliveryRequestException, NoPackagesException, DeliveryInProgressException {
        if (cardId == null || cardId.isEmpty())
            throw new DeliveryRequestException("No card id");
        CardDestination card;
        try {
            card = CardDestination.locateByCardId(uow, getScope().getName(), cardId);
        } catch (DuplicateCardDestinationException e) {
            throw new DeliveryRequestException(e.getMessage());
        }
        if (card != null && card.isDeliveryInProgress())
            throw new DeliveryInProgressException("A delivery to card " + cardId + " is running");
        List<DeliveryPackage> staged = packagesInState(cardId, DeliveryPackageState.STAGED);
        if (staged.isEmpty())
            throw new NoPackagesException("No packages staged for card " + cardId + " at " + this);
        if (card == null) {
            card = new CardDestination(cardId, this);
            SessionManagerTx.getEntityManager().persist(card);
        }
        card.startDelivery(this, staged);
        return card;
    }
}
