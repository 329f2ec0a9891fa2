/*
 * Drives an online delivery of packages to one card as a stateful session bean that a terminal
 * polls repeatedly. The four-argument ejbCreate stores the card, scope and terminal details and
 * creates the outgoing message queue and progress record. initialise then requests a delivery from
 * the configured online card destination and builds a delivery visitor that is given this bean as
 * its card connection. Each getNextCardScript call passes the card's previous response to the
 * registered message handler, reruns package delivery, and returns either the next queued message
 * or a final result message. Acting as destination listener, the bean copies progress callbacks
 * into the progress record and sends the completed package result to a message queue.
 */
package com.evvalio.stdsds.ejbimpl.online;

import com.evvalio.sds.cardconnection.CardConnection;
import com.evvalio.sds.cardconnection.GenericResultCodeTranslator;
import com.evvalio.sds.cardconnection.MessageHandler;
import com.evvalio.sds.cardconnection.exception.InvalidResponseException;
import com.evvalio.sds.carddestination.CardDestination;
import com.evvalio.sds.carddestination.DeliveryVisitorFactory;
import com.evvalio.sds.carddestination.OnLineCardDestination;
import com.evvalio.sds.carddestination.exception.DeliveryRequestException;
import com.evvalio.sds.carddestination.exception.DuplicateCardDestinationException;
import com.evvalio.sds.carddestination.exception.NoPackagesException;
import com.evvalio.sds.cardsession.ClientInformation;
import com.evvalio.sds.common.LinkedListQueue;
import com.evvalio.sds.common.Queue;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.destination.DestinationListener;
import com.evvalio.sds.destination.DestinationResult;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.ejb.online.CardScriptResult;
import com.evvalio.sds.ejb.online.DeliveryMessage;
import com.evvalio.sds.ejb.online.DeliveryProgressInfo;
import com.evvalio.sds.ejb.online.DeliveryResultsInfo;
import com.evvalio.sds.ejb.online.exception.DeliveryInProgressException;
import com.evvalio.sds.ejb.online.exception.InvalidTerminalException;
import com.evvalio.sds.ejb.online.exception.NoDeliveryRequiredException;
import com.evvalio.sds.ejb.online.exception.OnlineDeliveryException;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageQueueProvider;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageSendProperties;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageSender;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.ejb.common.NVData;
import com.evvalio.stdsds.ejb.common.PackageId;
import com.evvalio.stdsds.ejb.destinationdelivery.OperationResult;
import com.evvalio.stdsds.ejb.online.OnlineDeliveryBusiness;

import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * The bean implements the card connection and destination listener interfaces itself, so the
 * visitor and the card destination call back into this instance's queue, handler and progress
 * fields during a delivery step.
 */
public class OnlineDeliveryBean implements SessionBean, OnlineDeliveryBusiness, CardConnection, DestinationListener
{
	private static final Logger log = Logger.getLogger(OnlineDeliveryBean.class);
    private SessionContext sessionContext;

    /**
     * A separate String instance holding "<null>", put in place of null operation ids, messages,
     * application ids and string data values in deliveryComplete, so the sent result carries no
     * null strings in those fields.
     */
    public static final String NULL_STRING = new String("<null>");


    //--------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------
    private static final String CARD_DEST_IDENTIFIER_NAME =
        "card_destination_identifier";

    //--------------------------------------------------------------
    // Instance Variables
    //--------------------------------------------------------------
    private String destId;
    /**
     * Set only by the four-argument ejbCreate, which rejects null or empty values; every lookup
     * and log line identifies the delivery by cardID together with scope.
     */
    private String cardID;
    private String scope;
    private String terminalName;
    private String terminalVersion;

    /** The visitor to delivery packages to the card. */
    private DeliveryVisitor visitor;

    /** The card's message handler - set from card response */
    private MessageHandler messageHandler;
    /** A queue of outgoing messages to be sent to the card. */
    private Queue msgQueue;

