/*
 * Answers three read-only destination queries. Each one takes a unit of work from
 * SessionManagerTx, looks up data through DestinationManager and copies the domain objects into
 * the remote types DestinationId, DestinationDetails or StagedPackage. queryDestination and
 * queryStagedPackages check the destination id with verifyDestinationId before any database work.
 * In all three, database failures and other throwables are passed to the two handlers with a retry
 * count of 0, so they are raised at once as SdsException with an alarm. No retry is made and no
 * state is kept between calls.
 */
package com.evvalio.stdsds.ejbimpl.destinationquery;

import com.evvalio.sds.bureaudestination.BureauDestination;
import com.evvalio.sds.carddestination.OnLineCardDestination;
import com.evvalio.sds.deliverypackage.StagedPackageData;
import com.evvalio.sds.destination.Destination;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.sds.destination.exception.InvalidDestinationTypeException;
import com.evvalio.standardinfrastructure.database.DBExceptionTranslator;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.ejb.common.DestinationDetails;
import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.PackageId;
import com.evvalio.stdsds.ejb.common.StagedPackage;
import com.evvalio.stdsds.ejb.common.User;
import com.evvalio.stdsds.ejb.destinationquery.DestinationQueryBusiness;
import com.evvalio.stdsds.ejb.exception.AccessViolationException;
import com.evvalio.stdsds.ejb.exception.InvalidCardIdException;
import com.evvalio.stdsds.ejb.exception.InvalidDestinationException;
import com.evvalio.stdsds.ejb.exception.SdsException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Implementation of the destination query business logic
 */
public class DestinationQueryBean implements SessionBean, DestinationQueryBusiness {

    //// SessionBean members ////

    private SessionContext sessionContext;

    //// End of SessionBean Members ////

    //// DestinationQueryBusiness Methods ////

    /**
     * @see com.evvalio.stdsds.ejb.destinationquery.DestinationQueryBusiness#queryAvailableDestinations(User)
     */
    public DestinationId[] queryAvailableDestinations(User user) throws AccessViolationException, SdsException, RemoteException {
	String title = "DestinationQueryBean.queryAvailableDestinations() : ";
	// The user's name is read directly here, outside the try block, so the user must be non-null
	// for this query.
	String longTitle = title + "UserName=" + user.name;
	Message.trace(">>>" + title);
	System.out.println(">>>" + longTitle);

	DestinationId[] destIds = null;
	boolean successful = false;


	UnitOfWork unitofwork = null;
	try {
	    unitofwork = SessionManagerTx.getUnitOfWork();
	    // Both vectors come from the same unit of work, so online and bureau destinations are read
	    // within one transaction context.
	    Vector bureau_ids = DestinationManager.getAllBureauDestinations(unitofwork);
	    int bureau_count = bureau_ids.size();
	    System.out.println("bureau_count = " + bureau_count);
	    Vector online_ids = DestinationManager.getAllOnlineDestinations(unitofwork);
	    int online_count = online_ids.size();
	    // Online destinations fill the front of the array and bureau destinations fill the rest.
	    // For example, 2 online and 3 bureau give total_count 5: slots 0 and 1 are online, and
	    // slots 2 to 4 read bureau_ids at index j-2, that is 0 to 2.
	    int total_count = online_count + bureau_count;
	    if (total_count == 0) {
		// When nothing is found, an empty array is returned, not null.
		destIds = new DestinationId[0];
	    } else
	    {
		destIds = new DestinationId[total_count];
		for(int i=0;i<online_count;i++){
		    String id = ((OnLineCardDestination)online_ids.get(i)).getDestinationId();
		    // The scope is reported as its toString() text, while the id is the destination's own
		    // id string.
		    String scp = ((OnLineCardDestination)online_ids.get(i)).getScope().toString();
		    destIds[i] = new DestinationId();
		    destIds[i].scope = scp;
		    destIds[i].id = id;
		}
		for(int j=online_count;j<total_count;j++){
		    String id = ((BureauDestination)bureau_ids.get(j-online_count)).getDestinationId();
		    String scp = ((BureauDestination)bureau_ids.get(j-online_count)).getScope().toString();
		    destIds[j]=new DestinationId();
		    destIds[j].scope = scp;
		    destIds[j].id = id;
		}
	    }
	    Message.trace(title + total_count + " Destinations Found");
	    System.out.println(title + total_count + " Destinations Found");
	    successful = true;
	} catch (DatabaseException dbe) {
	    System.out.println(dbe.toString());
	    // A retry count of 0 makes the handler always alarm and throw SdsException, so a caught
	    // failure never reaches the return with destIds still null.
	    handleDatabaseException(longTitle, dbe, 0);
	}
	catch (Throwable t) {
	                    System.out.println(t.toString());
	    handleRuntimeException(longTitle, t, 0);
	}

	return destIds;
    }

