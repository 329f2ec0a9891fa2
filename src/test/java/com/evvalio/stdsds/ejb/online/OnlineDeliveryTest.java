/*
 * Drives online delivery as a terminal would: a package is submitted for a card, its
 * DeliveryPackageReady is taken from the online destination, and a proxy is then asked for card
 * scripts until it returns a final message. The simulated card answers each command, and the
 * result sent to second_destination is checked for success or failure. Once a card's package has
 * been delivered, creating a proxy for it throws NoDeliveryRequiredException. A third test expects
 * an empty terminal name to make proxy creation fail with the bean's message.
 */
package com.evvalio.stdsds.ejb.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.junit.Test;

import com.evvalio.sds.ejb.online.CardScriptResult;
import com.evvalio.sds.ejb.online.DeliveryMessage;
import com.evvalio.sds.ejb.online.exception.NoDeliveryRequiredException;
import com.evvalio.sds.ejb.online.exception.OnlineDeliveryException;
import com.evvalio.stdsds.ServerTestSupport;
import com.evvalio.stdsds.ejb.destinationdelivery.DeliveryPackageResult;

/** Online delivery of a card's packages through the proxy and the deployed bean. */
public class OnlineDeliveryTest extends ServerTestSupport {

    /** Submits the online sample package for a card, takes its DeliveryPackageReady and waits until it is stored. */
    private static void submit(String packageId, String cardId) throws Exception {
        send(System.getProperty("submit_queue"), request("create-online.txt", "packageId", packageId, "cardId", cardId), packageId);
        // Exactly one DeliveryPackageReady must arrive within 10 seconds; receiving it also takes
        // it off the destination before the next test.
        assertEquals(1, receive(System.getProperty("online_delivery_destination"), "JMSType = 'DeliveryPackageReady'", 1, 10000).size());
        awaitStaged("online", packageId);
    }

    /** Plays the card: answers every command with 9000, or 6A80 for the command number failAt; the APDUs sent. */
    private static List<String> deliver(String cardId, int failAt, int[] resultCode) throws Exception {
        OnlineDeliveryProxy proxy = OnlineDeliveryProxyFactory.getInstance().createProxy(cardId, "EXAMPLE", "TestTerminal", "1.0");
        List<String> apdus = new ArrayList<String>();
        CardScriptResult response = null;
        // The first call passes a null response; each later call passes the card's answers to the
        // previous batch, until the message is final.
        while (true) {
            DeliveryMessage message = proxy.getNextCardScript(response, false);
            if (message.isFinal()) {
                // The result code goes back through the one-element array because the return value
                // is the list of APDUs.
                resultCode[0] = message.getResultsInfo().getResultCode();
                // The final results are handed to terminateDelivery before returning.
                proxy.terminateDelivery(message.getResultsInfo());
                return apdus;
            }
            response = new CardScriptResult();
            for (byte[] apdu : message.getCommands()) {
                apdus.add(HexFormat.of().withUpperCase().formatHex(apdu));
                // failAt counts commands from 1 across all batches, so 0 never matches and every
                // command gets 9000; with failAt 2 the second command gets 6A80.
                boolean failed = apdus.size() == failAt;
                response.addResponse(HexFormat.of().parseHex(failed ? "6A80" : "9000"));
                // Stops answering the rest of the batch after the failing command, so the response
                // holds fewer answers than the batch had commands.
                if (failed)
                    break;
            }
        }
    }

    /** The result of the package that arrives on second_destination. */
    private static DeliveryPackageResult result(String packageId) throws Exception {
        // Up to ten one-second waits; messages that are not results or belong to another package
        // are consumed and skipped.
        for (int i = 0; i < 10; i++)
            for (Message message : receive(System.getProperty("second_destination"), 1, 1000)) {
                Object body = ((ObjectMessage) message).getObject();
                if (body instanceof DeliveryPackageResult && packageId.equals(((DeliveryPackageResult) body).packageId.id))
                    return (DeliveryPackageResult) body;
            }
        throw new AssertionError("No result for " + packageId);
    }

    @Test
    public void deliversTheScriptsAndSendsTheResult() throws Exception {
        submit("ONL-A", "CARD-A");
        int[] code = new int[1];
        List<String> apdus = deliver("CARD-A", 0, code);
        // The exact commands and their order.
        assertEquals(List.of("80E2000003010203", "80E2800102AABB", "80E40000094F07A0000000031010"), apdus);
        // A result code of 0 comes with success here; the failing test expects a nonzero code.
        assertEquals(0, code[0]);
        DeliveryPackageResult result = result("ONL-A");
        assertTrue(result.successful);
        assertEquals(2, result.operationResults.length);
        try {
            // After a complete delivery nothing is left for CARD-A, so proxy creation itself
            // throws.
            OnlineDeliveryProxyFactory.getInstance().createProxy("CARD-A", "EXAMPLE", "TestTerminal", "1.0");
            fail("nothing should be left to deliver");
        } catch (NoDeliveryRequiredException expected) {
        }
    }

    @Test
    public void anErrorResponseFailsTheDelivery() throws Exception {
        submit("ONL-B", "CARD-B");
        int[] code = new int[1];
        // With failAt 2 only two APDUs are recorded before the delivery ends.
        List<String> apdus = deliver("CARD-B", 2, code);
        assertEquals(2, apdus.size());
        assertTrue(code[0] != 0);
        DeliveryPackageResult result = result("ONL-B");
        assertFalse(result.successful);
        // The first operation is the one reported as failed.
        assertFalse(result.operationResults[0].successful);
    }

    @Test
    public void anEmptyTerminalIsRefused() throws Exception {
        try {
            // Empty terminal name; the message must start with the bean creation failure and quote
            // the empty name.
            OnlineDeliveryProxyFactory.getInstance().createProxy("CARD-C", "EXAMPLE", "", "1.0");
            fail();
        } catch (OnlineDeliveryException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Unable to create OnlineDeliveryBean")
                    && expected.getMessage().contains("terminal name '' is invalid"));
        }
    }
}
