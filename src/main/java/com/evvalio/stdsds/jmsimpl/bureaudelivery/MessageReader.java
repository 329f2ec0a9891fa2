/*
 * Parses the two kinds of bureau return XML into a StdBureauDataObject that holds a single file
 * name. Both public readers unmarshal against the com.evvalio.affinainterface.sds JAXB package
 * through a reader from createSafeReader. Both turn parse failures into MalformedBRFException,
 * which BureauListenerBean reports to the bureau manager.
 */
package com.evvalio.stdsds.jmsimpl.bureaudelivery;

import com.evvalio.affinainterface.sds.BureauReturnFileAlert;
import com.evvalio.affinainterface.sds.BureauReturnMessage;
import com.evvalio.sds.bureaudestination.BureauDataObject;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.batch.bureaudelivery.StdBureauDataObject;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Utility class with method to create a BureauDataObject from various incoming BRF messages.
 */
public class MessageReader {
	private static final Logger log = Logger.getLogger(MessageReader.class);

	/**
	 * Constructor
	 */
	private MessageReader() {
	}

	/**
	 * Creates a stream reader over the message with DTDs and external entities disabled.
	 */
	private static XMLStreamReader createSafeReader(String message) throws XMLStreamException {
		// A new factory is made per call, so these settings affect only this reader. With DTD
		// support and external entities off, the parser does not load external content named in
		// the message.
		XMLInputFactory xif = XMLInputFactory.newInstance();
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		return xif.createXMLStreamReader(new StringReader(message));
	}

	/**
	 * Returns a BureauDataObject Object by reading an XML String message
	 */
	public static BureauDataObject readBRFAlertMessage(String message) throws MalformedBRFException {
		StdBureauDataObject data = null;
		try {
			// A context is built on each call. A document that parses but has another root element
			// fails at the cast with a ClassCastException, which is not caught here.
			JAXBContext context = JAXBContext.newInstance("com.evvalio.affinainterface.sds");
			Unmarshaller u = context.createUnmarshaller();

			// After unmarshall, alert is available
			BureauReturnFileAlert alert = (BureauReturnFileAlert) u
					.unmarshal(createSafeReader(message));

			data = new StdBureauDataObject();
			data.setFilename(alert.getFileName());
			return data;
		} catch (JAXBException e) {
			// JAXB failures raise an alarm, while stream-reader failures only log an error; both
			// carry the text into the MalformedBRFException.
			String msg = "XML Unmarshalling Exception: " + e.getMessage() + ":Error Code : "
					+ e.getErrorCode();
			Message.alarm(msg, e);
			throw new MalformedBRFException(msg);
		} catch (XMLStreamException e) {
			String msg = "XML Unmarshalling Exception: " + e.getMessage();
			log.error(msg, e);
			throw new MalformedBRFException(msg);
		}
	}
        
	public static BureauDataObject readBRFMessage(String message) throws MalformedBRFException {
		StdBureauDataObject data = null;
		try {
			JAXBContext context = JAXBContext.newInstance("com.evvalio.affinainterface.sds");
			Unmarshaller u = context.createUnmarshaller();
			data = new StdBureauDataObject();

			// After unmarshall, the return message is available
			BureauReturnMessage brm = (BureauReturnMessage) u.unmarshal(
					createSafeReader(message));

			// For a full return message, the value stored as the file name is the tracking
			// reference id.
			data.setFilename(brm.getTrackingReference().getId());
			return data;
		} catch (JAXBException e) {
			String msg = "XML Unmarshalling Exception: " + e.getMessage() + ":Error Code : "
					+ e.getErrorCode();
			Message.alarm(msg, e);
			throw new MalformedBRFException(msg);
		} catch (XMLStreamException e) {
			String msg = "XML Unmarshalling Exception: " + e.getMessage();
			log.error(msg, e);
			throw new MalformedBRFException(msg);
		} catch (IllegalArgumentException e) {
			// Only this reader also reports an IllegalArgumentException from its try as malformed
			// data.
			String msg = "Bureau Return message contains invalid data: " + e.getMessage();
			log.error(msg, e);
			throw new MalformedBRFException(msg);
		}
	}
}
