package com.evvalio.stdsds.ejb.online;

import com.evvalio.sds.ejb.online.CardScriptResult;
import com.evvalio.sds.ejb.online.DeliveryMessage;
import com.evvalio.sds.ejb.online.DeliveryResultsInfo;
import com.evvalio.sds.ejb.online.exception.DeliveryInProgressException;
import com.evvalio.sds.ejb.online.exception.NoDeliveryRequiredException;
import com.evvalio.sds.ejb.online.exception.OnlineDeliveryException;

import java.rmi.RemoteException;

/**
 * Methods shared by the remote bean interface. Every method can throw RemoteException because each
 * call crosses the network.
 */
public interface OnlineDeliveryBusiness {
    /**
     * All the operations required to set up the state of the Bean to serve the card script requests
     *
     * @throws OnlineDeliveryException
     * @throws DeliveryInProgressException Another transaction/sds instance is already delivering scripts to the same card and/or terminal.
     * @throws NoDeliveryRequiredException This means there isn't anything to be delivered
     * @throws RemoteException Remote exception came from within EJB instantiation
     */
    public void initialise() throws OnlineDeliveryException, DeliveryInProgressException, NoDeliveryRequiredException, RemoteException;

    /**
     * Returns the next card script which can be understood by the terminal and executed,
     * optionally with a report on the card script delivery progress so far.
     *
     * @param response The last card script result, or null if there wasn't a last card script result.
     * @param returnProgressInfo True if the current progress info should be returned along with the next card script.
     * @return The next card script, including the progress info if requested.
     *
     * @throws OnlineDeliveryException
     * @throws DeliveryInProgressException Another transaction/sds instance is already delivering scripts to the same card and/or terminal.
     * @throws NoDeliveryRequiredException This means there isn't anything to be delivered
     * @throws RemoteException Remote exception came from within EJB instantiation
     */
    public DeliveryMessage getNextCardScript(CardScriptResult response, boolean returnProgressInfo) throws OnlineDeliveryException, DeliveryInProgressException, NoDeliveryRequiredException, RemoteException;

    /**
     * This is the closing sequence for a delivery.
     *
     * @param result Contains the delivery results
     * @throws RemoteException Remote exception came from within EJB instantiation
     */
    public void terminateDelivery(DeliveryResultsInfo result) throws RemoteException;
}
