package com.evvalio.stdsds.ejbimpl.bureaudelivery;

import com.evvalio.affinadeploy.GlobalProps;
import com.evvalio.sds.bureaudestination.BureauDataObject;
import com.evvalio.sds.bureaudestination.BureauError;
import com.evvalio.sds.bureaudestination.BureauMessageTranslator;
import com.evvalio.sds.bureaudestination.BureauReturnRequest;
import com.evvalio.sds.bureaudestination.GenericBureauReturnRequest;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngineBean;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.ejb.messagebeans.BeanMessageSender;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageDrivenException;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageSendProperties;
import com.evvalio.standardinfrastructure.ejb.utils.BeanProperty;
import com.evvalio.stdsds.ejb.bureaudelivery.BureauManagerBusiness;
import com.evvalio.stdsds.ejb.bureaudelivery.exception.BureauManagerException;
import com.evvalio.stdsds.jmsimpl.bureaudelivery.MessageBuilder;
import com.evvalio.stdsds.jmsimpl.bureaudelivery.exception.MessageBuilderException;
import com.evvalio.stdsds.recordwriter.RecordAndFileRejectWriter;

import java.io.Serializable;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * <p>
 * 
 * Title: BureauManagerBean
 * </p>
 * Bureau Manager is a session bean for handling bureau delivery messages,
 * bureau rejects and bureau results.
 */
