package com.evvalio.stdsds.jmsimpl.destinationsubmit;

import com.evvalio.affinainterface.pma.DeleteDeliveryPackageResponse;
import com.evvalio.affinainterface.pma.ObjectFactory;
import com.evvalio.affinainterface.pma.RejectionType;
import com.evvalio.affinainterface.pma.TrackingReferenceType;
import com.evvalio.affinainterface.pma.UpdateCardholderResponse;
import com.evvalio.stdsds.ejb.destinationsubmit.CancelDeliveryPackageReturn;
import com.evvalio.stdsds.ejb.destinationsubmit.DeleteDeliveryPackageReturn;

import java.io.StringWriter;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;

/**
 * Used to create the XML responses.
 */
public class XMLWriter {

	private static final Logger logger = Logger.getLogger(XMLWriter.class);

	/**
	 * Public static String method to build the XML responses for
	 * CancelDeliveryPackage
	 * 
	 * @param toWrite - the object to be converted into XML
	 * @returns an XML String representing the object
	 * @throws Exception
	 */
	public static String writeCancelDPResponse(CancelDeliveryPackageReturn toWrite) throws Exception {
		logger.trace("Enter writeCancelDPResponse()");
		try {
			StringWriter xmlwriter = null;
			Date tempRejectionDate = null;
			Calendar tempRejectionCal = null;

			// Set up the JAXB environment
			JAXBContext jaxb_context = JAXBContext.newInstance("com.evvalio.affinainterface.pma");
			// The cancel response is built as an UpdateCardholderResponse, so the schema element
			// for a cancel matches the cardholder update element.
			UpdateCardholderResponse response = new ObjectFactory().createUpdateCardholderResponse();

			// Target items
			RejectionType rejTarget = new RejectionType();
			TrackingReferenceType trfTarget = new TrackingReferenceType();

			// Check if we had an exception.
			if (toWrite.possibleException != null) {
				// We had an exception
				rejTarget.setDescription(toWrite.possibleException.getMessage());
				// The code becomes the error code; Integer.toString followed by BigInteger keeps
				// negative values, so -3 yields -3.
				rejTarget.setErrorCode(new BigInteger(Integer.toString(toWrite.possibleException.getCode())));
				// The rejection is stamped with the time of marshalling and not with the time the
				// exception was raised.
				tempRejectionDate = new Date(Calendar.getInstance().getTime().getTime());
				tempRejectionCal = Calendar.getInstance();
				tempRejectionCal.setTime(tempRejectionDate);
				rejTarget.setDateAndTime(tempRejectionCal);

				// Add the rejection message to the JAXB object
				response.setRejection(rejTarget);
			}

			// Set the delivery package reference details
			trfTarget.setScope(toWrite.cancelledPackageId.scope);
			trfTarget.setId(toWrite.cancelRequestTrackingNo);

			response.setTrackingReference(trfTarget);

			// Start the marshalling
			Marshaller m = jaxb_context.createMarshaller();
			// Encoding comes from the EncodingType system property (default UTF-8).
			m.setProperty(Marshaller.JAXB_ENCODING, System.getProperty("EncodingType", "UTF-8"));
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			xmlwriter = new StringWriter();
			logger.trace("About to marshall: " + response.toString());
			m.marshal(response, xmlwriter);
			String xmlResponse = xmlwriter.getBuffer().toString();
			logger.trace("Exit writeCancelDPResponse(): " + xmlResponse);
			return xmlResponse;
		} catch (JAXBException jxbe) {
			// JAXB failures are rethrown as a plain Exception carrying the message and the JAXB
			// error code, and the original cause is not attached.
			throw new Exception("XML Marshalling Exception : " + jxbe.getMessage() + ": Error Code : " + jxbe.getErrorCode());
		} catch (Exception e) {
			// Any other exception is printed to stderr and rethrown unchanged.
			logger.error("");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Public static String method to build the XML responses for
	 * DeleteDeliveryPackage
	 * 
	 * @param toWrite - the object to be converted into XML
	 * @returns an XML String representing the object
	 * @throws Exception
	 */
	public static String writeDeleteDPResponse(DeleteDeliveryPackageReturn toWrite) throws Exception {
		logger.trace("Enter writeDeleteDPResponse()");
		try {
			StringWriter xmlwriter = null;
			Date tempRejectionDate = null;
			Calendar tempRejectionCal = null;

			// Set up the JAXB environment
			JAXBContext jaxb_context = JAXBContext.newInstance("com.evvalio.affinainterface.pma");
			// The delete response uses the DeleteDeliveryPackageResponse element, unlike the
			// cancel path.
			DeleteDeliveryPackageResponse response = new ObjectFactory().createDeleteDeliveryPackageResponse();

			// Target items
			RejectionType rejTarget = new RejectionType();
			TrackingReferenceType trfTarget = new TrackingReferenceType();

			// Check if we had an exception
			if (toWrite.possibleException != null) {
				// We had an exception
				rejTarget.setDescription(toWrite.possibleException.getMessage());
				rejTarget.setErrorCode(new BigInteger(Integer.toString(toWrite.possibleException.getCode())));
				tempRejectionDate = new Date(Calendar.getInstance().getTime().getTime());
				tempRejectionCal = Calendar.getInstance();
				tempRejectionCal.setTime(tempRejectionDate);
				rejTarget.setDateAndTime(tempRejectionCal);

				// Add the rejection message to the JAXB object
				response.setRejection(rejTarget);
			}

			// Set the delivery package reference details
			trfTarget.setScope(toWrite.deletedPackageId.scope);
			trfTarget.setId(toWrite.deleteRequestTrackingNo);


			response.setTrackingReference(trfTarget);

			// Start the marshalling
			Marshaller m = jaxb_context.createMarshaller();
			m.setProperty(Marshaller.JAXB_ENCODING, System.getProperty("EncodingType", "UTF-8"));
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			xmlwriter = new StringWriter();
			logger.trace("About to marshall: " + response.toString());
			m.marshal(response, xmlwriter);
			String xmlResponse = xmlwriter.getBuffer().toString();
			logger.trace("Exit writeDeleteDPResponse(): " + xmlResponse);
			return xmlResponse;
		} catch (JAXBException jxbe) {
			throw new Exception("XML Marshalling Exception : " + jxbe.getMessage() + ": Error Code : " + jxbe.getErrorCode());
		} catch (Exception e) {
			logger.error("");
			e.printStackTrace();
			throw e;
		}
	}
}
