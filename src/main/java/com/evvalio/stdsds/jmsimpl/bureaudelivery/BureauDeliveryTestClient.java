/*
 * A console driver that plays both ends of the bureau exchange over JMS. main reads commands from
 * standard input and sends them to sendReturn, listen or the inherited doTask. sendReturn marshals
 * a BureauReturnFileAlert for a typed file name and sends it as a text message. listen blocks on
 * receiveMessage and, for a delivery alert, gets the file name through readBDFAlertMessage and
 * runs a StdReturnGenerator over a retriever from BatchRetrieverDispatcherFactory.
 */
package com.evvalio.stdsds.jmsimpl.bureaudelivery;

import com.evvalio.affinainterface.sds.BureauReturnFileAlert;
import com.evvalio.affinainterface.sds.DeliveryPackageFileAlert;
import com.evvalio.affinainterface.sds.ObjectFactory;
import com.evvalio.sds.bureaudestination.BatchRetrieverDispatcherFactory;
import com.evvalio.sds.bureaudestination.BatchReturnRetriever;
import com.evvalio.sds.bureaudestination.exception.BatchRetrieverDispatcherFactoryException;
import com.evvalio.standardinfrastructure.jms.TestClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

/**
 * Test Class for Delivery
 * 
 */
public class BureauDeliveryTestClient extends TestClient {

	/**
	 * Constructor
	 */
	public BureauDeliveryTestClient() {
	}

	private static final String SEND_RETURN_CMD = "sendreturn";
	private static final String LISTEN = "listen";
	/**
	 * Help entries passed to doTask along with any command that main does not match itself.
	 */
	private static final String[] cmdHelp = { BureauDeliveryTestClient.SEND_RETURN_CMD,
			BureauDeliveryTestClient.LISTEN + " [for sendReturn(fileName)]" };

	/**
	 * Processes a sendReturnAlert command. Accepts a filename and sends an
	 * XMLized representation of that filename with a BRF Alert message type.
	 */
	public void sendReturn(PrintStream out, BufferedReader in) throws Exception {
		out.println("sendReturn() called");

		String filename = getData("FileName", out, in);

		try {
			StringWriter xmlwriter = null;

			// Built on each call from the com.evvalio.affinainterface.sds package, the same
			// package that MessageReader and readBDFAlertMessage unmarshal against.
			JAXBContext jc = JAXBContext
					.newInstance("com.evvalio.affinainterface.sds");
			ObjectFactory factory = new ObjectFactory();
			BureauReturnFileAlert fileAlert = factory
					.createBureauReturnFileAlert();
			fileAlert.setFileName(filename);

			// Create marshaller
			Marshaller m = jc.createMarshaller();
			// The encoding comes from the EncodingType system property (default UTF-8).
			m.setProperty(Marshaller.JAXB_ENCODING, System.getProperty("EncodingType", "UTF-8"));
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			// Marshal the alert to a string
			xmlwriter = new StringWriter();
			m.marshal(fileAlert, xmlwriter);
			out.println("Sending BureauReturnFileAlert(" + filename + ")...");
			// This JMS type matches BRF_ALERT_MESSAGE_TYPE, which BureauListenerBean compares
			// case-insensitively, so that bean parses this text with
			// MessageReader.readBRFAlertMessage.
			this.sendTextMessage(xmlwriter.getBuffer().toString(),
					"BureauReturnFileAlert");

		} catch (JAXBException jxbe) {
			jxbe.printStackTrace();
			// A marshalling failure prints its stack trace to standard error rather than out.
			// Returning here skips the "Alert sent." line, so that line appears only after
			// sendTextMessage returns.
			return;
		}
		out.println("Alert sent.");

	}

