// Stand-in for the maker's SDS core destinations (not available): told of the progress and end of a delivery to a destination.
package com.evvalio.sds.destination;

import org.eclipse.persistence.sessions.UnitOfWork;

public interface DestinationListener {
    void deliveryComplete(UnitOfWork uow, String destinationId, DestinationResult result);

    void deliveryProgress(int total, int complete, int failed, long timeRemaining);
}
