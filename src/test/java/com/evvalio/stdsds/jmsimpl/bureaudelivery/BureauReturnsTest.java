/*
 * Tests returns from the bureau: two packages are delivered, the sample return file is rewritten
 * with their ids and a chosen record count and put on the FTP site, and an alert naming it is sent
 * as if from the bureau. Results per package are read from send_destination, and rejects from the
 * bureau's outbound queue, or from the FTP rejects folder when ReportBureauRejectsToMQ is false.
 * Cases: a good file, a wrong count, an unknown package, a single return message and a malformed
 * alert. Each test uses its own package ids so leftovers cannot match.
 */
package com.evvalio.stdsds.jmsimpl.bureaudelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.junit.Test;

import com.evvalio.stdsds.ServerTestSupport;
import com.evvalio.stdsds.ejb.destinationdelivery.DeliveryPackageResult;

/** Bureau returns through BureauListenerBean, BureauManagerBean and the return workflow. */
public class BureauReturnsTest extends ServerTestSupport {

    /** Delivers two packages like PKG1 (platform 2) and PKG2 (platform 4) of the examples, with these ids. */
    private static void delivered(String first, String second) throws Exception {
        create(first);
        // The second package comes from the second sample request, with only its id replaced.
        send(System.getProperty("submit_queue"), request("create-pkg2.txt", "packageId", second), second);
        // The pause lets both packages be staged before delivery.
        Thread.sleep(1500);
        assertTrue(deliver(BUREAU));
        // Drains the delivery's alert so later reads of this queue start from the rejects.
        receive(System.getProperty("bureau_outbound_queue"), 10, 500);
    }

    /** Puts the sample return file, with its package ids and count changed, on the FTP site. */
    private static void returnFile(String name, String first, String second, int count) throws Exception {
        // The count replacement matches only "<DeliveryPackageResultCount>2<", so the new count
        // takes effect only if the sample's count is 2.
        String text = Files.readString(Path.of("examples/returns/sample-return.xml"))
                .replace("id=\"PKG1\"", "id=\"" + first + "\"").replace("id=\"PKG2\"", "id=\"" + second + "\"")
                .replace("<DeliveryPackageResultCount>2<", "<DeliveryPackageResultCount>" + count + "<");
        Files.writeString(Path.of(System.getProperty("ftpserver.root"), name), text);
    }

    private static String alert(String file) {
        // A minimal alert that names only the file.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BureauReturnFileAlert><FileName>" + file + "</FileName></BureauReturnFileAlert>";
    }

    /** The results that reach the host for these packages within 20 seconds, by package id. */
    private static Map<String, DeliveryPackageResult> results(String... packageIds) throws Exception {
        return results(20, packageIds);
    }

    private static Map<String, DeliveryPackageResult> results(int seconds, String... packageIds) throws Exception {
        Map<String, DeliveryPackageResult> results = new HashMap<String, DeliveryPackageResult>();
        // Polls once a second up to the given seconds, stopping once every id has a result;
        // results for other packages are consumed and dropped, and a later result for the same id
        // replaces the earlier one.
        for (int i = 0; i < seconds && results.size() < packageIds.length; i++)
            for (Message message : receive(System.getProperty("send_destination"), 1, 1000)) {
                DeliveryPackageResult result = (DeliveryPackageResult) ((ObjectMessage) message).getObject();
                if (Arrays.asList(packageIds).contains(result.packageId.id))
                    results.put(result.packageId.id, result);
            }
        return results;
    }

    /** The text of the next reject message of that type for the bureau. */
    private static String reject(String type) throws Exception {
        // Filtered by JMS type, waiting up to 20 seconds; exactly one must arrive.
        List<Message> rejects = receive(System.getProperty("bureau_outbound_queue"), "JMSType = '" + type + "'", 1, 20000);
        assertEquals(type, 1, rejects.size());
        return ((TextMessage) rejects.get(0)).getText();
    }

    @Test
    public void aReturnFileGivesTheHostEachPackagesResult() throws Exception {
        delivered("RT-1", "RT-2");
        returnFile("BRF-RT.xml", "RT-1", "RT-2", 2);
        bureauSends("BureauReturnFileAlert", alert("BRF-RT.xml"));
        Map<String, DeliveryPackageResult> results = results("RT-1", "RT-2");
        DeliveryPackageResult pass = results.get("RT-1");
        assertTrue(pass.successful);
        // RT-1 passes and carries ChipId among its result data.
        assertTrue(Arrays.stream(pass.resultData).anyMatch(d -> d.name.equals("ChipId") && d.value.equals("04A1B2C3D4E5F6")));
        assertEquals(2, pass.operationResults.length);
        assertFalse(results.get("RT-2").successful);
        // RT-2 comes back unsuccessful with result code -210.
        assertEquals(-210, results.get("RT-2").resultCode);
    }

