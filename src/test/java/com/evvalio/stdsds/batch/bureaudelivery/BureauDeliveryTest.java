/*
 * Exercises bureau delivery end to end against the running server: packages are staged, a delivery
 * is triggered, and the batch files written under the FTP site and the alerts sent to the bureau
 * are checked. One test expects packages of different kinds in separate batch files, each file
 * alerted and its packages no longer staged. Another expects a package whose platform has no batch
 * builder to produce no file and no alert while still leaving the staged list. A third expects a
 * direct bureau to receive its file without any delivery call.
 */
package com.evvalio.stdsds.batch.bureaudelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

import com.evvalio.stdsds.ServerTestSupport;

/** Delivery to the bureaus: batch files on the FTP site and alerts on the bureau's queue. */
public class BureauDeliveryTest extends ServerTestSupport {

    @Test
    public void deliversTheStagedPackagesToTheBureau() throws Exception {
        create("BD-1");
        create("BD-2");
        // BD-3 comes from the second sample request rather than from create, and is expected below
        // in a batch file of its own, typed TLV.
        send(System.getProperty("submit_queue"), request("create-pkg2.txt", "packageId", "BD-3"), "BD-3");
        // The pause lets the submission be staged before delivery is triggered, so BD-3 is part of
        // this batch.
        Thread.sleep(1500);
        assertTrue(deliver(BUREAU));

        // BD-1 and BD-2 must share one file whose package count is 2, and exactly one file may
        // hold all three texts.
        List<File> javaCard = siteFiles("id=\"BD-1\"", "id=\"BD-2\"", "<DeliveryPackageCount>2</DeliveryPackageCount>");
        assertEquals(1, javaCard.size());
        String text = java.nio.file.Files.readString(javaCard.get(0).toPath());
        assertTrue(javaCard.get(0).getName().matches("DP.*\\.xml"));
        assertTrue(text, text.contains("type=\"GPCommonInstall\"") && text.contains("type=\"GPLoad\"")
                && text.contains("keyType=\"GPDataTransportKey\"") && text.contains("name=\"PIN\" encoding=\"HexString\""));
        List<File> tlv = siteFiles("id=\"BD-3\"", "type=\"TLV\"");
        assertEquals(1, tlv.size());
        // the header lists each key once: the platform's DataTransportKey and the PIN's key
        String header = java.nio.file.Files.readString(tlv.get(0).toPath());
        // With limit -1 split keeps trailing empty pieces, so pieces minus one counts occurrences:
        // one occurrence gives 2 pieces, 2 - 1 = 1.
        assertEquals(1, header.split("keyType=\"DataTransportKey\"", -1).length - 1);
        assertEquals(1, header.split("keyType=\"PinDataTransportKey\"", -1).length - 1);

        assertTrue(alerted(javaCard.get(0), tlv.get(0)));
        List<String> staged = staged(BUREAU);
        assertFalse(staged.contains("BD-1") || staged.contains("BD-2") || staged.contains("BD-3"));

        assertFalse("nothing is left to deliver", deliver(BUREAU));
    }

    @Test
    public void aPlatformWithoutBuilderFailsItsBatch() throws Exception {
        // Drains up to ten leftover messages so that an alert from an earlier test cannot be
        // counted at the end.
        receive(System.getProperty("bureau_outbound_queue"), 10, 500);
        send(System.getProperty("submit_queue"), request("create-pkg2.txt", "packageId", "BD-5", "platform", "5"), "BD-5");
        Thread.sleep(1500);
        assertTrue(deliver(BUREAU));
        assertEquals(0, siteFiles("id=\"BD-5\"").size());
        assertFalse(staged(BUREAU).contains("BD-5"));
        assertEquals("no alert for the failed batch", 0,
                receive(System.getProperty("bureau_outbound_queue"), "JMSType = 'BureauDeliveryFileAlert'", 1, 1000).size());
    }

    @Test
    public void aDirectBureauIsSentEachPackageAtOnce() throws Exception {
        send(System.getProperty("submit_queue"),
                request("create-pkg2.txt", "packageId", "BD-D", "destination", "EXAMPLE|DirectBureau|ExampleSite"), "BD-D");
        // Polls up to 100 times at 100 ms, about 10 seconds, since a direct bureau's file appears
        // without any deliver call.
        for (int i = 0; i < 100 && siteFiles("id=\"BD-D\"").isEmpty(); i++)
            Thread.sleep(100);
        List<File> files = siteFiles("id=\"BD-D\"", "<DeliveryPackageCount>1</DeliveryPackageCount>", "id=\"DirectBureau|ExampleSite\"");
        assertEquals(1, files.size());
        assertTrue(alerted(files.get(0)));
    }
}
