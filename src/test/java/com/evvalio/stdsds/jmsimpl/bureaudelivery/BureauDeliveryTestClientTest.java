/*
 * Runs the bureau test client as two separate JVMs fed commands on standard input. The first
 * prints its help, takes an unknown command and listens until it prints the alert, file
 * information, package ids and count of a batch delivered beforehand; it is then destroyed. The
 * second sends a return file placed on the FTP site with the delivered package ids, and must exit
 * 0. Two results for the TC packages must then reach send_destination.
 */
package com.evvalio.stdsds.jmsimpl.bureaudelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.junit.Test;

import com.evvalio.stdsds.ServerTestSupport;
import com.evvalio.stdsds.ejb.destinationdelivery.DeliveryPackageResult;

/** The bureau test client as the bureau runs it: listen for a delivery, then send a return. */
public class BureauDeliveryTestClientTest extends ServerTestSupport {

    /**
     * Starts the client with the running JDK and the test class path, standard error joined to
     * standard output.
     */
    private static Process client() throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("java.class.path"), BureauDeliveryTestClient.class.getName()).redirectErrorStream(true).start();
    }

    /** The client's output up to the line that contains the text (or to its end, or 30 seconds). */
    private static String readUntil(Process client, String text) throws Exception {
        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        // The 30-second limit is checked before each line is read.
        long end = System.currentTimeMillis() + 30000;
        String line;
        while (System.currentTimeMillis() < end && (line = reader.readLine()) != null) {
            output.append(line).append('\n');
            if (line.contains(text))
                break;
        }
        return output.toString();
    }

    @Test
    public void listensForTheBatchAndSendsTheReturn() throws Exception {
        // Drains up to ten leftover messages so the listener sees this test's alert.
        receive(System.getProperty("bureau_outbound_queue"), 10, 500);
        create("TC-1");
        create("TC-2");
        assertTrue(deliver(BUREAU));

        Process listener = client();
        OutputStream commands = listener.getOutputStream();
        // The stream is flushed but not closed, so the client stays listening after these three
        // commands.
        commands.write("help\nnonsense\nlisten\n".getBytes(StandardCharsets.UTF_8));
        commands.flush();
        String output = readUntil(listener, "DeliveryPackageCount: count=");
        listener.destroy();
        // The help output lists sendreturn then listen on indented lines.
        assertTrue(output, output.contains("  sendreturn\n  listen"));
        assertTrue(output, output.contains("BDF Alert: fileName=DP"));
        assertTrue(output, output.contains("FileInformation: instance=bdf-") && output.contains(", date="));
        assertTrue(output, output.contains("id=TC-1") && output.contains("id=TC-2"));
        assertTrue(output, output.contains("DeliveryPackageCount: count=2"));

        // The sample's package ids are replaced so that the return matches TC-1 and TC-2.
        String text = Files.readString(Path.of("examples/returns/sample-return.xml"))
                .replace("id=\"PKG1\"", "id=\"TC-1\"").replace("id=\"PKG2\"", "id=\"TC-2\"");
        Files.writeString(Path.of(System.getProperty("ftpserver.root"), "BRF-TC.xml"), text);
        Process sender = client();
        sender.getOutputStream().write("sendreturn\nBRF-TC.xml\nquit\n".getBytes(StandardCharsets.UTF_8));
        // Closing standard input after quit lets the client end; its exit code must be 0.
        sender.getOutputStream().close();
        assertTrue(readUntil(sender, "Alert sent.").contains("Alert sent."));
        assertEquals(0, sender.waitFor());

        int results = 0;
        // Up to 20 one-second polls, stopping at two results; results of other packages are
        // consumed and not counted.
        for (int i = 0; i < 20 && results < 2; i++)
            for (Message message : receive(System.getProperty("send_destination"), 1, 1000))
                if (((DeliveryPackageResult) ((ObjectMessage) message).getObject()).packageId.id.startsWith("TC-"))
                    results++;
        assertEquals(2, results);
    }
}