    @Test
    public void aWrongCountRejectsTheWholeFile() throws Exception {
        delivered("RT-3", "RT-4");
        // A count of 3 against two records rejects the whole file with code 104 and gives no
        // results.
        returnFile("BRF-COUNT.xml", "RT-3", "RT-4", 3);
        bureauSends("BureauReturnFileAlert", alert("BRF-COUNT.xml"));
        String reject = reject("BureauReturnRejectFile");
        assertTrue(reject, reject.contains("<ErrorCode>104</ErrorCode>") && reject.contains("BRF-COUNT.xml"));
        // Only three seconds are waited: neither package may have a result.
        assertTrue(results(3, "RT-3", "RT-4").isEmpty());

        // the packages still wait for their results
        returnFile("BRF-COUNT-OK.xml", "RT-3", "RT-4", 2);
        bureauSends("BureauReturnFileAlert", alert("BRF-COUNT-OK.xml"));
        assertEquals(2, results("RT-3", "RT-4").size());
    }

    @Test
    public void anUnknownPackageRejectsItsRecordOnly() throws Exception {
        delivered("RT-5", "RT-6");
        // The second record's id matches no delivered package: only that record is rejected, with
        // code 200, and RT-5 still gets its result.
        returnFile("BRF-UNKNOWN.xml", "RT-5", "NO-SUCH", 2);
        bureauSends("BureauReturnFileAlert", alert("BRF-UNKNOWN.xml"));
        String reject = reject("BureauReturnRejectRecord");
        assertTrue(reject, reject.contains("<ErrorCode>200</ErrorCode>") && reject.contains("id=\"NO-SUCH\""));
        assertNotNull(results("RT-5").get("RT-5"));
    }

    @Test
    public void rejectsGoToTheFtpSiteWhenNotReportedToMQ() throws Exception {
        delivered("RT-7", "RT-8");
        // Sends rejects to files instead of the queue; finally restores true so the other tests'
        // rejects go to the queue again.
        System.setProperty("ReportBureauRejectsToMQ", "false");
        try {
            returnFile("BRF-TOFILE.xml", "RT-7", "RT-8", 5);
            bureauSends("BureauReturnFileAlert", alert("BRF-TOFILE.xml"));
            File rejects = new File(System.getProperty("ftpserver.root"), System.getProperty("ftp.external.rejects"));
            File[] files = null;
            // Polls every 200 ms up to 100 times, about 20 seconds, for a file named Reject_
            // followed by the return file's name.
            for (int i = 0; i < 100 && (files == null || files.length == 0); i++) {
                Thread.sleep(200);
                files = rejects.listFiles((dir, name) -> name.startsWith("Reject_BRF-TOFILE"));
            }
            assertEquals(1, files.length);
            // The count of 5 against two records gives the same code 104 as on the queue.
            assertTrue(Files.readString(files[0].toPath()).contains("<ErrorCode>104</ErrorCode>"));
        } finally {
            System.setProperty("ReportBureauRejectsToMQ", "true");
        }
    }

    @Test
    public void aReturnMessageIsAppliedLikeARecord() throws Exception {
        delivered("RT-9", "RT-10");
        String message = Files.readString(Path.of("examples/returns/sample-return.xml"));
        // Cuts the inner content of the sample's first DeliveryPackageResult and gives it the id
        // RT-9; it is then wrapped in a BureauReturnMessage naming the bureau's scope and id.
        message = message.substring(message.indexOf("<DeliveryPackageResult>") + "<DeliveryPackageResult>".length(),
                message.indexOf("</DeliveryPackageResult>")).replace("id=\"PKG1\"", "id=\"RT-9\"");
        bureauSends("BureauReturnMessage", "<BureauReturnMessage><Bureau scope=\"EXAMPLE\" id=\"" + BUREAU + "\"/>" + message
                + "</BureauReturnMessage>");
        assertTrue(results("RT-9").get("RT-9").successful);
    }

    @Test
    public void aMalformedAlertIsRejected() throws Exception {
        // The closing tag does not match the opening one, so the XML does not parse and the file
        // is rejected with code 102.
        bureauSends("BureauReturnFileAlert", "<BureauReturnFileAlert><FileName>x.xml</FileName></BureauReturnFileAlrt>");
        assertTrue(reject("BureauReturnRejectFile").contains("<ErrorCode>102</ErrorCode>"));
    }
}
