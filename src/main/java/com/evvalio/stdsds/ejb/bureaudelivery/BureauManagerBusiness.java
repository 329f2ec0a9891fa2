package com.evvalio.stdsds.ejb.bureaudelivery;

import com.evvalio.sds.bureaudestination.BureauDataObject;
import com.evvalio.sds.bureaudestination.BureauError;
import com.evvalio.stdsds.ejb.bureaudelivery.exception.BureauManagerException;

import java.rmi.RemoteException;

/**********************************************************************************************
 * This is the business interface to the BureauManager SBB
 * 
 */
public interface BureauManagerBusiness
{
	/***************************************************************************
	 * Notifies the Bureau Destination Manager that a delivery is available.
	 * 
	 * @param data the BureauDataObject containing the delivery ID for the delivery
	 * @throws BureauManagerException if there is a delegate exception
	 * @throws RemoteException for EJB remote errors
	 */
	public void notifyDelivery(BureauDataObject data) throws BureauManagerException, RemoteException;
	
	/***************************************************************************
	 * This is the same as the method above but notification of data is now done by way of a
	 * string, which is sent to the bureau as the message text.
	 * 
	 * @param data the text of the message sent to the bureau
	 * @throws BureauManagerException if there is a problem retrieving the bureau ID
	 * @throws RemoteException for EJB remote errors
	 */
	public void notifyDelivery(String data) throws BureauManagerException, RemoteException;
	
	/***************************************************************************
	 * Notifies the Bureau Destination manager that a bureau error has occurred.
	 * These errors are resulting from the draw down and un-packing of incoming data files into
	 * SDS database
	 * 
	 * @param error the BureauError object containing the error message
	 * @throws BureauManagerException if there is a problem retrieving the bureau ID
	 * @throws RemoteException for EJB remote errors
	 */
	public void notifyError(BureauError error) throws BureauManagerException, RemoteException;
	
	/***************************************************************************
	 * Called to notify the bean that results from the previous perso package are ready to
	 * be processed from the specified directory, and processing state reported back.
	 * 
	 * @param filename the name of the file holding the bureau's results
	 * @param priority the priority of the workflow that handles the results
	 * @throws BureauManagerException if there is an error in the bean 
	 * @throws RemoteException if EJB container throws a remote exception
	 */	
	public void handleResults(String filename, int priority) throws BureauManagerException, RemoteException;
	
	/***************************************************************************
	 * Called to notify the bean that results from the previous perso package are ready to
	 * be processed from the specified directory, and processing state reported back.
	 * Variant that handles a specific file to decrypt (no match on file name)
	 * @param filename the name of the file holding the bureau's results
	 * @param message the text of the bureau's message that brought the results
	 * @param priority the priority of the workflow that handles the results
	 * 
	 * @throws BureauManagerException if there is an error in the bean
	 * @throws RemoteException if EJB container throws a remote exception
	 */	
	public void handleResults(String filename, String message, int priority) throws BureauManagerException, RemoteException;
	
		 
	/**
	 * Indicates whether files delivered to the Bureau should be encrypted.
	 * 
	 * @return boolean true if outbound files should be encrypted, false otherwise
	 * @throws RemoteException for EJB container errors
	 */
	public boolean isOutboundFilesUseEncryption() throws RemoteException;
	
	/**
	 * Provides the key alias to be used to encrypt the data.  This is only called 
	 * if isOutboundFilesUseEncryption returns true
	 * 
	 * @return String the key alias to be used for SCI encryption
	 * @throws RemoteException for EJB container errors
	 */
	public String getOutboundFilesKeyAlias() throws RemoteException;
}
