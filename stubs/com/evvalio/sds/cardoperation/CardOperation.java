// Stand-in for the maker's SDS core card operations (not available): an operation on a card, with platform data.
package com.evvalio.sds.cardoperation;

import java.io.Serializable;

import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;

public abstract class CardOperation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private final DataStore platformSpecificData = new DataStore();
    private CardOperation verifyOperation;
    private CardOperation undoOperation;

    /** Calls the visitor's method for this kind of operation. */
    public abstract boolean accept(DeliveryVisitor visitor)
            throws VisitFailedException, ExternalProblemException, CardTerminalException;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Adds one platform-specific data element. */
    public void setPlatformSpecificData(EncodingDataStoreElement element) {
        platformSpecificData.addElement(element);
    }

    public DataStore getPlatformSpecificData() {
        return platformSpecificData;
    }

    public DataStoreElement getPlatformSpecificData(String name) {
        return platformSpecificData.getElement(name);
    }


    public void setVerifyOperation(CardOperation operation) {
        verifyOperation = operation;
    }


    public void setUndoOperation(CardOperation operation) {
        undoOperation = operation;
    }
}