public class BureauManagerBean implements SessionBean, BureauManagerBusiness,
		SessionSynchronization {

	private static final Logger log = Logger
			.getLogger(BureauManagerBean.class);

	// Constants for EJB environment parameters
	private static final String BUREAU_TRANSLATOR = "bureau_translator";

	private static final String DESTINATION_TYPE = "destination_type";

	private static final String USE_OBJECT_MESSAGING = "use_object_messaging";

	private static final String DYNAMIC_BUREAU_NUMBER = "dynamic_bureau_number";
	
	private static final String SDS_OUTBOUND_FILES_USE_ENCRYPTION = "sds.outboundFiles.useEncryption";
	private static final String SDS_OUTBOUND_FILES_KEY_ALIAS = "sds.outboundFiles.keyAlias";

	private static final int DELIVERY_PRIORITY = 4;

	private transient String destinationType;

	private boolean sdsOutboundFilesUseEncryption;

	private String sdsOutboundFilesKeyAlias;

	private transient BureauReturnRequest bureauReturnRequest = null;

	private transient WorkflowStub bureauReturnRequestStub = null;

	private transient GlobalProps globalProps = null;

	private transient BeanMessageSender beanSender;

	/**
	 * Constructor
	 */
	public BureauManagerBean() {
	}

	/**
	 * Send a message to the bureau in XML format to package the specified data
	 * object.
	 * 
	 * @param data
	 *            The BureauDataObject specifying the object to be packed.
	 * @see BureauDataObject
	 */
	public void notifyDelivery(BureauDataObject data)
			throws BureauManagerException {

		if (log.isTraceEnabled()) {
			log
					.trace(">>> BureauManagerBean.notifyDelivery() called: Data="
							+ data);
		}

		try {
			sendMessage(MessageBuilder.buildDeliveryPackageFileAlertMessage(
					data), "BureauDeliveryFileAlert",
					DELIVERY_PRIORITY); 

		} catch (MessageBuilderException e) {
			log
					.error("notifyError(): Could not send error message to bureau due to "
							+ "a message build problem: " + e);
			throw new BureauManagerException(
					"notifyError(): Could not send error message to bureau due to a "
					+ "message build problem: " + e);
		} catch (MessageDrivenException mde) {
			log
					.error("notifyDelivery(): Could not send notification message to bureau: "
							+ mde);
			throw new BureauManagerException(
					"notifyDelivery(): Could not send notification message to bureau: "
							+ mde);
		} catch (Exception e) {
			log
					.error("notifyDelivery(): Unexpected error sending notification to bureau: "
							+ e);
			throw new BureauManagerException(
					"notifyDelivery(): Unexpected error sending notification to bureau: "
							+ e);
		}

	}

	/**
	 * @see com.evvalio.stdsds.ejb.bureaudelivery.BureauManagerBusiness#notifyDelivery(java.lang.String)
	 */
	public void notifyDelivery(String data) throws BureauManagerException {
		try {
			sendMessage(data, "DeliveryPackage", DELIVERY_PRIORITY, true);
		} catch (MessageDrivenException mde) {
			
			log.error("notifyDelivery(): Could not send notification message to bureau: " + mde);
			throw new BureauManagerException(
					"notifyDelivery(): Could not send notification message to bureau: " + mde);
		} catch (Exception e) {
			log.error("notifyDelivery(): Unexpected error sending notification to bureau: " + e);
			throw new BureauManagerException(
					"notifyDelivery(): Unexpected error sending notification to bureau: " + e);
		}
		
	}

	/**
	 * Send a reject message for the specified error, either to the bureau via
	 * messaging or to a reject file.
	 * 
	 * @param error
	 *            The error information to be sent.
	 * @see BureauError
	 */
	public void notifyError(BureauError error) throws BureauManagerException {
		
		// When the system property ReportBureauRejectsToMQ is "false" the reject
		// is written to a file instead of being sent as a message
		
		boolean sendReportsToMq = true;
		
		// Only the exact text "false", in any case, switches rejects to file output; an unset
		// property or any other value keeps MQ delivery.
		String property_report_to_mq =  System.getProperty("ReportBureauRejectsToMQ");
		
		
		if (property_report_to_mq != null)
			sendReportsToMq = ! property_report_to_mq.equalsIgnoreCase("false");  // defaults to "true" if property not there"
			
		
		try {
			
			if(! sendReportsToMq){
				
				if (log.isTraceEnabled()) {
					log.trace("ReportBureauRejectsToMQ is " + sendReportsToMq + ", writing reject to file");
				}
				
				String errorMsg = MessageBuilder.buildBureauReturnRejectMessage(error);
				
				// The TRN id names the reject file; the error's own file name is used only when
				// the TRN id is null.
				String filename = error.getTRNId();
				
				if ((filename==null))
					filename = error.getFileName();
				
				// Encryption settings come from ejbCreate and stay at false and null when this
				// bean was created as not needed.
				boolean useEncryption = isOutboundFilesUseEncryption();
				String keyAlias = getOutboundFilesKeyAlias();
				
				RecordAndFileRejectWriter.getInstance().sendReject(filename, errorMsg, useEncryption, keyAlias);
				
	            // Logged at error level so every dispatched reject appears in the log whatever the
	            // trace setting.
	            log.error("Reject Message Dispatched :" + errorMsg);
				
			}else{
				
				if (log.isTraceEnabled()) {
					log.trace("ReportBureauRejectsToMQ is " + sendReportsToMq + ", writing reject to MQ");
				}
				
				// The message type sent on MQ is derived from the error, so different reject kinds
				// carry different types.
				sendMessage(MessageBuilder.buildBureauReturnRejectMessage(error), MessageBuilder.getMessageType(error), DELIVERY_PRIORITY);
			}	
			
		} catch (MessageBuilderException e) {
			log.error("notifyError(): Could not send error message to bureau due to "
					+ "a message build problem: " + e);
			throw new BureauManagerException("notifyError(): Could not send error "
					+ "message to bureau due to a message build problem: " + e);
		} catch (MessageDrivenException mde) {
			log.error("notifyError(): Could not send error message to bureau: " + mde);
			throw new BureauManagerException(
					"notifyError(): Could not send error message to bureau: " + mde);
		} catch (Exception e) {
			log.error("notifyError(): Unexpected error sending error message to bureau: " + e);
			throw new BureauManagerException(
					"notifyError(): Unexpected error sending error message to bureau: " + e);
		}

	}

	/**
	 * Incorporates the bureau supplied results file into SDS.
	 * 
	 * @param filename
	 *            The filename containing the received bureau results.
	 * @param priority
	 *            The priority of the workflow for handling results.
	 */
	public void handleResults(String filename, int priority)
			throws BureauManagerException {

		if (log.isTraceEnabled()) {
			log.trace(">>> BureauManagerBean.handleResults() called: Filename=\""
					+ filename + "\"");
		}

		// set up bureau results request
		UnitOfWork uow = SessionManagerTx.getUnitOfWork();

		// The request is created inside the caller's current unit of work; the workflow is only
		// queued later, in afterCompletion, after that transaction commits.
		bureauReturnRequest = GenericBureauReturnRequest.create(destinationType,
				filename, uow);

		// Replaces any stub left by an earlier call in the same transaction, so only the last
		// handleResults call before commit is processed.
		bureauReturnRequestStub = WorkflowEngineBean.createWorkflowStub(
				bureauReturnRequest, priority, null);
	}

	/**
	 * Incorporates the bureau supplied results file into SDS
	 * 
	 * @param filename
	 *            filename
	 * @param message
	 *            message
	 * @param priority
	 *            priority
	 */
	public void handleResults(String filename, String message, int priority)
			throws BureauManagerException {

		if (log.isTraceEnabled()) {
			log.trace(">>> BureauManagerBean.handleResults() called: Filename="
					+ "\"" + filename + "\"");
		}

		// set up bureau results request
		UnitOfWork uow = SessionManagerTx.getUnitOfWork();

		// getBytes uses the platform default charset; a null message throws NullPointerException
		// here.
		bureauReturnRequest = GenericBureauReturnRequest.create(destinationType,
				filename, message.getBytes(), uow);

		bureauReturnRequestStub = WorkflowEngineBean.createWorkflowStub(
				bureauReturnRequest, priority, null);
	}

	public boolean isOutboundFilesUseEncryption() {
		return sdsOutboundFilesUseEncryption;
	}

	public String getOutboundFilesKeyAlias() {
		return sdsOutboundFilesKeyAlias;
	}

	//--- Private methods ---------------------------------------------------------------

	/**
	 * Set up the bean's messaging so we can send messages
	 * 
	 * @throws MessageDrivenException
	 * 
	 */
	private void setup() throws MessageDrivenException {
		// Lazy creation makes repeated calls harmless; ejbCreate is the only caller.
		if (beanSender == null) {
			log.trace("Creating a bean message sender now ");
		
			beanSender = new BeanMessageSender();
	
			
		}
	}

	/**
	 * Send an object message
	 * 
	 * @param msg message
	 * 
	 * @param correlationId correlation id of message
	 * 
	 * @param priority message priority
	 * 
	 * @throws MessageDrivenException if sending fails
	 * 
	 */
	private void sendMessage(Serializable msg, String correlationId,
			int priority) throws MessageDrivenException {

		try {
			// beanSender is null when ejbCreate judged the bean not needed, so any send then fails
			// with NullPointerException, reported by callers as an unexpected error.
			beanSender.sendMessage(msg, correlationId, priority);
		} catch (MessageDrivenException mde) {
			log.error("BureauManagerBean: Exception trying to send OBJECT message "); 
			log.error("Sender properties are " + beanSender.getMessageSendProperties().toString());		 						
			throw mde;
		}
		finally {
			// Messaging resources are closed after every send, success or failure; the sender
			// object itself stays for reuse by later sends.
			closeMessaging();	
		}

	}


	/**
	 * Send a text message
	 * 
	 * @param msg message
	 * 
	 * @param messageType typeName of message
	 * 
	 * @param priority message priority
	 * 
	 * @throws MessageDrivenException if sending fails
	 * 
	 */
	private void sendMessage(String msg, String messageType, int priority)
			throws MessageDrivenException {
		
		try {
			beanSender.sendMessage(msg, messageType, priority);
		} catch (MessageDrivenException mde) {
			log.error("BureauManagerBean: Exception trying to send TEXT message "); 
			log.error("Sender properties are " + beanSender.getMessageSendProperties().toString());		 						
			throw mde;
		}
		finally {
			closeMessaging();	
		}

	}
	
	private void sendMessage(String msg, String messageType, int priority, boolean trace)
	throws MessageDrivenException {

		try {
			beanSender.sendMessage(msg, messageType, priority, trace);
		} catch (MessageDrivenException mde) {
			log.error("BureauManagerBean: Exception trying to send TEXT message "); 
			log.error("Sender properties are " + beanSender.getMessageSendProperties().toString());		 						
			throw mde;
		}
		finally {
			closeMessaging();	
		}

	}


	private MessageSendProperties getProperties() {
		return beanSender.getMessageSendProperties();
	}

	/**
	 * Close any messaging resources
	 */
	private void closeMessaging() {
		if (beanSender != null) {
			beanSender.closeAll();
		}
	}

	// Return the dynamic bureau number associated to this bean, or -1 if none.
	private int getDynamicBureauNumber() {
		// Returns -1 whenever the environment entry is missing, and callers treat -1 as having no
		// dynamic number.
		int dynamicBureauNumber;

		try {
			InitialContext ic = new InitialContext();

			// The entry must be bound as an Integer; any other type throws ClassCastException,
			// which is not caught here.
			dynamicBureauNumber = (Integer) ic
					.lookup("java:comp/env/" + DYNAMIC_BUREAU_NUMBER);
		} catch (NamingException x) {
			dynamicBureauNumber = -1;
		}

		return dynamicBureauNumber;
	}

	/**
	 * Instantiates the configured bureau message translator.
	 * 
	 * @return BureauMessageTranslator
	 * 
	 * @throws Exception ex
	 */
	private BureauMessageTranslator getTranslator() throws Exception {

		// Instantiate the translator

		BureauMessageTranslator translator = null;
		String translatorName = null;
		String configErrorStr = "Configuration error:  The value for Environment "
				+ "Entry "
				+ "'"
				+ BUREAU_TRANSLATOR
				+ "' is invalid. ";

		try {
			translatorName = BeanProperty.getString(BUREAU_TRANSLATOR);
			// Reflective creation needs a public no-argument constructor; the class name comes
			// from the bean environment entry.
			translator = (BureauMessageTranslator) Class.forName(translatorName)
					.newInstance();

		} catch (ClassNotFoundException e) {
			log.error(configErrorStr + "Class '" + translatorName
					+ "' does not exist.");
			throw e;
		} catch (ClassCastException e) {
			log.error(configErrorStr + "Class '" + translatorName
					+ "' must implement com.evvalio.sds.messages.BureauTranslator.");
			throw e;
		} catch (Exception e) {
			log.error(configErrorStr + e);
			throw e;
		}

		return translator;
	}

	/**
	 * Create
	 * 
	 * @throws CreateException if cannot create
	 * 
	 */
	public void ejbCreate() throws CreateException {

		boolean iAmNeeded;

		log
				.trace("BureauManager.ejbCreate(): Setting up BureauManager Bean.");
		// Initialise parameters from EJB descriptor
		try {
			
			globalProps = new GlobalProps();
			// Loads the global properties before the dynamic bureau limit is read below.
			globalProps.getProperties();

			// Now we decide whether to actually activate this bean.  If it has been
			// activated with a dynamic bureau number and that number is <= than
			// the maximum number of the bureaus SDS has been configured for, then
			// we continue. If no dynamic number has been given, then we always
			// continue.
			
			int dynamicBureauNumber = this.getDynamicBureauNumber();
			
			log.info("dynamicBureauNumber=" + dynamicBureauNumber);

			// Any negative value, including the -1 default, means the bean always activates.
			if (dynamicBureauNumber < 0) {
				iAmNeeded = true;				
			}
			else {
				int maxDynamicBureauNumber = globalProps.getMaxDynamicBureauNumber();

				// The limit is inclusive: with a maximum of 3, beans numbered 0 to 3 are set up
				// and 4 or above are not.
				iAmNeeded = (dynamicBureauNumber <= maxDynamicBureauNumber);
			}
			
			// A bean that is not needed still gets created, but its destination type, encryption
			// settings and message sender stay unset.
			if (iAmNeeded) {
				destinationType = BeanProperty.getString(DESTINATION_TYPE);
				sdsOutboundFilesUseEncryption = BeanProperty.getBoolean(SDS_OUTBOUND_FILES_USE_ENCRYPTION);
				sdsOutboundFilesKeyAlias = BeanProperty.getString(SDS_OUTBOUND_FILES_KEY_ALIAS);
			}

		} 
		catch (Exception e) {
			// Any failure while reading configuration, including a missing required property,
			// stops the bean from being created.
			throw new CreateException("Could not initialize BureauManagerBean. "
					+ e);
		}

		if (iAmNeeded) {	
			try {
				// Set up transmitting properties
				setup();
			} catch (MessageDrivenException mde) {
				log.error("Could not create bean message sender " + mde.toString());

				// setup may throw before beanSender is assigned, so the properties are logged only
				// when it exists.
				if (beanSender != null) {
					log.error("Sender properties are " + beanSender.getMessageSendProperties().toString());
				}

				throw new CreateException("Could not create bean message sender " + mde.toString());
			}
		}
	}


	/**
	 * Closes the bean's messaging resources.
	 */
	public void ejbRemove() {
		log.trace("Closing beans messaging down now...");
		closeMessaging();
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	/**
	 * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
	 */
	public void setSessionContext(SessionContext context) {
	}

	/**
	 * @see javax.ejb.SessionSynchronization#afterBegin()
	 */
	public void afterBegin() {
	}

	/**
	 * @see javax.ejb.SessionSynchronization#afterCompletion(boolean)
	 */
	public void afterCompletion(boolean didComplete) {

		// Queues the workflow only after a commit, so a rolled-back transaction never starts work
		// on results it did not persist.
		if (didComplete) {

			if (bureauReturnRequestStub != null) {
				WorkflowServices.processWorkflow(bureauReturnRequestStub);
			}

			bureauReturnRequestStub = null;

		} else {
			log.trace("BM Bean:Workflow not enqueued due to EJB transaction not completing");
		}

		// Clearing in both branches keeps a stub from one transaction from being processed in the
		// next.
		bureauReturnRequestStub = null;
	}

	/**
	 * @see javax.ejb.SessionSynchronization#beforeCompletion()
	 */
	public void beforeCompletion() {
	}

	/**
	 * Simple flag to determine how to deliver a message
	 * 
	 * @return boolean
	 */
	public boolean useObjectMessaging() {

		boolean useObjMessaging = false;
		try {
			// Reads the bean property on every call and is not cached; when it cannot be resolved,
			// false (XML messaging) is returned.
			useObjMessaging = BeanProperty.getBoolean(USE_OBJECT_MESSAGING);

		} catch (CreateException x) {
			log.warn("Could not resolve property for: "
					+ USE_OBJECT_MESSAGING, x);
		}

		if (log.isTraceEnabled()) {
			log
					.trace("BureauManagerBean: Use Object Messaging = "
							+ useObjMessaging + ", if false we use XML messaging.");
		}

		return useObjMessaging;
	}
}
