/*
 * Receives JMS requests to submit, cancel or delete delivery packages, turns them into persisted
 * packages or state changes, and answers each request with a reply message. processReceivedMessage
 * unpacks the message body, decrypting and deserializing byte messages, and stores the JMS session
 * in m_session. It then dispatches on the request type to handleSubmitMessage, handleCancelMessage
 * or handleDeleteMessage. The submit path validates the request and converts its operations and
 * buildable images into card-operation objects through getCardOperation and the generate* helpers;
 * it then creates the package and submits it to its destination using one unit of work. The
 * handlers record the current request in instance fields, which the send*ReturnMessage methods
 * read to choose the reply format and queue, so a handler must record its request before any reply
 * is sent.
 */
package com.evvalio.stdsds.jmsimpl.destinationsubmit;

import com.evvalio.sds.cardoperation.BuildableImage;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.FragmentSet;
import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.cardoperation.SimpleDeleteOperation;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.DeliveryPackageState;
import com.evvalio.sds.deliverypackage.DestSpecificDataStoreElement;
import com.evvalio.sds.deliverypackage.FulfilmentDataStore;
import com.evvalio.sds.deliverypackage.FulfilmentDataStoreElement;
import com.evvalio.sds.deliverypackage.exception.CancelPackageException;
import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidArgumentException;
import com.evvalio.sds.deliverypackage.exception.InvalidDateException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.destination.CommonDestinationImpl;
import com.evvalio.sds.destination.Destination;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.sds.destination.exception.InvalidCardIdException;
import com.evvalio.sds.destination.exception.InvalidDestinationIdException;
import com.evvalio.sds.destination.exception.MultipleDestinationIdException;
import com.evvalio.standardinfrastructure.database.DBExceptionTranslator;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.ejb.messagebeans.BeanMessageSender;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageDrivenException;
import com.evvalio.standardinfrastructure.ejb.messagebeans.PropertyHelper;
import com.evvalio.standardinfrastructure.ejb.messagebeans.SessionMessageDrivenBean;
import com.evvalio.standardinfrastructure.ejb.utils.BeanProperty;
import com.evvalio.standardinfrastructure.ejb.utils.MessageDisplay;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.AreaNotFoundException;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.security.EncryptedKey;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionPropertiesUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;
import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.NVData;
import com.evvalio.stdsds.ejb.common.PackageId;
import com.evvalio.stdsds.ejb.common.SecureString;
import com.evvalio.stdsds.ejb.destinationsubmit.APMOperation;
import com.evvalio.stdsds.ejb.destinationsubmit.AddOperation;
import com.evvalio.stdsds.ejb.destinationsubmit.BuildableImageLeaf;
import com.evvalio.stdsds.ejb.destinationsubmit.CancelDeliveryPackage;
import com.evvalio.stdsds.ejb.destinationsubmit.CancelDeliveryPackageReturn;
import com.evvalio.stdsds.ejb.destinationsubmit.CommandOperation;
import com.evvalio.stdsds.ejb.destinationsubmit.CompositeBuildableImage;
import com.evvalio.stdsds.ejb.destinationsubmit.CreateDeliveryPackage;
import com.evvalio.stdsds.ejb.destinationsubmit.DataFragment;
import com.evvalio.stdsds.ejb.destinationsubmit.DeleteDeliveryPackage;
import com.evvalio.stdsds.ejb.destinationsubmit.DeleteDeliveryPackageReturn;
import com.evvalio.stdsds.ejb.destinationsubmit.DeleteOperation;
import com.evvalio.stdsds.ejb.destinationsubmit.KeyFragment;
import com.evvalio.stdsds.ejb.destinationsubmit.Operation;
import com.evvalio.stdsds.ejb.destinationsubmit.PinFragment;
import com.evvalio.stdsds.ejb.destinationsubmit.SubmitDeliveryPackage;
import com.evvalio.stdsds.ejb.destinationsubmit.SubmitDeliveryPackageReturn;
import com.evvalio.stdsds.ejb.exception.AccessViolationException;
import com.evvalio.stdsds.ejb.exception.InvalidClientIdException;
import com.evvalio.stdsds.ejb.exception.InvalidOperationException;
import com.evvalio.stdsds.ejb.exception.SdsException;
import com.evvalio.stdsds.jmsimpl.bureaudelivery.MessageBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.ServerException;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenContext;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Message-driven bean on SessionMessageDrivenBean; getSession and sendMessage are called here
 * without being defined in this class, so they are inherited.
 */
public class DestinationSubmitListener extends SessionMessageDrivenBean {
	private static final Logger logger = Logger.getLogger(DestinationSubmitListener.class);
	/**
	 * Passed to sendMessage for the DeliveryPackageReady notification in closeDownDelivery; every
	 * reply message passes 1 in that same argument position instead.
	 */
	private static final int DELIVERY_PRIORITY = 4;
	/**
	 * Set only by the static initializer below, once per class load, from the CustomerName system
	 * property.
	 */
	private static boolean NKAM_DEPLOYMENT = false;
	/**
	 * Read by every reply builder: when true, replies are serialized or rendered, encrypted with
	 * keyAlias and sent as byte messages; when false they go out as object or text messages.
	 */
	private final boolean useEncryption;
	/**
	 * Alias handed to EncryptionUtils.encrypt for every outgoing message; incoming byte messages
	 * are decrypted without it.
	 */
	private final String keyAlias;
	
	/**
	 * Session of the message being processed, set in processReceivedMessage before dispatch; every
	 * reply and notification message is created from it.
	 */
	private Session m_session = null;
	
	/**
	 * Last submit request handled by this instance; sendReturnMessage replies only when it is set,
	 * and uses its package type to choose the queue. closeDownDelivery reads the plastic number
	 * and email from it.
	 */
	SubmitDeliveryPackage subPackageGlobal = null;
	/**
	 * Last cancel request; sendCancelReturnMessage builds its reply, including the cancel tracking
	 * number, from it and hands off to sendReturnMessage when it is null.
	 */
	CancelDeliveryPackage cancelPackageGlobal = null;
	/**
	 * Last delete request, used by sendDeleteReturnMessage the same way. None of these three
	 * fields is cleared anywhere in this class, so each keeps its value across later messages on
	 * the same instance.
	 */
	DeleteDeliveryPackage deletePackageGlobal = null;
	/**
	 * Persistent package created by the latest submit; passed to the destination and, for online
	 * destinations, to closeDownDelivery.
	 */
	DeliveryPackage pPackage = null;
	
	private transient BeanMessageSender beanSender;
	static{
		// The literal is the receiver of equals, so a missing property leaves the flag false
		// instead of throwing.
		if ("NKAM".equals(System.getProperty("CustomerName"))){
			NKAM_DEPLOYMENT = true;
		}
	}

	/** Default constructor. */
	public DestinationSubmitListener() {
		boolean useEncryption;
		try {
			// Defaults to true when the property is absent; any exception while reading it also
			// falls back to true in the catch, so encryption stays on unless it is explicitly
			// disabled.
			useEncryption = BeanProperty.getBoolean("use_encryption", Boolean.valueOf(true));
		} catch (Exception x) {
			useEncryption = true;
		}
		// Assigned through a local because a final field cannot be assigned in both the try and
		// the catch under Java's definite-assignment rules.
		this.useEncryption = useEncryption;
		// Read once per bean instance and reused for every encrypt call this instance makes.
		keyAlias = (String)PropertyHelper.getProperty("key_alias");   	
		
	}
	
