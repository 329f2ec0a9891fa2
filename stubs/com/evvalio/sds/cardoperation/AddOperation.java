// Stand-in for the maker's SDS core card operations (not available): an operation that loads and installs an application.
package com.evvalio.sds.cardoperation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;

public abstract class AddOperation extends CardOperation {
    private static final long serialVersionUID = 1L;

    protected String aid;
    protected BuildableImage appletImage;
    protected final List<CommandOperation> persoCommands = new ArrayList<CommandOperation>();

    public boolean accept(DeliveryVisitor visitor)
            throws VisitFailedException, ExternalProblemException, CardTerminalException {
        return visitor.visitAddOperation(this);
    }

    public String getAID() {
        return aid;
    }

    public BuildableImage getAppletImage() {
        return appletImage;
    }

    /** The personalisation commands, in order. */
    public Iterator<CommandOperation> getPersoCommands() {
        return persoCommands.iterator();
    }
}
