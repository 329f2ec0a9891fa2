package com.evvalio.stdsds.batch.bureaudelivery;

import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;

/**
 * Transforms a CardOperation from a batch into a name-value pair representation of a DPItem
 * <p>
 * This nv-pair representation provides a flexible way of passing named items of various
 * types such as Images or AIDs.
 * 
 * @see DPItem
 * 
 */

public interface DPItemBuilder {

    /**
     * Builds the DPItem
     * 
     * @param op
     *            the typical AddOp
     * @return the built DPItem
     * @throws DispatchException
     * @throws ExternalProblemException
     */
    DPItem build(AddOperation op) throws DispatchException,
            ExternalProblemException;
}
