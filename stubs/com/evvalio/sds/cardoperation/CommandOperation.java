// Stand-in for the maker's SDS core card operations (not available): one card command (APDU).
package com.evvalio.sds.cardoperation;

import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;

public abstract class CommandOperation extends CardOperation {
    private static final long serialVersionUID = 1L;

    public boolean accept(DeliveryVisitor visitor)
            throws VisitFailedException, ExternalProblemException, CardTerminalException {
        return visitor.visitCommandOperation(this);
    }
}
