package com.evvalio.stdsds.jmsimpl.bureaudelivery;

import com.evvalio.affinainterface.sds.BureauReturnReject;
import com.evvalio.affinainterface.sds.DeliveryPackageFileAlert;
import com.evvalio.affinainterface.sds.DeliveryPackageReady;
import com.evvalio.affinainterface.sds.ObjectFactory;
import com.evvalio.affinainterface.sds.RejectionType;
import com.evvalio.affinainterface.sds.TrackingReferenceType;
import com.evvalio.sds.bureaudestination.BureauDataObject;
import com.evvalio.sds.bureaudestination.BureauError;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.stdsds.jmsimpl.bureaudelivery.exception.MessageBuilderException;

import java.io.StringWriter;
import java.math.BigInteger;
import java.util.Calendar;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;

/**
 * Utility class with methods to build the XML text of the messages sent to a bureau
 * (delivery file alerts, return rejects) and to the online delivery destination
 * (delivery package ready).
 */
public class MessageBuilder {
	private static final Logger log = Logger.getLogger(MessageBuilder.class);

	/** JMS type of a reject for a whole bureau return file. */
	public static final String REJECT_FILE_MESSAGE_TYPE = "BureauReturnRejectFile";

	/** JMS type of a reject for one record of a bureau return file. */
	public static final String REJECT_RECORD_MESSAGE_TYPE = "BureauReturnRejectRecord";

	/**
	 * Package of the JAXB-generated classes; newInstance(String) loads them through that package's
	 * ObjectFactory, so every root type marshalled here must live there.
	 */
	private static final String CONTEXT_PATH = "com.evvalio.affinainterface.sds";

	/**
	 * Created lazily once and shared; a JAXBContext is thread-safe but a Marshaller is not, hence
	 * a new Marshaller per call.
	 */
	private static JAXBContext jaxbContext = null;

	/**
	 * Constructor
	 */
	private MessageBuilder() {
	}

	/**
	 * Returns the XML text of a DeliveryPackageFileAlert naming the batch file of the
	 * specified BureauDataObject.
	 *
	 * @param data the BureauDataObject whose filename is announced
	 * @return the alert as XML text
	 * @throws MessageBuilderException if the alert cannot be built
	 */
	public static String buildDeliveryPackageFileAlertMessage(BureauDataObject data) throws MessageBuilderException {
		DeliveryPackageFileAlert alert = new ObjectFactory().createDeliveryPackageFileAlert();
		alert.setFileName(data.getFilename());
		return marshal(alert);
	}

	/**
	 * Returns the XML text of a BureauReturnReject for the specified error. A record reject
	 * (the error has a TRN) carries the tracking reference of the rejected record.
	 *
	 * @param error the error to report to the bureau
	 * @return the reject as XML text
	 * @throws MessageBuilderException if the reject cannot be built
	 */
	public static String buildBureauReturnRejectMessage(BureauError error) throws MessageBuilderException {
		ObjectFactory factory = new ObjectFactory();
		BureauReturnReject reject = factory.createBureauReturnReject();
		reject.setFileName(error.getFileName());
		// A TRN id marks a record reject; without one the reject is for the whole file and has no
		// tracking reference. Must agree with getMessageType.
		if (error.getTRNId() != null) {
			TrackingReferenceType trn = factory.createTrackingReferenceType();
			trn.setScope(error.getTRNScope());
			trn.setId(error.getTRNId());
			reject.setTrackingReference(trn);
		}
		RejectionType rejection = factory.createRejectionType();
		// BigInteger.valueOf takes a long, so the code is widened, never truncated.
		rejection.setErrorCode(BigInteger.valueOf(error.getErrorCode()));
		rejection.setDescription(error.getDescription());
		// A null date leaves dateAndTime unset rather than defaulting to now.
		if (error.getDate() != null) {
			// Calendar.getInstance uses the JVM's default time zone.
			Calendar cal = Calendar.getInstance();
			cal.setTime(error.getDate());
			rejection.setDateAndTime(cal);
		}
		reject.setRejection(rejection);
		return marshal(reject);
	}

	/**
	 * Returns the JMS type of the reject message for the specified error:
	 * "BureauReturnRejectRecord" when the error concerns one record (it has a TRN id),
	 * otherwise "BureauReturnRejectFile".
	 *
	 * @param error the error to report to the bureau
	 * @return the JMS type of the reject message
	 */
	public static String getMessageType(BureauError error) {
		// Same TRN id test as buildBureauReturnRejectMessage, so the JMS type and the body stay
		// consistent.
		return (error.getTRNId() != null) ? REJECT_RECORD_MESSAGE_TYPE : REJECT_FILE_MESSAGE_TYPE;
	}

	/**
	 * Returns the XML text of a DeliveryPackageReady message for the specified package.
	 *
	 * @param pkg the package that is ready for delivery
	 * @param plasticNumber the plastic number of the card, may be null
	 * @param email the e-mail address of the cardholder, may be null
	 * @return the message as XML text
	 * @throws MessageBuilderException if the message cannot be built
	 */
	public static String buildDeliveryPackageFileReadyMessage(DeliveryPackage pkg, String plasticNumber, String email)
			throws MessageBuilderException {
		ObjectFactory factory = new ObjectFactory();
		DeliveryPackageReady ready = factory.createDeliveryPackageReady();
		TrackingReferenceType trn = factory.createTrackingReferenceType();
		// A package without a scope gets a tracking reference with a null scope instead of
		// failing.
		trn.setScope(pkg.getScope() != null ? pkg.getScope().getName() : null);
		trn.setId(pkg.getPackageId());
		ready.setTrackingReference(trn);
		ready.setCardId(pkg.getCardId());
		ready.setPlasticNumber(plasticNumber);
		ready.setEmail(email);
		return marshal(ready);
	}

	/**
	 * Marshals a root element object of the SDS interface to XML text, with the character
	 * encoding of the "EncodingType" system property (default UTF-8).
	 */
	private static String marshal(Object jaxbObject) throws MessageBuilderException {
		try {
			// Read on every call, so a changed property applies to the next message.
			String encoding = System.getProperty("EncodingType");
			if (encoding == null) {
				encoding = "UTF-8";
			}
			Marshaller m = getJAXBContext().createMarshaller();
			// With a Writer this only sets the XML declaration; the result is still a Java String,
			// so the sender must encode the bytes to match.
			m.setProperty(Marshaller.JAXB_ENCODING, encoding);
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			StringWriter xmlwriter = new StringWriter();
			m.marshal(jaxbObject, xmlwriter);
			String xml = xmlwriter.toString();
			if (log.isTraceEnabled()) {
				log.trace("Built message: " + xml);
			}
			return xml;
		} catch (JAXBException e) {
			// Only the text reaches MessageBuilderException; the JAXB cause and its stack trace
			// are kept only in this log entry.
			String msg = "XML Marshalling Exception: " + e.getMessage() + ":Error Code : " + e.getErrorCode();
			log.error(msg, e);
			throw new MessageBuilderException(msg);
		}
	}

	/**
	 * Synchronized so concurrent first calls build a single context.
	 */
	private static synchronized JAXBContext getJAXBContext() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(CONTEXT_PATH);
		}
		return jaxbContext;
	}
}
