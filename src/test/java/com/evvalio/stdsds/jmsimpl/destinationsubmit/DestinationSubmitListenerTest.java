/*
 * Sends create, cancel and delete requests for delivery packages to the submit queue of the
 * running server. It checks both the replies and the bureau's staged packages. Requests are built
 * from text templates with key and value substitutions, and some are altered before sending.
 * Replies are picked by JMSType or JMSCorrelationID. Successful and validation replies come as
 * objects on reply_destination or second_destination, failures for unknown packages as XML text on
 * destination_query, and online packages as an announcement on online_delivery_destination. Most
 * tests that leave a package staged remove it again through delete().
 */
package com.evvalio.stdsds.jmsimpl.destinationsubmit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionPropertiesUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionUtils;
import com.evvalio.stdsds.ServerTestSupport;
import com.evvalio.stdsds.ejb.destinationsubmit.CancelDeliveryPackageReturn;
import com.evvalio.stdsds.ejb.destinationsubmit.CommandOperation;
import com.evvalio.stdsds.ejb.destinationsubmit.Operation;
import com.evvalio.stdsds.ejb.destinationsubmit.SubmitDeliveryPackage;
import com.evvalio.stdsds.ejb.destinationsubmit.DeleteDeliveryPackageReturn;
import com.evvalio.stdsds.ejb.destinationsubmit.SubmitDeliveryPackageReturn;

/** Submitting, cancelling and deleting packages through the deployed listener on the broker. */
public class DestinationSubmitListenerTest extends ServerTestSupport {

    /** Deletes a package of a destination as a host does; the replies on second_destination. */
    private static List<Message> delete(String packageId, String destination) throws Exception {
        // The tracking reference and the correlation ID are both "DEL-" plus the package id, so
        // the selector below matches only the reply to this delete.
        send(System.getProperty("submit_queue"),
                request("delete-pkg1.txt", "packageId", packageId, "tracking", "DEL-" + packageId, "destination", destination), "DEL-" + packageId);
        // Waits up to 10 s for exactly one reply; callers take its first element as a
        // DeleteDeliveryPackageReturn.
        return receive(System.getProperty("second_destination"), "JMSCorrelationID = 'DEL-" + packageId + "'", 1, 10000);
    }

    @Test
    public void createStagesThePackage() throws Exception {
        create("SUB-1");
        assertTrue(staged(BUREAU).contains("SUB-1"));
        // Removes the package again so it does not stay staged for the bureau.
        delete("SUB-1", "EXAMPLE|" + BUREAU);
    }

    @Test
    public void createForAnUnknownDestinationIsAnsweredWithTheError() throws Exception {
        // EXAMPLE|NoSuchBureau is not a known destination, so nothing is staged. The reply still
        // names the package and carries an exception whose message mentions
        // InvalidDestinationIdException.
        send(System.getProperty("submit_queue"),
                request("create-pkg1.txt", "packageId", "SUB-X", "destination", "EXAMPLE|NoSuchBureau"), "SUB-X");
        List<Message> replies = receive(System.getProperty("reply_destination"), "JMSType = 'SubmitDeliveryPackageReturn'", 1, 10000);
        SubmitDeliveryPackageReturn reply = (SubmitDeliveryPackageReturn) ((ObjectMessage) replies.get(0)).getObject();
        assertEquals("SUB-X", reply.packageId.id);
        assertTrue(reply.possibleException.getMessage(), reply.possibleException.getMessage().contains("InvalidDestinationIdException"));
    }

    @Test
    public void aCreateWithoutDestinationDataIsStored() throws Exception {
        SubmitDeliveryPackage submit = (SubmitDeliveryPackage) request("create-pkg1.txt", "packageId", "SUB-N");
        // With destSpecData cleared, the package is still expected to be staged; awaitStaged waits
        // for it instead of checking once.
        submit.deliveryPackage.destSpecData = null;
        send(System.getProperty("submit_queue"), submit, "SUB-N");
        assertTrue(awaitStaged(BUREAU, "SUB-N"));
        delete("SUB-N", "EXAMPLE|" + BUREAU);
    }

