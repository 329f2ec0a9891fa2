package com.evvalio.stdsds.batch.bureaudelivery;

import com.evvalio.stdsds.batch.bureaudelivery.exception.ReturnDataValidatorException;

import java.util.Map;

/**
 * This class validates the compulsory items for a return file for a MIFARE batch. <br> . The
 * compulsory items are: <ul> <li>SystemNumber</li> <li>SoftwareVersion</li> <li>IssuanceOperator</li>
 * <li>SignedCCHSData</li> <li>EngravedID</li> <li>ReceiptDateTime</li>
 * <li>RemakeCount</li> <li>CardStockUsed</li> </ul>
 *
  */

public class MifareReturnDataValidator implements ReturnDataValidator
{
    /** The production data items that must be returned */
    public static final String[] MIFARE_PROD_DATA_ITEMS = new String[]
    {
        "SystemNumber",
            "SoftwareVersion",
            "IssuanceOperator",
            "SignedCCHSData",
            "EngravedID",
            "ReceiptDateTime",
            "RemakeCount",
            "CardStockUsed"
    };

    /**
     * Constructor
     */
    public MifareReturnDataValidator()
    {
    }

    /**
     * Validate the data items returned by the bureau. This checks that the items required by the
     * MIFARE platform are set.
     *
     * @param productionData production data returned by the bureau
     *
     * @exception ReturnDataValidatorException if data items are missing
     */
    public void validateProductionData(Map productionData) throws ReturnDataValidatorException
    {
        // Only presence is checked, so a key mapped to null or to an empty string passes. Keys
        // must match exactly, and the first missing key in array order is the one reported.
        for(int i = 0; i < MIFARE_PROD_DATA_ITEMS.length; i++)
        {
            if(!productionData.containsKey(MIFARE_PROD_DATA_ITEMS[i]))
            {
                throw new ReturnDataValidatorException("Production Data Item "+
                                                                             MIFARE_PROD_DATA_ITEMS[i]+" not found.");
            }
        }
    }
}
