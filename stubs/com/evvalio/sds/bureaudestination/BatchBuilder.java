// Stand-in for the maker's SDS core bureau destinations (not available): base of a bureau type's batch builder plug-in, which
// visits each package of a batch into the bureau's file format and dispatches the file. GenericBureauDeliveryRequest creates the
// builder by class name with (first package, bureau, build folder, noFileBuild, batch id) and calls build, dispatch and release.
package com.evvalio.sds.bureaudestination;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.FatalBatchBuildException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.oroinc.net.ftp.FTPConnectionClosedException;

public abstract class BatchBuilder implements DeliveryVisitor, Serializable {
    private static final long serialVersionUID = 1L;

    protected BatchBuilder(DeliveryPackage pkg, BatchBureau bureau, File buildDir, boolean noFileBuild, BigDecimal batchOID) {
    }

    protected BatchBuilder(DeliveryPackage pkg, DirectBureau bureau, File buildDir, boolean noFileBuild, BigDecimal batchOID) {
    }

    /** Adds the package to the batch. */
    public abstract void build(DeliveryPackage pkg, UnitOfWork uow) throws VisitFailedException, ExternalProblemException;

    /** Finishes the batch and sends it through the dispatcher to the bureau of that scope and id. */
    public abstract void dispatch(BatchDispatcher dispatcher, Scope scope, String bureauId)
            throws FTPConnectionClosedException, TransportException, DispatchException, FatalBatchBuildException;

    /** Frees what the builder holds. */
    public abstract void release();
}