    @Test
    public void aSubmitWithoutPackageOrWithAnUnknownScopeIsAnsweredWithTheError() throws Exception {
        SubmitDeliveryPackage submit = (SubmitDeliveryPackage) request("create-pkg1.txt", "packageId", "SUB-0");
        // Without a deliveryPackage, the reply has no package id to echo, only an exception.
        submit.deliveryPackage = null;
        send(System.getProperty("submit_queue"), submit, "SUB-0");
        List<Message> replies = receive(System.getProperty("reply_destination"), "JMSType = 'SubmitDeliveryPackageReturn'", 1, 10000);
        SubmitDeliveryPackageReturn reply = (SubmitDeliveryPackageReturn) ((ObjectMessage) replies.get(0)).getObject();
        assertNull(reply.packageId);
        assertTrue(reply.possibleException != null);

        // A context whose scope is NOPE is answered with the package id and an error naming
        // scope=NOPE.
        send(System.getProperty("submit_queue"), request("create-pkg1.txt", "packageId", "SUB-S", "context", "NOPE|ExampleArea"), "SUB-S");
        replies = receive(System.getProperty("reply_destination"), "JMSType = 'SubmitDeliveryPackageReturn'", 1, 10000);
        reply = (SubmitDeliveryPackageReturn) ((ObjectMessage) replies.get(0)).getObject();
        assertEquals("SUB-S", reply.packageId.id);
        assertTrue(reply.possibleException.getMessage(), reply.possibleException.getMessage().contains("scope=NOPE"));
    }

    @Test
    public void aDuplicateCreateIsAnsweredWithNoError() throws Exception {
        create("SUB-D");
        // A second create for the already created SUB-D is answered like a success: same package
        // id, no exception.
        send(System.getProperty("submit_queue"), request("create-pkg1.txt", "packageId", "SUB-D"), "SUB-D");
        List<Message> replies = receive(System.getProperty("reply_destination"), "JMSType = 'SubmitDeliveryPackageReturn'", 1, 10000);
        SubmitDeliveryPackageReturn reply = (SubmitDeliveryPackageReturn) ((ObjectMessage) replies.get(0)).getObject();
        assertEquals("SUB-D", reply.packageId.id);
        assertNull(reply.possibleException);
        delete("SUB-D", "EXAMPLE|" + BUREAU);
    }

    @Test
    public void deleteRemovesThePackageAndAnUnknownOneGetsTheXmlFailure() throws Exception {
        create("SUB-3");
        // delete() returns the reply on second_destination, which holds the
        // DeleteDeliveryPackageReturn with the deleted id.
        DeleteDeliveryPackageReturn reply = (DeleteDeliveryPackageReturn) ((ObjectMessage) delete("SUB-3", "EXAMPLE|" + BUREAU).get(0)).getObject();
        assertEquals("SUB-3", reply.deletedPackageId.id);
        assertNull(reply.possibleException);
        assertTrue(!staged(BUREAU).contains("SUB-3"));

        // A delete of an unknown package, sent without a destination, is answered as XML text on
        // destination_query. It has the JMSType DeleteDeliveryPackageReturn and a rejection that
        // carries the tracking reference DEL-4.
        send(System.getProperty("submit_queue"), request("delete-pkg1.txt", "packageId", "NO-SUCH", "tracking", "DEL-4"), "DEL-4");
        List<Message> replies = receive(System.getProperty("destination_query"), "JMSCorrelationID = 'DEL-4'", 1, 10000);
        String xml = ((TextMessage) replies.get(0)).getText();
        assertEquals("DeleteDeliveryPackageReturn", replies.get(0).getJMSType());
        assertTrue(xml, xml.contains("<DeleteDeliveryPackageResponse") && xml.contains("Rejection") && xml.contains("DEL-4"));
    }

    @Test
    public void cancelByPackageIdCancelsAStagedPackage() throws Exception {
        create("SUB-5");
        // A cancel naming only the package id; its object reply arrives on second_destination
        // under the tracking reference CAN-5, and the package leaves the staged list.
        send(System.getProperty("submit_queue"), request("cancel-pkg1.txt", "packageId", "SUB-5", "tracking", "CAN-5"), "CAN-5");
        List<Message> replies = receive(System.getProperty("second_destination"), "JMSCorrelationID = 'CAN-5'", 1, 10000);
        CancelDeliveryPackageReturn reply = (CancelDeliveryPackageReturn) ((ObjectMessage) replies.get(0)).getObject();
        assertEquals("SUB-5", reply.cancelledPackageId.id);
        assertNull(reply.possibleException);
        assertTrue(!staged(BUREAU).contains("SUB-5"));

        // a cancelled package is in no state that can be cancelled again
        send(System.getProperty("submit_queue"), request("cancel-pkg1.txt", "packageId", "SUB-5", "tracking", "CAN-6"), "CAN-6");
        // The repeated cancel is answered as XML text on destination_query, an
        // UpdateCardholderResponse mentioning Cancelled, instead of an object reply.
        replies = receive(System.getProperty("destination_query"), "JMSCorrelationID = 'CAN-6'", 1, 10000);
        String xml = ((TextMessage) replies.get(0)).getText();
        assertTrue(xml, xml.contains("<UpdateCardholderResponse") && xml.contains("Cancelled"));
    }