    /**
     * Created in ejbCreate with the card id and creation time, overwritten field by field in
     * deliveryProgress, and attached to outgoing messages whenever the caller asks for progress
     * information.
     */
    private DeliveryProgressInfo progressInfo;

    //--------------------------------------------------------------
 // Public API
 //--------------------------------------------------------------
    public DeliveryMessage getNextCardScript(CardScriptResult response,
            boolean returnProgressInfo)
    throws OnlineDeliveryException, DeliveryInProgressException,
    NoDeliveryRequiredException
    {

        UnitOfWork uow = null;
        CardDestination cardDest = null;
        DestinationResult result = null;
        DeliveryMessage deliveryMessage = null;
        Message.event ("*** OnlineDeliveryBean.getNextCardScript(): cardID=" + cardID + ", scope=" + scope +
                ", returnProgressInfo=" + returnProgressInfo);

        //-------------------------------------------
        // Handle the previous response
        //-------------------------------------------
        try
        {
            // This OnlineDeliveryException is thrown inside a try that only catches
            // InvalidResponseException, so it reaches the caller instead of becoming a failure
            // message; registerResponseHandler must therefore run before the first poll.
            if (messageHandler == null)
                throw new OnlineDeliveryException ("No message handler has been registered.");

            // The card's reply to the previously returned script is consumed before any new
            // delivery step; a reply the handler rejects ends the delivery with a DELIVERY_FAILED
            // result instead of an exception.
            messageHandler.handleResponseMessage (response);
        }

        catch (InvalidResponseException e)
        {
            Message.error ("Invalid Response Exception from message handler: cardID=" + cardID +
                    ", scope=" + scope, e);
            return new DeliveryMessage (
                    new DeliveryResultsInfo (GenericResultCodeTranslator.DELIVERY_FAILED));
        }


        try
        {
        	// Obtained before the destination lookup so a failure here is reported on its own;
        	// only the cause's text is kept in the new exception.
        	uow = SessionManagerTx.getUnitOfWork();
        }
        catch (Throwable e)
        {
            Message.error ("Unexpected exception: cardID=" + cardID + ", scope=" + scope, e);
            throw new OnlineDeliveryException("Unexpected exception: " + e);
        }

        //-------------------------------------------
        // Get the next message to send to the card
        //-------------------------------------------
        try
        {
            // The card destination is looked up again on each cycle and given this bean as
            // listener, so progress and completion callbacks raised during deliverPackages arrive
            // at this instance.
            cardDest = CardDestination.locateByCardId(uow, scope, cardID);
            cardDest.setDestinationListener(this);

            // Uses the visitor built in initialise; a null result means delivery is not finished
            // and the next message is taken from msgQueue, which is filled through sendMessage.
            result = cardDest.deliverPackages (this.visitor, uow);
        }

        catch (ExternalProblemException e)
        {
            Message.error ("ExternalProblemException: cardId=" + cardID + ", scope=" + scope +
                    ", reason=" + e);
            // External problems, duplicate destinations and terminal failures end the session with
            // a result message; the other cases below surface as exceptions to the caller.
            return new DeliveryMessage (
                    new DeliveryResultsInfo (GenericResultCodeTranslator.DELIVERY_FAILED,
                    "External Problem: " + e.toString()));

        }
        catch (DuplicateCardDestinationException e)
        {
            Message.error ("DuplicateCardDestinationException: cardId=" + cardID + ", scope=" + scope +
                    ", reason=" + e);
            return new DeliveryMessage (
                    new DeliveryResultsInfo (GenericResultCodeTranslator.DELIVERY_FAILED,
                    "Duplicate Card: " + e.toString()));
        }
        catch (CardTerminalException e)
        {
            // The terminal's fail code is translated into the result code sent back, so terminal
            // failures keep a specific code rather than the generic DELIVERY_FAILED used by the
            // two cases above.
            int resultCode = new GenericResultCodeTranslator().getTerminalResult(e.getFailCode());
            Message.error ("CardTerminalException: cardId=" + cardID + ", scope=" + scope +
                    ", resultCode=" + resultCode + ", reason=" + e.toString());
            return new DeliveryMessage (
                    new DeliveryResultsInfo (resultCode, "Terminal Fail: " + e.toString()));
        }
        catch (DeliverPackagesException e)
        {
            Message.error ("DeliverPackagesException: cardId=" + cardID + ", scope=" + scope +
                    ", reason=" + e);
            throw new OnlineDeliveryException(e.toString());
        }
        catch (NoPackagesException e)
        {
            Message.event ("No Packages for cardId=" + cardID + ", scope=" + scope +
                    ", reason=" + e);
            throw new NoDeliveryRequiredException(e.toString());
        }
        catch (com.evvalio.sds.destination.exception.DeliveryInProgressException e)
        {
            // The destination layer's DeliveryInProgressException is written out in full because
            // it is a different type from the imported one this method declares; it is rethrown as
            // the declared type.
            Message.event ("Delivery In Progress for cardId=" + cardID + ", scope=" + scope +
                    ", reason=" + e);
            throw new DeliveryInProgressException(e.toString());
        }
        catch (DatabaseException e)
        {
            Message.error ("Database exception: cardId=" + cardID + ", scope=" + scope, e);
            throw new OnlineDeliveryException ("Database exception: " + e);
        }
        catch (Throwable e)
        {
            // This Throwable handler must stay last, since Java rejects a catch clause placed
            // after a broader one; it wraps anything not handled above, including runtime errors.
            Message.error ("Unexpected exception: cardId=" + cardID + ", scope=" + scope, e);

            throw new OnlineDeliveryException("Unexpected exception: " + e);
        }

        //-------------------------------------------
        // If there is no destination result then there must be another
        // message or it is an error.
        //-------------------------------------------
        if (result == null)
        {
            // With no final result and nothing queued, the session has nothing to send, so a
            // DELIVERY_FAILED result is returned to shut the connection down.
            if (msgQueue.isEmpty())
            {
                Message.alarm ("No outgoing messages available in queue for cardId=" + cardID +
                        ", scope=" + scope + ". Shutting down connection.");
                return new DeliveryMessage(
                        new DeliveryResultsInfo(GenericResultCodeTranslator.DELIVERY_FAILED));
            }
            // Only one message is removed per call; any further queued messages wait for later
            // polls.
            deliveryMessage = (DeliveryMessage)msgQueue.remove();
            // The same progressInfo object is attached each time, carrying whatever counts
            // deliveryProgress last wrote.
            if (returnProgressInfo)
                deliveryMessage.setProgressInfo(progressInfo);
        }

        //-------------------------------------------
        // We have the final destination result - send a final message
        // to the card
        //-------------------------------------------
        else
        {
            GenericResultCodeTranslator translator = new GenericResultCodeTranslator();
            // Maps the final destination result to the code the terminal receives;
            // resultCodeToString later turns the same code into readable text for the log.
            int resultCode = translator.getResult(result);

            deliveryMessage = new DeliveryMessage(new DeliveryResultsInfo(resultCode));
            if (returnProgressInfo)
                deliveryMessage.setProgressInfo(progressInfo);
            Message.event ("Sending final message for cardId=" + cardID +
                    ", scope=" + scope + ".  Result code=" + resultCode +
                    ", description=" + translator.resultCodeToString(resultCode));
        }
        return deliveryMessage;
    }