	/**
	 * Listens for Bureau Delivery File Alert messages. Accepts a Bureau
	 * Delivery message and runs the return generation process.
	 */
	public void listen(PrintStream out, BufferedReader in) throws Exception {
		out.println("listenforbdfs() called");
		// The loop has no exit. It ends only when an exception leaves listen, and main then prints
		// it and ends the whole session.
		while (true) {
			Message msg = receiveMessage();
			if (msg instanceof TextMessage) {
				TextMessage textMessage = (TextMessage) msg;
				String msgType = textMessage.getJMSType();
				// Three JMS types are accepted case-insensitively, and a null type falls to the
				// rejection branch. Of the accepted types only BureauDeliveryFileAlert goes on to
				// return generation; the two reject types are just echoed.
				if ((msgType != null)
								&& (msgType.equalsIgnoreCase("BureauDeliveryFileAlert") 
                                        || msgType
										.equalsIgnoreCase("BureauReturnRejectFile") 
                                        || msgType
										.equalsIgnoreCase("BureauReturnRejectRecord"))) {
					out.println("==> Received: " + msgType + " text message.");
					out.println("Content: " + textMessage.getText());
					if (msgType.equalsIgnoreCase("BureauDeliveryFileAlert")) {
						// This is null when the text does not unmarshal, and that null is still
						// passed to the factory below.
						String filename = this.readBDFAlertMessage(textMessage
								.getText());

						// Ready to start...
						out
								.println("BDF Alert: fileName=" + filename
										);
						BatchReturnRetriever retriever = null;
						try {
							// A factory failure is reported and the loop goes on to the next
							// message. Any other exception from the retriever or generator leaves
							// listen.
							retriever = BatchRetrieverDispatcherFactory
									.getInstance().getBatchReturnRetriever(
											filename);

							// final return to be sent
							ReturnGenerator generator = new StdReturnGenerator(
									retriever, filename);
							generator.generateReturn();
						} catch (BatchRetrieverDispatcherFactoryException e) {
							out.println("Unable to create BatchReturnRetriever : "+ e.getMessage());

						}
					}

				} else {
					out.println("****> INVALID message received: " + msgType
							+ ", \ncontent: \n" + textMessage.getText());
					out.println("Message Rejected");
				}
			} else {
				out.println("****> INVALID message received: NOT a TextMessage.");
				out.println("Message Rejected");
			}
		}

	}

	/**
	 * Unmarshals delivery-alert text and returns its file name, or null when JAXB rejects the XML.
	 * The error goes to System.out, not the caller's stream.
	 */
	public String readBDFAlertMessage(String message) {
		String filename = null;

		try {
			JAXBContext context = JAXBContext
					.newInstance("com.evvalio.affinainterface.sds");
			Unmarshaller u = context.createUnmarshaller();

			// After unmarshall, alert is available
			DeliveryPackageFileAlert alert = (DeliveryPackageFileAlert) u
					.unmarshal(new StreamSource(
							new StringReader(message)));

			filename = alert.getFileName();

		} catch (JAXBException e) {
			// Unable to unmarshal the alert
			System.out.println("XML Unmarshalling Exception: "
					+ e.getMessage() + ":Error Code : " + e.getErrorCode());

		}

		return filename;
	}
	

	/**
	 * Main method for TestClient. Reads commands from standard input
	 * and runs them.
	 */
	public static void main(String[] args) throws Exception {
		BureauDeliveryTestClient test = new BureauDeliveryTestClient();
		PrintStream stdout = System.out;

		try {
			BufferedReader stdin = new BufferedReader(new InputStreamReader(
					System.in));
			// done is set only by doTask, so sendreturn and listen never end the session
			// themselves.
			boolean done = false;
			while (!done) {
				stdout.println("Ready...Enter command or 'help'");
				String task = getData("Command", stdout, stdin);
				if (task.equalsIgnoreCase(BureauDeliveryTestClient.SEND_RETURN_CMD)) {
					test.sendReturn(stdout, stdin);
				} else if (task
						.equalsIgnoreCase(BureauDeliveryTestClient.LISTEN)) {
					test.listen(stdout, stdin);
				} else {
					done = test.doTask(task,cmdHelp);
				}
			}
		} catch (Exception ex) {
			// Because the loop sits inside this try, any exception from a command is printed here
			// and ends main.
			ex.printStackTrace(stdout);
		}
	}
}