    @Test
    public void cancelAtItsDestinationIsAnsweredAsACancel() throws Exception {
        create("SUB-7");
        // The same cancel, this time naming the bureau destination, gets the same object reply as
        // a cancel by package id alone.
        send(System.getProperty("submit_queue"),
                request("cancel-pkg1.txt", "packageId", "SUB-7", "tracking", "CAN-7", "destination", "EXAMPLE|" + BUREAU), "CAN-7");
        List<Message> replies = receive(System.getProperty("second_destination"), "JMSCorrelationID = 'CAN-7'", 1, 10000);
        CancelDeliveryPackageReturn reply = (CancelDeliveryPackageReturn) ((ObjectMessage) replies.get(0)).getObject();
        assertEquals("SUB-7", reply.cancelledPackageId.id);
        assertNull(reply.possibleException);
        assertTrue(!staged(BUREAU).contains("SUB-7"));
        // A cancelled package is still deleted afterwards through the normal delete request.
        delete("SUB-7", "EXAMPLE|" + BUREAU);
    }

    @Test
    public void anEncryptedCreateIsStored() throws Exception {
        // Serializes the request with the listener's own serialize and encrypts it under the key
        // alias and the configured encoding. The result goes out as raw bytes, so the test sends
        // it as a BytesMessage over its own broker connection.
        byte[] body = EncryptionUtils.encrypt(DestinationSubmitListener.serialize(request("create-pkg1.txt", "packageId", "SUB-E")),
                System.getProperty("key_alias"), EncryptionPropertiesUtils.getEncoding());
        Connection connection = new ActiveMQConnectionFactory(System.getProperty("broker.url")).createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            BytesMessage message = session.createBytesMessage();
            message.writeBytes(body);
            session.createProducer(session.createQueue(System.getProperty("submit_queue"))).send(message);
        } finally {
            // Closing the connection in finally also releases the session and producer when the
            // send fails.
            connection.close();
        }
        assertTrue(awaitStaged(BUREAU, "SUB-E"));
        delete("SUB-E", "EXAMPLE|" + BUREAU);
    }

    @Test
    public void aCommandOperationIsRefused() throws Exception {
        SubmitDeliveryPackage submit = (SubmitDeliveryPackage) request("create-pkg1.txt", "packageId", "SUB-C");
        CommandOperation command = new CommandOperation();
        command.operationId = "CMD1";
        // The package's operations are replaced by a single CommandOperation, CMD1. The reply must
        // carry a "CommandOperation not supported" error, and nothing is staged.
        submit.deliveryPackage.operations = new Operation[] { command };
        send(System.getProperty("submit_queue"), submit, "SUB-C");
        List<Message> replies = receive(System.getProperty("reply_destination"), "JMSType = 'SubmitDeliveryPackageReturn'", 1, 10000);
        SubmitDeliveryPackageReturn reply = (SubmitDeliveryPackageReturn) ((ObjectMessage) replies.get(0)).getObject();
        assertTrue(reply.possibleException.getMessage(), reply.possibleException.getMessage().contains("CommandOperation not supported"));
        assertTrue(!staged(BUREAU).contains("SUB-C"));
    }

    @Test
    public void anOnlinePackageIsAnnouncedAsReady() throws Exception {
        // The create-online template with a card id is not staged for the bureau. It is announced
        // as a DeliveryPackageReady text on online_delivery_destination, correlated to
        // ExampleHost, naming the package and the card.
        send(System.getProperty("submit_queue"), request("create-online.txt", "packageId", "SUB-O", "cardId", "CARD-O"), "SUB-O");
        List<Message> ready = receive(System.getProperty("online_delivery_destination"), "JMSType = 'DeliveryPackageReady'", 1, 10000);
        String text = ((TextMessage) ready.get(0)).getText();
        assertEquals("ExampleHost", ready.get(0).getJMSCorrelationID());
        assertTrue(text, text.contains("id=\"SUB-O\"") && text.contains("CARD-O"));
        // An online package is deleted at the destination EXAMPLE|online rather than at the
        // bureau.
        delete("SUB-O", "EXAMPLE|online");
    }
}
