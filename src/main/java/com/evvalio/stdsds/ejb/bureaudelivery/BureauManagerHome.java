/*
 * EJB home interface whose create call yields a BureauManager remote, failing with RemoteException
 * or CreateException from the container.
 */
package com.evvalio.stdsds.ejb.bureaudelivery;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/*******************************************************************************
 * Home interface to the BureauDelivery bean (SBB)
 * 
 *
 */

public interface BureauManagerHome extends EJBHome
{
	BureauManager create() throws RemoteException, CreateException;
}
