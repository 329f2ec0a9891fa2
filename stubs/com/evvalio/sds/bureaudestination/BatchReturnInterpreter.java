// Stand-in for the maker's SDS core bureau destinations (not available): base of a bureau type's return interpreter plug-in,
// which checks a bureau return and applies its results to the delivery packages (driven by GenericBureauReturnRequest).
package com.evvalio.sds.bureaudestination;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.bureaudestination.exception.InvalidBatchReturnException;
import com.evvalio.sds.bureaudestination.exception.ReturnProcessingFailedException;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;

public abstract class BatchReturnInterpreter {

    protected BatchReturnInterpreter() {
    }

    /** An interpreter of the return that the retriever fetches, reporting errors through the notifier (the subclass keeps both). */
    protected BatchReturnInterpreter(BatchReturnRetriever retriever, BureauNotifier notifier) {
    }

    /** Checks the whole return before any result is applied; InvalidBatchReturnException rejects it. */
    public abstract void preParse(UnitOfWork uow, BureauReturnRequest request)
            throws InvalidBatchReturnException, ReturnProcessingFailedException, EncryptionException;

    /** Applies the next results after the counter's position and stores the new position. */
    public abstract void processReturn(UnitOfWork uow, BatchReturnCounter positionCounter)
            throws InvalidBatchReturnException, ReturnProcessingFailedException, EncryptionException;

    /** True once every result of the return has been processed. */
    public abstract boolean processingComplete();
}
