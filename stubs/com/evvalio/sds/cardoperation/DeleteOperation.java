// Stand-in for the maker's SDS core card operations (not available): an operation that deletes an application.
package com.evvalio.sds.cardoperation;

import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;

public abstract class DeleteOperation extends CardOperation {
    private static final long serialVersionUID = 1L;

    protected String aid;

    public boolean accept(DeliveryVisitor visitor)
            throws VisitFailedException, ExternalProblemException, CardTerminalException {
        return visitor.visitDeleteOperation(this);
    }

    public String getAID() {
        return aid;
    }
}
