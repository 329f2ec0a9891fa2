// Stand-in for the maker's SDS core destinations (not available): finds destinations and gives the default destination listener.
package com.evvalio.sds.destination;

import java.util.List;
import java.util.Vector;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.bureaudestination.BureauDestination;
import com.evvalio.sds.carddestination.OnLineCardDestination;
import com.evvalio.sds.destination.exception.InvalidDestinationIdException;
import com.evvalio.sds.destination.exception.MultipleDestinationIdException;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.systemlogging.Message;

public class DestinationManager {

    private static final DestinationManager instance = new DestinationManager();

    /** Logs the progress and results of deliveries that no one else listens to. */
    private static final DestinationListener defaultListener = new DestinationListener() {
        public void deliveryComplete(UnitOfWork uow, String destinationId, DestinationResult result) {
            Message.event("Delivery to " + destinationId + " complete: " + result.getDeliveryPackageResult());
        }

        public void deliveryProgress(int total, int complete, int failed, long timeRemaining) {
            Message.trace("Delivery progress: " + complete + " of " + total + ", " + failed + " failed");
        }
    };

    public static DestinationManager getInstance() {
        return instance;
    }

    /** The destination with that id in the scope. */
    public static Destination locateDestination(UnitOfWork uow, String scope, String id)
            throws MultipleDestinationIdException, InvalidDestinationIdException {
        List<Destination> found = SessionManagerTx.getEntityManager()
                .createQuery("select d from Destination d where d.scope.name = :scope and d.destinationId = :id", Destination.class)
                .setParameter("scope", scope).setParameter("id", id).getResultList();
        if (found.size() > 1)
            throw new MultipleDestinationIdException("More than one destination " + scope + "|" + id);
        if (found.isEmpty())
            throw new InvalidDestinationIdException("No destination " + scope + "|" + id);
        return found.get(0);
    }

    public static Vector<Destination> getAllBureauDestinations(UnitOfWork uow) {
        return all(BureauDestination.class);
    }

    public static Vector<Destination> getAllOnlineDestinations(UnitOfWork uow) {
        return all(OnLineCardDestination.class);
    }

    private static Vector<Destination> all(Class<? extends Destination> type) {
        return new Vector<Destination>(SessionManagerTx.getEntityManager()
                .createQuery("select d from " + type.getSimpleName() + " d order by d.oid", Destination.class).getResultList());
    }

    public DestinationListener getDefaultDestinationListener(short client, UnitOfWork uow) throws DuplicateDBObjectException {
        return defaultListener;
    }
}