  /**
   * Terminates the package delivery for this card. Errors are only logged.
   */
    public void terminateDelivery(DeliveryResultsInfo result)
    {
        Message.event ("*** OnlineDeliveryBean.terminateDelivery(): cardID=" + cardID + ", scope=" + scope +
                ", result=" + result);

        UnitOfWork uow = null;
        CardDestination cardDest = null;
        try
        {
            // Follows the same lookup path as getNextCardScript, then tells the card destination
            // to stop delivering within this unit of work; the result argument is only logged.
            uow = SessionManagerTx.getUnitOfWork();

            cardDest = CardDestination.locateByCardId(uow, scope, cardID);
            cardDest.terminateDeliverPackages(uow);
        }
        catch (DuplicateCardDestinationException e)
        {
            Message.error ("Duplicate Card Destination: cardId=" + cardID + ", scope=" + scope +
                    ", reason=" + e);
        }
        catch (Throwable e)
        {
            Message.error ("Unexpected exception: cardId=" + cardID + ", scope=" + scope, e);
        }
    }


    /**
     * Make the server ready for delivery: requests a delivery for the card
     * and creates the delivery visitor for it.
    */
    public void initialise()
    throws OnlineDeliveryException, DeliveryInProgressException,
    NoDeliveryRequiredException
    {
        Message.event ("*** OnlineDeliveryBean.initialise(): cardID=" + cardID + ", scope=" + scope);

        //-------------------------------------------
        // Find the card destination identifier name
        //-------------------------------------------
        if (destId == null)
        {
            // destId is read from the bean environment once and kept in the instance, so later
            // initialise calls skip the JNDI lookup.
            try
            {
                destId = getEnvEntry(CARD_DEST_IDENTIFIER_NAME);
            }
            catch (NamingException e)
            {
                Message.alarm("No OnLineDestination Identifier found - Configure the bean property '" +
                        CARD_DEST_IDENTIFIER_NAME + "'");
                throw new OnlineDeliveryException (e.toString());
            }


            // Without a card destination identifier, no deliveries are possible
            if (destId == null)
            {
                // A lookup that succeeds but yields a null value is treated the same as a naming
                // failure: configuration is missing and no delivery can start.
                Message.alarm("No OnLineDestination Identifier found - Configure the bean property '" +
                        CARD_DEST_IDENTIFIER_NAME + "'");
                throw new OnlineDeliveryException("No OnLineDestination Identifier found");
            }
        }

      //-------------------------------------------
      // Extract the platform id from the card destination
      //-------------------------------------------
        try
        {
        	UnitOfWork unitofwork = SessionManagerTx.getUnitOfWork();

            // The scope string from ejbCreate is resolved to its object, and the online card
            // destination is found within it by the configured identifier.
            Scope scopeObj = Scope.locate (unitofwork, scope);
            OnLineCardDestination onLineCardDest = OnLineCardDestination.locate (unitofwork, scopeObj, destId);

            if (onLineCardDest == null)
            {
                Message.error ("Unable to locate() OnLineCardDestination in DB");
                throw new OnlineDeliveryException("Unable to locate OnLineCardDestination in DB");
            }


            // The card destination returned here is only used within this unit of work;
            // getNextCardScript() looks it up again by card id on every cycle so that
            // current DB values are used.

            // We need to make the delivery visitor at this point, since
            // the card's platform is needed and we want to associate with this session
            CardDestination cardDest = onLineCardDest.requestDelivery (cardID, unitofwork);
            // If requestDelivery returns null, visitor stays unset, and getNextCardScript then
            // passes a null visitor to deliverPackages.
            if (cardDest != null)
            {
                ClientInformation clientInfo = new ClientInformation (terminalName, terminalVersion);
                // This bean is passed as the last argument, giving the visitor its CardConnection
                // methods: sendMessage, registerResponseHandler and closeConnection.
                visitor = DeliveryVisitorFactory.getInstance().createVisitor(
                        cardID,
                        cardDest.getPlatform(unitofwork),
                        clientInfo,
                        this);
            }
        }
        catch (DeliveryRequestException e)
        {
            // Each failure is mapped to one of the three exceptions this method declares; a
            // rejected request and an invalid terminal both become OnlineDeliveryException, with
            // the cause kept only as text.
            Message.event("Deliver Request REJECTED, for cardID=" + cardID + ", scope=" + scope + ": " + e);
            throw new OnlineDeliveryException (e.toString());
        }
        catch (com.evvalio.sds.destination.exception.DeliveryInProgressException e)
        {
            Message.event("Delivery In Progress, for cardID=" + cardID + ", scope=" + scope + ": " + e);
            throw new DeliveryInProgressException ("Delivery IN PROGRESS exception: " + e);
        }
        catch (NoPackagesException e)
        {
            Message.event("No Packages to Deliver for cardID=" + cardID + ", scope=" + scope + ": " + e);
            throw new NoDeliveryRequiredException ("No Packages to deliver: " + e);
        }
        catch (InvalidTerminalException e)
        {
            Message.event("Invalid Terminal: cardID=" + cardID + ", scope=" + scope + ": " + e);
            throw new OnlineDeliveryException ("InvalidTerminal exception: " + e);
        }
        catch (ScopeNotFoundException e)
        {
            Message.error("Scope '" + scope + "' not found (cardID="+cardID+"): " + e);
            throw new OnlineDeliveryException (e.toString());
        }
        catch (DatabaseException e)
        {
            Message.error ("Database exception: cardId=" + cardID + ", scope=" + scope, e);
            throw new OnlineDeliveryException ("Database exception: " + e);
        }
        catch (Throwable e)
        {
            Message.error ("Unexpected exception: cardId=" + cardID + ", scope=" + scope, e);
            throw new OnlineDeliveryException ("Unknown exception: " + e);
        }
    }

