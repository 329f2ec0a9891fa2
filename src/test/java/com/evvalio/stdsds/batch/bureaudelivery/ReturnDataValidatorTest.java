/*
 * Checks which validator the factory returns for each platform number and which production data
 * each validator accepts: a complete map passes, while a missing key, or for the JavaCard
 * validator an empty value, throws ReturnDataValidatorException.
 */
package com.evvalio.stdsds.batch.bureaudelivery;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.evvalio.stdsds.batch.bureaudelivery.exception.ReturnDataValidatorException;

/** The production data that each platform's validator requires of a bureau's Pass. */
public class ReturnDataValidatorTest {

    /**
     * Builds a map from alternating keys and values; pairs must have even length, since each key
     * reads pairs[i + 1].
     */
    static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2)
            data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    /**
     * Passes only when ReturnDataValidatorException is thrown; acceptance fails the test with the
     * data in the message, and any other exception escapes as an error.
     */
    static void rejected(ReturnDataValidator validator, Map<String, String> data) {
        try {
            validator.validateProductionData(data);
            fail("accepted " + data);
        } catch (ReturnDataValidatorException expected) {
        }
    }

    @Test
    public void eachPlatformRequiresItsData() throws Exception {
        ReturnDataValidator javaCard = ReturnDataValidatorFactory.createReturnDataValidator(2);
        // Platform 7 must also yield a JavaCardReturnDataValidator; the validator of platform 2 is
        // then checked with its two GP keys.
        assertTrue(ReturnDataValidatorFactory.createReturnDataValidator(7) instanceof JavaCardReturnDataValidator);
        javaCard.validateProductionData(data("GP.CMKKeySetVersion", "01", "GP.IIN", "400012"));
        rejected(javaCard, data("GP.CMKKeySetVersion", "01"));
        // An empty value is refused here, yet the Mifare validator below accepts eight empty
        // values, so it checks only that its keys are present.
        rejected(javaCard, data("GP.CMKKeySetVersion", "", "GP.IIN", "400012"));

        ReturnDataValidator mifare = ReturnDataValidatorFactory.createReturnDataValidator(6);
        Map<String, String> mifareData = data("SystemNumber", "", "SoftwareVersion", "", "IssuanceOperator", "", "SignedCCHSData", "",
                "EngravedID", "", "ReceiptDateTime", "", "RemakeCount", "", "CardStockUsed", "");
        mifare.validateProductionData(mifareData);
        // Removing one of the eight keys is enough for rejection.
        mifareData.remove("RemakeCount");
        rejected(mifare, mifareData);

        ReturnDataValidator multos = ReturnDataValidatorFactory.createReturnDataValidator(1);
        multos.validateProductionData(data("Multos.MCDNumber", "1", "Multos.MCDPublicKey", "2", "Multos.MULTOS_Data", "3", "Multos.ManfData", "4"));
        // Leaving out the fourth Multos key, ManfData, is enough for rejection.
        rejected(multos, data("Multos.MCDNumber", "1", "Multos.MCDPublicKey", "2", "Multos.MULTOS_Data", "3"));

        // Platform 4 has no validator: the factory returns null rather than throwing.
        assertNull(ReturnDataValidatorFactory.createReturnDataValidator(4));
    }
}
