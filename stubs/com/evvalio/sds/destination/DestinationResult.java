// Stand-in for the maker's SDS core destinations (not available): the result of a delivery to a destination.
package com.evvalio.sds.destination;

import java.io.Serializable;

import com.evvalio.sds.deliverypackage.DeliveryPackageResult;

public class DestinationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String destination;
    private final DeliveryPackageResult result;

    public DestinationResult(String destination, DeliveryPackageResult result) {
        this.destination = destination;
        this.result = result;
    }

    public String getDestination() {
        return destination;
    }

    public DeliveryPackageResult getDeliveryPackageResult() {
        return result;
    }
}
