// Stand-in for the maker's SDS core bureau destinations (not available): a delivery of packages to a bureau in batch files, run by the workflow engine.
package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.exception.DBObjectAlreadyExistsException;
import com.evvalio.standardinfrastructure.distributedworkflow.Workflow;

public interface BureauDeliveryRequest extends Workflow {
    /** Adds a new batch to the request; DBObjectAlreadyExistsException while another batch is still being filled. */
    void addBatch(BureauDeliveryBatch batch) throws DBObjectAlreadyExistsException;
}
