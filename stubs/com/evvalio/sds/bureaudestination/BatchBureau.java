// Stand-in for the maker's SDS core bureau destinations (not available): a bureau that takes its packages in batch files on request.
// A delivery gathers the staged packages into a GenericBureauDeliveryRequest of batches (one card platform each, at most the
// setting bureau.ID.maxDPsPerFile packages, default 100) that the workflow engine builds and sends.
package com.evvalio.sds.bureaudestination;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.persistence.Entity;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.bureaudestination.exception.BatchPopulateException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageState;
import com.evvalio.sds.destination.DestinationListener;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.destination.exception.InvalidDestinationIdException;
import com.evvalio.sds.exception.DBObjectAlreadyExistsException;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngineBean;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.systemlogging.Message;

@Entity
public class BatchBureau extends BureauDestination {
    private static final long serialVersionUID = 1L;

    protected BatchBureau() {
    }

    public BatchBureau(String destinationId, Area area) {
        super(destinationId, area);
    }

    /** The most packages in one batch file (setting bureau.ID.maxDPsPerFile, default 100). */
    public int getMaxDPsPerFile() {
        return Integer.getInteger("bureau." + getDestinationId() + ".maxDPsPerFile", 100);
    }

    /**
     * Marks the staged packages (of the group, or all when group is null) DELIVERING and returns the workflow that delivers
     * them in batches; null when nothing is staged.
     */
    public WorkflowStub deliverPackages(DestinationListener listener, short client, String group, UnitOfWork uow, int priority)
            throws DeliverPackagesException {
        List<DeliveryPackage> staged = new ArrayList<DeliveryPackage>();
        for (DeliveryPackage pkg : packagesInState(null, DeliveryPackageState.STAGED))
            if (group == null || group.equals(pkg.getGroupId()))
                staged.add(pkg);
        if (staged.isEmpty()) {
            Message.event("No package staged for " + this + (group != null ? " in group " + group : "") + ": nothing to deliver");
            return null;
        }
        staged.sort(Comparator.comparingInt(DeliveryPackage::getCardPlatform));
        try {
            GenericBureauDeliveryRequest request = GenericBureauDeliveryRequest.create(this, client, uow, null);
            BureauDeliveryBatch batch = BureauDeliveryBatchHelper.create(request, getMaxDPsPerFile(), uow);
            for (DeliveryPackage pkg : staged) {
                if (batch.populate(pkg)) {
                    batch.setPkgAllocationComplete();
                    batch = BureauDeliveryBatchHelper.create(request, getMaxDPsPerFile(), uow);
                    batch.populate(pkg);
                }
                pkg.setState(DeliveryPackageState.DELIVERING);
            }
            batch.setPkgAllocationComplete();
            Message.event("Delivery of " + staged.size() + " package(s) to " + this + " in " + request.getBatches().size()
                    + " batch(es) requested");
            return WorkflowEngineBean.createWorkflowStub(request, priority, null);
        } catch (InvalidDestinationIdException | DuplicateDBObjectException | InvalidArgumentException
                | DBObjectAlreadyExistsException | BatchPopulateException e) {
            throw new DeliverPackagesException("Cannot deliver to " + this + ": " + e.getMessage());
        }
    }
}
