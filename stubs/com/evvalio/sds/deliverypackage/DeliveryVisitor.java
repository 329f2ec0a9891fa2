// Stand-in for the maker's SDS core delivery packages (not available): the visitor that a package walks through its contents.
package com.evvalio.sds.deliverypackage;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;

public interface DeliveryVisitor {
    boolean visitDeliveryPackage(DeliveryPackage pkg) throws VisitFailedException, ExternalProblemException, CardTerminalException;

    boolean visitFulfilmentData(FulfilmentDataStore data) throws VisitFailedException, ExternalProblemException, CardTerminalException;

    boolean visitAddOperation(AddOperation operation) throws VisitFailedException, ExternalProblemException, CardTerminalException;

    boolean visitDeleteOperation(DeleteOperation operation) throws VisitFailedException, ExternalProblemException, CardTerminalException;

    boolean visitCommandOperation(CommandOperation operation) throws VisitFailedException, ExternalProblemException, CardTerminalException;

    void apply() throws VisitFailedException, ExternalProblemException, CardTerminalException;
}
