/*
 * Runs the deployed return workflow end to end and checks which records the bureau gets back as
 * rejects. The first test creates and delivers five packages. It then writes one bureau return
 * file to the FTP root holding four bad records and one good one, announces the file, and collects
 * the reject codes from the bureau outbound queue by package id. The good record must instead
 * reach send_destination. The helpers assemble the file from the header, the records and a
 * trailing record count. The second test swaps the two header elements so that the whole file is
 * rejected.
 */
package com.evvalio.stdsds.jmsimpl.bureaudelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.junit.Test;

import com.evvalio.stdsds.ServerTestSupport;
import com.evvalio.stdsds.ejb.destinationdelivery.DeliveryPackageResult;

/** The return interpreter's rules for files and records, through the deployed return workflow. */
public class ReturnRulesTest extends ServerTestSupport {

    /**
     * Two operation results with different AIDs. RR-1 alters the first AID and RR-2 keeps only the
     * first OperationResults, so each of these records differs from the good RR-5 in one respect.
     */
    private static final String OPERATIONS = "<OperationResults><OperationId>OP1</OperationId><AID>A0000000031010</AID></OperationResults>"
            + "<OperationResults><OperationId>OP2</OperationId><AID>A00000000310</AID></OperationResults>";

    /**
     * Builds a passed result in a fixed element order: tracking reference, a fixed personalisation
     * date, then a Pass block with the card identifier, the given production data and the given
     * operations.
     */
    private static String pass(String id, String productionData, String operations) {
        return "<DeliveryPackageResult><TrackingReference scope=\"EXAMPLE\" id=\"" + id + "\"/>"
                + "<CardPersonalisationDate>1765540800000</CardPersonalisationDate><Pass><CardIdentifier>0A0B</CardIdentifier>"
                + productionData + operations + "</Pass></DeliveryPackageResult>";
    }

    private static String fail(String id, int code) {
        return "<DeliveryPackageResult><TrackingReference scope=\"EXAMPLE\" id=\"" + id + "\"/>"
                + "<CardPersonalisationDate>1765540800000</CardPersonalisationDate><Fail><ErrorCode>" + code
                + "</ErrorCode><Description>failed</Description></Fail></DeliveryPackageResult>";
    }

    /** Puts a return file with these records on the FTP site and announces it. */
    private static void returnFile(String name, String header, String... records) throws Exception {
        StringBuilder text = new StringBuilder("<BureauReturnFile>").append(header);
        for (String record : records)
            text.append(record);
        // The count follows the records and is records.length, so it always matches the records
        // given; a call with no records writes a count of 0.
        text.append("<DeliveryPackageResultCount>").append(records.length).append("</DeliveryPackageResultCount></BureauReturnFile>");
        Files.writeString(Path.of(System.getProperty("ftpserver.root"), name), text);
        // The alert carries only the file name, so the file is written first and only then
        // announced.
        bureauSends("BureauReturnFileAlert", "<BureauReturnFileAlert><FileName>" + name + "</FileName></BureauReturnFileAlert>");
    }

    /**
     * FileInformation comes before Bureau here; elementsOutOfOrderRejectTheFile reverses them.
     */
    private static final String HEADER = "<FileInformation fileInstance=\"BRF-R\" fileCreationDate=\"1765540800000\"/>"
            + "<Bureau scope=\"EXAMPLE\" id=\"ExampleBureau|ExampleSite\"/>";

    /** The codes of the rejects that reach the bureau within the time, by package id (or FILE). */
    private static Map<String, Integer> rejects(int count) throws Exception {
        Map<String, Integer> codes = new HashMap<String, Integer>();
        Pattern id = Pattern.compile("TrackingReference scope=\"EXAMPLE\" id=\"([^\"]+)\"");
        Pattern code = Pattern.compile("<ErrorCode>(-?\\d+)</ErrorCode>");
        // Polls at most 30 times, each poll waiting up to 1000 ms for one reject, and stops once
        // count distinct keys are collected. A later reject for the same key replaces the earlier
        // one. A reject without a TrackingReference is stored under FILE.
        for (int i = 0; i < 30 && codes.size() < count; i++)
            for (Message message : receive(System.getProperty("bureau_outbound_queue"), "JMSType LIKE 'BureauReturnReject%'", 1, 1000)) {
                String text = ((TextMessage) message).getText();
                Matcher matcher = id.matcher(text);
                Matcher found = code.matcher(text);
                found.find();
                codes.put(matcher.find() ? matcher.group(1) : "FILE", Integer.valueOf(found.group(1)));
            }
        return codes;
    }

    @Test
    public void eachBadRecordIsRejectedWithItsCode() throws Exception {
        for (String id : new String[] { "RR-1", "RR-2", "RR-3", "RR-4", "RR-5" })
            create(id);
        assertTrue(deliver(BUREAU));
        // Takes off up to ten messages that the delivery left on the bureau outbound queue,
        // waiting 500 ms.
        receive(System.getProperty("bureau_outbound_queue"), 10, 500);
        String good = "<ProductionData name=\"GP.CMKKeySetVersion\">01</ProductionData>";
        // RR-1 has OP1's AID changed and expects 207. RR-2 keeps only the first OperationResults
        // (the +19 is the length of its closing tag) and expects 206. RR-3 has no production data
        // and RR-4 is a Fail with code -5; both expect 204. RR-5 is the good record.
        returnFile("BRF-RULES.xml", HEADER,
                pass("RR-1", good, OPERATIONS.replace("A0000000031010", "A0000000099999")),
                pass("RR-2", good, OPERATIONS.substring(0, OPERATIONS.indexOf("</OperationResults>") + 19)),
                pass("RR-3", "", OPERATIONS),
                fail("RR-4", -5),
                pass("RR-5", good, OPERATIONS));
        Map<String, Integer> codes = rejects(4);
        assertEquals(Integer.valueOf(207), codes.get("RR-1"));
        assertEquals(Integer.valueOf(206), codes.get("RR-2"));
        assertEquals(Integer.valueOf(204), codes.get("RR-3"));
        assertEquals(Integer.valueOf(204), codes.get("RR-4"));
        // Waits 2000 ms for any fifth reject; none may arrive, because RR-5 is accepted.
        assertEquals("RR-5 is not rejected", 0,
                receive(System.getProperty("bureau_outbound_queue"), "JMSType LIKE 'BureauReturnReject%'", 1, 2000).size());
        // The accepted record is passed on to send_destination as an ObjectMessage holding a
        // DeliveryPackageResult.
        List<Message> results = receive(System.getProperty("send_destination"), 1, 10000);
        assertEquals("RR-5", ((DeliveryPackageResult) ((ObjectMessage) results.get(0)).getObject()).packageId.id);

        // RR-5 is complete and expects no more results
        returnFile("BRF-AGAIN.xml", HEADER, pass("RR-5", good, OPERATIONS));
        assertEquals(Integer.valueOf(202), rejects(1).get("RR-5"));
    }

    @Test
    public void elementsOutOfOrderRejectTheFile() throws Exception {
        // Bureau precedes FileInformation and the file has no records. The reject has no tracking
        // reference, so rejects() keys it as FILE, and it must carry code 102.
        returnFile("BRF-ORDER.xml", "<Bureau scope=\"EXAMPLE\" id=\"ExampleBureau|ExampleSite\"/>"
                + "<FileInformation fileInstance=\"BRF-O\" fileCreationDate=\"1765540800000\"/>");
        assertEquals(Integer.valueOf(102), rejects(1).get("FILE"));
    }
}
