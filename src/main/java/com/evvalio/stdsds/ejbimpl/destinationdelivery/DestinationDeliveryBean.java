package com.evvalio.stdsds.ejbimpl.destinationdelivery;

import com.evvalio.sds.destination.Destination;
import com.evvalio.sds.destination.DestinationListener;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.sds.destination.exception.CardNotAvailableException;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.destination.exception.DeliveryInProgressException;
import com.evvalio.sds.destination.exception.InvalidDestinationIdException;
import com.evvalio.sds.destination.exception.MultipleDestinationIdException;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.database.DBExceptionTranslator;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.Dovecote;
import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.User;
import com.evvalio.stdsds.ejb.destinationdelivery.DestinationDeliveryBusiness;
import com.evvalio.stdsds.ejb.exception.AccessViolationException;
import com.evvalio.stdsds.ejb.exception.DeliveryException;
import com.evvalio.stdsds.ejb.exception.InvalidClientIdException;
import com.evvalio.stdsds.ejb.exception.InvalidDestinationException;
import com.evvalio.stdsds.ejb.exception.SdsException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stateful delivery session bean that also receives transaction callbacks, so a workflow built
 * during a request can be dispatched only after the container transaction commits.
 */
public class DestinationDeliveryBean implements SessionBean, DestinationDeliveryBusiness, SessionSynchronization {

    // Logger
    private static final Logger log = Logger.getLogger(DestinationDeliveryBean.class);
    // Max no of times to retry unanticipated runtime exceptions
    public static int DEFAULT_RETRY_COUNT = 3;

    private SessionContext sessionContext;

    /**
     * Set once in ejbCreate from the MaxNoRetries env entry; it stays 0 only if the bean is used
     * without ejbCreate having run.
     */
    private int m_maxFailRetries = 0; // Will hold the num of retries, once a
    // first failure is observed

    /**
     * Delivery workflow created by the current delivery request.  The workflow
     * is dispatched (enqueued) after the EJB transaction commits.
     */
    transient WorkflowStub deliveryWorkflow = null;

    /**
     * Schedules the delivery request as a protected operation through Dovecote.
     * Known remote exceptions are rethrown; any other failure is logged and
     * reported as false.
     */
    public boolean deliverPackagesRequest(final int client, final User user, final DestinationId destination,
	    final String group, final int priority) throws InvalidDestinationException, InvalidClientIdException,
	    DeliveryException, AccessViolationException, SdsException, RemoteException {
	// Each catch below rethrows the declared exception type unchanged, so callers see the original
	// checked exception; anything else collapses to false and only reaches the log.
	try {
	    Object result = Dovecote.instance().performOperation("deliverPackagesRequest",
		    new Dovecote.ProtectedOperation() {
			public Object execute() throws Exception {
			    return deliverPackagesRequestImpl(client, user, destination, group, priority);
			}
		    });
	    // The wrapped implementation always returns a Boolean, so this cast holds for every normal
	    // return.
	    return ((Boolean) result).booleanValue();
	} catch (InvalidDestinationException ex) {
	    throw ex;
	} catch (InvalidClientIdException ex) {
	    throw ex;
	} catch (DeliveryException ex) {
	    throw ex;
	} catch (AccessViolationException ex) {
	    throw ex;
	} catch (SdsException ex) {
	    throw ex;
	} catch (Exception ex) {
	    log.error("Unexpected exception", ex);
	    return false;
	}
    }

