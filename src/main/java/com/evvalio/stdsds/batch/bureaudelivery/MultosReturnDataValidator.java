package com.evvalio.stdsds.batch.bureaudelivery;

import com.evvalio.stdsds.batch.bureaudelivery.exception.ReturnDataValidatorException;

import java.util.Map;

/**
 * This class validates the compulsory items for a return file for a Multos batch. The compulsory
 * items for Multos are: <ul> <li>MCDNumber</li> <li>MCDPublicKey</li> <li>MULTOS_Data</li>
 * <li>ManfData</li> </ul>
 *
 */

public class MultosReturnDataValidator implements ReturnDataValidator
{
    /** The production data items that must be returned */
    public static final String[] MULTOS_PROD_DATA_ITEMS = new String[]
    {
        "Multos.MCDNumber",
            "Multos.MCDPublicKey",
            "Multos.MULTOS_Data",
            "Multos.ManfData"
    };

    /**
     * Constructor
     */
    public MultosReturnDataValidator()
    {
    }

    /**
     * Validate the data items returned by the bureau. This checks that the items required by the
     * MULTOS platform are set.
     *
     * @param productionData production data returned by the bureau
     *
     * @exception ReturnDataValidatorException if data items are missing
     */
    public void validateProductionData(Map productionData) throws ReturnDataValidatorException
    {
        // Only presence is checked, so a null or empty value passes. Keys include the "Multos."
        // prefix and must match exactly, and the first missing key in array order is the one
        // reported.
        for(int i = 0; i < MULTOS_PROD_DATA_ITEMS.length; i++)
        {
            if(!productionData.containsKey(MULTOS_PROD_DATA_ITEMS[i]))
            {
                throw new ReturnDataValidatorException("Production Data Item "+
                                                                             MULTOS_PROD_DATA_ITEMS[i]+" not found.");
            }
        }
    }
}
