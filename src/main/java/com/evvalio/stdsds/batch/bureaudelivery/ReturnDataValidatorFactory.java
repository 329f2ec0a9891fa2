package com.evvalio.stdsds.batch.bureaudelivery;

/**
 * Factory for creating ReturnDataValidator objects
 *
 */

public class ReturnDataValidatorFactory
{
    /**
     * Constructor
     */
    public ReturnDataValidatorFactory()
    {
    }

    /**
     * Factory Method to create a ReturnDataValidator object based upon the supplied platform id.
     *
     * @param platformId
     *        Platform Id
     * @return ReturnDataValidator
     *        returned ReturnDataValidator object for the platform, or null if the platform has none
     */

    public static ReturnDataValidator createReturnDataValidator(int platformId)
    {
        // Ids 2, 3 and 7 share the JavaCard validator. Any id not listed returns null, so callers
        // must handle a platform that has no validator.
        switch(platformId)
        {
            case 1:
                return new MultosReturnDataValidator();
            case 2:
            case 3:
            case 7:
                return new JavaCardReturnDataValidator();
            case 6:
                return new MifareReturnDataValidator();

        }

        return null;
    }
}
