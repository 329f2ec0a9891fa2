/*
 * A message-driven bean that turns incoming bureau return messages into calls on the
 * BureauManagerBeanProxy. processReceivedMessage takes the body from a TextMessage, or from a
 * BytesMessage after decrypting it, and has MessageReader parse it according to the JMS type. It
 * then passes the parsed file name, the bureau type from getEnvEntry and the message priority plus
 * one to handleResults. Parse failures are sent to the manager as a BureauError. Unsupported
 * message kinds raise an alarm and are consumed, while JMS, naming and manager failures are logged
 * and rethrown.
 */
package com.evvalio.stdsds.jmsimpl.bureaudelivery;

import com.evvalio.sds.bureaudestination.BureauDataObject;
import com.evvalio.sds.bureaudestination.BureauError;
import com.evvalio.standardinfrastructure.ejb.messagebeans.SessionMessageDrivenBean;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionUtils;
import com.evvalio.stdsds.ejb.bureaudelivery.exception.BureauManagerException;
import com.evvalio.stdsds.ejbimpl.bureaudelivery.BureauManagerBeanProxy;

import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenContext;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Bureau Return File Alert message driven bean
 */
public class BureauListenerBean extends SessionMessageDrivenBean {
	private static final Logger log = Logger.getLogger(BureauListenerBean.class);

	/**
	 * Both type constants are compared case-insensitively with the JMS type; any other type leaves
	 * data null and the message unprocessed.
	 */
	private static final String BRF_ALERT_MESSAGE_TYPE = "BureauReturnFileAlert";
	private static final String BRF_MESSAGE_TYPE = "BureauReturnMessage";

	private static final String BUREAU_TYPE_PROP_NAME = "bureau_destination_type";

	/** The reference to the Bureau Manager Bean */
	private BureauManagerBeanProxy bureauManager = null;

	/**
	 * Constructor
	 */
	public BureauListenerBean() {
		// Obtained once per bean instance; every message this instance handles uses the same
		// proxy.
		bureauManager = BureauManagerBeanProxy.getInstance();
	}

	/**
	 * Exception handler; does nothing.
	 * 
	 * @param e
	 *            java.lang.Exception
	 */
	@Override
	public void handleException(Exception e) {
	}

	/**
	 * setMessageDrivenContext
	 * 
	 * @param mdc
	 *            javax.ejb.MessageDrivenContext
	 */
	@Override
	public void setMessageDrivenContext(MessageDrivenContext mdc)
			throws EJBException {
	}

