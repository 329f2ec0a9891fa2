package com.evvalio.stdsds.ejb.online;

import com.evvalio.sds.ejb.online.CardScriptResult;
import com.evvalio.sds.ejb.online.DeliveryMessage;
import com.evvalio.sds.ejb.online.DeliveryResultsInfo;
import com.evvalio.sds.ejb.online.exception.DeliveryInProgressException;
import com.evvalio.sds.ejb.online.exception.InvalidTerminalException;
import com.evvalio.sds.ejb.online.exception.NoDeliveryRequiredException;
import com.evvalio.sds.ejb.online.exception.OnlineDeliveryException;

/**
 * Base class for delivery proxies. The factory instantiates subclasses reflectively, so every
 * subclass needs a public constructor taking four String arguments.
 */
public abstract class OnlineDeliveryProxy {

	protected    String	cardID;
	protected    String	scope;
	protected    String	terminalName;
	protected    String	terminalVersion;

        public OnlineDeliveryProxy(String cardID, String scope, String terminalName, String terminalVersion ) {
               	this.cardID = cardID;
		this.scope = scope;
		this.terminalName = terminalName;
		this.terminalVersion = terminalVersion;
	}

	 /**
	 * Initialise the OnlineDelivery EJB. This method is used to initialise or re-initialise the state
	 * of the EJB to be able to serve the terminal. For example, if the terminal went down while there
	 * was a delivery in progress, the host system will need to initialise the OnlineDelivery Bean
	 * to be able to resume the delivery.
	 * This method must be called successfully before getNextCardScript () can be called.
	 */

	abstract void initialise() throws OnlineDeliveryException, NoDeliveryRequiredException,DeliveryInProgressException, InvalidTerminalException;


	/**
	 * Get the next card script in the systemn to be delivered to the terminal.
	 * This method will be called repeatedly by the host terminal application
	 * until a NoDeliveryRequireException is thrown (which informs the terminal
	 * that all card scripts neccessary for the given card have been delivered).
	 *
	 * @param response the role of this parameter is to give the service
	 *        information about the last card script sent and the result
	 * @param returnProgressInfo whether progress info should be returned with the card script
	 * @return a card script which can be executed by the terminal	
	 */
 	public abstract DeliveryMessage getNextCardScript(CardScriptResult response, boolean returnProgressInfo) throws OnlineDeliveryException, NoDeliveryRequiredException, DeliveryInProgressException;


	/**
	 * Terminate the delivery sequence
	 *
	 * @param results the results to be stored
	 */
	public abstract void terminateDelivery(DeliveryResultsInfo results) throws OnlineDeliveryException;
}