    private boolean deliverPackagesRequestImpl(int client, User user, DestinationId destination, String group,
	    int priority) throws InvalidDestinationException, InvalidClientIdException, DeliveryException,
	    AccessViolationException, SdsException, RemoteException {
	log.trace("deliverPackagesRequest() - enter");
	StringBuffer progressNotification = new StringBuffer();
	boolean result = false;
	// Form two title variables...one short and one long
	String title = "DestinationDeliveryBean.deliverPackagesRequest(): ";
	// A null user or destination is let through to verifyDestinationId.
	String longTitle = title + "UserName=" + (user == null ? null : user.name) + ", Client Id=" + client + ", Destination Id="
		+ (destination == null ? null : destination.id) + ", Group=" + group + " ";
	log.debug(">>>" + longTitle);
	// send progress notification to any interested listeners...
	progressNotification.append("\n");
	progressNotification.append(" DELIVERY REQUEST RECEIVED");
	progressNotification.append("\n");
	progressNotification.append(" Scope\t: ");
	progressNotification.append(destination == null ? null : destination.scope);
	progressNotification.append("\n");
	progressNotification.append(" Destination : ");
	progressNotification.append(destination == null ? null : destination.id);
	log.trace("Sending progress notification to queue");
	// The progress notice goes out before the destination and client checks, so rejected requests
	// are still announced to listeners.
	Message.progressMessage(progressNotification.toString());
	progressNotification = null;
	// Verify the destinationId
	verifyDestinationId(longTitle, destination);
	// Verify ClientId
	verifyClientId(longTitle, client);
	boolean done = false;
	UnitOfWork unitofwork = null;
	// Counts down once per loop pass; with the default of 3, failures while tries is 3, 2 and 1
	// are retried and a failure at 0 is thrown as SdsException, so there are at most four
	// attempts.
	int tries = m_maxFailRetries;
	while (!done) {
	    try {
		log.trace("acquiring unit of work");
		unitofwork = SessionManagerTx.getUnitOfWork();
		log.trace("locating destination for destination.scope, destination.id: " + destination.scope + ", "
			+ destination.id);
		Destination dest = DestinationManager.locateDestination(unitofwork, destination.scope, destination.id);

		// The client id is narrowed to short here and again below; verifyClientId applies the same
		// narrowing, so the value it checked is the value passed on.
		DestinationListener destListener = DestinationManager.getInstance().getDefaultDestinationListener(
			(short) client, unitofwork);
		// Calling deliver packages generates a delivery workflow; it may
		// return null, in which case nothing is dispatched
		if ((group != null) && (group.length() > 0) && (!group.equals("0"))) {
		    // A group has been specified so we deliver only for this group
		    log.debug(title + "Commencing delivery of packages for group = " + group);
		    deliveryWorkflow = dest.deliverPackages(destListener, (short) client, group, unitofwork, priority);
		} else { // No group specified, so we deliver all packages
		    log.debug(title + "Commencing delivery of all packages (group=0)");
		    deliveryWorkflow = dest.deliverPackages(destListener, (short) client, unitofwork, priority);
		}
		// A null workflow still ends the loop, but the result stays false and afterCompletion has
		// nothing to dispatch.
		if (deliveryWorkflow != null) {
		    log.debug("Delivery workflow is non null");
		    result = true;
		}
		log.debug(title + "Delivery Request Accepted - Delivery in Progress");
		done = true;
	    }
	    // Several known exceptions are caught and converted into
	    // appropriate remote exceptions for
	    // visibility on the remote side
	    catch (MultipleDestinationIdException mdie) {
		log.error(longTitle + mdie.toString());
		throw new InvalidDestinationException(mdie.getMessage());
	    } catch (DuplicateDBObjectException e) {
		log.error(longTitle + e.toString(), e);
		throw new SdsException("Multiple Default listeners in DB: " + e.getMessage());
	    } catch (InvalidDestinationIdException idie) {
		log.error(longTitle + "Invalid Destination Id : " + destination);
		throw new InvalidDestinationException(idie.getMessage());
	    } catch (DeliverPackagesException dpe) {
		dpe.printStackTrace();
		log.error(longTitle + "Delivery to Bureau Failed: " + dpe);
		throw new DeliveryException("Delivery to Bureau Failed: destinationId= " + destination.scope + "|"
			+ destination.id + " (Details:" + dpe.getMessage() + ")");
	    } catch (DeliveryInProgressException dipe) {
		log.warn(longTitle + "Delivery to Bureau Already in Progress");
		// If we get a DeliveryInProgressException - there is no point
		// in retry...so we just return false.
		done = true;
	    } catch (CardNotAvailableException cnae) {
		log.error(longTitle + "CardNotAvailableException - " + "This Should NOT Occur for Bureau Delivery");
		throw new DeliveryException("This Should NOT Occur for Bureau Delivery: " + cnae.getMessage());
	    } catch (DatabaseException e) {
		// Returns normally only when a retry is allowed, after a 10 second sleep; otherwise it
		// throws and the loop is left.
		handleDatabaseException(longTitle, e, tries);
		// Drops the failed unit of work so the next pass gets a fresh one from getUnitOfWork.
		SessionManagerTx.abandonUnitOfWork();
	    } catch (Throwable e) {
		handleRuntimeException(longTitle, e, tries);
		SessionManagerTx.abandonUnitOfWork();
	    }
	    // Also runs after a successful pass, but by then done is true, so the loop still exits.
	    tries--;
	}
	log.debug("returning: " + result);
	log.trace("deliverPackagesRequest() - exit");
	return result;
    }

    // End deliverPackagesRequest()

    private void verifyDestinationId(String errorPrefix, DestinationId destination)
	    throws InvalidDestinationException {
	if (destination == null) {
	    log.error(errorPrefix + "Destination Id is null");
	    throw new InvalidDestinationException("Destination Id is null");
	}
	if ((destination.scope == null) || (destination.scope.length() == 0)) {
	    log.error(errorPrefix + "Destination Id SCOPE is Zero Length or null");
	    throw new InvalidDestinationException("Destination Id SCOPE is Zero Length or null");
	}
	if ((destination.id == null) || (destination.id.length() == 0)) {
	    log.error(errorPrefix + "Destination Id NAME is Zero Length or null");
	    throw new InvalidDestinationException("Destination Id NAME is Zero Length or null");
	}
    }

