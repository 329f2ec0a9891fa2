// Stand-in for the maker's SDS core bureau destinations (not available): something that can start the delivery of a bureau's packages.
package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.destination.exception.DeliverPackagesException;

public interface DeliveryRequester {
    void deliverPackages(String scope, String bureauID, short clientID, int priority) throws DeliverPackagesException;
}
