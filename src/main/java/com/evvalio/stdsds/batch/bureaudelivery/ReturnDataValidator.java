package com.evvalio.stdsds.batch.bureaudelivery;

import com.evvalio.stdsds.batch.bureaudelivery.exception.ReturnDataValidatorException;

import java.util.Map;

/**
 * This interface provides a method for validating the production data returned from the bureau
 * for a batch of cards.
 *
 */

interface ReturnDataValidator
{
    /**
     * Validate the data items returned by the bureau. The production data items can be
     * anything: The MULTOS platform for example demands these data items: <ul>
     *
     * <li><i>MCDNumber</i></li> <li><i>MCDPublicKey</i></li> <li><i>MULTOS_Data</i></li>
     * <li><i>ManfData</i></li>
     *
     * </ul>
     *
     * @param productionData
     *        production data returned by the bureau
     * @exception ReturnDataValidatorException
     *            if data items are missing or empty
     */
    public void validateProductionData(Map productionData) throws ReturnDataValidatorException;
}
