/*
 * Home interface for the delivery bean, offering creation for a given card, scope and terminal, or
 * with no arguments; the proxy uses the four-argument form.
 */
package com.evvalio.stdsds.ejb.online;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface OnlineDeliveryHome extends EJBHome
{
	/**
	 * @param cardId
	 * @param scope
	 * @param terminalName
	 * @param terminalVersion
	 */
	public OnlineDelivery create(String cardId, String scope, String terminalName, String terminalVersion) throws RemoteException, CreateException;


	public OnlineDelivery create() throws RemoteException, CreateException;
}
