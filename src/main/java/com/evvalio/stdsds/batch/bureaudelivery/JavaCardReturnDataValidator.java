package com.evvalio.stdsds.batch.bureaudelivery;

import com.evvalio.stdsds.batch.bureaudelivery.exception.ReturnDataValidatorException;

import java.util.Map;

/**
 * This class validates the compulsory items for a return file for a Java Card batch.
 * 
 */

public class JavaCardReturnDataValidator implements ReturnDataValidator
{
    /** GP return data item: CMK key set version */
    public static final String CMK_KEY_SET_VER = "GP.CMKKeySetVersion";
    
    /** GP return data item: Issuer Identification Number */
    public static final String IIN = "GP.IIN";
    
    /** keys that MUST be supplied in JavaCard return files */
    public static final String[] requiredKeys = { CMK_KEY_SET_VER, IIN, };
    
    /**
     * Validate the data items returned by the bureau. This checks that the items
     * required by the GP platform are set and are non-empty.
     * 
     * @param productionData production data returned by the bureau
     * @exception ReturnDataValidatorException if data items are missing or empty
     */
    public void validateProductionData(Map productionData) throws ReturnDataValidatorException
    {
        // Keys are checked in requiredKeys order, the CMK key set version before the IIN.
        String value = null;

        // Stops at the first failing key, so only one missing or empty item is reported per call.
        for(int i = 0; i < requiredKeys.length; i++)
        {
            if(!productionData.containsKey(requiredKeys[i]))
            {
                throw new ReturnDataValidatorException("Production Data Item \""
                        +requiredKeys[i]+"\" not found, "
                        +"it is REQUIRED for the GP platform.");
            }
            // A key mapped to null passes the containsKey test above and is rejected here; a value
            // that is not a String raises ClassCastException.
            value = (String)productionData.get(requiredKeys[i]);
            if((value==null)||(value.length()<=0))
            {
                throw new ReturnDataValidatorException("Production Data Item \""
                        +requiredKeys[i]+"\" is EMPTY! "
                        +"data for this item MUST be supplied.");
            }
        }
        
    }
}