	/**
	 * Process Received Message
	 * 
	 * @param msg
	 *            javax.jms.Message
	 */
	@Override
	public void processReceivedMessage(Message msg) throws Exception {
		log.trace("BureauListener Bean received Message... ");

		TextMessage textMessage = null;
		Message received = null;
		// The text stays empty for ObjectMessage and other kinds, which is what the debug log then
		// prints.
		String messagetext = "";

		try {

			BureauDataObject data = null;

			if ((msg instanceof TextMessage) || (msg instanceof BytesMessage)) {
				com.evvalio.standardinfrastructure.systemlogging.Message.trace("TextMessage or BytesMessage Received");

				// Test for the presence of a Byte Message.
				if (msg instanceof BytesMessage) {
					try {
						BytesMessage bytesMessage = (BytesMessage) msg;
						// reset puts the body in read-only mode at its start, so the full body
						// length can be read.
						bytesMessage.reset();

						byte[] bytes = new byte[(int) bytesMessage
								.getBodyLength()];
						bytesMessage.readBytes(bytes);

						// A read or decrypt failure raises an alarm and returns, consuming the
						// message without notifying the manager. The decrypted bytes become text
						// with the platform default charset.
						messagetext = new String(EncryptionUtils.decrypt(bytes));
						received = bytesMessage;
					} catch (Exception e) {
						com.evvalio.standardinfrastructure.systemlogging.Message.alarm(getTraceHeader()
								+ "Cannot decrypt the message");
						return;
					}
				}
				if (msg instanceof TextMessage) {
					textMessage = (TextMessage) msg;
					messagetext = textMessage.getText();
					received = textMessage;
				}

				// received was set by whichever branch above matched, so it is non-null here.
				try {
					if ((received.getJMSType() != null)
							&& (received.getJMSType()
									.equalsIgnoreCase(BRF_ALERT_MESSAGE_TYPE))) {
						data = MessageReader.readBRFAlertMessage(messagetext);
				      }
					else if ((received.getJMSType() != null)
                            && (received.getJMSType()
								.equalsIgnoreCase(BRF_MESSAGE_TYPE))) {
					data = MessageReader
					.readBRFMessage(messagetext);    
					}

					else {
						com.evvalio.standardinfrastructure.systemlogging.Message
								.alarm(getTraceHeader()
										+ "Message not BureauReturnFileAlert type, received: "
										+ received.getJMSType() + ", content: "
										+ messagetext);
					}
				} catch (MalformedBRFException e) {
					// Notify the BureauManger..there is an error
					BureauError error = new BureauError("", 102, new Date(), e
							.getMessage());

					// A MalformedBRFException from either reader becomes a BureauError with code
					// 102 and the exception message. data stays null, so this notice takes the
					// place of handleResults.
					try {
						bureauManager.notifyError(
								getEnvEntry(BUREAU_TYPE_PROP_NAME), error);
					} catch (BureauManagerException be) {
						log
								.error("Failed to call BureauManagerBean.handleResults(): "
										+ be);
						throw be;
					}
				}
			} else if (msg instanceof ObjectMessage) {
				// We dont expect object messages
				com.evvalio.standardinfrastructure.systemlogging.Message.trace("ObjectMessage Received");
				com.evvalio.standardinfrastructure.systemlogging.Message.alarm(getTraceHeader()
						+ "Object messages not supported, message discarded.");
			} else {
				// A message we are not expecting at all
				com.evvalio.standardinfrastructure.systemlogging.Message.alarm(getTraceHeader() + "Invalid Message received "
						+ "(not TextMessage), message discarded.");
			}

			if (log.isDebugEnabled()) {
				log.debug("Message Text: " + messagetext);
			}
			if (data != null)
			{
				// Finally ready to call the Bureau manager to process the
				// results
				log.trace("Calling handleResults() on BureauManager bean.");
				String message = " BUREAU RETURN FILE RECEIVED : "
						+ data.getFilename();
				com.evvalio.standardinfrastructure.systemlogging.Message.progressMessage(message);
				try {
					// The BureauReturnMessage path also passes the full message text, while the
					// alert path passes only the file name. Both raise the JMS priority by one, so
					// priority 4 goes on as 5.
					if (received.getJMSType().equalsIgnoreCase(
							BRF_MESSAGE_TYPE)) {
						bureauManager.handleResults(
								getEnvEntry(BUREAU_TYPE_PROP_NAME), data
										.getFilename(), messagetext, received
										.getJMSPriority()+1);
				}else
				{
					bureauManager.handleResults(getEnvEntry(BUREAU_TYPE_PROP_NAME),
							data.getFilename(), received.getJMSPriority()+1);
				}
				} catch (BureauManagerException e) {
					// Each failure here is logged and rethrown. Because this try is nested in the
					// outer one, a rethrown JMSException still reaches the handlers below.
					log
							.error("Failed to call BureauManagerBean.handleResults(): "
									+ e);
					throw e;
				} catch (NamingException e) {
					log
							.error("Failed to find environment data named \"bureau_destination_type\" for this bean, ensure that it exists.");
					throw e;
				} catch (Exception e) {
					log
							.error("Caught an unexpected exception calling BureauManagerBean.handleResults(): "
									+ e);
					throw e;
				}

			}

		} catch (MessageFormatException je) {
			// MessageFormatException is caught before its parent JMSException, so malformed-body
			// errors are consumed with an alarm while other JMS errors are rethrown.
			com.evvalio.standardinfrastructure.systemlogging.Message.alarm(getTraceHeader()
					+ "Improper message format, so consuming the message");
		} catch (JMSException e) {
			log
					.error("BureauListenerbean: JMSException occurred while processing received message: "
							+ e);
			throw e;
		} catch (ClassCastException e) {
			// A ClassCastException arises when MessageReader unmarshals a document whose root is
			// not the expected class; it is consumed with an alarm.
			com.evvalio.standardinfrastructure.systemlogging.Message.alarm(getTraceHeader() + "Unable to parse the message, "
					+ "so consuming the message. Reason, " + e.getMessage());
		}

	}

	/**
	 * ejbRemove; does nothing.
	 */
	@Override
	public void ejbRemove() throws EJBException {
	}

	/**
	 * Reads the system property with the given name, returns the value
	 * 
	 * @param name
	 *            String
	 */
	private String getEnvEntry(String name) throws NamingException {
		// Reads a JVM system property and returns null when it is not set.
		return System.getProperty(name);
	}
	
	/**
	 * Returns Tracing header
	 * @return String - Trace header
	 */
	private String getTraceHeader(){
		// getQueueName is inherited; this header prefixes every alarm the bean raises.
		return "BUREAU LISTENER MESSAGE DRIVEN BEAN ("+getQueueName()+") : ";
	}
	
}