    /**
     * @see com.evvalio.stdsds.ejb.destinationquery.DestinationQueryBusiness#queryDestination(User, DestinationId)
     */
    public DestinationDetails queryDestination(User user, DestinationId destination)
	    throws InvalidDestinationException, AccessViolationException, SdsException, RemoteException {
	String title = "DestinationQueryBean.queryDestination(): ";
	// A null user or destination is let through to verifyDestinationId.
	String longTitle = title + "UserName=" + (user == null ? null : user.name) + ", DestinationId=" + (destination == null ? null : destination.id) + " ";
	Message.trace(">>>" + longTitle);

	// Verify the destinationId
	verifyDestinationId(longTitle, destination);

	boolean successful = false;

	UnitOfWork unitofwork = null;
	DestinationDetails destDetails = null;

	try {
	    unitofwork = SessionManagerTx.getUnitOfWork();
	    // Locate the Destination
	    Destination dest = DestinationManager.locateDestination(unitofwork, destination.scope, destination.id);
	    if (dest == null) {
		Message.error(title + "Unknown Destination=" + destination.scope + "|" + destination.id);
		// This is thrown inside the try, so the InvalidDestinationException catch below handles it
		// before the generic Throwable catch can wrap it.
		throw new InvalidDestinationException("The Destination Id is not Valid, destination="
			+ destination.scope + "|" + destination.id);
	    }

	    // The details carry the destination id, type and area of the located destination.
	    destDetails = new DestinationDetails();
	    destDetails.destination = dest.getDestinationId();
	    destDetails.destType = dest.getDestinationType();
	    destDetails.area = dest.getArea();

	    successful = true;
	} catch (InvalidDestinationException idie) {
	    Message.error(title + idie.toString(), idie);
	    // The detailed message is logged, but the caller receives only a generic text without the
	    // scope and id.
	    throw new InvalidDestinationException("The Destination Id is not Valid");
	} catch (DatabaseException dbe) {
	    handleDatabaseException(longTitle, dbe, 0);
	} catch (Throwable t) {
	    handleRuntimeException(longTitle, t, 0);
	}

	return destDetails;
    }

    /**
     * @see com.evvalio.stdsds.ejb.destinationquery.DestinationQueryBusiness#queryStagedPackages(User, DestinationId, String)
     */
    public StagedPackage[] queryStagedPackages(User user, DestinationId destination, String card)
	    throws InvalidDestinationException, InvalidCardIdException, AccessViolationException, SdsException,
	    RemoteException {
	String title = "DestinationQueryBean.queryStagedPackages(): ";
	String longTitle = title + "UserName=" + (user == null ? null : user.name) + ", DestinationId=" + (destination == null ? null : destination.id) + ", CardId=" + card;
	Message.trace(">>>" + longTitle);

	// Verify the destinationId
	verifyDestinationId(longTitle, destination);

	StagedPackage[] stPkg = null;
	boolean successful = false;
	UnitOfWork unitofwork = null;

	try {
	    unitofwork = SessionManagerTx.getUnitOfWork();
	    // Locate the Destination
	    Destination dest = DestinationManager.locateDestination(unitofwork, destination.scope, destination.id);
	    // An empty card string is turned into null, so stagedPackages sees the same argument for
	    // "" and for null.
	    if ((card != null) && (card.length() <= 0)) {
		card = null;
	    }
	    ArrayList spd = dest.stagedPackages(card, unitofwork);
	    // A null list is reported as an empty array, matching the empty-list case, where the loop
	    // below never runs.
	    if (spd == null) {
		Message.trace(title + "NO Staged Packages Found");
		stPkg = new StagedPackage[0];
	    } else {
		Message.trace(title + spd.size() + " Staged Packages Found");
		// The array is sized from the list, and i follows the iterator, so each slot is filled
		// exactly once.
		stPkg = new StagedPackage[spd.size()];
		Iterator iter = spd.iterator();
		if (spd.size() > 0) {
		    int i = 0;
		    while (iter.hasNext()) {
			StagedPackageData stPkgData = (StagedPackageData) iter.next();
			// The package scope may be absent, in which case the PackageId scope stays null.
			String scopeName = null;
			if (stPkgData.m_packageScope != null) {
			    scopeName = stPkgData.m_packageScope.getName();
			}
			PackageId packageId = new PackageId();
			packageId.scope = scopeName;
			packageId.id = stPkgData.m_packageId;

			stPkg[i] = new StagedPackage();
			stPkg[i].packageId = packageId;
			stPkg[i].dateProduced = stPkgData.m_dateProduced;
			stPkg[i].dateExpired = stPkgData.m_dateExpired;
			stPkg[i].forced = stPkgData.m_forced;
			stPkg[i].timeToInstall = stPkgData.m_timeToInstall;
			// The state field is taken from the partially delivered value of the staged data.
			stPkg[i].state = stPkgData.m_partiallyDelivered;
			stPkg[i].deliveryUrl = stPkgData.m_DeliveryUrl;
			i++;

			// Each entry is removed from the returned list after it is copied, so the list is
			// empty when the loop ends.
			iter.remove();
			stPkgData = null;
		    }
		}
	    }
	    spd = null;
	    successful = true;
	} catch (InvalidDestinationTypeException idte) {
	    Message.error(longTitle + idte.toString());
	    // The destination type error is re-raised as InvalidDestinationException with its
	    // toString() text as the message.
	    throw new InvalidDestinationException(idte.toString());
	} catch (DatabaseException dbe) {
	    handleDatabaseException(longTitle, dbe, 0);
	} catch (Throwable t) {
	    handleRuntimeException(longTitle, t, 0);
	}
	return stPkg;
    }

