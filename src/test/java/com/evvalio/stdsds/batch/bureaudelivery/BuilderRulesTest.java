/*
 * Tests the bureau batch rules: which DPItem builder and key name each platform number maps to,
 * how the TLV builder lays out perso commands and enciphers one of them, how Multos padding fills
 * a block, and how StdBatchDispatcherAdapter renames files before handing them to the dispatcher
 * it wraps. Each test builds its bureau through bureau(), which sets the key properties first.
 * NameKeeper records the names the adapter passes on, so the renaming can be checked.
 */
package com.evvalio.stdsds.batch.bureaudelivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.evvalio.sds.bureaudestination.BatchBureau;
import com.evvalio.sds.bureaudestination.BatchDispatcher;
import com.evvalio.sds.cardoperation.BuildableImageLeaf;
import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.stdsds.batch.bureaudelivery.exception.KeyNotFoundException;

/** The rules of the DPItem builders and the dispatcher adapter. */
public class BuilderRulesTest {

    static final String KEY = "0123456789ABCDEFFEDCBA9876543210";

    /** A bureau with every key but the KEK. */
    static BatchBureau bureau() {
        // Properties named after the bureau supply the keys the builders look up; KEK is
        // deliberately left out so that platform 10 fails.
        for (String name : new String[] { "DataTransportKey", "PinDataTransportKey", "GPDataTransportKey", "PseudoKTUKey" })
            System.setProperty("bureau.RuleBureau.key." + name, KEY);
        return new BatchBureau("RuleBureau", new Area(new Scope("RULES"), "RuleArea"));
    }

    @Test
    public void thePlatformChoosesTheBuilderAndItsKey() throws Exception {
        BatchBureau bureau = bureau();
        assertTrue(DPItemBuilderFactory.createDPItemBuilder(4, bureau) instanceof TlvDPItemBuilder);
        assertTrue(DPItemBuilderFactory.createDPItemBuilder(6, bureau) instanceof MifareDPItemBuilder);
        assertTrue(DPItemBuilderFactory.createDPItemBuilder(1, bureau) instanceof MultosDPItemBuilder);
        assertTrue(DPItemBuilderFactory.createDPItemBuilder(2, bureau) instanceof JavaCardDPItemBuilder);
        assertTrue(DPItemBuilderFactory.createDPItemBuilder(9, bureau) instanceof JavaCardDPItemBuilder);
        // Platform 5 is a known number with no builder, so the factory returns null instead of
        // throwing.
        assertNull(DPItemBuilderFactory.createDPItemBuilder(5, bureau));
        assertEquals("DataTransportKey", DPItemBuilderFactory.getRequiredKeyName(4));
        assertEquals("PseudoKTUKey", DPItemBuilderFactory.getRequiredKeyName(1));
        assertEquals("GPDataTransportKey", DPItemBuilderFactory.getRequiredKeyName(3));
        assertEquals("KEK", DPItemBuilderFactory.getRequiredKeyName(10));
        try {
            // Platform 10 needs the KEK (asserted just above), which this bureau lacks, so
            // building fails on the missing key.
            DPItemBuilderFactory.createDPItemBuilder(10, bureau);
            fail("the KEK is missing");
        } catch (KeyNotFoundException expected) {
        }
        try {
            // Platform 11 is outside the numbers the factory accepts, which is a different failure
            // from a missing key.
            DPItemBuilderFactory.createDPItemBuilder(11, bureau);
            fail();
        } catch (InvalidArgumentException expected) {
        }
    }

    @Test
    public void theTlvImageEnciphersCommandEightUnderTheTransportKey() throws Exception {
        byte[] secret = HexFormat.of().parseHex("00112233445566778899AABBCCDDEEFF");
        SimpleAddOperation add = new SimpleAddOperation();
        add.setId("TLV1");
        add.setAID("A0000000041010");
        // Plain command: the image is P1 P2, a two-byte length and the data in clear, giving 9F10
        // 0004 01020304.
        add.addPersoCommand(new SimpleCommandOperation(0, 1, (byte) 0x80, (byte) 0, (byte) 0x9F, (byte) 0x10, 0, 4, null,
                new BuildableImageLeaf(HexFormat.of().parseHex("01020304"), "c1")));
        // The command built with 8 has the same header layout, 008F 0010 (16 bytes), but its data
        // is expected enciphered under DataTransportKey.
        add.addPersoCommand(new SimpleCommandOperation(0, 8, (byte) 0x80, (byte) 0, (byte) 0x00, (byte) 0x8F, 0, 16, null,
                new BuildableImageLeaf(secret, "c2")));
        DPItem item = DPItemBuilderFactory.createDPItemBuilder(4, bureau()).build(add);

        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        // The 32-hex-digit key is widened to 24 bytes by appending its first half, as DESede needs
        // a K1 K2 K1 key; the 16-byte secret is two whole DES blocks, so NoPadding fits.
        byte[] key = HexFormat.of().parseHex(KEY + KEY.substring(0, 16));
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        String expected = "9F10000401020304" + "008F0010" + HexFormat.of().withUpperCase().formatHex(des.doFinal(secret));
        assertEquals("TLV", item.getType());
        assertEquals(expected, item.getImageValue("TLV"));
        assertEquals("A0000000041010", item.getAidValue("Application AID"));
    }

    @Test
    public void multosPaddingHoldsThePadLength() throws Exception {
        MultosDPItemBuilder multos = (MultosDPItemBuilder) DPItemBuilderFactory.createDPItemBuilder(1, bureau());
        // Five bytes pad to eight; the three pad bytes each hold the pad length 3.
        assertArrayEquals(HexFormat.of().parseHex("0102030405030303"), multos.padDataBlock(HexFormat.of().parseHex("0102030405")));
        // A full 8-byte block still gets a whole extra block of padding, giving 16, so the pad
        // length is always present.
        assertEquals(16, multos.padDataBlock(new byte[8]).length);
    }

    /** A dispatcher that keeps the name it is given. */
    static class NameKeeper implements BatchDispatcher {
        String name;
        /**
         * Names in call order, one per copy or dispatch, as the adapter passed them.
         */
        final List<String> dispatched = new ArrayList<String>();

        public void setFilename(String name) {
            this.name = name;
        }

        public String getFilename() {
            return name;
        }

        public void copy(InputStream data) {
            dispatched.add(name);
        }

        public void dispatch(InputStream data, boolean encrypt, String keyAlias) {
            dispatched.add(name);
        }
    }

    @Test
    public void theAdapterNamesTheFileDpXml() throws Exception {
        NameKeeper wrapped = new NameKeeper();
        StdBatchDispatcherAdapter adapter = new StdBatchDispatcherAdapter(wrapped, null);
        // Dispatched before any name is set, so the adapter must supply one; the assertion only
        // checks that it has the form DP…xml.
        adapter.dispatch(new ByteArrayInputStream(new byte[0]), false, null);
        adapter.setFilename("bdf-1.txt");
        // "bdf-1.txt" should reach the wrapped dispatcher as "DPbdf-1.xml": prefix added,
        // extension replaced.
        adapter.dispatch(new ByteArrayInputStream(new byte[0]), false, null);
        adapter.setFilename("DPready.xml");
        // A name that already has the form DP…xml passes through copy unchanged.
        adapter.copy(new ByteArrayInputStream(new byte[0]));
        assertTrue(wrapped.dispatched.get(0), wrapped.dispatched.get(0).matches("DP.+\\.xml"));
        assertEquals(List.of("DPbdf-1.xml", "DPready.xml"), wrapped.dispatched.subList(1, 3));
    }
}
