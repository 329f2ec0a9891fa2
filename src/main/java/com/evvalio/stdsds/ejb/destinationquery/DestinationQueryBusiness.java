package com.evvalio.stdsds.ejb.destinationquery;

import com.evvalio.stdsds.ejb.common.DestinationDetails;
import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.StagedPackage;
import com.evvalio.stdsds.ejb.common.User;
import com.evvalio.stdsds.ejb.exception.AccessViolationException;
import com.evvalio.stdsds.ejb.exception.InvalidCardIdException;
import com.evvalio.stdsds.ejb.exception.InvalidDestinationException;
import com.evvalio.stdsds.ejb.exception.SdsException;

import java.rmi.RemoteException;

/**
 * Business interface of the DestinationQuery bean.
 */
public interface DestinationQueryBusiness {

	/**
	 * Lists the online and bureau destinations.
	 *
	 * @param user the user making the query
	 * @return the destination ids, online destinations first
	 * @throws AccessViolationException if the user may not query destinations
	 * @throws SdsException for other SDS failures
	 * @throws RemoteException for EJB remote errors
	 */
	public DestinationId[] queryAvailableDestinations(User user) throws AccessViolationException, SdsException, RemoteException;

	/**
	 * Returns the details of one destination.
	 *
	 * @param user the user making the query
	 * @param destination the destination to query
	 * @return the destination's details
	 * @throws InvalidDestinationException if the destination id is missing or unknown
	 * @throws AccessViolationException if the user may not query the destination
	 * @throws SdsException for other SDS failures
	 * @throws RemoteException for EJB remote errors
	 */
	public DestinationDetails queryDestination(User user, DestinationId destination)
		throws InvalidDestinationException, AccessViolationException, SdsException, RemoteException;

	/**
	 * Lists the packages staged at a destination, for one card or for all cards.
	 *
	 * @param user the user making the query
	 * @param destination the destination to query
	 * @param card the card id, or null (or empty) for all cards
	 * @return the staged packages
	 * @throws InvalidDestinationException if the destination id is missing or not of a suitable type
	 * @throws InvalidCardIdException if the card id is not valid
	 * @throws AccessViolationException if the user may not query the destination
	 * @throws SdsException for other SDS failures
	 * @throws RemoteException for EJB remote errors
	 */
	public StagedPackage[] queryStagedPackages(User user, DestinationId destination, String card)
		throws InvalidDestinationException, InvalidCardIdException, AccessViolationException, SdsException, RemoteException;
}