    //--------------------------------------------------------------
    // From CardConnection
    //--------------------------------------------------------------
    public void registerResponseHandler(MessageHandler handler)
    {
        // Replaces any earlier handler; getNextCardScript throws until a handler has been
        // registered.
        this.messageHandler = handler;
    }


    public void sendMessage(DeliveryMessage message)
    {
        // Only queues the message; it reaches the terminal when a later getNextCardScript cycle
        // ends without a final result and removes it.
        msgQueue.add(message);
    }


    public void closeConnection()
    {
    }
    //--------------------------------------------------------------
    // From DestinationListener
    //--------------------------------------------------------------
    public void deliveryPosted(UnitOfWork uow,
                                          String destinationId,
                                          DestinationResult result)
    {
    }

    /**
     * Converts the finished package result into the DeliveryPackageResult transfer type and sends
     * it through MessageSender; any Exception is printed and traced rather than thrown, so a
     * failed send does not reach the card destination that made this call.
     */
    public void deliveryComplete(UnitOfWork uow,
                                            String destinationId,
                                            DestinationResult result)
    {
    	Message.trace("In deliveryComplete:");

		// The provider class is loaded by this name below, and Class.newInstance needs it to have
		// an accessible no-argument constructor.
		String mqProviderClassName = "com.evvalio.standardinfrastructure.ejb.messagebeans.mqproviders.IbmMessageQueueProvider";
		String destination = null;
		String sendDestinationType = "Queue";

		try{
			// The target comes from the JVM system property second_destination; when it is unset,
			// destination stays null and is passed on unchanged.
			destination = System.getProperty("second_destination");

				DeliveryPackageResult dpackres = result.getDeliveryPackageResult();
				com.evvalio.stdsds.ejb.destinationdelivery.DeliveryPackageResult dpr =
					new com.evvalio.stdsds.ejb.destinationdelivery.DeliveryPackageResult();

				dpr.client = dpackres.getClientId();

				PackageId pkgId = new PackageId();

				pkgId.scope = dpackres.getPackageScope();
				pkgId.id = dpackres.getPackageId();

				dpr.packageId = pkgId;
				dpr.successful = dpackres.isSuccessful();

				dpr.resultMessage = dpackres.getMessage();
				// A missing apply date is replaced with the current time, so dateApplied is never
				// null in the sent result.
				if ( dpackres.getDateApplied() == null ){
					dpr.dateApplied = new Date( System.currentTimeMillis() );
				} else {
					dpr.dateApplied = dpackres.getDateApplied();
				}
				dpr.destinationId = result.getDestination();

				int numOfOperationResults = dpackres.getNumberOfOperationResults();

				Iterator iter = dpackres.getOperationResults();

				OperationResult[] opr = new OperationResult[numOfOperationResults];

				// The loop stops at whichever runs out first, the reported count or the iterator:
				// with a count of 3 and only 2 results, opr[2] stays null; with 4 results, the
				// fourth is ignored.
				for(int index = 0 ; iter.hasNext() && index < numOfOperationResults ; index++){

					// Replace missing values with NULL_STRING to avoid null fields in the result

					com.evvalio.sds.cardoperation.OperationResult opResult =(com.evvalio.sds.cardoperation.OperationResult) iter.next();

					String op_id  = opResult.getOperationId();
					if ( op_id == null ) op_id = NULL_STRING;

					String op_msg = opResult.getMessage();
					if ( op_msg == null ) op_msg = NULL_STRING;

					String businessApp = opResult.getBusinessApplicationId();
					if ( businessApp == null ) businessApp = NULL_STRING;

					OperationResult op_Result =
						new OperationResult();

					op_Result.operationId = op_id;
					op_Result.successful = opResult.isSuccessful();
					// The failure code is copied for every operation, whether it succeeded or not.
					op_Result.resultCode = opResult.getFailureCode();
					op_Result.resultMessage = op_msg;
					op_Result.businessApp = businessApp;

					Message.trace("opResult.getCardOprType() =" + opResult.getCardOprType());
					op_Result.cardOpr = opResult.getCardOprType();

					opr[index] = op_Result;

				}//end of for

				dpr.operationResults = opr;

				NVData[] dataList = null;

				// The result data iterator may be null, so it is checked before use.
				Iterator dataIter = dpackres.getResultData();
				int numOfResultItems = dpackres.getResultDataSize();

				// A null iterator or a reported size of zero gives an empty array, so resultData
				// is never null.
				if (dataIter != null && numOfResultItems > 0){
					dataList = new NVData[numOfResultItems];
					for(int dataIndex = 0 ; dataIter.hasNext() && dataIndex < numOfResultItems ; dataIndex++ ){

						DataStoreElement item = (DataStoreElement)dataIter.next();
						// Nameless items are skipped, but dataIndex still advances in the loop
						// header, so that slot stays null; for example names ["", "a"] give [null,
						// a].
						if ( (item.getName() == null) || item.getName().length() <= 0)
							continue;

						// Only items whose encoding equals java.lang.String, ignoring case, are
						// converted and their value cast to String; any other item is logged and
						// its slot stays null.
						if (item.getEncoding().equalsIgnoreCase(String.class.getName())){
							String value = (String )item.getValue();
							if ( value == null ) value = NULL_STRING;

							NVData nvData = new NVData();

							nvData.name = item.getName();
							nvData.value = value;
							dataList[dataIndex] = nvData;

						} else {
							Message.error("JMSPackageListener.deliveryComplete():" +
								" result data item type is NOT String (DATA ITEM IGNORED): "
								+ item);
						}
					}
				} else {
					Message.trace("JMSPackageListener.deliveryComplete():"
							+ " No result data to return");
					// Send an empty data list rather than null
					dataList = new NVData[] {};
				}
				dpr.resultData = dataList;

				Message.trace("OnlineDeliveryBean: sendDestinationType --> " + sendDestinationType);

				// The provider is created by reflection and configured through setProperties
				// before the send properties are built.
				Class klass = Class.forName(mqProviderClassName);
				MessageQueueProvider mqProvider = (MessageQueueProvider ) klass.newInstance();

				mqProvider.setProperties();

				// Combines the destination, the fixed destination type "Queue", a fixed third
				// argument and the provider class name.
				MessageSendProperties msgSendProps = new MessageSendProperties(
					destination, sendDestinationType, "ivtQCF",mqProviderClassName
				);
				Properties messageprops = new Properties();
				// The client id is sent as a Long message property alongside the object payload.
				messageprops.put("ClientId",new Long( dpackres.getClientId()));
				MessageSender messageSender = new MessageSender(msgSendProps);
				messageSender.sendObjectMessage(dpr, 1, "OnlineResult_", messageprops);

		}catch(Exception e){
			e.printStackTrace();
			Message.trace("Exception occurred while sending card update res = " + e.getMessage());

		}

    }


