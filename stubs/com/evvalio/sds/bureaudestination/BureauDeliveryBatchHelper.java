// Stand-in for the maker's SDS core bureau destinations (not available): makes the batches of a bureau delivery request.
package com.evvalio.sds.bureaudestination;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.exception.DBObjectAlreadyExistsException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;

public class BureauDeliveryBatchHelper {

    /** A new, empty batch of the request for at most maxPerFile packages, stored in the current transaction. */
    public static BureauDeliveryBatch create(BureauDeliveryRequest request, int maxPerFile, UnitOfWork uow)
            throws InvalidArgumentException, DBObjectAlreadyExistsException {
        if (request == null)
            throw new InvalidArgumentException("No delivery request for the batch");
        if (maxPerFile < 1)
            throw new InvalidArgumentException("A batch must take at least one package, not " + maxPerFile);
        BureauDeliveryBatch batch = new BureauDeliveryBatch(maxPerFile);
        request.addBatch(batch);
        SessionManagerTx.getEntityManager().persist(batch);
        return batch;
    }
}