	/**
	 * Process received JMS message
	 * @see com.evvalio.standardinfrastructure.ejb.messagebeans.SessionMessageDrivenBean#processReceivedMessage(javax.jms.Message)
	 */
	public void processReceivedMessage(javax.jms.Message msg)
		throws Exception {
		
		logger.trace(">>> DestinationSubmitListener Received JMS message, extracting...");
		try {
			// Stays null for text messages, unsupported types and decrypt failures, which skips
			// the dispatch below.
			Serializable theMsg = null;
			

			logger.trace(">>> DestinationSubmitListener processReceivedMessageImpl Received JMS message, extracting...");
			if (msg instanceof BytesMessage) {
				// Get encrypted serialized object
				
				try{
					BytesMessage bytesMessage = (BytesMessage) msg;
					// reset puts the byte message into read-only mode with the read position at
					// the start of the body, so the whole body is read even if it was read before.
					bytesMessage.reset();
					// getBodyLength returns a long; the cast to int sizes the array for the whole
					// body.
					byte[] bytes = new byte[(int) bytesMessage.getBodyLength ()];
					bytesMessage.readBytes(bytes);
					
					// The body is decrypted first, and the clear bytes are then read as one
					// Java-serialized object; a failure in either step lands in the catch below.
					ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(EncryptionUtils.decrypt( bytes)));
					theMsg = (Serializable)stream.readObject();
					stream.close();
				}
				catch (Exception e){
					com.evvalio.standardinfrastructure.systemlogging.Message.alarm("Invalid JMS Message received : Failure to decrypt JMS Message Text: "+MessageDisplay.stringifyJMSMessage(msg));
					logger.error("Failed to decrypt DP message", e);
					// Returning without throwing drops the message after the alarm: it is not
					// passed back to the caller as an error, and no reply is sent.
					return ;
				}
				
			}
			else if (msg instanceof ObjectMessage) {
				// Get ObjectMessage
				ObjectMessage objMsg = (ObjectMessage) msg;
				// The object may be any Serializable type; the type checks below decide whether it
				// is handled.
				theMsg = objMsg.getObject();
			} else {
				// Text messages and other types are only alarmed and logged; theMsg stays null, so
				// nothing is processed and no reply is sent.
				if (msg instanceof TextMessage) {
					TextMessage textMessage = (TextMessage) msg;
					String errMsg = "Received INVALID message, received Text message expected Object message, MESSAGE DISCARDED. Message text=\"" +  textMessage.getText()+"\",jmsType="+textMessage.getJMSType();
					logger.warn(errMsg);
					com.evvalio.standardinfrastructure.systemlogging.Message.alarm(errMsg);
				}
				else {
					Class<? extends javax.jms.Message> cls = msg.getClass();		
					String errMsg = "Received INVALID message, Unexpected message type received (not Text or Object), only object messages are supported. MESSAGE DISCARDED. Received: " + cls.getName();
					logger.warn(errMsg);
					com.evvalio.standardinfrastructure.systemlogging.Message.alarm(errMsg);
				}
			}

			if (theMsg != null) {		
				// Must be set before any handler runs, because every reply is created from
				// m_session.
				m_session =   getSession (msg);


				if (theMsg instanceof SubmitDeliveryPackage) {
					SubmitDeliveryPackage submitDeliveryPackage = (SubmitDeliveryPackage)theMsg;
					// Logs null as the tracking reference when the package is missing, so this
					// line does not throw before handleSubmitMessage runs its own checks.
					logger.info("Received SUBMIT DP Message - tracking reference: "+ (submitDeliveryPackage.deliveryPackage == null ? null : submitDeliveryPackage.deliveryPackage.packageId.id));
					// The incoming JMS priority is carried through to the destination's
					// submitPackage call.
					handleSubmitMessage(submitDeliveryPackage, msg.getJMSPriority());
				}
				else if (theMsg instanceof CancelDeliveryPackage) {
					logger.info("Received CANCEL DP Message");
					// Cancel and delete replies copy the request's JMS correlation id, so the
					// sender can match each reply to its request.
					handleCancelMessage((CancelDeliveryPackage)theMsg, msg.getJMSCorrelationID());	
				}
				else if (theMsg instanceof DeleteDeliveryPackage) {
					logger.info("Received DELETE DP Message");
					handleDeleteMessage((DeleteDeliveryPackage)theMsg, msg.getJMSCorrelationID());	
				}
				else if (theMsg != null){
				
					Class<? extends Serializable> cls = theMsg.getClass();
					String errMsg = "Received INVALID object message, not SubmitDeliveryPackage, CancelDeliveryPackage or DeleteDeliveryPackage; MESSAGE DISCARDED. Received: " + cls.getName();
					logger.warn(errMsg);
					com.evvalio.standardinfrastructure.systemlogging.Message.alarm(errMsg);
				}
				else {
					String errMsg = "Received INVALID object message, the object message is NULL, MESSAGE DISCARDED."; 
					logger.warn(errMsg);
					com.evvalio.standardinfrastructure.systemlogging.Message.alarm(errMsg);
				}
			}
		}
		catch (MessageFormatException e) {
			String errMsg = "Received INVALID message, message contained data of incorrect type, MESSAGE DISCARDED. details: " + e.getMessage();
			logger.warn( errMsg, e);
			com.evvalio.standardinfrastructure.systemlogging.Message.alarm(errMsg, e);
		}
		catch (JMSException e) {
			logger.error("##### JMSException encountered. details: ", e);
			throw e;
		}
		catch (RuntimeException e) {
			logger.error("##### Runtime Exception encountered: " + e.getMessage(), e);
			throw e;
		}
    	
	}
	
	/**
	 * Validates a submit request, builds a DeliveryPackage from it, persists it through
	 * DeliveryPackageHelper and submits it to the named destination, passing one unit of work to
	 * every step. Request and data errors are answered with a SubmitDeliveryPackageReturn carrying
	 * an SdsException, and a duplicate package is answered with no exception. Database, server,
	 * external and EJB problems are rethrown to processReceivedMessage instead of being answered.
	 */
	private void handleSubmitMessage( SubmitDeliveryPackage submitPackage, int priority ) throws DatabaseException,JMSException, ServerException, ExternalProblemException  {
		logger.trace("Enter handleSubmitMessage(..)");
		
		String title = "DestinationSubmitListener.handleSubmitMessage(): ";
		// The user, destinationId and dataContext must be non-null: this line runs before the try
		// block, so a NullPointerException here propagates without any reply.
		String detail = "UserName="+submitPackage.user.name+", ClientId="+submitPackage.client+", DestinationId="+submitPackage.destinationId.id+", DataContext="+submitPackage.dataContext.scope+"/"+submitPackage.dataContext.name+" ";
		logger.info("Delivery package detail: "+detail);
		String longTitle = title + detail;
		UnitOfWork unitofwork = null;
		try{
			CreateDeliveryPackage createDp = null;
			com.evvalio.stdsds.ejb.destinationsubmit.DeliveryPackage updateDp = null;
			// Recorded before any reply can be sent, because sendReturnMessage does nothing while
			// this field is null.
			subPackageGlobal = submitPackage;
			// From here on exactly one of createDp and updateDp is set, and later steps branch on
			// which one it is.
			if (submitPackage.deliveryPackage instanceof CreateDeliveryPackage){
				logger.trace("Create Delivery Package");
				createDp = (CreateDeliveryPackage)submitPackage.deliveryPackage;
			}
			else if (submitPackage.deliveryPackage instanceof com.evvalio.stdsds.ejb.destinationsubmit.DeliveryPackage){
				logger.trace("Update Delivery Package");
				updateDp = submitPackage.deliveryPackage;
			}
			else {
				Class<? extends Object> cls = submitPackage.getClass();
				String msg = " only CreateDeliveryPackage and DeliveryPackage type is supported currently, received="+cls.getName();
				logger.error(longTitle + msg);
				
				// Sent with a null package id, because there is no usable package to take an id
				// from.
				sendReturnMessage(submitPackage.client, null, new SdsException(msg)); //submit, return exception immediately
				return;
			}
			
			// initial validation, before we worry about Transactions
			verifyDestinationId(longTitle, submitPackage.destinationId);
			// The cast keeps only the low 16 bits of a wider client value, so 40000 becomes -25536
			// and is rejected, while 70000 becomes 4464 and passes.
			verifyClientId(longTitle, (short) submitPackage.client);
			
			// Both parts of the data context must be non-empty; they name the scope and the area
			// that the package is stored under.
			if (submitPackage.dataContext.scope == null || submitPackage.dataContext.scope.length() == 0 ||
				submitPackage.dataContext.name == null || submitPackage.dataContext.name.length() == 0	) {
				
				logger.error(longTitle + "PackageContext is invalid (null scope/name)");
				sendReturnMessage(submitPackage.client, submitPackage.deliveryPackage.packageId, new SdsException("PackageContext is invalid (null scope/name)")); //submit, return exception immediately
				return;
			}
			
			if (submitPackage.deliveryPackage == null) {
				logger.trace(longTitle + "Empty or null Delivery Package Submitted");
				sendReturnMessage(submitPackage.client, null, new SdsException("Empty or null Delivery Package Submitted")); //submit, return exception immediately
				return;
			}
		
			logger.trace(title + "Package Received, Id=" + submitPackage.deliveryPackage.packageId.id + ",Scope="+submitPackage.deliveryPackage.packageId.scope);
			// get the unit of work
			 unitofwork = SessionManagerTx.getUnitOfWork();

			Scope scope = null;
			Area area = null;
			try {
				scope = getAndVerifyScope(longTitle, submitPackage.dataContext.scope,unitofwork);
				area = getAndVerifyArea(longTitle, submitPackage.dataContext.name, scope, unitofwork);
			}catch (Throwable t) {
				// Lookup failures are classified: a connection failure is rethrown as
				// EJBException, and any other failure becomes an SdsException that the catch
				// clauses below answer with an error reply.
				int returnCode = DBExceptionTranslator.classifyDBException(t);	
				// IBM adapter issue, the transaction is retried
				if (returnCode == DBExceptionTranslator.CONNECTION_FAILURE) {
					logger.error("Transaction rolled back due to an IBM Adapter issue. Don't worry Transaction will be retried");
					throw new EJBException("Rollback transaction due to an IBM Adapter issue:"+t.getMessage());
				}
				
				String msg = "Problem locating scope and/or area, submitPackage.dataContext.scope="+submitPackage.dataContext.scope;
				logger.error(msg, t);
				throw new SdsException(msg);
				
					
			}

			// Copies the transport fields into the internal package; the client id is narrowed to
			// short in the same way as in the validation above.
			DeliveryPackage dPackage = new DeliveryPackage(submitPackage.deliveryPackage.packageId.id, submitPackage.deliveryPackage.cardId, (short) submitPackage.client, submitPackage.deliveryPackage.platform, submitPackage.deliveryPackage.timeToInstall, submitPackage.deliveryPackage.dateExpired, submitPackage.deliveryPackage.forced);
			dPackage.setArea(area);
			// Get the originatorId from the deliveryPackage
			dPackage.setOriginatorId(
					submitPackage.deliveryPackage.originatorId);
			// The group id and the create-time destination data exist only on create requests;
			// update requests add destination data only when they carry some.
			if(createDp != null){
				dPackage.setGroupId(createDp.groupId);
			}
			if (createDp != null){
				addDestinationSpecificData(createDp, dPackage);
			}
			else if (updateDp != null && updateDp.destSpecData != null){
				addUpdateDestinationSpecificData(updateDp, dPackage);
			}
			// Fulfilment data is read only from create requests, and extractFulfilmentData is
			// called only for a non-null array because it iterates that array without a check.
			if (createDp != null ){
				NVData[] nvfulFilData = ((CreateDeliveryPackage) submitPackage.deliveryPackage).fulfilmentData;
				if (nvfulFilData != null){
					dPackage.setFulfilmentData(extractFulfilmentData(submitPackage));
				}

			}
			
			//add each Operation to the package
			if (submitPackage.deliveryPackage.operations!=null){
				logger.trace("Add the operations to the DP");
				Operation[] operArray = submitPackage.deliveryPackage.operations;
				// Holds the AIDs already seen, so a repeated AddOperation for the same AID is
				// skipped; contains compares with equals on the AID values. Other operation types
				// are passed on without this check.
				Vector aid = new Vector();
				for (int i = 0; i < operArray.length; i++) {
					if (operArray[i] == null) {
						// A null entry aborts the whole submit and reports its 1-based position,
						// so the third entry is reported as position 3.
						throw new InvalidOperationException("INVALID DeliveryPackage Operation, Operation is NULL (for operation at position " + (i + 1) + ").");
					}
					else if (operArray[i] instanceof AddOperation){
						logger.trace("Add AddOperation");
						AddOperation temp = (AddOperation)operArray[i];
						// only the first AddOperation per AID is added
						if (!(aid.contains(temp.aid))) {
							aid.add(temp.aid);
							dPackage.addOperation(getCardOperation(operArray[i]));
						}
					}
					else{
						logger.trace("Add other AddOperation");
						// Every non-add operation goes through getCardOperation, which rejects
						// command operations and unknown types with InvalidOperationException.
						dPackage.addOperation(getCardOperation(operArray[i]));
					}
				}
			}
			

			
					
			// The destination is located only after all operations have been converted, so a
			// conversion error stops the submit before any destination or package work.
			Destination dest = DestinationManager.locateDestination(unitofwork, submitPackage.destinationId.scope, submitPackage.destinationId.id);
							
			logger.trace("Submitting Package to Destination " + dest.getDestinationId());
			// Persists the package under the verified scope and area; a
			// DuplicateDeliveryPackageException from these steps is answered below with a reply
			// that carries no error.
			pPackage = DeliveryPackageHelper.create( dPackage, scope, area, unitofwork);
			// Submitted with a zero BigDecimal value and the JMS priority of the incoming message.
			dest.submitPackage(pPackage, new BigDecimal(0), unitofwork, priority);
			//As the delivery destination is an ONLINE destination we have to notify bureau by firing a jms message. 
			if (submitPackage.destinationId.id.indexOf("online") > -1 && submitPackage.deliveryPackage instanceof com.evvalio.stdsds.ejb.destinationsubmit.DeliveryPackage){
				closeDownDelivery(pPackage);
			}			
			pPackage.moveUpToColumns();
			
			
			
			
			// Destinations whose id starts with "TLS" report persistence as a post-commit workflow
			// progress message instead of a log line.
			if(submitPackage.destinationId.id.startsWith("TLS")){
				WorkflowServices.addPostCommitProgressMessage("DeliveryPackage PERSISTED with package id: "+ submitPackage.deliveryPackage.packageId.id);
			}
			else{
				logger.info("DeliveryPackage PERSISTED with package id: "+ submitPackage.deliveryPackage.packageId.id);
			}
		}catch (InvalidOperationException e) {
			// Each validation and data exception from here on is answered with an error reply
			// built from its message, and the prefix in the SdsException text names the exception
			// type.
			logger.error(longTitle + e.getMessage(),e);
			sendReturnMessage(submitPackage.client, submitPackage.deliveryPackage.packageId, new SdsException("InvalidOperationException: " + e.getMessage())); //submit, return exception immediately
			

		}catch (InvalidCardIdException e) {
			logger.error(longTitle + "DeliveryPackage has an invalid Card ID." , e);
			sendReturnMessage(submitPackage.client, submitPackage.deliveryPackage.packageId, new SdsException("InvalidCardIdException: " + e.getMessage())); //submit, return exception immediately

		}catch (InvalidDateException ide ) {
			logger.error(longTitle + "DeliveryPackage has an invalid Date", ide);
			sendReturnMessage(submitPackage.client, submitPackage.deliveryPackage.packageId, new SdsException("InvalidDateException: " + ide.getMessage())); //submit, return exception immediately

		}catch (InvalidArgumentException e) {
			logger.trace(longTitle + e.toString(), e);
			sendReturnMessage(submitPackage.client, submitPackage.deliveryPackage.packageId, new SdsException("InvalidArgumentException: " + e.getMessage())); //submit, return exception immediately

		}
		catch (DuplicateDeliveryPackageException ddpe) {
			// A duplicate is answered with a reply that carries the package id and a null
			// exception.
			logger.trace(longTitle + ddpe.toString(), ddpe);
			// Package has already been generated
			sendReturnMessage(submitPackage.client, submitPackage.deliveryPackage.packageId, null);


		}catch (MultipleDestinationIdException me) {
				logger.error(longTitle + " Multiple Destination Id", me);
				sendReturnMessage(submitPackage.client, submitPackage.deliveryPackage.packageId, new SdsException("MultipleDestinationIdException exception " + me.getMessage())); //submit, return exception immediately
			
		}
		catch (InvalidClientIdException e){
			logger.error(e.getMessage(),e);
			sendReturnMessage(submitPackage.client, submitPackage.deliveryPackage.packageId, new SdsException(e.getMessage())); //submit, return exception immediately

		}catch (InvalidDeliveryPackageException e){
			logger.error(e.getMessage(),e);
			sendReturnMessage(submitPackage.client, submitPackage.deliveryPackage.packageId, new SdsException(e.getMessage())); //submit, return exception immediately

		} catch (InvalidDestinationIdException idie ){
			logger.error(idie.getMessage(), idie);
			sendReturnMessage(submitPackage.client, submitPackage.deliveryPackage.packageId, new SdsException("InvalidDestinationIdException: " + idie.getMessage())); //submit, return exception immediately
		}catch ( NamingException e) {
			logger.error("NamingException exception " + e.getMessage(), e);
			sendReturnMessage(submitPackage.client, submitPackage.deliveryPackage.packageId, new SdsException("NamingException: " + e.getMessage())); //submit, return exception immediately

		}catch (ExternalProblemException e){
			// External, database and server exceptions are logged with the request detail and
			// rethrown, so processReceivedMessage passes them on instead of a reply being sent.
			logger.error(longTitle + "ExternalProblemException: "  +e.getMessage(), e);
		
		   throw e;
		  			
		}catch(DatabaseException dbe){
			logger.error(longTitle + "DataBaseException: "  +dbe.getMessage(), dbe);
			throw dbe;
		}catch (ServerException e) {
			logger.error(longTitle + "java.rmi.ServerException: " + e.getMessage(), e);
			throw e;
		}
		catch (AccessViolationException ave) {
			logger.error("AccessViolationException exception " + ave.getMessage(), ave);
			sendReturnMessage(submitPackage.client, submitPackage.deliveryPackage.packageId, new SdsException("AccessViolationException: " + ave.getMessage())); //submit, return exception immediately
				
		} 	
		catch (EJBException e ) {
			// Includes the EJBException raised above for connection failures; it is rethrown
			// unchanged.
			logger.debug( " EJBException :"+ e.getMessage());
			throw  e;
			
		}
		catch(ExceptionInInitializerError x) {
			logger.error("ExceptionInInitializerError occurred",x);
			throw x;
		}
		catch (Exception e) {
			logger.error(longTitle + "java.lang.Exception: " + e.getMessage(), e);
			String exc = e.getMessage();
			// Messages containing the text "ORA-00020" are rethrown as RuntimeException instead of
			// being answered; all other exceptions get an error reply, including wrapped
			// closeDownDelivery failures and ClassCastException from operation conversion.
			if (exc != null &&  exc.indexOf("ORA-00020") > -1)
				throw new RuntimeException(exc);
			sendReturnMessage(submitPackage.client, submitPackage.deliveryPackage.packageId, new SdsException(e.getMessage())); //submit, return exception immediately
		}

		

	}
	
	/**
	 * Routes a cancel request: the destination id "Unknown", in any letter case, selects a lookup
	 * by tracking id within the destination scope; any other id cancels through the located
	 * destination.
	 */
	private void handleCancelMessage(CancelDeliveryPackage cancelPackage, String correlationId) throws Exception, ServerException {
		logger.trace("Enter handleCancelMessage()");
		// Must be set before any reply is built, because sendCancelReturnMessage reads the cancel
		// tracking number from this field.
		this.cancelPackageGlobal = cancelPackage;
		String destId = cancelPackage.destinationId.id;
		
		String longTitle = "UserName="+cancelPackage.user.name+", ClientId="+cancelPackage.client+", DestinationId="+destId+" ";
		logger.trace(longTitle);
		
		UnitOfWork unitofwork = SessionManagerTx.getUnitOfWork();
		
		String destScope = cancelPackage.destinationId.scope; 
		
		String packageId = cancelPackage.packageId.id;
		if (logger.isTraceEnabled()) {
			logger.trace("Destination Scope: " + destScope);
			logger.trace("Destination id " + cancelPackage.destinationId.id);
			logger.trace("Package id: " + packageId);
			logger.trace("Package id scope: " + cancelPackage.packageId.scope);
		}
		// an "Unknown" destination means the package is looked up by its tracking id only
		if(destId.compareToIgnoreCase("Unknown") == 0){
			cancelDeliveryPackage(cancelPackage, unitofwork, destScope, packageId, longTitle,correlationId);
		}
		else{
			 cancelDeliveryPackage(cancelPackage, unitofwork, longTitle, destScope,
				packageId, destId,correlationId);
		}
		logger.trace("Exit handleCancelMessage()");
	}
	
	/**
	 * Handles a delete request. Unlike cancel, there is no destination-based branch: the package
	 * is always looked up by tracking id within the destination scope.
	 */
	private void handleDeleteMessage(DeleteDeliveryPackage deletePackage, String correlationId) throws Exception, ServerException {
		logger.trace("Enter handleDeleteMessage()");
		// Set first because sendDeleteReturnMessage builds the reply, with its delete tracking
		// number, from this field.
		this.deletePackageGlobal = deletePackage;
		String destId = deletePackage.destinationId.id;
		
		String longTitle = "UserName="+deletePackage.user.name+", ClientId="+deletePackage.client+", DestinationId="+destId+" ";
		logger.trace(longTitle);
		
		UnitOfWork unitofwork = SessionManagerTx.getUnitOfWork();
		
		String destScope = deletePackage.destinationId.scope; 
		
		String packageId = deletePackage.packageId.id;
		if (logger.isTraceEnabled()) {
			logger.trace("Destination Scope: " + destScope);
			logger.trace("Destination id " + deletePackage.destinationId.id);
			logger.trace("Package id: " + packageId);
			logger.trace("Package id scope: " + deletePackage.packageId.scope);
		}
			deleteDeliveryPackage(deletePackage, unitofwork, destScope, packageId, longTitle,correlationId);
		logger.trace("Exit handleDeleteMessage()");
	}

		/**
		 * Cancels a package found by tracking id in the destination scope without consulting a
		 * destination; a missing package, or one in any state other than the three accepted ones,
		 * gets an error reply.
		 */
		private void cancelDeliveryPackage(	CancelDeliveryPackage cancelPackage,
				UnitOfWork unitofwork, String destScope, String packageId,
				String longTitle,String correlationId) throws Exception {
			logger.trace("Enter cancelDeliveryPackage(..) - Unknown Destination");
			try {
				logger.trace("getAndVerifyScope for: " + destScope);
				Scope scope = getAndVerifyScope(longTitle, destScope,unitofwork);
				logger.trace("Get DeliveryPackage by tracking Id");
				// The scope used here is the destination scope, whereas the other cancel overload
				// uses the scope from the request's package id.
				DeliveryPackage pkg = DeliveryPackageHelper.locate(unitofwork, packageId, scope);
				if (pkg != null) {
					
					int packageState = pkg.getState();
					// only staged, delivering or delivered packages can be cancelled
					if (packageState == DeliveryPackageState.STAGED  ||
						packageState == DeliveryPackageState.DELIVERING ||
						packageState == DeliveryPackageState.DELIVERED) {
					
						logger.trace("Set Delivery Package to Cancelled");
						pkg.setToCancelled();
						logger.trace("Send Return Message to client " + pkg.getClientId());
						// The success reply goes to the client id stored on the package, while the
						// error replies below go to the client named in the request.
						sendCancelReturnMessage(pkg.getClientId(), cancelPackage.packageId, null, correlationId);
					}
					else {
						// The refusal names the package's current state through
						// DeliveryPackageState.getDescription.
						String msg = "Cannot Cancel Package : Package " + DeliveryPackageState.getDescription(pkg.getState());
						logger.info(msg);
						sendCancelReturnMessage(cancelPackage.client, cancelPackage.packageId, new SdsException(msg), correlationId);
					}
				}
				else {
					String msg = "Cannot Cancel Package : Package not found! ";
					logger.info(msg);
					sendCancelReturnMessage(cancelPackage.client, cancelPackage.packageId, new SdsException(msg), correlationId);
				}
				
			} catch (DuplicateDeliveryPackageException ddpe) {
				// Duplicate-package and access exceptions are answered with their own message; an
				// unknown scope arrives here as an AccessViolationException.
				logger.error(ddpe.getMessage(), ddpe);
				sendCancelReturnMessage(cancelPackage.client, cancelPackage.packageId, new SdsException(ddpe.getMessage()), correlationId); 
			}
			catch (AccessViolationException ave) {
				logger.error(ave.getMessage(), ave);
				sendCancelReturnMessage(cancelPackage.client, cancelPackage.packageId, new SdsException(ave.getMessage()), correlationId);
			}
			catch (Exception e) {
				logger.error(longTitle + "java.lang.Exception: " + e.getMessage(), e);
				String exc = e.getMessage();
				// Same rule as in handleSubmitMessage: a message containing that text is rethrown
				// instead of being answered.
				if (exc != null && exc.indexOf("ORA-00020") > -1)
					throw new RuntimeException(exc);
				sendCancelReturnMessage(cancelPackage.client, cancelPackage.packageId, new SdsException(e.getMessage()), correlationId);
			}
			logger.trace("Exit cancelDeliveryPackage(..) - Unknown Destination");
		}

	/**
	 * Validates the destination id and the client, then cancels through the located destination,
	 * taking the package scope from the request's package id. Only a CommonDestinationImpl
	 * destination is handled; for any other destination type no cancel is attempted and no reply
	 * is sent.
	 */
	private void cancelDeliveryPackage(CancelDeliveryPackage cancelPackage,	
			UnitOfWork unitofwork, String longTitle,String destScope, 
			String packageId, String destId, String correlationId) throws Exception {
		logger.trace("Enter cancelDeliveryPackage(..)");
		logger.debug("Correlation Id :"+correlationId);
		try {
			verifyDestinationId(longTitle, cancelPackage.destinationId);
			verifyClientId(longTitle, (short) cancelPackage.client);

			logger.debug("Locate Destination for: " +destScope+" , "+destId);
			Destination dest = DestinationManager.locateDestination(unitofwork, destScope, destId);
			if ( dest instanceof CommonDestinationImpl ) {
				String pkgScope = cancelPackage.packageId.scope;
				logger.trace("getAndVerifyScope for: " + pkgScope);
				Scope scope = getAndVerifyScope(longTitle, pkgScope, unitofwork);
				String cancelRequestTrackingNo = cancelPackage.cancelRequestTrackingNo;
				logger.trace("Cancel Package: " + cancelRequestTrackingNo);
				// The request's cancel tracking number, a false flag and an empty trailing string
				// are passed unchanged to Destination.cancelPackage.
				dest.cancelPackage(packageId, scope, false, unitofwork,cancelRequestTrackingNo,"");
				// The success reply is sent only when cancelPackage returns normally; a
				// CancelPackageException from the destination is answered as an error below.
				sendCancelReturnMessage(cancelPackage.client, cancelPackage.packageId, null, correlationId);
			}		
		} catch (CancelPackageException e){
			logger.error(longTitle + "CancelPackageException: " + e.getMessage(),e);
			sendCancelReturnMessage(cancelPackage.client, cancelPackage.packageId, new SdsException(e.getMessage()), correlationId);
		} catch (InvalidClientIdException e) {
			logger.error(e.getMessage(),e);
			sendCancelReturnMessage(cancelPackage.client, cancelPackage.packageId, new SdsException(e.getMessage()), correlationId);
		}catch (MultipleDestinationIdException me) {
			logger.error(longTitle + " Multiple Destination Id", me);
			sendCancelReturnMessage(cancelPackage.client, cancelPackage.packageId, new SdsException("MultipleDestinationIdException exception " + me.getMessage()), correlationId);
		} catch (InvalidDestinationIdException idie ){
			logger.error(idie.getMessage(), idie);
			sendCancelReturnMessage(cancelPackage.client, cancelPackage.packageId, new SdsException("InvalidDestinationIdException: " + idie.getMessage()), correlationId);
		}catch(DatabaseException dbe){
			logger.error(longTitle + "DataBaseException: "  +dbe.getMessage(), dbe);
			// Database exceptions are rethrown rather than answered, as in the submit path.
			throw dbe;
		}catch (AccessViolationException ave) {
			logger.error("AccessViolationException exception " + ave.getMessage(), ave);
			sendCancelReturnMessage(cancelPackage.client, cancelPackage.packageId, new SdsException("AccessViolationException: " + ave.getMessage()), correlationId);
		}
		catch (Exception e) {
			logger.error(longTitle + "java.lang.Exception: " + e.getMessage(), e);
			String exc = e.getMessage();
			if (exc != null && exc.indexOf("ORA-00020") > -1)
				throw new RuntimeException(exc);
			sendCancelReturnMessage(cancelPackage.client, cancelPackage.packageId, new SdsException(e.getMessage()), correlationId);
		}
		logger.trace("Exit cancelDeliveryPackage(..)");
	}
	
	/**
	 * Deletes a package located by tracking id in the destination scope, unless the package is
	 * currently being delivered.
	 */
	private void deleteDeliveryPackage(	DeleteDeliveryPackage deletePackage,
			UnitOfWork unitofwork, String destScope, String packageId,
			String longTitle,String correlationId) throws Exception {
		logger.trace("Enter deleteDeliveryPackage(..)");
		try {
			
				logger.trace("getAndVerifyScope for: " + destScope);
				Scope scope = getAndVerifyScope(longTitle, destScope,unitofwork);
				logger.trace("Get DeliveryPackage by tracking Id");
				DeliveryPackage pkg = DeliveryPackageHelper.locate(unitofwork, packageId, scope);
				if (pkg != null) {
					if (logger.isDebugEnabled()) logger.debug("DP to delete: "+pkg.toString());
					if (pkg.isDelivering()) {
						// too late to delete package, can't force it. Leave it there
						logger.trace("DP currently being delivered: too late to delete it");
						// A package in delivery is left untouched, and the error reply is
						// addressed to the package's own client id.
						sendDeleteReturnMessage(pkg.getClientId(), deletePackage.packageId, new SdsException("Cannot delete package as it's currently being delivered"), correlationId);
					}
					else {
						// delete package from SDS and send confirmation (DeleteDeliveryPackageReturn) to caller
						logger.trace("Delete Delivery Package");
						// close runs on the package before it is registered for deletion in the
						// EclipseLink unit of work, which removes it when that unit of work
						// commits.
						pkg.close();
						unitofwork.deleteObject(pkg);
						logger.trace("Send Return Message to client " + pkg.getClientId());
						// The package object is still readable after deleteObject, so its client
						// id can address the reply.
						sendDeleteReturnMessage(pkg.getClientId(), deletePackage.packageId, null, correlationId);
					}
				}
				// DP not found, send exception back
				else {
					String msg = "Cannot Delete Package : Package not found! ";
					logger.info(msg);
					sendDeleteReturnMessage(deletePackage.client, deletePackage.packageId, new SdsException(msg), correlationId);
				}
								
		} catch (DuplicateDeliveryPackageException ddpe) {
			logger.error(ddpe.getMessage(), ddpe);
			sendDeleteReturnMessage(deletePackage.client, deletePackage.packageId, new SdsException(ddpe.getMessage()), correlationId); 
		}
		catch (AccessViolationException ave) {
			logger.error(ave.getMessage(), ave);
			sendDeleteReturnMessage(deletePackage.client, deletePackage.packageId, new SdsException(ave.getMessage()), correlationId);
		}
		catch (Exception e) {
			logger.error(longTitle + "java.lang.Exception: " + e.getMessage(), e);
			String exc = e.getMessage();
			if (exc != null && exc.indexOf("ORA-00020") > -1)
				throw new RuntimeException(exc);
			sendDeleteReturnMessage(deletePackage.client, deletePackage.packageId, new SdsException(e.getMessage()), correlationId);
		}
		logger.trace("Exit deleteDeliveryPackage(..)");
	}
	
	/**
	 * Checks only that the destination id, its scope and its id are present and non-empty, not
	 * that the destination exists.
	 */
	private void verifyDestinationId(String errorPrefix, DestinationId destination) throws InvalidDestinationIdException {
		logger.trace("Enter verifyDestinationId()");
		if (destination == null)
				throw new InvalidDestinationIdException(errorPrefix + " INVALID Destination Id, is null!");

		if (destination.scope == null || destination.scope.length() == 0)
			throw new InvalidDestinationIdException(errorPrefix + " INVALID Destination Id, SCOPE is Zero Length or null!");

		if (destination.id == null || destination.id.length() == 0)
			throw new InvalidDestinationIdException(errorPrefix + " INVALID Destination Id, Id is Zero Length or null!");
	}
	
	/**
	 * Accepts any strictly positive value; zero and negative values throw.
	 */
	private void verifyClientId(String errorPrefix, short client) throws InvalidClientIdException {
		logger.trace("Enter verifyClientId(..)");
		if (client <= 0)
			throw new InvalidClientIdException(errorPrefix + " INVALID Client Id, must be a positive integer, clientId="+client);
	}
	
	/**
	 * A ScopeNotFoundException and a null result are handled the same way: both raise an
	 * AccessViolationException naming the missing scope.
	 */
	private Scope getAndVerifyScope(String errorPrefix, String scopeName, UnitOfWork uow) throws AccessViolationException {
		Scope scope;
		try {
			scope = Scope.locate(uow, scopeName);
		}
		catch (ScopeNotFoundException snfe) {
			scope = null;
		}
			
		if (scope == null)
			throw new AccessViolationException(errorPrefix + " Scope does not exist, scope=" + scopeName);

		return scope;
	}

	private Area getAndVerifyArea(String errorPrefix, String areaName, Scope scope,  UnitOfWork uow) throws AccessViolationException {
		// The scope name is used only for the error text and is null when no scope is given.
		String scopeName = (scope==null)?null:scope.getName();
		Area area;
		try {
			area = Area.locate(uow, scope, areaName);
		}
		catch (AreaNotFoundException anfe) {
			area = null;
		}
		
		if (area == null){
			String errMsg = errorPrefix + " Area does not exist, area=" + areaName + ", in Scope, scope=" + scopeName;
			logger.warn(errMsg);
			throw new AccessViolationException(errMsg);
		}
		
		return area;
	}

	/**
	 * Sends the reply to a cancel request. A success is sent as the serialized
	 * CancelDeliveryPackageReturn to the queue named by the second_destination system property. A
	 * failure is rendered to text by XMLWriter.writeCancelDPResponse and sent with JMS type
	 * CancelDeliveryPackageReturn to the queue named by destination_query. Both carry the ClientId
	 * property and the request's correlation id, and both are encrypted when useEncryption is set.
	 */
	private void sendCancelReturnMessage(int clientId, PackageId packageId, SdsException sdsException, String correlationId) throws Exception {
		logger.trace("Enter sendCancelReturnMessage() - with correlationId");
		try {
			
			if (this.cancelPackageGlobal != null) {
				CancelDeliveryPackageReturn cancelPackageReturn = new CancelDeliveryPackageReturn();
				cancelPackageReturn.cancelledPackageId = packageId;
				cancelPackageReturn.possibleException = sdsException;
				cancelPackageReturn.cancelRequestTrackingNo = this.cancelPackageGlobal.cancelRequestTrackingNo;
				logger.debug(" cancelPackageGlobal is not null. CorrelationId :"+correlationId);
				
				if (sdsException == null) {
	
					logger.trace("sendMessage(CancelDeliveryPackageReturn)");
					logger.debug("-- stage1 - creating a new msg here");
					Message o;
					if (useEncryption)
					{
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
					    ObjectOutputStream out = new ObjectOutputStream(bos);
					    out.writeObject(cancelPackageReturn);
					    // The object stream is closed before toByteArray, so all buffered
					    // serialized bytes are in the array.
					    out.close();
						
						BytesMessage bytesMessage = m_session.createBytesMessage();
						// The receiver has to decrypt these bytes with the matching key before
						// deserializing them.
						bytesMessage.writeBytes(EncryptionUtils.encrypt( bos.toByteArray(), keyAlias, EncryptionPropertiesUtils.getEncoding() ) );
						o =  bytesMessage;
					}
					else
					{
						o = m_session.createObjectMessage(cancelPackageReturn);
					}
					
					// ClientId is written as a long property, which JMS message selectors can
					// match on.
					o.setLongProperty("ClientId", clientId);

					o.setJMSCorrelationID(correlationId);
					logger.debug("-- sending message");
					logger.debug("correlationId set:"+o.getJMSCorrelationID());
				    sendMessage(o, m_session,1,System.getProperty("second_destination"),"Queue");
					
				}
				else {
					logger.trace("sendMessage(CancelDeliveryPackage failed!)");
					Message o;
					String cancelFailMessage = XMLWriter.writeCancelDPResponse(cancelPackageReturn);
					if (useEncryption)
					{
						BytesMessage tmpMess;
						try {
							tmpMess = m_session.createBytesMessage();
							// getBytes converts the reply text with the platform default charset
							// before encryption.
							tmpMess.writeBytes(EncryptionUtils.encrypt( cancelFailMessage.getBytes(), keyAlias, EncryptionPropertiesUtils.getEncoding() ) );
							o = tmpMess;
						} catch (EncryptionException ke) {
			            	logger.error("Could not create a text message in Message Sender : ",ke);
			            	throw new MessageDrivenException("Could not create a text message in Message Sender : "+ke.toString());
						}
						
					}
					else
					{
						o = m_session.createTextMessage(cancelFailMessage);
					}
					
					o.setLongProperty("ClientId", clientId);
					o.setJMSCorrelationID(correlationId);
					o.setJMSType("CancelDeliveryPackageReturn");
					logger.debug("-- sending message");
					logger.debug("correlationId set:"+o.getJMSCorrelationID());
					logger.trace(System.getProperty("destination_query"));
					sendMessage(o, m_session,1,System.getProperty("destination_query"),"Queue");
				

				}
			}
			else {
				logger.debug("Not cancel package");
				// Reached only when no cancel request is recorded; sendReturnMessage then sends
				// nothing unless a submit request has been recorded.
				sendReturnMessage(clientId,packageId, sdsException);
			}
		}
		finally {
			// The stack trace of any error being reported is printed to standard error, whether or
			// not sending succeeded.
			if (!(sdsException== null)) {
				sdsException.printStackTrace();
			}
		}
	}	

	
	
	/**
	 * Works like sendCancelReturnMessage for delete requests, using DeleteDeliveryPackageReturn
	 * and XMLWriter.writeDeleteDPResponse; both the success and the failure branch set the JMS
	 * type DeleteDeliveryPackageReturn.
	 */
	private void sendDeleteReturnMessage(int clientId, PackageId packageId, SdsException sdsException, String correlationId) throws Exception {
		logger.trace("Enter sendDeleteReturnMessage() - with correlationId");
		try {
			
			// When no delete request is recorded, the reply is handed to sendReturnMessage
			// instead.
			if (this.deletePackageGlobal != null) {
				DeleteDeliveryPackageReturn deletePackageReturn = new DeleteDeliveryPackageReturn();
				deletePackageReturn.deletedPackageId = packageId;
				deletePackageReturn.possibleException = sdsException;
				deletePackageReturn.deleteRequestTrackingNo = this.deletePackageGlobal.deleteRequestTrackingNo;
				logger.debug(" deletePackageGlobal is not null. CorrelationId :"+correlationId);
				
				if (sdsException == null) {
	
					logger.trace("sendMessage(DeleteDeliveryPackageReturn)");
					logger.debug("-- stage1 - creating a new msg here");
					Message o;
					if (useEncryption)
					{
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
					    ObjectOutputStream out = new ObjectOutputStream(bos);
					    out.writeObject(deletePackageReturn);
					    out.close();
						
						BytesMessage bytesMessage = m_session.createBytesMessage();
						bytesMessage.writeBytes(EncryptionUtils.encrypt( bos.toByteArray(), keyAlias, EncryptionPropertiesUtils.getEncoding() ) );
						o =  bytesMessage;
					}
					else
					{
						o = m_session.createObjectMessage(deletePackageReturn);
					}
					
					o.setLongProperty("ClientId", clientId);

					o.setJMSCorrelationID(correlationId);
					o.setJMSType("DeleteDeliveryPackageReturn");
					logger.debug("-- sending message");
					logger.debug("correlationId set:"+o.getJMSCorrelationID());
				    sendMessage(o, m_session,1,System.getProperty("second_destination"),"Queue");
					
				}
				else {
					logger.trace("sendMessage(DeleteDeliveryPackage failed!)");
					Message o;
					String deleteFailMessage = XMLWriter.writeDeleteDPResponse(deletePackageReturn);
					if (useEncryption)
					{
						BytesMessage tmpMess;
						try {
							tmpMess = m_session.createBytesMessage();
							tmpMess.writeBytes(EncryptionUtils.encrypt( deleteFailMessage.getBytes(), keyAlias, EncryptionPropertiesUtils.getEncoding() ) );
							o = tmpMess;
						} catch (EncryptionException ke) {
			            	logger.error("Could not create a text message in Destination Submit Listener : ",ke);
			            	throw new MessageDrivenException("Could not create a text message in Destination Submit Listener : "+ke.toString());
						}
						
					}
					else
					{
						o = m_session.createTextMessage(deleteFailMessage);
					}
					
					o.setLongProperty("ClientId", clientId);
					o.setJMSCorrelationID(correlationId);
					o.setJMSType("DeleteDeliveryPackageReturn");
					logger.debug("-- sending message");
					logger.debug("correlationId set:"+o.getJMSCorrelationID());
					logger.trace(System.getProperty("destination_query"));
					sendMessage(o, m_session,1,System.getProperty("destination_query"),"Queue");
				

				}
			}
			else {
				logger.debug("Not delete package");
				sendReturnMessage(clientId,packageId, sdsException);
			}
		}
		finally {
			if (!(sdsException== null)) {
				sdsException.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends a SubmitDeliveryPackageReturn carrying the package id and, on failure, the
	 * SdsException; nothing is sent while no submit request is recorded.
	 */
	private void sendReturnMessage(int clientId, PackageId packageId, SdsException sdsException) throws JMSException {
		try {
			if (this.subPackageGlobal!=null){
				logger.debug("subPackageGlobal is not null");
				SubmitDeliveryPackageReturn submitPackageReturn = new SubmitDeliveryPackageReturn();
				submitPackageReturn.packageId = packageId;
				submitPackageReturn.possibleException =  sdsException;
				Message o;
				
				if (useEncryption){
					try {
						// The return object is serialized and then encrypted; when debug logging
						// is on, encryption also runs a second time just to log its result.
						byte[] serialBytes = serialize(submitPackageReturn) ;
		            	if (logger.isDebugEnabled()) logger.debug("The byte array received before encryption "+ByteArrayUtilities.stringify(serialBytes));
		            	try {
		                	BytesMessage bytesMessage = m_session.createBytesMessage();
		                	if (logger.isDebugEnabled()) logger.debug("The byte array received after encryption "+EncryptionUtils.encrypt( serialBytes, keyAlias, EncryptionPropertiesUtils.getEncoding() ));
							bytesMessage.writeBytes(EncryptionUtils.encrypt( serialBytes, keyAlias, EncryptionPropertiesUtils.getEncoding() ) );
							o = bytesMessage;
						} catch (EncryptionException ke) {
			            	logger.error("Could not create an encrypted message in Destination Submit Listener : ",ke);
			            	// Encryption failures and serialization IOExceptions below are both
			            	// rethrown as MessageDrivenException.
			            	throw new MessageDrivenException("Could not create an encrypted message in Destination Submit Listener : "+ke.toString());
						}
	
					}
					catch (IOException e) {
						logger.error("Could not create an encrypted message in Destination Submit Listener : ",e);
		            	throw new MessageDrivenException("Could not create an encrypted message in Destination Submit Listener : "+e.toString());
					}
				
				}
				else
				{
					o = m_session.createObjectMessage(submitPackageReturn);
				} 
				

				o.setLongProperty("ClientId", clientId);
				o.setJMSType("SubmitDeliveryPackageReturn");
				logger.debug("stage1");
				// The queue is chosen from the recorded request, not from the packageId argument:
				// a null or create package uses the overload without a destination name, and an
				// update package uses the second_destination queue.
				if (this.subPackageGlobal.deliveryPackage == null || (this.subPackageGlobal.deliveryPackage instanceof CreateDeliveryPackage)){
					logger.debug("instance of CreateDeliveryPackage");
				    sendMessage(o, m_session,1);
				}
				else if (this.subPackageGlobal.deliveryPackage instanceof com.evvalio.stdsds.ejb.destinationsubmit.DeliveryPackage){
					logger.debug("instance of DeliveryPackage");
					sendMessage(o, m_session,1,System.getProperty("second_destination"),"Queue");
				}
			}
		}
		finally {
			if (!(sdsException== null)) {
				sdsException.printStackTrace();
			}
		}
	}	
	
	
	 /**
	    * Serializes the specified Object to an array of bytes.
	    * @param obj the object to be serialized.
	    * @return a byte array containing a serialized representation of the object.
	    */
	   public static byte[] serialize(Object obj) throws IOException {

	       // Writes obj with Java serialization into an in-memory buffer and returns its bytes; an
	       // object graph that is not serializable throws an IOException such as
	       // NotSerializableException.
	       ByteArrayOutputStream b = new ByteArrayOutputStream();
	       ObjectOutputStream o = new ObjectOutputStream(b);
	       o.writeObject(obj);
	       return b.toByteArray();
	    }

	/**
	 * Converts one transport operation into its card-operation form: add and delete operations map
	 * to their own types, and APM operations become add operations. Command operations, null and
	 * other types throw InvalidOperationException. Verify and undo operations are converted by
	 * calling back into this method, so nested operations follow the same rules.
	 */
	private CardOperation getCardOperation(Operation operation)
	throws InvalidOperationException {
	logger.trace("Enter getCardOperation(..)");
	CardOperation intOperation = null;
	if (operation instanceof AddOperation)
		intOperation = getAddOperation((AddOperation) operation);
	else if(operation instanceof DeleteOperation)
		intOperation = getDeleteOperation((DeleteOperation) operation);
	else if(operation instanceof APMOperation)
		intOperation = getAPMOperation((APMOperation) operation);
	else if (operation instanceof CommandOperation) {
		logger.trace("CommandOperation not directly supported yet.");
		throw new InvalidOperationException("INVALID DeliveryPackage Operation: CommandOperation not supported (Only AddOperation and DeleteOperation supported). Operation Id=" + operation.operationId);
	}
	else if (operation== null) {
		// instanceof is false for null, so a null operation falls through every type check to this
		// branch.
		throw new InvalidOperationException("INVALID DeliveryPackage Operation, operation is NULL!");
	}
	else {
		Class<? extends Operation> cls = operation.getClass();
		throw new InvalidOperationException("INVALID DeliveryPackage Operation TYPE encountered (Not AddOperation or DeleteOperation type), id="+operation.operationId+",type=" + cls.getName());
	}
	logger.trace("getCardOperation(..)");
	return intOperation;
}

	
	/**
	 * Builds a SimpleAddOperation with the same id and AID, the converted applet image, one
	 * command per perso operation, the converted verify and undo operations and the
	 * platform-specific name/value pairs.
	 */
	private com.evvalio.sds.cardoperation.AddOperation getAddOperation
	( AddOperation addOperation)
	throws InvalidOperationException {
	// Running counter used only to derive perso command ids.
	int count = 0;
		SimpleAddOperation addOper = new SimpleAddOperation();
		//superclass - Ref: id
		addOper.setId(addOperation.operationId);

		//Ref: aid
		addOper.setAID(addOperation.aid);
		
		//Ref: appletImage - List containing all sets of keys needed to generate and encrypt the applet load file
		//should not be touched/modified by the Destination.
		try {
			BuildableImage intImage = generateInternalBuildableImage(addOperation.image);
			// A null transport image converts to null and leaves the applet image unset.
			if (intImage != null) {
				addOper.setAppletImage(intImage);
			}
		} catch (com.evvalio.sds.exception.InvalidArgumentException e) {
			String errMsg = "Unable to set Applet Image: " + e.getMessage();
			logger.warn(errMsg, e);
			throw new InvalidOperationException(errMsg);
		}

        // The add operation also has perso operations - mapped to ref: personalizationOperations
        Operation[] persoOperations = addOperation.persoOperations;
        if(persoOperations != null)
        {
            logger.trace("Extracting AddOperation id=" + addOperation.operationId  + ", containing " + persoOperations.length + " perso operations.");

            for(int p = 0; p < persoOperations.length; p++)
            {
                // Each perso entry is cast to CommandOperation, so any other operation type fails
                // with ClassCastException.
                CommandOperation commandOper = (CommandOperation)persoOperations[p];
                if(commandOper == null) {
                    throw new InvalidOperationException("INVALID DeliveryPackage Add Operation Perso Command, Perso command is NULL (perso command at position " + (p + 1) + " in AddOperation id=" + addOperation.operationId + ").");
                }
                // The four header bytes (class, instruction and both parameters) are assembled
                // only for this trace output, and the image cast here expects a leaf image
                // whenever trace logging is on.
                if (logger.isTraceEnabled()) {
                	logger.trace("commandOper.commandType: " + commandOper.commandType);
                	logger.trace("commandOper.commandId: " + commandOper.commandId);
                	
                	byte[] command = new byte[4];
                	command[0] = commandOper.cla;
                	command[1] = commandOper.instruction;
                	command[2] = commandOper.param1;
                	command[3] = commandOper.param2;
                	
                	logger.trace("Command: " + ByteArrayUtilities.stringify_nospaces(command) + commandOper.lengthExpected + commandOper.dataLength);
                	logger.trace("commandOper.image: " + ByteArrayUtilities.stringify_nospaces(((BuildableImageLeaf)commandOper.image).image));
                }
                
                // All header fields are copied, and the command image goes through the same
                // conversion as applet images; an InvalidOperationException from that conversion
                // is not caught here.
                com.evvalio.sds.cardoperation.CommandOperation intCommandOper = new SimpleCommandOperation 
                (
                		commandOper.commandType, 
                		commandOper.commandId, 
                		commandOper.cla, 
                		commandOper.instruction, 
                		commandOper.param1,
                		commandOper.param2,
                		commandOper.lengthExpected,
                		commandOper.dataLength,
                		commandOper.tagname,
                		generateInternalBuildableImage(commandOper.image)
                );

                NVData[] nvPlatformSpecData = commandOper.platformSpecData;
                if (nvPlatformSpecData != null) {
                	for(int l = 0; l < nvPlatformSpecData.length; l++){
                		intCommandOper.setPlatformSpecificData(new EncodingDataStoreElement(nvPlatformSpecData[l].name, nvPlatformSpecData[l].value));
                	}
                }
                // The id combines the add operation's id with the counter, which is 0 for the
                // first perso command and grows by one for each command after it.
                intCommandOper.setId(addOperation.operationId + count++);
                addOper.addPersoCommand(intCommandOper);
            }
        }
        
		//Ref: verifyOperation
		if (addOperation.verify != null)
			addOper.setVerifyOperation(getCardOperation(addOperation.verify));
		
		//Ref:undoOperation
		if (addOperation.undo != null)
			addOper.setUndoOperation(getCardOperation(addOperation.undo));
		
		//Ref: platform specific NV data
		NVData[] nvPlatformSpecData = addOperation.platformSpecData;
		// Each name/value pair is wrapped in an EncodingDataStoreElement and set on the operation
		// in array order.
		if (nvPlatformSpecData != null) {
			for(int l = 0; l < nvPlatformSpecData.length; l++){
				addOper.setPlatformSpecificData(new EncodingDataStoreElement(nvPlatformSpecData[l].name, nvPlatformSpecData[l].value));
			}
		}		
		
		return addOper;
	}

	/**
	 * Builds a SimpleDeleteOperation from the id, AID, converted verify and undo operations and
	 * platform data; a delete operation has no image or perso commands.
	 */
	private com.evvalio.sds.cardoperation.DeleteOperation getDeleteOperation(DeleteOperation delOperation)
		throws InvalidOperationException {
		SimpleDeleteOperation delOper = new SimpleDeleteOperation();
		
		
		//Ref: id
		delOper.setId(delOperation.operationId);
		//Ref: aid
		delOper.setAID(delOperation.aid);

		// The question mark is logged literally; no count is computed.
		logger.trace("Extracting DeleteOperation id=" + delOperation.operationId + ", containing ? pre-delete operations.");

		if (delOperation.verify != null) {
			delOper.setVerifyOperation(getCardOperation(delOperation.verify));
		}
		if (delOperation.undo != null) {
			delOper.setUndoOperation(getCardOperation(delOperation.undo));
		}
		
		//Ref: platform specific NV data
		NVData[] nvPlatformSpecData = delOperation.platformSpecData;
		if (nvPlatformSpecData != null) {
			for(int l = 0; l < nvPlatformSpecData.length; l++){
				delOper.setPlatformSpecificData(new EncodingDataStoreElement(nvPlatformSpecData[l].name, nvPlatformSpecData[l].value));
			}
		}

		
		return delOper;
	}
	
	/**
	 * Converts an APM operation into a SimpleAddOperation. The id, AID and applet image are
	 * handled as in getAddOperation, its recovery operations become perso commands, and its DLL
	 * name is stored as platform data.
	 */
	private com.evvalio.sds.cardoperation.AddOperation getAPMOperation(APMOperation apmOperation)
	throws InvalidOperationException {
logger.trace("Enter getAPMOperation(..)");

	SimpleAddOperation apmOp = new SimpleAddOperation();
	//superclass - Ref: id
	apmOp.setId(apmOperation.operationId);

	
	//Ref: aid
	apmOp.setAID(apmOperation.aid);
	
	//Ref: appletImage - List containing all sets of keys needed to generate and encrypt the applet load file
	//should not be touched/modified by the Destination.
	try {
		BuildableImage intImage = generateInternalBuildableImage(apmOperation.image);
		if (intImage != null) {
			apmOp.setAppletImage(intImage);
		}
	} catch (com.evvalio.sds.exception.InvalidArgumentException e) {
		// Unlike getAddOperation, this path rethrows without logging the cause.
		throw new InvalidOperationException("Unable to set Applet Image: " + e.getMessage());
	}
    

    // The add operation can also have recovery operations - mapped to ref: personalizationOperations
    Operation[] recoveryOperations = apmOperation.recoveryOperations;
    if(recoveryOperations != null)
    {
        logger.trace("Extracting AddOperation id=" + apmOperation.operationId + ", containing " + recoveryOperations.length + " recovery operations.");

        CommandOperation recoveryOp = null;
        com.evvalio.sds.cardoperation.CommandOperation intRecoveryOper = null;
        for(int p=0; p < recoveryOperations.length; p++)
        {
            // Recovery entries must be CommandOperation instances; any other type fails the cast
            // with ClassCastException.
            recoveryOp = (CommandOperation)recoveryOperations[p];
            if(recoveryOp == null) {
                throw new InvalidOperationException("INVALID DeliveryPackage Add Operation ,  Recovery Operation is NULL (at position " + (p + 1) + " in APMOperation id=" + apmOperation.operationId + ").");
            }
                                   
            // A recovery command keeps only its converted image and gets command type 0; none of
            // its header bytes are copied.
            intRecoveryOper = new SimpleCommandOperation 
                    ( 0, //we do not know what the command type was (in theory recoveryOp.commandType was the cardoperation.COMMAND_TYPE_PERSO)!
                    generateInternalBuildableImage(recoveryOp.image)
            );

            NVData[] nvPlatformSpecData = recoveryOp.platformSpecData;
            if (nvPlatformSpecData != null) {
            	for(int l = 0; l < nvPlatformSpecData.length; l++){
            		intRecoveryOper.setPlatformSpecificData(new EncodingDataStoreElement(nvPlatformSpecData[l].name, nvPlatformSpecData[l].value));
            	}
            }
            // Each recovery command keeps its own operation id, unlike perso commands, whose ids
            // are derived from a counter.
            intRecoveryOper.setId(recoveryOp.operationId);

            apmOp.addPersoCommand(intRecoveryOper);
        }
    }
    else
    	logger.debug("No Recovery Operations");
    
	//Ref: verifyOperation
	if (apmOperation.verify != null)
		apmOp.setVerifyOperation(getCardOperation(apmOperation.verify));
	
	//Ref:undoOperation
	if (apmOperation.undo != null)
		apmOp.setUndoOperation(getCardOperation(apmOperation.undo));

	//Ref: DLL name
	String dllName = apmOperation.dllName;
	logger.trace("Adding dllName:"+dllName);
	// Always added under the name "dllName", even when the value is null, and before the request's
	// own platform data.
	apmOp.setPlatformSpecificData(new EncodingDataStoreElement("dllName", dllName));
		
	//Ref: platform specific NV data
	NVData[] nvPlatformSpecData = apmOperation.platformSpecData;
	if (nvPlatformSpecData != null) {
		for(int l = 0; l < nvPlatformSpecData.length; l++){
			apmOp.setPlatformSpecificData(new EncodingDataStoreElement(nvPlatformSpecData[l].name, nvPlatformSpecData[l].value));
		}
	}

	logger.trace("Exit getAPMOperation()");
	return apmOp;
}

	
	/**
	 * Dispatches on image type: a composite is converted recursively, a leaf directly, and null
	 * returns null; any other subtype throws InvalidOperationException.
	 */
	private BuildableImage generateInternalBuildableImage(com.evvalio.stdsds.ejb.destinationsubmit.BuildableImage image)
	throws InvalidOperationException {
	//generate a buildableimage for the internal SDS representation
	BuildableImage intImage = null;
	if (image != null) {
		if (image instanceof CompositeBuildableImage)
			intImage = generateInternalComposite((CompositeBuildableImage) image);
		else if (image instanceof BuildableImageLeaf)
			intImage = generateInternalLeaf((BuildableImageLeaf)image); 
		else {
			Class<? extends com.evvalio.stdsds.ejb.destinationsubmit.BuildableImage> cls = image.getClass();
			throw new InvalidOperationException("Unknown type of BuildableImage: name="+image.name+", type="+cls.getName());
		}
	}
	
	return intImage;
}

	
	/**
	 * Wraps the first converted child with the composite's name and appends the rest in array
	 * order, so children A, B and C give a composite built from A with B and C added. With an
	 * empty images array no composite is created and null is returned.
	 */
	private com.evvalio.sds.cardoperation.CompositeBuildableImage generateInternalComposite(CompositeBuildableImage composite)
	throws InvalidOperationException {
	com.evvalio.sds.cardoperation.CompositeBuildableImage intComposite = null;
	BuildableImage intImage = null;
	for (int i = 0; i < composite.images.length; i++) {
		intImage = generateInternalBuildableImage(composite.images[i]);
		if (intComposite == null) {
			try {
				intComposite = new com.evvalio.sds.cardoperation.CompositeBuildableImage(intImage, composite.name);
			} catch (com.evvalio.sds.exception.InvalidArgumentException e) {
				throw new InvalidOperationException("Unable to create CompositeBuildableImage: " + e.getMessage());
			}
		}
		else 
			intComposite.addBuildableImage(intImage);	
	}

	return intComposite;
}

	
	private com.evvalio.sds.cardoperation.BuildableImageLeaf generateInternalLeaf(BuildableImageLeaf leaf)
	throws InvalidOperationException {
	com.evvalio.sds.cardoperation.BuildableImageLeaf intLeaf = null;
	KeyFragment[] keyFragments = null;
	DataFragment[] dataFragments = null;
	PinFragment [] pinFragments = null;

	com.evvalio.sds.cardoperation.KeyFragment intKeyFragment = null;
	com.evvalio.sds.cardoperation.DataFragment intDataFragment = null;

	FragmentSet intFragmentSet = null;
	
	try {
		// The raw image bytes and the name are carried into the internal leaf before any fragment
		// set is added.
		intLeaf = new com.evvalio.sds.cardoperation.BuildableImageLeaf(leaf.image, leaf.name);
		if (leaf.fragmentSets != null ) {
		for (int j = 0; j < leaf.fragmentSets.length; j++) {
			//To generate a load file we must have a key.
			
			intFragmentSet = new FragmentSet(new EncryptedKey (leaf.fragmentSets[j].key));
			
			// Only one fragment kind is taken per set: key fragments win over data fragments, and
			// data fragments win over pin fragments, so a set holding both key and data fragments
			// contributes only its key fragments.
			if (leaf.fragmentSets[j].keyFragments!= null){
				keyFragments = leaf.fragmentSets[j].keyFragments;
				if (keyFragments.length > 0 ) {
					for (int k = 0; k < keyFragments.length; k++) {
						intKeyFragment = new com.evvalio.sds.cardoperation.KeyFragment( keyFragments[k].imageOffset, keyFragments[k].keyFragment );
						intFragmentSet.addKeyFragment(intKeyFragment);
					}
				}
			
			}
			//dataFragments - must be loaded and encrypted
			else if (leaf.fragmentSets[j].dataFragments != null) {
				dataFragments = leaf.fragmentSets[j].dataFragments;
				if (dataFragments.length > 0 ) {
					for (int k = 0; k < dataFragments.length; k++) {
						intDataFragment = new com.evvalio.sds.cardoperation.DataFragment 
						(dataFragments[k].dataOffset, dataFragments[k].data, dataFragments[k].clearData, dataFragments[k].start, dataFragments[k].length, false);
						intFragmentSet.addDataFragment(intDataFragment);
					}
				}
			}
			else if (leaf.fragmentSets[j].pinFragments != null) {
				pinFragments = leaf.fragmentSets[j].pinFragments;
				if (pinFragments.length > 0){
					for (int k=0; k<pinFragments.length; k++) {
						// Pin fragments are stored as data fragments with the final flag set to
						// true; ordinary data fragments pass false.
						intDataFragment = new com.evvalio.sds.cardoperation.DataFragment
						(pinFragments[k].pinOffset, pinFragments[k].pinData, pinFragments[k].clearData, pinFragments[k].start, pinFragments[k].length, true);
						intFragmentSet.addDataFragment(intDataFragment);						
					}
				}
			}
			// A set is added even when all its fragment arrays are null or empty, and then carries
			// only its key.
			intLeaf.addImageFragmentSet(intFragmentSet);
			intFragmentSet = null;
		}
		}
	}catch (com.evvalio.sds.exception.InvalidArgumentException e) {
		String errMsg = "Error building BuildableImageLeaf: " + e.getMessage();
		logger.warn(errMsg, e);
		throw new InvalidOperationException(errMsg);
	}
	return intLeaf;

}
	
	 /**
	  * Does nothing; the context is not stored.
	  */
	 public void setMessageDrivenContext(MessageDrivenContext ctx)
	       throws EJBException  { }

	   public void ejbRemove()
	       throws EJBException  { }

	/**
	 * Does nothing with the exception passed in.
	 */
	public void handleException(Exception e) {
		
	}
	
	
	/**
	 * Adds the request's name/value destination data, then derives MessageStatus from
	 * processType.category and RequestType from processType.requestType. For example, category 1
	 * with requestType 2 adds Production and ReplaceRequest, while values outside those listed add
	 * no entry.
	 */
	private void addDestinationSpecificData(CreateDeliveryPackage dp, DeliveryPackage dPackage) throws InvalidDeliveryPackageException{
		if (dp==null)
			throw new InvalidDeliveryPackageException("Submit message has no Create Delivery Package provided");
		NVData[] nvDestData = dp.destSpecData;
		for(int i = 0; nvDestData != null && i < nvDestData.length; i++){
    		dPackage.addDestinationSpecificData(new DestSpecificDataStoreElement(nvDestData[i].name, nvDestData[i].value));
    	}

		//Add MessageStatus
		if (dp.processType.category == (byte)0)
			dPackage.addDestinationSpecificData(new DestSpecificDataStoreElement("MessageStatus","Test"));
		else if (dp.processType.category == (byte)1)
			dPackage.addDestinationSpecificData(new DestSpecificDataStoreElement("MessageStatus","Production"));

		//Add RequestType
		if (dp.processType.requestType== (byte)0)
			dPackage.addDestinationSpecificData(new DestSpecificDataStoreElement("RequestType","CreateRequest"));
		else if (dp.processType.requestType== (byte)1)
			dPackage.addDestinationSpecificData(new DestSpecificDataStoreElement("RequestType","RenewRequest"));
		else if  (dp.processType.requestType== (byte)2)
			dPackage.addDestinationSpecificData(new DestSpecificDataStoreElement("RequestType","ReplaceRequest"));

	}
	
	private void addUpdateDestinationSpecificData(com.evvalio.stdsds.ejb.destinationsubmit.DeliveryPackage dp, DeliveryPackage dPackage) throws InvalidDeliveryPackageException{
		if (dp==null)
			throw new InvalidDeliveryPackageException("Submit message has no Delivery Package provided");
		NVData[] nvDestData = dp.destSpecData;
		// Iterates without a null check; handleSubmitMessage calls this method only when
		// destSpecData is non-null.
		for(int i = 0; i < nvDestData.length; i++){
    		dPackage.addDestinationSpecificData(new DestSpecificDataStoreElement(nvDestData[i].name, nvDestData[i].value));
    	}
	}

	/**
	 * Copies each fulfilment name/value pair into a FulfilmentDataStore, converting a transport
	 * SecureString value into the infrastructure SecureString with an EncryptedKey; other values
	 * are stored unchanged.
	 */
	private FulfilmentDataStore extractFulfilmentData(SubmitDeliveryPackage sourcePkg){
		NVData[] nvfulFilData = ((CreateDeliveryPackage) sourcePkg.deliveryPackage).fulfilmentData;
		FulfilmentDataStore fulFillDataStore = new FulfilmentDataStore();
		for(int i = 0; i < nvfulFilData.length; i++){
			String ffDeName = nvfulFilData[i].name;
			Object ffDeValue = nvfulFilData[i].value;
			if (ffDeValue instanceof SecureString){
				SecureString ffSecString = (SecureString)ffDeValue;
				//Convert it to the infrastructure SecureString type
				com.evvalio.standardinfrastructure.security.SecureString secureString = new com.evvalio.standardinfrastructure.security.SecureString(ffSecString.encryptedString, new EncryptedKey(ffSecString.key), ffSecString.offset, ffSecString.length, ffSecString.clearData);
				ffDeValue = secureString;
			}
			fulFillDataStore.addElement(new FulfilmentDataStoreElement(ffDeName, ffDeValue));
    	}
		
		return fulFillDataStore;
	}

	
	/**
	 * Sends a DeliveryPackageReady notification for the package to the online delivery destination.
	 * @param data
	 * @throws Exception 
	 */
		public void closeDownDelivery( DeliveryPackage  data) throws Exception{
			// Builds a DeliveryPackageReady message from the persisted package plus the plastic
			// number and email of the recorded submit request, then sends it to the queue named by
			// the online_delivery_destination system property.
			logger.trace("Enter closeDownDelivery()");
			logger.debug("Package Data= "+ data.toString());
			try {	
					String destination = null;
					if(System.getProperty("online_delivery_destination") != null){
						destination = System.getProperty("online_delivery_destination");
						logger.trace("Got the online Delivery Queue property-->" +destination); 		
					}
					else{
						// When the property is missing an alarm is raised, but the send below
						// still runs with a null destination name.
						com.evvalio.standardinfrastructure.systemlogging.Message.alarm("Online Delivery Queue not configured, there should be");
					}
					
					String textMsg = MessageBuilder.buildDeliveryPackageFileReadyMessage(data, 
								subPackageGlobal.deliveryPackage.plasticNumber, subPackageGlobal.deliveryPackage.email);
					Message o;
					if (useEncryption)
					{
						BytesMessage tmpMess;
						try {
							tmpMess = m_session.createBytesMessage();
			    			tmpMess.writeBytes(EncryptionUtils.encrypt( textMsg.getBytes(), keyAlias, EncryptionPropertiesUtils.getEncoding() ) );
			    			o = tmpMess;
						} catch (EncryptionException ke) {
			            	logger.error("Could not create a text message in Message Sender : ",ke);
			            	throw new MessageDrivenException("Could not create a text message in Message Sender : "+ke.toString());
						}
					}
					else
					{
						TextMessage tmpMess = m_session.createTextMessage();
				        tmpMess.setText(textMsg);
						o = tmpMess;
					}
					o.setJMSType("DeliveryPackageReady");
					// The originator id is cast to String and becomes the correlation id only when
					// it is non-null.
					String correlationId = (String)data.getOriginatorId();
					if (correlationId!=null)
						o.setJMSCorrelationID(correlationId);
						// Sent whether or not a correlation id was set; despite the indentation,
						// only the call above depends on the if.
						sendMessage(o,m_session,DELIVERY_PRIORITY,destination,"queue");
					
			} catch (MessageDrivenException mde) {
					// Every failure is rethrown as a plain Exception carrying the original text,
					// which handleSubmitMessage's final catch answers with an error reply.
					logger.error("BureauDeliveryBatch.notifyDelivery(): Could not send notification message to bureau: " + mde, mde);
					throw new Exception("BureauDeliveryBatch.notifyDelivery(): Could not send notification message to bureau: " + mde);
				}
				catch (Exception e) {
					logger.error("BureauDeliveryBatch.notifyDelivery(): Unexpected error sending notification to bureau: " + e, e);
					throw new Exception("BureauDeliveryBatch.notifyDelivery(): Unexpected error sending notification to bureau: " + e);
				}
			
			
		}
	
}
