package com.evvalio.stdsds.ejb.destinationdelivery;

import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.User;
import com.evvalio.stdsds.ejb.exception.AccessViolationException;
import com.evvalio.stdsds.ejb.exception.DeliveryException;
import com.evvalio.stdsds.ejb.exception.InvalidClientIdException;
import com.evvalio.stdsds.ejb.exception.InvalidDestinationException;
import com.evvalio.stdsds.ejb.exception.SdsException;

import java.rmi.RemoteException;

/*******************************************************************************
 * This is the business interface to the DestinationDelivery SBB
 * 
 */
public interface DestinationDeliveryBusiness
{
	/***************************************************************************
	 * Requests the delivery of the packages staged at a destination.
	 * 
	 * @param client id of the requesting client (a positive integer)
	 * @param user user requesting the delivery
	 * @param destination the destination whose packages are to be delivered
	 * @param group the group of packages to deliver, "0" for all packages
	 * @param priority priority at which the delivery is processed
	 * @return true if a delivery was started, false if there was nothing to deliver
	 * @throws InvalidDestinationException if the destination id is missing or unknown
	 * @throws InvalidClientIdException if the client id is not valid
	 * @throws DeliveryException if the delivery to the destination failed
	 * @throws AccessViolationException if the user may not deliver to the destination
	 * @throws SdsException for other SDS failures
	 * @throws RemoteException for EJB remote errors
	 */
	public boolean deliverPackagesRequest(int client, User user, DestinationId destination, String group, int priority)
		throws InvalidDestinationException, InvalidClientIdException, DeliveryException, AccessViolationException,
		SdsException, RemoteException;
}
