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
	 * This is the same as the method above but notification of data is now done by way of a bureau ID
	 * string.
	 * BureauId is a String that is resolvable as a bureau name in the configuration so that SDS
	 * can locate the bureau destination definition
	 * 
	 * @param bureauId String with bureau name
	 * @throws BureauManagerException if there is a problem retrieving the bureau ID
	 * @throws RemoteException for EJB remote errors
	 */
	public void notifyDelivery(String bureauId) throws BureauManagerException, RemoteException;
	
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
	 * @param bureauId the name of the source of data previously sent
	 * @param status the bureau status code, used to decide which directory to get data from
	 * @throws BureauManagerException if there is an error in the bean 
	 * @throws RemoteException if EJB container throws a remote exception
	 */	
	public void handleResults(String bureauId, int status) throws BureauManagerException, RemoteException;
	
	/***************************************************************************
	 * Called to notify the bean that results from the previous perso package are ready to
	 * be processed from the specified directory, and processing state reported back.
	 * Variant that handles a specific file to decrypt (no match on file name)
	 * @param bureauId the name of the source of data previously sent
	 * @param status the bureau status code, used to decide which directory to get data from
	 * @param filename the name of the file (zip file) to use - this must exist in one of the input
	 * directories.
	 * 
	 * @throws BureauManagerException if there is an error in the bean
	 * @throws RemoteException if EJB container throws a remote exception
	 */	
	public void handleResults(String bureauId, String filename, int status) throws BureauManagerException, RemoteException;
	
		 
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
