// Stand-in for the maker's SDS core bureau destinations (not available): a bureau return to take into the SDS, run by the workflow engine.
// The first step pre-parses the whole return once; each later step applies the next results with a fresh interpreter until all are
// processed. The interpreter class is the bureau type's setting destination.type.TYPE.returnInterpreter (else destination.default.
// returnInterpreter), built with (retriever, notifier, filename); the notifier class is the setting bureauNotifier, built with
// (bureau type). A return file is fetched with the bureau's return retriever; a return message is read from the stored message.
package com.evvalio.sds.bureaudestination;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.bureaudestination.exception.InvalidBatchReturnException;
import com.evvalio.sds.destination.DestinationConfigManager;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.distributedworkflow.Workflow;
import com.evvalio.standardinfrastructure.systemlogging.Message;

@Entity
public class GenericBureauReturnRequest implements BureauReturnRequest, BatchReturnCounter, Workflow, Serializable {
    private static final long serialVersionUID = 1L;

    /** The setting key of the return interpreter class. */
    private static final String RETURN_INTERPRETER = "returnInterpreter";
    /** The setting key of the bureau notifier class. */
    private static final String BUREAU_NOTIFIER = "bureauNotifier";

    /** States: received, pre-parsed (being processed), complete, rejected whole. */
    private static final int RECEIVED = 0;
    private static final int PREPARSED = 1;
    private static final int COMPLETE = 2;
    private static final int REJECTED = 3;

    @Id @GeneratedValue
    private long oid;
    private String destinationType;
    private String filename;
    @Lob
    private byte[] message;
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateReceived;
    private int state = RECEIVED;
    private int position;
    private int recordsFailed;

    protected GenericBureauReturnRequest() {
    }

    private GenericBureauReturnRequest(String destinationType, String filename, byte[] message) {
        this.destinationType = destinationType;
        this.filename = filename;
        this.message = message;
        this.dateReceived = new Date();
    }

    /** A new request for the return file of that name, stored in the current transaction. */
    public static GenericBureauReturnRequest create(String destinationType, String filename, UnitOfWork uow) {
        return store(new GenericBureauReturnRequest(destinationType, filename, null));
    }

    /** A new request for a return message (one result), stored in the current transaction. */
    public static GenericBureauReturnRequest create(String destinationType, String filename, byte[] message, UnitOfWork uow) {
        return store(new GenericBureauReturnRequest(destinationType, filename, message));
    }

    private static GenericBureauReturnRequest store(GenericBureauReturnRequest request) {
        SessionManagerTx.getEntityManager().persist(request);
        return request;
    }

    /** Runs the next step: the pre-parse, then one processing run; true when the return is done or rejected. */
    public boolean processStep(UnitOfWork uow) throws Exception {
        try {
            BatchReturnInterpreter interpreter = createInterpreter();
            if (state == RECEIVED) {
                interpreter.preParse(uow, this);
                state = PREPARSED;
                return false;
            }
            interpreter.processReturn(uow, this);
            if (!interpreter.processingComplete())
                return false;
            state = COMPLETE;
            Message.event("Bureau return " + filename + " processed: " + position + " results, " + recordsFailed + " failed or rejected");
            return true;
        } catch (InvalidBatchReturnException e) {
            state = REJECTED;
            Message.error("Bureau return " + filename + " rejected: " + e.getMessage());
            return true;
        }
    }

    private BatchReturnInterpreter createInterpreter() throws Exception {
        BatchReturnRetriever retriever = message != null ? new MessageReturnRetriever(message)
                : BatchRetrieverDispatcherFactory.getInstance().getBatchReturnRetriever(filename);
        BureauNotifier notifier = (BureauNotifier) Class.forName(setting(BUREAU_NOTIFIER))
                .getConstructor(String.class).newInstance(destinationType);
        try {
            return (BatchReturnInterpreter) Class.forName(setting(RETURN_INTERPRETER))
                    .getConstructor(BatchReturnRetriever.class, BureauNotifier.class, String.class)
                    .newInstance(retriever, notifier, filename);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private String setting(String key) {
        DestinationConfigManager config = DestinationConfigManager.getInstance();
        String value = config.getPropertyByType(destinationType, key);
        if (value == null)
            value = config.getDefaultProperty(key);
        if (value == null)
            throw new IllegalStateException("Setting destination.type." + destinationType + "." + key + " is not set");
        return value;
    }

    public int getCount() {
        return position;
    }

    public void storePosition(int position) {
        this.position = position;
    }

    /** Counts one more record that failed or was rejected. */
    public void updateRecordsFailed() {
        recordsFailed++;
    }
}
