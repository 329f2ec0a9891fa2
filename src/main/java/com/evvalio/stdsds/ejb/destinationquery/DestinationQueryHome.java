package com.evvalio.stdsds.ejb.destinationquery;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of the DestinationQuery bean.
 */
public interface DestinationQueryHome extends EJBHome {

	/**
	 * @return a new DestinationQuery bean
	 * @throws RemoteException for EJB remote errors
	 * @throws CreateException if the bean cannot be created
	 */
	DestinationQuery create() throws RemoteException, CreateException;
}