    /**
     * Overwrites the shared progress record: completed elements become the message number and the
     * total becomes the message count, so 3 of 10 done gives message 3 of 10; elementsFailed is
     * not stored.
     */
    public void deliveryProgress(int totalElements,
                                            int elementsComplete,
                                            int elementsFailed,
                                            long estimatedDeliveryTime)
    {
        progressInfo.setMessageNumber(elementsComplete);
        progressInfo.setTotalMessages(totalElements);
        progressInfo.setTimeRemaining(estimatedDeliveryTime);

    }

  //--------------------------------------------------------------
  // Bean callbacks
  //--------------------------------------------------------------
  public void ejbCreate(String cardID, String scope, String terminalName,
                        String terminalVersion)
                        throws CreateException
  {
      Message.event (">>> OnlineDeliveryBean.ejbCreate(): for card=" + cardID + ", scope=" + scope +
              ", terminalName=" + terminalName + ", terminalVersion=" + terminalVersion);
      // Arguments are checked in order, each one non-null and non-empty; the first invalid one
      // aborts creation with a CreateException naming it.
      if (cardID == null || cardID.length() <= 0)
      {
          Message.error("Invalid CardId, cardId=" + cardID + ", scope=" + scope);
          throw new CreateException("cardID '" + cardID + "' is invalid");
      }
      if (scope == null || scope.length() <= 0)
      {
          Message.error("Invalid Scope, cardId=" + cardID + ", scope=" + scope);
          throw new CreateException("scope '" + scope + "' is invalid");
      }
      if (terminalName == null || terminalName.length() <= 0)
      {
          Message.error("Invalid TerminalName, terminalName=" + terminalName +
                  ", cardId=" + cardID + ", scope=" + scope);
          throw new CreateException("terminal name '" + terminalName + "' is invalid");
      }
      if (terminalVersion == null || terminalVersion.length() <= 0)
      {
          Message.error("Invalid TerminalVersion, terminalVersion=" + terminalVersion +
                  ", cardId=" + cardID + ", scope=" + scope);
          throw new CreateException("terminal version '" + terminalVersion + "' is invalid");
      }

      this.cardID = cardID;
      this.scope = scope;
      this.terminalName = terminalName;
      this.terminalVersion = terminalVersion;
      // The queue and progress record are created only here; the no-argument ejbCreate leaves them
      // null, and sendMessage and deliveryProgress use them directly.
      msgQueue = new LinkedListQueue();
      // The progress record's start time is the moment the bean was created.
      this.progressInfo = new DeliveryProgressInfo(cardID, new Date());
  }

  public void ejbCreate()
  throws CreateException
  {
  }


  public void ejbRemove()
  {
  }

  public void ejbActivate()
  {
  }

  public void ejbPassivate()
  {
  }

  public void setSessionContext(SessionContext context)
  {
    sessionContext = context;
  }


  //--------------------------------------------------------------
  // Private Methods
  //--------------------------------------------------------------
  private static String getEnvEntry(String name) throws NamingException
  {
	// Reads a String from java:comp/env under the given name; the context is closed in finally
	// even when the lookup throws, and a non-String entry raises ClassCastException.
	System.out.println("Before getEnvEntry method in OnlineDeliveryBean");

    String value = null;
    InitialContext ic = new InitialContext();
    try {
      value = (String) ic.lookup("java:comp/env/"+name);
    } finally {
      ic.close();
    }
    return value;
  }
}
