package com.evvalio.stdsds.ejb.destinationdelivery;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/*******************************************************************************
 * Home interface to the DestinationDelivery bean (SBB)
 * 
 */
public interface DestinationDeliveryHome extends EJBHome
{
	/**
	 * @return a new DestinationDelivery bean
	 * @throws RemoteException for EJB remote errors
	 * @throws CreateException if the bean cannot be created
	 */
	DestinationDelivery create() throws RemoteException, CreateException;
}