    //// End of DestinationQueryBusiness Methods ////


    private void handleDatabaseException(String errorPrefix, DatabaseException e, int retryCount)
	    throws SdsException {
	// With retryCount 0 or less, the error is always alarmed and thrown. A positive count returns
	// normally for retryable errors, after a 10 second wait, so the caller can try again.
	boolean complete = true;
	if (retryCount > 0) // Only keep retrying if the classified exception type is neither a statement error nor a constraint violation
	{
	    int type = DBExceptionTranslator.classifyDBException(e);
	    // Statement errors and constraint violations are never retried, because repeating the same
	    // statement would fail the same way.
	    if (type != DBExceptionTranslator.STATEMENT_ERROR && type != DBExceptionTranslator.CONSTRAINT_VIOLATION) {
		Message.trace(errorPrefix + "Database exception: " + e.toString() +
			", will Retry in 10 seconds.");
		try {
		    Thread.sleep(10000); // ten seconds
		} catch (InterruptedException ie) {
		    // An interrupt only logs an error. complete stays false, so the method still returns
		    // without throwing.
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

    private void handleRuntimeException(String errorPrefix, Throwable e, int retryCount)
	    throws SdsException {
	// Any count of 0 or less throws. A positive count only raises an alarm and returns, leaving
	// the retry to the caller.
	if (retryCount <= 0) {
	    Message.alarm(errorPrefix + "Unexpected exception: " + e.toString(), e);
	    throw new SdsException("Unexpected exception " + e.toString());
	} else
	{
	    Message.alarm(errorPrefix + "Unexpected exception: " + e.toString() + ", willRetry.", e);
	}
    }

    private void verifyDestinationId(String errorPrefix, DestinationId destination)
	    throws InvalidDestinationException {
	// The checks run in order (null, then scope, then id), and the first failure wins. A
	// destination with an empty scope and an empty id reports only the SCOPE message.
	if (destination == null) {
	    Message.error(errorPrefix + "Destination Id is null");
	    throw new InvalidDestinationException("Destination Id is null");
	}
	if ((destination.scope == null) || (destination.scope.length() == 0)) {
	    Message.error(errorPrefix + "Destination Id SCOPE is Zero Length or null");
	    throw new InvalidDestinationException("Destination Id SCOPE is Zero Length or null");
	}
	if ((destination.id == null) || (destination.id.length() == 0)) {
	    Message.error(errorPrefix + "Destination Id NAME is Zero Length or null");
	    throw new InvalidDestinationException("Destination Id NAME is Zero Length or null");
	}
    }

    //// SessionBean methods ////

    public void ejbCreate()	throws CreateException {
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void setSessionContext(SessionContext context) {
	this.sessionContext = context;
    }

    //// End of SessionBean methods ////

}