    private void verifyClientId(String errorPrefix, int client) throws InvalidClientIdException {
	// Checks the low 16 bits the way later calls see them; for example 65537 narrows to 1 and
	// passes, and 32768 narrows to -32768 and is rejected.
	if (((short) client) <= 0) {
	    log.error(errorPrefix + "ClientId must be a positive integer");
	    throw new InvalidClientIdException("Client Id must be a positive integer");
	}
    }

    /**
     * Will Retry or Throw a SdsException depending on type of exception....
     */
    private void handleDatabaseException(String errorPrefix, DatabaseException e, int retryCount)
	    throws SdsException {
	boolean complete = true;
	// When retryCount is 0 or less the error is always raised. When it is positive, only statement
	// errors and constraint violations are raised at once, with no wait.
	if (retryCount > 0) { // Only keep retrying if the classified exception
	    // type is neither a statement error nor a constraint violation
	    int type = DBExceptionTranslator.classifyDBException(e);
	    if (type != DBExceptionTranslator.STATEMENT_ERROR && type != DBExceptionTranslator.CONSTRAINT_VIOLATION) {
		log.warn(errorPrefix + "Database exception: " + e.toString() + ", will Retry in 10 seconds.");
		try {
		    // The sleep blocks the calling request thread. An interrupt cuts the wait short and is
		    // only logged, and the retry still happens.
		    Thread.sleep(10000);
		} // 10 seconds
		catch (InterruptedException ie) {
		    Message.error("Handle DB Exception: ", ie);
		}
		complete = false;
	    }
	}
	if (complete) {
	    Message.alarm(errorPrefix + "Database exception: " + e.toString(), e);
	    throw new SdsException("Database exception: " + e);
	}
    }

    /**
     * Will Retry or Throw a SdsException depending on type of exception....
     */
    private void handleRuntimeException(String errorPrefix, Throwable e, int retryCount) throws SdsException {
	// When retryCount is positive this only raises an alarm and returns, which lets the caller's
	// loop try again.
	if (retryCount <= 0) {
	    Message.alarm(errorPrefix + "Unexpected exception: " + e.toString(), e);
	    throw new SdsException("Unexpected exception " + e.toString());
	} else {
	    Message.alarm(errorPrefix + "Unexpected exception: " + e.toString() + ", willRetry.", e);
	}
    }

    private String getEnvEntry(String name) throws NamingException {
	InitialContext ic = new InitialContext();
	return (String) ic.lookup("java:comp/env/" + name);
    }

    // // SessionBean methods
    public void ejbCreate() throws CreateException {
	try {
	    String maxretries = getEnvEntry("MaxNoRetries");
	    // A non-numeric entry makes parseInt throw NumberFormatException, which this
	    // NamingException catch does not handle, so ejbCreate fails.
	    if (maxretries != null)
		m_maxFailRetries = Integer.parseInt(maxretries);
	    else
		m_maxFailRetries = DEFAULT_RETRY_COUNT;
	} catch (NamingException e) {
	    log.debug("The value for MaxNoRetries is not configured. So using the default value "
		    + DEFAULT_RETRY_COUNT);
	    m_maxFailRetries = DEFAULT_RETRY_COUNT;
	}
    }

    public void setSessionContext(SessionContext context) {
	this.sessionContext = context;
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    // // SessionSynchronization methods

    public void afterBegin() {
    }

    public void beforeCompletion() {
    }

    /**
     * In this callback, we dispatch (enqueue) the Delivery Workflow if the EJB Transaction
     * completed successfully.  If there was a Failure for some reason, we simply drop the
     * workflow without dispatching it.  In both cases the workflow reference is cleared
     * so it is not kept for the life of the bean.
     */
    public void afterCompletion(boolean flag) {
	// flag is true only when the transaction committed; a rollback discards the workflow without
	// dispatching it.
	if (flag) {
	    if (deliveryWorkflow != null) {
		// process the workflow delivery - it will be enqueued for
		// async processing
		WorkflowServices.processWorkflow(deliveryWorkflow);
		log.debug("Delivery Workflow dispatched to Workflow Engine.");
	    }
	    // Also cleared on rollback and again below, so a pooled instance never dispatches a stale
	    // workflow from an earlier request.
	    deliveryWorkflow = null;
	} else {
	    log.debug("DeliveryBean:Workflow not enqueued due to EJB transaction not completing");
	}
	deliveryWorkflow = null;
    }
}
