package com.evvalio.stdsds.ejb.destinationquery;

import com.evvalio.stdsds.ejb.common.DestinationDetails;
import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.StagedPackage;
import com.evvalio.stdsds.ejb.common.User;
import com.evvalio.stdsds.ejb.exception.AccessViolationException;
import com.evvalio.stdsds.ejb.exception.DelegateException;
import com.evvalio.stdsds.ejb.exception.InvalidCardIdException;
import com.evvalio.stdsds.ejb.exception.InvalidDestinationException;

/**
 * Client-side view of the DestinationQuery bean. Failures to reach or use the bean are reported
 * as DelegateException.
 *
 * @see DestinationQueryBeanProxyFactory
 */
public interface DestinationQueryDelegate {

	/**
	 * Lists the online and bureau destinations.
	 *
	 * @param user the user making the query
	 * @return the destination ids
	 * @throws DelegateException if the bean cannot be reached or fails
	 * @throws AccessViolationException if the user may not query destinations
	 */
	public DestinationId[] queryAvailableDestinations(User user) throws DelegateException, AccessViolationException;

	/**
	 * Returns the details of one destination.
	 *
	 * @param user the user making the query
	 * @param destination the destination to query
	 * @return the destination's details
	 * @throws DelegateException if the bean cannot be reached or fails
	 * @throws AccessViolationException if the user may not query the destination
	 * @throws InvalidDestinationException if the destination id is missing or unknown
	 */
	public DestinationDetails queryDestination(User user, DestinationId destination)
		throws DelegateException, AccessViolationException, InvalidDestinationException;

	/**
	 * Lists the packages staged at a destination.
	 *
	 * @param user the user making the query
	 * @param destination the destination to query
	 * @param card the card id, or null for all cards
	 * @return the staged packages
	 * @throws DelegateException if the bean cannot be reached or fails
	 * @throws AccessViolationException if the user may not query the destination
	 * @throws InvalidDestinationException if the destination id is not valid
	 * @throws InvalidCardIdException if the card id is not valid
	 */
	public StagedPackage[] queryStagedPackages(User user, DestinationId destination, String card)
		throws DelegateException, AccessViolationException, InvalidDestinationException, InvalidCardIdException;
}
